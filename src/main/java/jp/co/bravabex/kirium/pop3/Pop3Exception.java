/*
 * Checked exception for POP3 failures, created empty, with a message, or wrapping a cause.
 */
package jp.co.bravabex.kirium.pop3;

/**
 * POP3例外
 */
public final
class Pop3Exception extends Exception {

	public Pop3Exception() {
		
		super();
	}
	
	public Pop3Exception(String message) {
		
		super(message);
	}

	public Pop3Exception(Throwable cause) {
		
		super(cause);
	}
}
