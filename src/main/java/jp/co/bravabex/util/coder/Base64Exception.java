/*
 * Checked failure carrying only a message, thrown by Base64Coder's stream methods.
 */
package jp.co.bravabex.util.coder;

/**
 * Base64 の変換の失敗
 */
@SuppressWarnings("serial")
public class Base64Exception extends Exception {
	public Base64Exception(String message) {
		super(message);
	}
}
