/*
 * Gives KiriumConfig the SMTP server name, a worker and settings. Port, backlog, timeout and log
 * file name are kept in the shared ServerInfo under its SMTP fields.
 */
package jp.co.bravabex.kirium.smtp;

import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.net.Workable;

/**
 * 
 * SMTPサーバ設定
 *
 */
public
class SmtpServerConfig extends KiriumConfig {

	private ServerInfo serverInfo;
	
	public SmtpServerConfig() {
		
		// Taken once from the inherited getServerInfo; every setter and getter here uses it.
		serverInfo = getServerInfo();
	}

	public
	String getServerName() {
		
		return "SMTP";
	}

	public
	Workable getWorker() {

		// A new SmtpWorker on each call.
		return new SmtpWorker();
	}
	
	public
	void setPort(int port) {
		
		serverInfo.setSmtpPort(port);
	}
	
	public
	int getPort() {
		
		return serverInfo.getSmtpPort();
	}
	
	public
	void setBacklog(int count) {
		
		serverInfo.setSmtpBacklog(count);
	}

	public
	int getBacklog() {
		
		return serverInfo.getSmtpBacklog();
	}
	
	public
	void setTimeout(int sec) {
		
		serverInfo.setSmtpTimeout(sec);
	}
	
	public
	int getTimeout() {
		
		return serverInfo.getSmtpTimeout();
	}
	
	public
	void setFileName(String filename) {
		
		serverInfo.setSmtpLogFileName(filename);
	}
	
	public
	String getFileName() {
		
		return serverInfo.getSmtpLogFileName();
	}
	
	/**
	 * Plain SMTP; SmtpsServerConfig returns true.
	 */
	public boolean isOverSSL() {
		
		return false;
	}
}
