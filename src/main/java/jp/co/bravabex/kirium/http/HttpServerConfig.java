package jp.co.bravabex.kirium.http;

import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.net.Workable;

/**
 * HTTP サーバー設定.
 */
public class HttpServerConfig extends KiriumConfig {
  /**
   * This field reads the ServerInfo from the superclass during construction; every HTTP getter and
   * setter reads or writes it.
   */
  private ServerInfo serverInfo = getServerInfo();

  /**
   * Constructor
   */
  public HttpServerConfig() {
    super();
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#getServerName()
   */
  @Override
  public String getServerName() {
    // Subclasses override this name along with the port accessors, so one ServerInfo can hold both
    // HTTP and HTTPS settings.
    return "HTTP";
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#getWorker()
   */
  @Override
  public Workable getWorker() {
    // A new worker is returned on every call and none is shared.
    return new HttpWorker();
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#setPort(int)
   */
  @Override
  public void setPort(int port) {
    serverInfo.setHttpPort(port);
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#getPort()
   */
  @Override
  public int getPort() {
    return serverInfo.getHttpPort();
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#setBacklog(int)
   */
  @Override
  public void setBacklog(int backlog) {
    serverInfo.setHttpBacklog(backlog);
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#getBacklog()
   */
  @Override
  public int getBacklog() {
    return serverInfo.getHttpBacklog();
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#setTimeout(int)
   */
  @Override
  public void setTimeout(int sec) {
    // Timeout, backlog and log file name are always the HTTP values; HttpsServerConfig does not
    // override them.
    serverInfo.setHttpTimeout(sec);
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#getTimeout()
   */
  @Override
  public final int getTimeout() {
    // Final, so HTTPS shares the HTTP timeout and log file name.
    return serverInfo.getHttpTimeout();
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#setFileName(java.lang.String)
   */
  @Override
  public final void setFileName(String filename) {
    serverInfo.setHttpLogFileName(filename);
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#getFileName()
   */
  @Override
  public final String getFileName() {
    return serverInfo.getHttpLogFileName();
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#isOverSSL()
   */
  @Override
  public boolean isOverSSL() {
    return false;
  }
}
