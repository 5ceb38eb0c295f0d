/*
 * Wraps one accepted client socket and the server configuration, and holds per-request attributes
 * in a map. On each socket layer it lazily opens either a character reader or a raw byte stream
 * for reading the request, never both. setSSLSocket may run once to park the plain socket and any
 * stream already opened, and to continue on the TLS socket. free then closes both layers, so
 * callers pick one stream kind per layer and call free when done.
 */
package jp.co.bravabex.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

import javax.net.ssl.SSLSocket;

import jp.co.bravabex.util.Toolkit;

/**
 * サーバ機能におけるリクエストのデータを格納するクラスです。
 */
public final class ServerRequest implements Serializable {
	/**
	 * サーバ設定情報です。
	 */
	protected ServerConfig config = null;
	/**
	 * ソケットです。
	 */
	private Socket socket = null;
	/**
	 * 文字ベースのデータ読み込み用ストリームです。
	 */
	private BufferedReader reader = null;
	/**
	 * バイトベースのデータ読み込み用ストリームです。
	 */
	private InputStream in = null;
	/**
	 * サーブレット属性のマップです。
	 */
	private HashMap attrMap = new HashMap();
	/**
	 * 平文ソケットです。
	 */
	private Socket plainSocket = null;
	/**
	 * 平文の文字ベースのデータ読み込み用ストリームです。
	 */
	private BufferedReader plainReader = null;
	/**
	 * 平文のバイトベースのデータ読み込み用ストリームです。
	 */
	private InputStream plainIn = null;

	/**
	 * コンストラクタです。configは各サーバ機能で設定されたサーバ設定のインスタンスです。
	 * 
	 * @param socket ソケット
	 * @param config サーバ設定
	 */
	public ServerRequest(Socket socket, ServerConfig config) {
		this.socket = socket;
		this.config = config;
	}

	/**
	 * ソケットインスタンスを取得します。
	 * 
	 * @return ソケットインスタンス
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * セキュアなデータ通信のためのSSLソケットを設定します。
	 * 
	 * @param sslSocket SSLソケット
	 */
	public void setSSLSocket(SSLSocket sslSocket) {
		// The plain fields stay empty until the first swap, so a repeated call reaches the throw
		// instead of overwriting the saved plain socket.
		if (plainSocket == null && plainIn == null && plainReader == null) {
			plainSocket = socket;
			plainIn = in;
			plainReader = reader;
			// Clearing the streams makes the next getReader or getInputStream open on the SSL
			// socket instead of returning objects bound to the plain socket; the caller may also
			// pick the other stream kind after the switch.
			socket = sslSocket;
			in = null;
			reader = null;
		}
		else {
			throw new IllegalStateException("setSSLSocket has already called");
		}
	}

	/**
	 * リクエストのデータを文字ベースで読み込むためのストリームを取得します。
	 * 
	 * @return 文字ベースの読み込み用ストリーム
	 * @throws IllegalStateException 既にバイトベースの読み込み用ストリーム {@link #getInputStream()}が呼ばれている場合
	 */
	public final BufferedReader getReader() throws IllegalStateException, IOException {
		// A BufferedReader reads ahead, so sharing the socket with a raw stream would split the
		// request bytes between them; once getInputStream has run this refuses.
		if (in != null) {
			throw new IllegalStateException("getInputStream() has already called");
		}
		// Created on first call and cached, so every call returns the same reader and none of its
		// buffered data is lost; bytes are decoded with the platform default charset.
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		}
		return reader;
	}

	/**
	 * リクエストのデータをバイトベースで読み込むためのストリームを取得します。
	 * 
	 * @return バイトベースの読み込み用ストリーム
	 * @throws IllegalStateException 既に文字ベースの読み込み用ストリーム {@link #getReader()}が呼ばれている場合
	 */
	public final InputStream getInputStream() throws IllegalStateException, IOException {
		if (reader != null) {
			throw new IllegalStateException("getReader() has already called");
		}
		// Cached like the reader, so repeated calls return the same stream object.
		if (in == null) {
			in = socket.getInputStream();
		}
		return in;
	}

	/**
	 * サーバ設定情報を取得します。
	 * 
	 * @return サーバ設定情報
	 */
	public final ServerConfig getServerConfig() {
		return config;
	}

	/**
	 * 送信先マシンのインターネットアドレスを取得します。
	 * 
	 * @return インターネットアドレス
	 */
	public final InetAddress getRemoteAddr() {
		// Uses the current socket, so after setSSLSocket it reports the SSL socket's peer.
		return socket.getInetAddress();
	}

	/**
	 * 受信ポートのポート番号を取得します。
	 * 
	 * @return ポート番号
	 */
	public final int getLocalPort() {
		return socket.getLocalPort();
	}

	/**
	 * サーブレットの属性値を取得します。
	 * 
	 * @param name 属性名
	 * @return 属性値
	 */
	public final Object getAttribute(String name) {
		return attrMap.get(name);
	}

	/**
	 * 全てのサーブレット属性名を取得します。
	 * 
	 * @return サーブレット属性名配列
	 */
	public final String[] getAttributeNames() {
		return Toolkit.toArray(attrMap);
	}

	/**
	 * サーブレットにおける属性値を設定します。
	 * 
	 * @param name 属性名
	 * @param obj 属性値
	 */
	public final void setAttribute(String name, Object obj) {
		// HashMap semantics apply: a repeated name replaces the old value, and a null value is
		// stored as a mapping.
		attrMap.put(name, obj);
	}

	/**
	 * このインスタンスメンバーが保持する全てのデータを解放し、整理します。
	 */
	public final void free() {
		// The current layer is closed first, streams before socket, then the parked plain layer.
		// Each close swallows its own failure so the rest still run, and the fields are not
		// cleared afterwards.
		if (in != null) {
			try {
				in.close();
			}
			catch (Throwable t) {
			}
		}
		if (reader != null) {
			try {
				reader.close();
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
		// These are set only after setSSLSocket has moved the plain layer aside.
		if (plainIn != null) {
			try {
				plainIn.close();
			}
			catch (Throwable t) {
			}
		}
		if (plainReader != null) {
			try {
				plainReader.close();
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
