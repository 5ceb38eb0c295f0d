/*
 * Scans a file with an external virus scanner and turns the scanner's exit status into one of the
 * SCAN_ constants. The command line comes from ServerInfo, while the scanner's name, argument
 * template, detecting exit codes and GUI flags come from sections of kirium.vscanner. On Windows
 * with gui=true the scanner runs through GUIProcess with a bounded wait; otherwise it runs through
 * Runtime.exec with a TimeoutTask on a shared timer. Debug lines go to the logger, or into a
 * caller-supplied buffer when one was set.
 */
package jp.co.bravabex.kirium;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;

import jp.co.bravabex.io.IniFile;
import jp.co.bravabex.util.GUIProcess;
import jp.co.bravabex.util.OSInfo;
import jp.co.bravabex.util.StartupInfo;
import jp.co.bravabex.util.TimeoutTask;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;

/******************************************************************************/

public class VirusScanner implements Loggable
{
/******************************************************************************/

/** ウィルスチェックソフトのコマンドに不備あるいはウィルスソフトが設定されて
 * いない */
	public static final int SCAN_MISSCONFIG = -1;
	/** ウィルスが見つからなかった */
	public static final int SCAN_NOVIRUS = 0;
	/** ウィルスが見つかった */
	public static final int SCAN_VIRUS = 1;
	/** スキャンタイムアウトした */
	public static final int SCAN_TIMEOUT = 2;

	private ServerInfo serverInfo = null;
	private IniFile iniFile = null;
	/**
	 * Used when scan is given a timeout of zero or less.
	 */
	private static final int DEFAULT_TIMEOUT = 60 * 1000;
	/**
	 * One timer is shared by all instances, and its daemon thread does not keep the JVM running.
	 */
	private static Timer timer = new Timer(true);
	private Logger logger = null;
	private StringBuilder msgbuf = null;

/******************************************************************************/

/**
 * 設定ディレクトリのkirium.vscannerを読み込んでウィルススキャナを初期化する。
 * @param serverInfo サーバ情報
 */

	public VirusScanner(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		File confDir = Kirium.getConfDir();
		iniFile = new IniFile(new File(confDir + File.separator + "kirium.vscanner"));
	}

/******************************************************************************/

/**
 * ファイル名を指定してウィルススキャンを実行
 * ウィルス検出しなかった場合は VirusScanner.SCAN_NOVIRUS、
 * ウィルス検出した場合は VirusScanner.SCAN_VIRUS を返す<br>
 * @param filename ファイル名
 * @param timeout ウィルススキャン待ち時間
 * @return int 結果 SCAN_NOVIRUS: ウィルスなし SCAN_VIRUS: ウィルスあり SCAN_TIMEOUT: スキャンタイムアウト SCAN_MISSCONFIG: スキャンコマンド不備あるいは未設定
 * @throws IOException
 * @throws InterruptedException
 */

	public int scan(String filename, int timeout) throws IOException, InterruptedException {
		String vsCommand = serverInfo.getVsCommand();
		debug("VirusScanner command: " + vsCommand);

		String vsName = null;

		// ウィルススキャナ名が設定されていない場合は設定ファイルのコマンドと照合して得る

		if (vsCommand.length() != 0) {
			vsName = serverInfo.getVsName();
			if (vsName == null) {
				// The first section listed in VSCANNER/name whose "command" value appears,
				// case-insensitively, inside the configured command is taken. For example, with
				// name=a,b and b's command found there, vsName becomes b. It is cached in
				// serverInfo so later scans skip this search.
				String vsNames[] = iniFile.getString("VSCANNER", "name").split(",");
				for (int i = 0; i < vsNames.length; i++) {
					String command = iniFile.getString(vsNames[i], "command");
					if (command.length() != 0 && vsCommand.toLowerCase().indexOf(command.toLowerCase()) != -1) {
						vsName = vsNames[i];
						serverInfo.setVsName(vsName);
						break;
					}
				}
			}
		}
		debug("VirusScanner name: " + vsName);

		if (vsName != null) {
			// コマンドの後ろに続く引数を設定

			String option = iniFile.getString(vsName, "option");
			// ウィルス検出コードを設定
			String detects[] = iniFile.getString(vsName, "detection").split(",");
			String gui = iniFile.getString(vsName, "gui");
			String show = iniFile.getString(vsName, "show");

			// ファイル名のバックスラッシュはエスケープ
			filename = filename.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\$", "\\\\\\$");
			option = option.replaceAll("%filename%", filename);
			vsCommand = vsCommand + " " + option;
			debug("VirusScanner command line: " + vsCommand);

			// タイムアウトが指定されていない場合はデフォルトをふる
			if (timeout <= 0) timeout = DEFAULT_TIMEOUT;
			if (OSInfo.getName() == OSInfo.OSName.WINDOWS && gui.equalsIgnoreCase("true")) {
				// WindowsのGUIスキャナはGUIProcessで実行する
				StartupInfo si = new StartupInfo();
				// ウィンドウの表示
				boolean isShow = show.equalsIgnoreCase("true") ? true : false;
				si.setShowWindow(isShow);
				GUIProcess p = GUIProcess.exec(vsCommand, si);
				// A wait result of 0 means the process finished; any result other than 0 or 258 is
				// returned to the caller unchanged.
				int r = p.waitFor(timeout);
				if (r == 0) {
					// The exit code is compared as text with the comma-separated detection list;
					// for example, detection=1,2 and exit code 2 gives SCAN_VIRUS.
					String report = Integer.toString(p.exitValue());
					debug("VirusScanner report: " + report);
					for (int i = 0; i < detects.length; ++i) {
						if (report.equals(detects[i])) {
							return SCAN_VIRUS;
						}
					}
					return SCAN_NOVIRUS;
				}
				// 258: WAIT_TIMEOUT
				else if (r == 258) {
					debug("VirusScanner timeout");
					if (!p.close()) {
						debug("VirusScanner failed close");
					}
					return SCAN_TIMEOUT;
				}
				else{
					debug("VirusScanner error: " + r);
					if (!p.close()) {
						debug("VirusScanner failed close");
					}
					return r;
				}
			}
			else {
				Process p = Runtime.getRuntime().exec(vsCommand);
				// 子プロセスのスキャナがタイムアウトする可能性がある
				TimeoutTask timeoutTask = new TimeoutTask(p);
				timer.schedule(timeoutTask, timeout);
				try {
					// Standard output is drained and logged before waitFor, so the scanner does
					// not stall on a full output pipe; standard error is not read.
					BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = in.readLine()) != null) {
						debug(line);
					}
					in.close();
					String report = Integer.toString(p.waitFor());
					// The timeout flag is checked after the process ends, so a fired timeout
					// reports SCAN_TIMEOUT whatever the exit code was.
					if (timeoutTask.isTimeouted()) {
						debug("VirusScanner timeout");
						return SCAN_TIMEOUT;
					}
					else {
						debug("VirusScanner report: " + report);
						for (int i=0 ; i<detects.length ; i++) {
							if (report.equals(detects[i])) {
								return SCAN_VIRUS;
							}
						}
					}
					return SCAN_NOVIRUS;
				}
				finally {
					// 外部プロセスの3つのストリームを閉じる
					p.getInputStream().close();
					p.getOutputStream().close();
					p.getErrorStream().close();
					if (timeoutTask != null) timeoutTask.cancel();
				}
			}
		}
		else {
			return SCAN_MISSCONFIG;
		}
	}

/******************************************************************************/

/**
 * このメソッドはLoggableインターフェースの規約を実装するものである。
 * @param	logger	ロガー
 */

	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
		// Clearing the buffer makes debug log each message directly instead of buffering it.
		msgbuf = null;
	}

/******************************************************************************/

/**
 * このメソッドはLoggableインターフェースの拡張である。
 * @param	logger	ロガー
 * @param	buf	メッセージバッファ
 */

	public void setLogger(Logger logger, StringBuilder buf) {
		this.logger = logger;
		msgbuf = buf;
	}

/******************************************************************************/

/**
 * デバッグ情報を収集する。
 *
 * @param	msg		メッセージ
 */

	private void debug(String msg) {
		// Without a logger, debug messages are dropped.
		if (logger != null) {
			if (msgbuf == null) {
				logger.log(msg, Level.DEBUG);
			} else {
				logger.buffer(msg, Level.DEBUG, msgbuf);
			}
		}
	}

/******************************************************************************/
}
