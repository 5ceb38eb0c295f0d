/*
 * Checked failure, message only, for invalid Quoted-Printable input or stream errors.
 */
package jp.co.bravabex.util.coder;

/**
 * Quoted-Printable の変換の失敗
 */
@SuppressWarnings("serial")
public class QuotedPrintableException extends Exception {
	public QuotedPrintableException(String message) {
		super(message);
	}
}
