/*
 * Wraps one entry of a process-wide HttpSessionManager. The first constructor purges old entries
 * and creates an entry under a new ID. The second finds an existing ID and throws HttpException
 * when it is not found. Both put the ID into the cookie, and attributes are read and written
 * directly on the shared entry.
 */
package jp.co.bravabex.kirium.servlet.http;

import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.http.HttpException;

/**
 * HTTP セッション。属性はセッションマネージャの一つの保存場所に ID ごとに参照で置く
 * (ページは取り出した値をその場で変更する)。
 *
 */
public final class HttpSession {
	/**
	 * Created on first use under the class lock; the serverInfo passed to later calls is ignored.
	 */
	private static HttpSessionManager manager = null;

	/** ブラウザに送るクッキー (KIRIUMSSID) */
	public final HttpCookie cookie = new HttpCookie("KIRIUMSSID", null);

	private final HttpSessionManager.Entry entry;

	/**
	 * 新しいセッションを作る。
	 */
	public HttpSession(ServerInfo serverInfo) {
		HttpSessionManager m = getSessionManager(serverInfo);
		m.purge();
		String id = m.createID();
		entry = m.create(id);
		cookie.setValue(id);
	}

	/**
	 * ID のセッションを探す。
	 * @throws HttpException ID が無いか、期限が切れている場合
	 */
	public HttpSession(ServerInfo serverInfo, String ssid) throws HttpException {
		entry = getSessionManager(serverInfo).find(ssid);
		if (entry == null) {
			throw new HttpException("Session timeout: " + ssid);
		}
		cookie.setValue(ssid);
	}

	public Object getAttribute(String name) {
		return entry.attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		// A null value removes the attribute instead of storing null.
		if (value == null) {
			entry.attributes.remove(name);
		} else {
			entry.attributes.put(name, value);
		}
	}

	/**
	 * セッションを無効にし、クッキーを削除する。
	 */
	public void invalidate() {
		// The static manager is set here because a constructor already called getSessionManager.
		manager.remove(cookie.getValue());
		cookie.setExpires(0);
	}

	/**
	 * 唯一のセッションマネージャ
	 */
	public static synchronized HttpSessionManager getSessionManager(ServerInfo serverInfo) {
		if (manager == null) {
			manager = new HttpSessionManager(serverInfo);
		}
		return manager;
	}
}
