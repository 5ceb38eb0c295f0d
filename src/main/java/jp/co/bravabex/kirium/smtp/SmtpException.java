/*
 * Checked exception for a failed SMTP exchange, with an optional cause.
 */
package jp.co.bravabex.kirium.smtp;

/**
 * SMTP例外
 */
public final
class SmtpException extends Exception {

	public SmtpException(String message) {
		
		super(message);
	}

	public SmtpException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
