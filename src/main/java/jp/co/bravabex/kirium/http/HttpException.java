/*
 * Checked exception that carries only a message text.
 */
package jp.co.bravabex.kirium.http;

/**
 * HTTP 要求の誤り、または無効なセッション
 */
@SuppressWarnings("serial")
public class HttpException extends Exception {
	public HttpException(String message) {
		super(message);
	}
}
