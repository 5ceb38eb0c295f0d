/*
 * Adapts the shared Kirium configuration to the POP3 server, with one ServerInfo fetched at
 * construction backing every getter and setter, and the SSL flag choosing between the POP3S and
 * plain POP3 port fields.
 */
package jp.co.bravabex.kirium.pop3;

import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.net.Workable;

/**
 * 
 * POP3サーバ設定
 *
 */
public final
class Pop3ServerConfig extends KiriumConfig {

	private ServerInfo serverInfo;
	
	public Pop3ServerConfig() {
		
		// Cached so that all accessors below read and write the same ServerInfo object.
		serverInfo = getServerInfo();
	}

	public
	String getServerName() {
		
		return "POP3(S)";
	}

	public
	Workable getWorker() {

		// Each call returns a new Pop3Worker instead of reusing one.
		return new Pop3Worker();
	}
	
	public final
	void setPort(int port) {
		
		// The SSL flag is read on each call, so changing it between setPort and getPort makes them
		// use different port fields.
		if (isOverSSL()) {
			serverInfo.setPop3sPort(port);
		} else {
			serverInfo.setPop3Port(port);
		}
	}
	
	public final
	int getPort() {
		
		if (isOverSSL()) {
			return serverInfo.getPop3sPort();
		} else {
			return serverInfo.getPop3Port();
		}
	}
	
	public
	void setBacklog(int count) {
		
		serverInfo.setPop3Backlog(count);
	}

	public
	int getBacklog() {
		
		return serverInfo.getPop3Backlog();
	}
	
	public
	void setTimeout(int sec) {
		
		serverInfo.setPop3Timeout(sec);
	}
	
	public final
	int getTimeout() {
		
		return serverInfo.getPop3Timeout();
	}
	
	public final
	void setFileName(String filename) {
		
		serverInfo.setPop3LogFileName(filename);
	}
	
	public final
	String getFileName() {
		
		return serverInfo.getPop3LogFileName();
	}
	
	public boolean isOverSSL() {
		
		return serverInfo.isPop3OverSSL();
	}
}
