/*
 * Keeps headers in a protected IgnoreCaseMap that subclasses can use directly; getHeader casts the
 * stored value back to String.
 */
package jp.co.bravabex.kirium.http;

import jp.co.bravabex.util.IgnoreCaseMap;

/**
 * HTTP ヘッダ。名前の大文字/小文字は区別しない。同じ名前の設定は前の値を置き換える。
 *
 */
public class HttpHeader {
	protected final IgnoreCaseMap headers = new IgnoreCaseMap();

	public String getHeader(String name) {
		return (String) headers.get(name);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}
}
