/*
 * Holds one parsed MX answer: its preference and exchanger host.
 */
package jp.co.bravabex.net.dns;

/**
 * 
 * DNSのMXレコードのプロパティクラス
 * 
 */
class MXProperty {

	public int preference;
	public String exchanger;

}
