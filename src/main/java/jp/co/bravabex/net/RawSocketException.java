/*
 * Checked exception, built with or without a message.
 */
package jp.co.bravabex.net;

/**
 * RawSocket を利用時に発生する例外。
 * 
 */
public final class RawSocketException extends Exception
{
	public RawSocketException() {
		super();
	}
	
	public RawSocketException(String msg) {
		super(msg);
	}
}
