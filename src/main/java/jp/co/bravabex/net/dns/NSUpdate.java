/*
 * Drives an external nsupdate process by writing text commands to its standard input. A
 * constructor starts the process, and one form first sends a server command. add and delete each
 * write one update line followed by send, so each change is submitted on its own. quit writes
 * quit, waits for the process to exit and closes the stream. Commands must come after construction
 * and before quit.
 */
package jp.co.bravabex.net.dns;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;

/**
 * 
 * nsupdateクライアントクラス<br>
 * 
 */
public final class NSUpdate implements Loggable {

	private Process p;
	private BufferedOutputStream out;
	private Logger logger = null;

	/**
	 * コンストラクタ<br>
	 * nsupdateプロセスを生成しバッファリングクラスを生成する
	 * @throws IOException
	 */
	public NSUpdate() throws IOException {
		// exec looks up nsupdate through the platform's program search and throws IOException if
		// it cannot start it.
		p = Runtime.getRuntime().exec("nsupdate");
		// Commands stay in this buffer until flush, and each public method flushes before
		// returning.
		out = new BufferedOutputStream(p.getOutputStream(), 8192);
	}

	/**
	 * コンストラクタ<br>
	 * @param ipaddr IPアドレス
	 * @throws IOException
	 */
	public NSUpdate(String ipaddr) throws IOException {
		p = Runtime.getRuntime().exec("nsupdate");
		out = new BufferedOutputStream(p.getOutputStream(), 8192);

		// ipaddr is inserted into the command as given, without any check.
		final String serverCmd = "server " + ipaddr;
		out.write(serverCmd.getBytes());
		out.write(Toolkit.NET_SEP_BYTES);
		out.flush();

		if (logger != null) {
			logger.info(serverCmd);
		}
	}

	/**
	 * nsupdateに add コマンドを投入するメソッド
	 * @param name ホスト名(FQDN)
	 * @param ttl TTL（秒単位）
	 * @param type レコードの種類
	 * @param data レコードのデータ
	 * @throws IOException
	 */
	public final void add(String name, int ttl, String type, String data)
			throws IOException {
		final String updateCmd = "update add " + name + " " + ttl + " " + type
				+ " " + data;
		out.write(updateCmd.getBytes());
		out.write(Toolkit.NET_SEP_BYTES);

		if (logger != null) {
			logger.info(updateCmd);
		}
		// Writing send right after the update makes nsupdate submit this single change before the
		// next one.
		final String sendCmd = "send";
		out.write(sendCmd.getBytes());
		out.write(Toolkit.NET_SEP_BYTES);

		if (logger != null) {
			logger.info(sendCmd);
		}
		out.flush();
	}

	/**
	 * nsupdateに delete コマンドを投入するメソッド
	 * @param name ホスト名(FQDN)
	 * @param type レコードの種類
	 * @throws IOException
	 */
	public final void delete(String name, String type) throws IOException {
		// No record data is given, so the delete applies to the whole record set of that type for
		// the name.
		final String deleteCmd = "update delete " + name + " " + type;
		out.write(deleteCmd.getBytes());
		out.write(Toolkit.NET_SEP_BYTES);

		if (logger != null) {
			logger.info(deleteCmd);
		}
		final String sendCmd = "send";
		out.write(sendCmd.getBytes());
		out.write(Toolkit.NET_SEP_BYTES);

		if (logger != null) {
			logger.info(sendCmd);
		}
		out.flush();
	}

	/**
	 * nsupdateプロセスを終了するメソッド<br>
	 * 本メソッドは必ず実行してください。実行しないとリソースリークを引き起こします。
	 * @throws IOException
	 */
	public final void quit() throws IOException {
		// After quit, out is null, so any later add, delete or quit call throws
		// NullPointerException.
		final String quitCmd = "quit";
		out.write(quitCmd.getBytes());
		out.write(Toolkit.NET_SEP_BYTES);
		out.flush();

		if (logger != null) {
			logger.info(quitCmd);
		}
		try {
			// An interrupt ends the wait early, and the stream is still closed afterwards.
			p.waitFor();
		} catch (final InterruptedException ex) {
		}
		if (out != null) {
			out.close();
			out = null;
		}
	}

	/**
	 * ロガーを設定するメソッド
	 * @param logger Logger
	 */
	@Override
	public void setLogger(final Logger logger) {
		this.logger = logger;
	}

	/**
	 * ファイナライズ処理
	 */
	@Override
	protected void finalize() {
		// Runs on garbage collection and destroys the process and closes the stream if they are
		// still held.
		if (p != null) {
			p.destroy();
			p = null;
		}
		if (out != null) {
			try {
				out.close();
			} catch (final IOException ex) {
			}
			out = null;
		}
		logger = null;
	}

}
