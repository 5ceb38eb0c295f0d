package jp.co.bravabex.net;

import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;

/**
 *
 * Abstract Worker class, general use of TCP/UDP server.
 * Users extend it and write work(request, response).
 * <br><br>
 * To see details, refer to Workable Interface.
 *
 * @see jp.co.bravabex.net.Workable
 */
public abstract class GenericWorker implements Workable, Loggable {
  /**
   * Both are null until the server calls init(request, response).
   */
  protected ServerRequest  request   = null;
  protected ServerResponse response  = null;
  private Logger logger = null;

  /**
   * User can override
   */
  protected GenericWorker() { }

  /**
   * Stores the ServerRequest and ServerResponse instances, then calls init().
   */
  @Override
  public final void init(ServerRequest request, ServerResponse response) {
    // Both fields must be set before init() runs, so subclasses can use them there.
    this.request = request;
    this.response = response;
    init();
  }

  /**
   * User can override.
   */
  public void init() { }

  @Override
  public final void run() {
    // destroy() is skipped if work throws, because there is no finally block.
    work(request, response);
    destroy();
  }

  /**
   * Call by server thread after init();<br>
   * Please write process that you want to progress after connecting client.<br>
   * Write/Get data from client by using ServerRequest or ServerResponse.
   *
   * @param request  Class of un-configured entity request
   * @param response Class of un-configured entity response
   */
  @Override
  public abstract void work(ServerRequest request, ServerResponse response);

  /**
   * @return server configuration of the request
   */
  @Override
  public ServerConfig getServerConfig() {
    // Throws NullPointerException if called before init(request, response).
    return request.getServerConfig(); 
  }

  @Override
  public void setLogger(Logger logger) { this.logger = logger; }

  public Logger getLogger() { return logger; }

  /**
   * User can overried.
   * Call after running
   */
  @Override
  public void destroy() { }
}
