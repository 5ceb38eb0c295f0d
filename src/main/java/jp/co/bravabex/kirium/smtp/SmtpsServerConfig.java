/*
 * Variant of the SMTP config that reports SSL and uses the SMTPS port fields. Backlog, timeout,
 * log file name and worker come from SmtpServerConfig.
 */
package jp.co.bravabex.kirium.smtp;

import jp.co.bravabex.kirium.ServerInfo;

/**
 * 
 * SMTPSサーバ設定
 *
 */
public final
class SmtpsServerConfig extends SmtpServerConfig {

	/**
	 * A field of its own, apart from the parent's private one; both are set from getServerInfo.
	 */
	private ServerInfo serverInfo;
	
	public SmtpsServerConfig() {
		
		serverInfo = getServerInfo();
	}

	public
	String getServerName() {
		
		return "SMTPS";
	}

	public
	void setPort(int port) {
		
		serverInfo.setSmtpsPort(port);
	}
	
	public
	int getPort() {
		
		return serverInfo.getSmtpsPort();
	}
	
	public boolean isOverSSL() {
		
		return true;
	}
}
