/*
 * Serves HTTP connections for the admin tool. work checks the client address, then reads requests
 * in a keep-alive loop and dispatches on the method. GET maps paths under /kirium/ either to admin
 * page classes in this package, loaded through a shared class loader and cached by path, or to
 * files under the home directory. The non-standard STOP method shuts the server down when it comes
 * from loopback or the configured peer host. init must run before work, because it sets the
 * config, logger and ServerInfo fields that work and doGet use. The servlet cache and the loader
 * are static and shared by every worker.
 */
package jp.co.bravabex.kirium.admin;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.http.HttpException;
import jp.co.bravabex.kirium.http.HttpWorker;
import jp.co.bravabex.kirium.servlet.Servlet;
import jp.co.bravabex.kirium.servlet.ServletClassLoader;
import jp.co.bravabex.kirium.servlet.ServletConfig;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.net.IFConfiguration;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.net.ServerResponse;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.util.Toolkit;

/**
 * ツールワーカー
 *
 */
public final class ToolWorker extends HttpWorker implements ServletConfig {

  /**
   * Maps a request path to a single servlet instance reused by all connections; every access is
   * synchronized on this map.
   */
  private static final HashMap<String, Servlet> cache = new HashMap<String, Servlet>();

  private ToolServerConfig config;

  private static ServletClassLoader loader = null;
  static {
    String homeDir = Kirium.getHomeDir().getAbsolutePath();
    // Created once when the class is initialised, rooted at the absolute home directory.
    loader = new ServletClassLoader(homeDir);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final Workable newInstance() {
    return new ToolWorker();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final void init() {
    // Sets the state that work, doGet and doStop rely on.
    isKeepAlive = true;
    logger = super.getLogger();
    config = (ToolServerConfig) super.getServerConfig();
    serverContext = config.getServerContext();
    serverInfo = serverContext.getServerInfo();
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final void work(ServerRequest request, ServerResponse response) {
    try {
      InetAddress inetAddr = request.getRemoteAddr();
      ip = inetAddr.getHostAddress();

      // A denied host gets no response; finally still closes the streams.
      if(serverInfo.isDenyHost(ip)) {
        String msg = "Rejected connection [" + ip + "]";
        logger.info(msg);
        return;
      }

      in = new SyntheticInputStream(request.getInputStream(), true);
      out = response.getOutputStream();

      // Counts the requests already served on this connection.
      int keepAliveCount = 0;
      final int maxKeepAliveCount = serverInfo.getMaxKeepAliveCount();

      while(true) {
        httpRequest = new HttpServletRequest(in, request);
        String method = httpRequest.getMethod();
        // A null method ends the loop, and the connection is closed in finally.
        if(method == null) {
          break;
        }

        requestURI = httpRequest.getRequestURI();
        version = httpRequest.getVersion();

        // HTTP/1.1 requests must carry a Host header; a missing one is answered with Bad Request
        // and the connection ends.
        if( version.equalsIgnoreCase("HTTP/1.1") && httpRequest.getHeader("Host") == null ) {
          badRequest(ip + " - Require hostname");
          return;
        }

        if(method.equalsIgnoreCase("POST")) {
          doPost();
        } else if(method.equalsIgnoreCase("GET")) {
          doGet();
        } else if(method.equalsIgnoreCase("HEAD")) {
          doHead();
        } else if(method.equalsIgnoreCase("STOP")) {
          doStop(inetAddr);
        } else {
          notImplemented(method);
        }
        // With maxKeepAliveCount 3, the third request raises the count to 3, keep-alive turns off
        // and the loop ends; a maximum of 1 or less allows only one request.
        if(++keepAliveCount >= maxKeepAliveCount) {
          isKeepAlive = false;
        } else {
          isKeepAlive = super.isKeepAlive();
        }
        logger.debug("Keep-Alive: " + isKeepAlive);
        if(!isKeepAlive) {
          break;
        }

        // Per-request state is cleared so the next request does not see values from this one.
        httpRequest = null;
        httpResponse = null;
        requestURI = null;
      }

    } catch(HttpException e) {
      // A malformed request is answered with Bad Request.
      badRequest("- " + e.getMessage());
    } catch(InterruptedIOException e) {
      // タイムアウト
    } catch(SSLException e) {
      // Empty
    } catch(IOException e) {
      // Empty
    } catch(NullPointerException e) {
      // Empty
    } catch(Exception e) {
      // Any other failure is answered with Internal Server Error and logged; timeouts, SSL, I/O
      // and null-pointer errors end the connection silently.
      internalServerError(requestURI, e);
      Kirium.error("ToolWorker#work:", e);
    } finally {
      // Runs on every exit path, including the rejected-host return.
      if(in != null) {
        try {
          in.close();
        } catch(IOException e) {
          // Empty
        }
      }
      if(out != null) {
        try {
          out.close();
        } catch(IOException e) {
          // Empty
        }
      }
      if(request != null) {
        request.free();
      }
      if(response != null) {
        response.free();
      }
    }
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected final void doGet() {
    String path;
    Servlet servlet;

    if(requestURI.equals("/kirium")) {
      // The bare prefix is answered with a permanent redirect and is not served.
      super.movedPermanently(requestURI);
      return;
    }
    if(requestURI.equals("/kirium/")) {
      // The directory path serves the login page.
      requestURI += "Login.class";
    }
    if(requestURI.startsWith("/kirium/")) {
      path = Toolkit.backstring(requestURI, "/kirium/");
    } else if(requestURI.equals("/favicon.ico")) {
      // The browser's favicon request is mapped to the file under images.
      path = "/images/favicon.ico";
    } else {
      // Anything outside /kirium/ is refused.
      notPermited(requestURI);
      return;
    }

    // Paths ending in .class are run as admin page servlets; all other paths are sent as files
    // from the home directory.
    if( path.endsWith(".class") ) {
      if( (servlet = loadServlet(path)) == null ) {
        return;
      }
      // Attached before init and service so pages can call getKiriumConfig on the request, as
      // UserBatchPage does.
      httpRequest.setKiriumConfig(config);
      // init is invoked on every request, including for servlets that come from the cache.
      super.invokeInit(servlet);
      super.invokeService(servlet);
    } else {
      path = Kirium.getHomeDir() + File.separator + path;
      super.sendFile(path);
    }
  }

  //-----------------------------------------------------------------------------------------------
  private void doStop(InetAddress inetAddr) {
    InetAddress peerHostAddr = serverInfo.getPeerHostAddr();

    // STOP is accepted from loopback unless the server runs as an NT service, or from the address
    // of the configured peer host.
    if( (inetAddr.isLoopbackAddress() && !Kirium.isNTService()) ||
        (peerHostAddr != null && ip.equals(peerHostAddr.getHostAddress()))) {
      // 全IPアドレスを削除する
      try {
        // IP addresses are removed before shutdown; a failure here is logged and shutdown still
        // goes ahead.
        IFConfiguration ifconfig = serverContext.getIFConfiguration();
        if(ifconfig != null) {
          ifconfig.removeAllIPAddress();
        }
      } catch(Exception e) {
        Kirium.error("ToolWorker#doStop:", e);
      }
      logger.debug("Received stop command");

      // Shutdown runs on its own thread, so this worker returns and closes its connection without
      // waiting.
      new Thread() {
        @Override
        public void run() {
          Kirium.shutdown();
        }
      }.start();
    } else {
      // Any other sender is refused.
      notAllowed("STOP");
    }
  }

  //-----------------------------------------------------------------------------------------------
  private Servlet loadServlet(String realpath) {
    final String methodName = "loadServlet";

    Servlet servlet = null;
    String className = null;

    try {
      logger.tracein(methodName);

      // The class name comes from the request URI, not from realpath, and its last six characters
      // (".class") are cut off. For example, "/kirium/UserPage.class" becomes "UserPage" and then
      // "jp.co.bravabex.kirium.admin.UserPage".
      className = requestURI.substring(requestURI.lastIndexOf("/") + 1);
      className = className.substring(0, className.length() - 6);
      className = "jp.co.bravabex.kirium.admin." + className;
      logger.debug("ClassName: " + className);

      // Holding the lock during loading means concurrent first requests for a path create only one
      // instance.
      synchronized(cache) {
        servlet = cache.get(realpath);
        if(servlet == null) {
          // newInstance checks access from this class, which shares its package with the pages, so
          // their protected constructors can be used.
          servlet = (Servlet) loader.loadClass(className).newInstance();
          cache.put(realpath, servlet);
        }
      }
    } catch(ClassFormatError e) {
      // Load failures are answered with Not Found and the method returns null, so doGet stops;
      // other errors give Internal Server Error.
      notFound(requestURI);
    } catch(NoClassDefFoundError err) {
      logger.warn("Failed load " + className + ", caused by ClassDefNotFound: " + err.getMessage());
      notFound(requestURI);
    } catch (ClassNotFoundException e) {
      logger.warn("Failed load " + className + ", caused by ClassNotFound: " + e.getMessage());
      notFound(requestURI);
    } catch(Exception e) {
      internalServerError(requestURI, e);
    }
    logger.debug("Servlet: " + ((servlet != null) ? "true" : "false"));
    logger.traceout(methodName);

    return servlet;
  }

}
