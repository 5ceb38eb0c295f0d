/*
 * Runs a CGI program for one HTTP request. The constructor builds the CGI/1.1 environment from
 * request headers and server settings into envp; exec starts the program in the request's real
 * directory with that environment and pipes the request body to its standard input. exec then
 * parses the program's output header lines into the response and copies the rest byte for byte as
 * the body. If the program exits with a nonzero code, its collected error output is written
 * through the response writer. A shared daemon Timer can end a program that runs past the timeout.
 */
package jp.co.bravabex.kirium.http.cgi;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Timer;

import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.util.TimeoutTask;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Logger;

/**
 * CGI 実行
 */
public final class CGI {
  private HttpServletRequest request;
  private HttpServletResponse response;
  /**
   * Each entry is "NAME=value", or the bare "NAME" when the value was null.
   */
  private String[] envp;

  // CGI 環境変数
  private static final String CONTENT_TYPE = "CONTENT_TYPE";
  private static final String CONTENT_LENGTH = "CONTENT_LENGTH";
  private static final String DOCUMENT_ROOT = "DOCUMENT_ROOT";
  private static final String GATEWAY_INTERFACE = "GATEWAY_INTERFACE";
  private static final String HTTP_ACCEPT = "HTTP_ACCEPT";
  private static final String HTTP_ACCEPT_CHARSET = "HTTP_ACCEPT_CHARSET";
  private static final String HTTP_ACCEPT_ENCODING = "HTTP_ACCEPT_ENCODING";
  private static final String HTTP_ACCEPT_LANGUAGE = "HTTP_ACCEPT_LANGUAGE";
  private static final String HTTP_CACHE_CONTROL = "HTTP_CACHE_CONTROL";
  private static final String HTTP_CONNECTION = "HTTP_CONNECTION";
  private static final String HTTP_COOKIE = "HTTP_COOKIE";
  private static final String HTTP_HOST = "HTTP_HOST";
  private static final String HTTP_REFERER = "HTTP_REFERER";
  private static final String HTTP_USER_AGENT = "HTTP_USER_AGENT";
  private static final String QUERY_STRING = "QUERY_STRING";
  private static final String REMOTE_ADDR = "REMOTE_ADDR";
  private static final String REMOTE_HOST = "REMOTE_HOST";
  private static final String REQUEST_METHOD = "REQUEST_METHOD";
  private static final String REQUEST_URI = "REQUEST_URI";
  private static final String REQUEST_URL = "REQUEST_URL";
  private static final String SCRIPT_FILENAME = "SCRIPT_FILENAME";
  private static final String SCRIPT_NAME = "SCRIPT_NAME";
  private static final String SCRIPT_URI = "SCRIPT_URI";
  private static final String SCRIPT_URL = "SCRIPT_URL";
  private static final String SERVER_ADMIN = "SERVER_ADMIN";
  private static final String SERVER_NAME = "SERVER_NAME";
  private static final String SERVER_PORT = "SERVER_PORT";
  private static final String SERVER_PROTOCOL = "SERVER_PROTOCOL";
  private static final String SERVER_SOFTWARE = "SERVER_SOFTWARE";

  /**
   * One timer thread is shared by every instance; as a daemon it does not keep the JVM alive.
   */
  private static final Timer timer = new Timer(true);
  private static final Runtime r = Runtime.getRuntime();
  private Logger logger = Logger.getLogger("http");

  /**
   * Constructor
   *
   * @param request 要求情報
   * @param response 応答情報
   */
  public CGI(HttpServletRequest request, HttpServletResponse response) {
    KiriumConfig conf = request.getKiriumConfig();
    ServerInfo serverInfo = conf.getServerInfo();

    this.request = request;
    this.response = response;

    // 環境変数
    HashMap<String, String> envMap = new HashMap<String, String>();

    envMap.put(CONTENT_TYPE, request.getContentType());

    long contentLength = request.getContentLength();

    // -1 means the length is unknown; CONTENT_LENGTH is then left out of the environment entirely.
    if (contentLength != -1) {
      envMap.put(CONTENT_LENGTH, Long.toString(contentLength));
    }

    envMap.put(DOCUMENT_ROOT,
            serverInfo.getDocsDirectory(request.getDomain()).getAbsolutePath());
    envMap.put(GATEWAY_INTERFACE, "CGI/1.1");
    envMap.put(HTTP_ACCEPT, request.getHeader("Accept"));
    envMap.put(HTTP_ACCEPT_CHARSET, request.getHeader("Accept-Charset"));
    envMap.put(HTTP_ACCEPT_ENCODING, request.getHeader("Accept-Encoding"));
    envMap.put(HTTP_ACCEPT_LANGUAGE, request.getHeader("Accept-Language"));
    envMap.put(HTTP_CACHE_CONTROL, request.getHeader("Cache-Control"));
    envMap.put(HTTP_CONNECTION, request.getHeader("Connection"));
    envMap.put(HTTP_COOKIE, request.getHeader("Cookie"));
    envMap.put(HTTP_HOST, request.getHeader("Host"));
    envMap.put(HTTP_REFERER, request.getHeader("Referer"));
    envMap.put(HTTP_USER_AGENT, request.getHeader("User-Agent"));

    try {
      // A failure here is ignored, and the query string is read with whatever encoding the request
      // already had.
      request.setQueryCharacterEncoding("JISAutoDetect");
    } catch (Exception e) {
      // nop
    }

    envMap.put(QUERY_STRING, request.getQueryString());
    envMap.put(REMOTE_ADDR, request.getRemoteAddr());
    // REMOTE_HOST also receives the address, since no host name lookup is done.
    envMap.put(REMOTE_HOST, request.getRemoteAddr());
    envMap.put(REQUEST_METHOD, request.getMethod());
    envMap.put(REQUEST_URI, request.getRequestURI());

    String protocol = request.getProtocol();
    envMap.put(REQUEST_URL, protocol
            + request.getServerName() + request.getRequestURI());
    envMap.put(SCRIPT_FILENAME, request.getRealPath());
    envMap.put(SCRIPT_NAME, request.getRequestURI());
    envMap.put(SCRIPT_URI, request.getRequestURI());
    envMap.put(SCRIPT_URL, protocol
            + request.getServerName() + request.getRequestURI());
    envMap.put(SERVER_ADMIN, serverInfo.getAdminMailAddr());
    envMap.put(SERVER_NAME, request.getServerName());
    envMap.put(SERVER_PORT, Integer.toString(request.getServerPort()));
    envMap.put(SERVER_PROTOCOL, request.getVersion());
    envMap.put(SERVER_SOFTWARE, serverInfo.getServerName());

    // The returned array holds the map's keys, which the loop below looks up to append "=value".
    // For example, with no Referer header the entry stays as the bare "HTTP_REFERER".
    envp = Toolkit.toArray(envMap);

    String v = null;

    for (int i = 0; i < envp.length; i++) {
      v = envMap.get(envp[i]);
      if (v != null) {
        envp[i] += ("=" + v);
      }
    }

    // The map is no longer needed once envp is built.
    envMap.clear();
  }

  /**
   * CGI プログラムを実行します.
   *
   * @param cmdarray プログラムおよび引数
   * @param timeout タイムアウト
   * @exception IOException 処理中例外
   * @exception InterruptedException プロセス例外
   */
  public final void exec(String[] cmdarray, long timeout) throws IOException,
      InterruptedException {
    StringBuilder msgbuf = new StringBuilder(512);
    Process p = null;
    TimeoutTask timeouter = null;

    try {
      // The program runs with envp as its whole environment and with the request's real directory
      // as its working directory.
      p = r.exec(cmdarray, envp, request.getRealDir());

      // ERR: read in its own thread so a full error pipe cannot stall the program
      final InputStream err = p.getErrorStream();
      final ByteArrayOutputStream errbuf = new ByteArrayOutputStream();
      // The buffered error output is used only when the program exits with a nonzero code.
      Thread errReader = new Thread() {
        public void run() {
          byte[] b = new byte[8192];
          int n;
          try {
            while ((n = err.read(b)) != -1) {
              errbuf.write(b, 0, n);
            }
          } catch (IOException e) {
            // nop
          }
        }
      };
      errReader.setDaemon(true);
      errReader.start();

      // タイムアウトタイマー
      if (timeout > 0) {
        timeouter = new TimeoutTask(p);
        timer.schedule(timeouter, timeout);
      }

      // IN
      BufferedOutputStream out = new BufferedOutputStream(p.getOutputStream(),
              8192);

      try {
        // The request body is sent to the program's standard input, and closing the stream gives
        // the program end of input.
        request.write(out);
        out.flush();
        out.close();
      } catch (IOException e) {
        // The program ended without reading its input (a GET script that reads QUERY_STRING).
        logger.buffer("CGI input not read: " + e.getMessage(), Level.DEBUG, msgbuf);
      }

      // OUT
      BufferedReader r = new BufferedReader(
              new InputStreamReader(p.getInputStream(), "iso-8859-1"));

      // ヘッダー解析
      int index = 0;
      String line = null;
      String name = null;
      String value = null;

      // Header parsing stops at the first empty line. Lines without a colon are skipped. For
      // example, "Content-Type: text/html" goes to setContentType, each Set-Cookie line is added
      // so repeats are all kept, and any other name replaces an earlier value. If the output ends
      // before an empty line, the body is empty.
      while ((line = r.readLine()) != null) {
        // Header lines collect in msgbuf and are written to the log in the finally block.
        logger.buffer(line, Level.DEBUG, msgbuf);

        if (line.length() == 0) {
          break;
        }

        index = line.indexOf(":");

        if (index == -1) {
          continue;
        }

        try {
          name = line.substring(0, index).trim();
          value = line.substring(index + 1).trim();

          if (name.equalsIgnoreCase("Set-Cookie")) {
            response.addHeader(name, value);
          } else if (name.equalsIgnoreCase("Content-Type")) {
            response.setContentType(value);
          } else {
            response.setHeader(name, value);
          }

        } catch (Exception e) {
          // nop
        }
      }

      // 本文を出力
      PrintWriter writer = response.getWriter();
      String charset = response.getCharacterEncoding();

      try {
        // This test turns an unsupported or null charset into null, and the program's error
        // output below then passes through unchanged.
        charset.getBytes(charset);
      } catch (Exception e) {
        charset = null;
      }

      // The body goes out byte for byte: each ISO-8859-1 char read is one byte the program wrote,
      // so binary data and its line endings reach the client unchanged.
      BufferedOutputStream body = response.getOutputStream();
      int c;
      // Each char read is one output byte, written back as that byte.
      while ((c = r.read()) != -1) {
        body.write(c);
      }

      r.close();
      body.flush();

      // プロセス終了
      int exitvalue = p.waitFor();
      errReader.join();

      // タイムアウトタイマー終了
      if (timeouter != null) {
        // Cancelled so the timer cannot act on a process that has already ended.
        timeouter.cancel();
      }

      // タイムアウト時の処理
      if (timeouter != null && timeouter.isTimeouted()) {
        StringBuilder b = new StringBuilder(64);

        for (int i = 0; i < cmdarray.length; i++) {
          if (i != 0) {
            b.append(" ");
          }

          b.append(cmdarray[i]);
        }

        logger.warn("CGI timeout(" + b.toString() + ")");

        return;
      }

      // Each error line's original bytes are recovered through ISO-8859-1 and then decoded with
      // the response charset, so multibyte text such as UTF-8 Japanese arrives intact.
      if (exitvalue != 0) {
        // 実行に失敗した場合、CGI プログラムのエラー出力をブラウザに出力する
        r = new BufferedReader(
                new InputStreamReader(new ByteArrayInputStream(errbuf.toByteArray()), "iso-8859-1"));

        while ((line = r.readLine()) != null) {
          if (charset != null) {
            line = new String(line.getBytes("iso-8859-1"), charset);
          }

          writer.println(line);
        }

        r.close();
        writer.flush();
        writer.close();
      }
    } finally {
      // Runs on every exit path, so the buffered debug lines are logged even when an exception is
      // thrown.
      logger.flush(msgbuf.toString());

      // Closing all three streams and destroying the process here covers every path once exec has
      // started the program, including exceptions.
      if (p != null) {
        // 使用したすべてのストリーム及び作成されたプロセスをクローズ
        p.getInputStream().close();
        try {
          p.getOutputStream().close();
        } catch (IOException e) {
          // input not read, see above
        }
        p.getErrorStream().close();
        p.destroy();
      }

      // Covers exceptions thrown before the earlier cancel, so no scheduled task is left waiting
      // in the timer.
      if (timeouter != null) {
        // タイムアウトタイマー終了
        timeouter.cancel();
      }
    }
  }
}
