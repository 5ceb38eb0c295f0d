/*
 * Output counterpart of the request wrapper. It holds the client socket and lazily opens either a
 * PrintWriter or an 8192-byte buffered stream over it, never both on one socket layer.
 * setSSLSocket may run once to park the plain socket and any open writer or stream, then continue
 * on the TLS socket. free closes both layers, and written data stays buffered until flushed or
 * closed.
 */
package jp.co.bravabex.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * サーバ機能におけるレスポンスのデータを格納するクラスです。
 */
public final class ServerResponse implements Serializable {
	/**
	 * ソケットです。
	 */
	protected Socket socket = null;
	/**
	 * 文字ベースのデータ書き込み用ストリームです。
	 */
	private PrintWriter writer = null;
	/**
	 * バイトベースのデータ書き込み用ストリームです。
	 */
	private BufferedOutputStream out = null;
	/**
	 * 平文ソケットです。
	 */
	private Socket plainSocket = null;
	/**
	 * 平文の文字ベースのデータ書き込み用ストリームです。
	 */
	private PrintWriter plainWriter = null;
	/**
	 * 平文のバイトベースのデータ書き込み用ストリームです。
	 */
	private BufferedOutputStream plainOut = null;

	/**
	 * コンストラクタです。
	 * 
	 * @param socket ソケット
	 */
	public ServerResponse(Socket socket) {
		this.socket = socket;
	}

	/**
	 * セキュアなデータ通信のためのSSLソケットを設定します。
	 * 
	 * @param sslSocket SSLソケット
	 */
	public void setSSLSocket(SSLSocket sslSocket) {
		// Only the first call finds these empty, so a second swap throws rather than losing the
		// saved plain socket.
		if (plainSocket == null && plainOut == null && plainWriter == null) {
			plainSocket = socket;
			plainOut = out;
			plainWriter = writer;
			socket = sslSocket;
			out = null;
			// Cleared so the next getter opens on the SSL socket.
			writer = null;
		}
		else {
			throw new IllegalStateException("setSSLSocket has already called");
		}
	}

	/**
	 * レスポンスのデータを文字ベースで書き込むためのストリームを取得します。
	 * 
	 * @return 文字ベースの書き込み用ストリーム
	 * @throws IllegalStateException 既にバイトベースの書き込み用ストリーム {@link #getOutputStream()}が呼ばれている場合
	 */
	public final PrintWriter getWriter() throws IllegalStateException, IOException {
		// Mixing a writer and a raw stream would interleave two separate buffers on one socket, so
		// once getOutputStream has run this refuses.
		if (out != null) {
			throw new IllegalStateException("getOutputStream() has already called");
		}
		if (writer == null) {
			// No auto-flush and the platform default charset, so nothing reaches the client until
			// flush or free.
			writer = new PrintWriter(socket.getOutputStream());
		}
		return writer;
	}

	/**
	 * レスポンスのデータをバイトベースで書き込むためのストリームを取得します。
	 * 
	 * @return バイトベースの書き込み用ストリーム
	 * @throws IllegalStateException 既に文字ベースの書き込み用ストリーム {@link #getWriter()}が呼ばれている場合
	 */
	public final BufferedOutputStream getOutputStream() throws IllegalStateException, IOException {
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already called");
		}
		if (out == null) {
			out = new BufferedOutputStream(socket.getOutputStream(), 8192);
		}
		return out;
	}

	/**
	 * このインスタンスメンバーが保持する全てのデータを解放し、整理します。
	 */
	public final void free() {
		// Closing the buffered stream or writer first pushes pending bytes to the socket, so these
		// closes must stay ahead of socket.close().
		if (out != null) {
			try {
				out.close();
			}
			catch (Throwable t) {
			}
		}
		if (writer != null) {
			try {
				writer.close();
			}
			catch (Throwable t) {
			}
		}
		if (socket != null) {
			try {
				socket.close();
			}
			catch (Throwable t) {
			}
		}
		if (plainOut != null) {
			try {
				plainOut.close();
			}
			catch (Throwable t) {
			}
		}
		if (plainWriter != null) {
			try {
				plainWriter.close();
			}
			catch (Throwable t) {
			}
		}
		if (plainSocket != null) {
			try {
				plainSocket.close();
			}
			catch (Throwable t) {
			}
		}
	}
}
