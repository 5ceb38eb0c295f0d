package jp.co.bravabex.kirium.http;

import jp.co.bravabex.kirium.ServerInfo;

/**
 * HTTPS サーバー設定.
 */
public final class HttpsServerConfig extends HttpServerConfig {
  /**
   * This is a second reference to the same ServerInfo the superclass uses, kept so the overrides
   * below can reach it.
   */
  private ServerInfo serverInfo = getServerInfo();

  /**
   * Constructor
   */
  public HttpsServerConfig() {
    super();
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.http.HttpServerConfig#getServerName()
   */
  @Override
  public String getServerName() {
    return "HTTPS";
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#setPort(int)
   */
  @Override
  public final void setPort(int port) {
    // Port reads and writes go to the HTTPS fields, while backlog and timeout still use the
    // inherited HTTP fields.
    serverInfo.setHttpsPort(port);
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#getPort()
   */
  @Override
  public final int getPort() {
    return serverInfo.getHttpsPort();
  }

  /* (非 Javadoc)
   * @see jp.co.bravabex.kirium.KiriumConfig#isOverSSL()
   */
  @Override
  public boolean isOverSSL() {
    return true;
  }
}
