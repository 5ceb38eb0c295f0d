package jp.co.bravabex.util;

import java.io.IOException;

/**
 * GUIプロセスを管理するクラス
 * <p>
 * Windowsコンソール以外のWindowsアプリケーション（ＧＵＩアプリケーション）を起動する。
 * </p>
 * 
 */
public class GUIProcess {
	/** 終了値：打ち切り */
	public static final int WAIT_ABANDONED = 0x80;
	/** 終了値：タイムアウト */
	public static final int WAIT_TIMEOUT = 0x102;
	/** 現ステータス */
	public static final int STILL_ACTIVE = 0x103;

	/** メッセージ：クローズ */
	private static final int WM_CLOSE = 0x0010;
	/** メッセージ：終了 */
	private static final int WM_QUIT = 0x0012;

	/** ＤＬＬロードパス */
	private static String libpath = "";

	/** 終了値 */
	private int exitValue = WAIT_ABANDONED;

	/** プロセスハンドル */
	private int hProcess = 0;

	/** プロセスＩＤ */
	private int processID = 0;

	/** ウインドウハンドル */
	private int hWnd = 0;

	/**
	 * コンストラクタ
	 * 
	 */
	private GUIProcess() {
	}

	/**
	 * コンストラクタ
	 * 
	 * @param command コマンドライン
	 * @param si スタートアップ情報
	 * @throws IOException 入出力例外
	 * @throws SecurityException セキュリティ例外
	 * @throws UnsatisfiedLinkError DLLローディング例外
	 * @throws UnsupportedOperationException サポート外例外
	 */
	private GUIProcess(String command, StartupInfo si) throws IOException,
			SecurityException, UnsatisfiedLinkError, UnsupportedOperationException {
		// Checked before loading the library, so other systems fail with
		// UnsupportedOperationException instead of a link error.
		String name = System.getProperty("os.name");
		if (!name.startsWith("Windows")) {
			throw new UnsupportedOperationException(
					"Unsupported operating system");
		}
		// System.load needs an absolute path, so initialize must be called before exec.
		System.load(libpath);
		int r = 0;
		// A nonzero result from Exec is treated as an error code and reported in the exception.
		// Nothing in this class assigns hProcess or hWnd, so they must be filled in by Exec.
		if ((r = Exec(command, si)) != 0) {
			throw new IOException("CreateProcess: " + command + " error=" + r);
		}
	}

	/**
	 * プロセスを起動する
	 * 
	 * @param command コマンドライン
	 * @param si スタートアップ情報
	 * @return GUIプロセスオブジェクト
	 * @throws IOException 入出力例外
	 */
	public static GUIProcess exec(String command, StartupInfo si)
			throws IOException {
		return new GUIProcess(command, si);
	}

	/**
	 * ＤＬＬのロードパスを初期化する
	 * 
	 * @param path ロードパス
	 */
	public static void initialize(String path) {
		libpath = path;
	}

	/**
	 * プロセスを終了する
	 * 
	 * @return 成功／失敗
	 */
	public boolean close() {
		boolean b = true;
		// When the handle is already released, this reports success without posting anything.
		if (hProcess != 0) {
			// WM_CLOSE asks the main window to close and WM_QUIT ends its message loop. The code
			// then waits up to 10 * 1000 = 10000 ms.
			postMessage(WM_CLOSE, 0, 0);
			postMessage(WM_QUIT, 0, 0);
			try {
				// Any nonzero wait result, such as WAIT_TIMEOUT, counts as failure, and the handle
				// then stays open.
				if (waitFor(10 * 1000) != 0) {
					b = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
		}
		return b;
	}

	/**
	 * プロセス終了値を取得する
	 * 
	 * @return 終了値
	 */
	public int exitValue() {
		if (hProcess != 0) {
			exitValue = ExitValue(hProcess);
			// The handle is released only after the process has ended. Once it is released, later
			// calls return the cached exitValue.
			if (exitValue != STILL_ACTIVE) {
				CloseHandle(hProcess);
				hProcess = 0;
			}
		}
		return exitValue;
	}

	/**
	 * プロセス終了を待機する
	 * <p>
	 * 指定されたプロセスが終了するまで、呼び出しのスレッドを停止する。
	 * </p>
	 * 
	 * @return 終了値
	 * @throws InterruptedException 中断例外
	 */
	public int waitFor() throws InterruptedException {
		// -1 is passed to the native wait as the timeout, so there is no limit on the Java side.
		return waitFor(-1);
	}

	/**
	 * プロセス終了を待機する
	 * <p>
	 * 指定されたプロセスが終了するまで、呼び出しのスレッドを停止する。
	 * </p>
	 * 
	 * @param milisec タイムアウト/msec
	 * @return 終了値
	 * @throws InterruptedException 中断例外
	 */
	public int waitFor(int milisec) throws InterruptedException {
		int r = 0;
		if (hProcess != 0) {
			r = WaitFor(hProcess, milisec);
			// Only a zero wait result reads the exit code and releases the handle. The code polls
			// every 100 ms while the code still reads STILL_ACTIVE.
			if (r == 0) {
				Thread.currentThread();
				while ((exitValue = ExitValue(hProcess)) == STILL_ACTIVE) {
					Thread.sleep(100);
				}
				CloseHandle(hProcess);
				hProcess = 0;
			}
		}
		return r;
	}

	/**
	 * プロセスのメインウインドウのメッセージを送信する
	 * 
	 * @param message メッセージ
	 * @param wParam ＷＰＡＲＡＭ
	 * @param lParam ＬＰＡＲＡＭ
	 * @return 応答メッセージ
	 */
	public long sendMessage(int message, int wParam, long lParam) {
		return SendMessage(hWnd, message, wParam, lParam);
	}

	/**
	 * プロセスのメインウインドウにメッセージをポストする
	 * 
	 * @param message メッセージ
	 * @param wParam ＷＰＡＲＡＭ
	 * @param lParam ＬＰＡＲＡＭ
	 * @return 成否
	 */
	public boolean postMessage(int message, int wParam, long lParam) {
		return PostMessage(hWnd, message, wParam, lParam);
	}

	/**
	 * プロセスの起動
	 * 
	 * @param command コマンドライン
	 * @param si スタートアップ情報
	 * @return リターンコード
	 */
	private native int Exec(String command, StartupInfo si);

	/**
	 * プロセスの終了値取得
	 * 
	 * @param process プロセスハンドル
	 * @return 終了値
	 */
	private native int ExitValue(int process);

	/**
	 * プロセスの終了を待つ
	 * 
	 * @param process プロセスハンドル
	 * @param milliseconds タイムアウト値
	 * @return リターンコード
	 */
	private native int WaitFor(int process, int milliseconds);

	/**
	 * ハンドルのクローズ
	 * 
	 * @param process プロセスハンドル
	 * @return 成否
	 */
	private native boolean CloseHandle(int process);

	/**
	 * アプリケーションのメインウインドウにメッセージを送信する
	 * 
	 * @param hWnd ウインドウハンドル
	 * @param message メッセージ
	 * @param wParam ＷＰＡＲＡＭ
	 * @param lParam ＬＰＡＲＡＭ
	 * @return 応答メッセージ
	 */
	private native long SendMessage(int hWnd, int message, int wParam,
			long lParam);

	/**
	 * アプリケーションのメインウインドウにメッセージをポストする
	 * 
	 * @param hWnd ウインドウハンドル
	 * @param message メッセージ
	 * @param wParam ＷＰＡＲＡＭ
	 * @param lParam ＬＰＡＲＡＭ
	 * @return 成否
	 */
	private native boolean PostMessage(int hWnd, int message, int wParam,
			long lParam);
}
