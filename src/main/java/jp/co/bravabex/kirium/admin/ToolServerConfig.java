/*
 * Supplies the tool server's settings to the generic KiriumConfig contract. Each getter and setter
 * is delegated to tool-specific fields of the ServerInfo obtained once at construction. The port
 * lives in one of two fields, chosen by the SSL flag at the moment of each call. New connections
 * are handled by fresh ToolWorker instances.
 */
package jp.co.bravabex.kirium.admin;

import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.net.Workable;

/**
 * ツールサーバー設定
 *
 */
public class ToolServerConfig extends KiriumConfig {

  /**
   * Captured once by the field initializer, so every setting below reads and writes this same
   * ServerInfo object.
   */
  private ServerInfo serverInfo = getServerInfo();

  //-----------------------------------------------------------------------------------------------
  @Override
  public String getServerName() {
    // Name under which this server configuration identifies itself.
    return "TOOL";
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public Workable getWorker() {
    // Each call creates a new, uninitialised worker.
    return new ToolWorker();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final void setPort(int port) {
    // The SSL flag is checked on every call. If SSL is on, setPort(8443) stores into the tools
    // port; if the flag is later turned off, getPort returns the plain tool port instead of 8443.
    if(isOverSSL()) {
      serverInfo.setToolsPort(port);
    } else {
      serverInfo.setToolPort(port);
    }
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final int getPort() {
    if(isOverSSL()) {
      return serverInfo.getToolsPort();
    }
    return serverInfo.getToolPort();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public void setBacklog(int backlog) {
    // Stored in the tool-specific backlog field, separate from the other servers' fields.
    serverInfo.setToolBacklog(backlog);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public int getBacklog() {
    return serverInfo.getToolBacklog();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public void setTimeout(int sec) {
    // The value is in seconds, as the parameter name indicates, and is stored unchanged.
    serverInfo.setToolTimeout(sec);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final int getTimeout() {
    return serverInfo.getToolTimeout();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final void setFileName(String filename) {
    // The file name set here maps to the tool server's log file name.
    serverInfo.setToolLogFileName(filename);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final String getFileName() {
    return serverInfo.getToolLogFileName();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public boolean isOverSSL() {
    // This flag decides which port field setPort and getPort use.
    return serverInfo.isToolOverSSL();
  }

}
