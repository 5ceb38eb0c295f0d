/*
 * Parses one HTTP request from a stream in its constructor: the request line, folded headers, the
 * query string and POST body into form data or a multipart reader, then cookies, the KIRIUMSSID
 * session, the host and the domain. Afterwards the object is read through getters. Parameter and
 * query values are kept as ISO-8859-1 strings and re-decoded on each read with whatever encoding
 * was set last, so setCharacterEncoding and setQueryCharacterEncoding affect every later
 * getParameter or getQueryString call. The request URI, user name and real path are derived from
 * the stored URI on demand, and the real path and directory are cached on first use.
 */
package jp.co.bravabex.kirium.servlet.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.admin.ToolServerConfig;
import jp.co.bravabex.kirium.http.HttpException;
import jp.co.bravabex.kirium.http.HttpHeader;
import jp.co.bravabex.kirium.http.HttpServerConfig;
import jp.co.bravabex.net.IPAddress;
import jp.co.bravabex.net.MultiPartFormData;
import jp.co.bravabex.net.ServerConfig;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.util.Toolkit;

/**<pre>
 * Httpリクエスト対応クラスです
 * リクエスト受信時にサーブレットが受け取るインタフェースとなります
 * </pre>
 */
public final class HttpServletRequest extends HttpHeader {
  /**
   * setRequestLine only keeps "HTTP/1.0" or "HTTP/1.1"; any other version string falls back to
   * 1.0.
   */
  private String                version  = "HTTP/1.0" ;
  private String                method   = null ;
  private String                protocol = "http://" ;  // "http://"or "https://"
  private String                uri      = null ;
  private String                ip       = null ;
  private String                host     = null ;           // ホスト
  private String                domain   = null ;           // ドメイン
  private int                   port     = 80 ;             // ポート
  private String                realPath = null ;
  private File                  realDir  = null ;

  /**
   * Maps each decoded parameter name to an ArrayList of values in arrival order, query string
   * first, then the urlencoded body.
   */
  private HashMap               formData = new HashMap() ;
  private HashMap               attrMap  = new HashMap() ;

  private MultiPartFormData     multiPartFormData = null ;  // form

  private HttpSession           session  = null  ;          // Session
  private HttpCookie[]          cookies  = null  ;          // Cookie

  /**
   * Stays -1 until a Content-Length header is parsed; each setFormData call then overwrites it
   * with the byte length of postString, including for a GET with a query string.
   */
  private long                  contentLength   = -1 ;      // content-length
  private String                contentType     = null ;    // content-type
  private String                queryString     = null ;    // QueryString
  /**
   * Raw query string and urlencoded body joined with "&"; write() sends it out as ISO-8859-1
   * bytes.
   */
  private String                postString      = null ;    // PostString(QueryStringとPOSTデータ）

  private ServerConfig          config       = null ;
  private ServerInfo            serverInfo   = null ;

  /**
   * Shared by all requests and resolved from java.io.tmpdir the first time a multipart body
   * arrives.
   */
  private static File           tmpdir = null ;

  private String                queryCharacterEncoding = null ;     // getQueryStringエンコード
  private String                characterEncoding = null ;     // parameterエンコード情報

  /**
   * Set when HttpSession construction threw HttpException for the KIRIUMSSID cookie, which tells a
   * timed-out session apart from no session cookie.
   */
  private String                timeoutSSID = null  ; // SessionTimeoutしたSSIDを保持


  /**
   * The stream must sit at the start of a request; the constructor consumes the request line, the
   * headers and, for a POST with positive Content-Length, the body.
   */
  public HttpServletRequest(SyntheticInputStream in,ServerRequest request)
                throws IOException,HttpException {

    config = request.getServerConfig() ;
    port   = config.getPort() ;

    ServerContext  serverContext  = ((KiriumConfig)config).getServerContext() ;
    serverInfo = serverContext.getServerInfo();
    ip         = request.getRemoteAddr().getHostAddress() ;

    // read リクエストライン
    if(!setRequestLine(in.readLine())) return ;

    // Reached only when the request line had three tokens; otherwise the constructor has already
    // returned with headers, cookies, session and host left unset.
    String line = null ;
    StringBuilder buf = new StringBuilder(256) ;

    // Lines starting with space or tab are appended to buf as continuations, e.g. "X-A: 1" then "
    // 2" gives "X-A: 1 2"; a header is stored when the next non-continuation line or the blank
    // line arrives, and the loop ends at the blank line.
    while((line = in.readLine()) != null) {

      if(line.length() != 0) {
        // 空白１字で始まる場合はHeaderの連続
        if(line.startsWith(" ") || line.startsWith("\t")) {
          buf.append(line) ;
        } else {
          // １ヘッダの終わり
          if(buf.length() != 0) {
            setHeaderLine(buf.toString()) ;
            buf.delete(0,buf.length()) ;
          }
          // bufに次のヘッダの頭の１行を入れる。
          buf.append(line) ;
        }
      } else {
        // Header終了
        if(buf.length() != 0) {
          setHeaderLine(buf.toString()) ;
        }
        break ;
      }
    }

    if(method != null) {
      // QueryStringをformDataにセット
      if(uri != null) {
        int index = uri.indexOf("?") ;
        // A "?" as the final character, e.g. "/a?", is treated as no query string.
        if(index != -1  && index != uri.length()-1) {
          String rawQuery = uri.substring(index + 1) ;
          // queryString keeps the decoded ISO-8859-1 form for getQueryString, while setFormData
          // gets the raw text so names and values are decoded only after splitting on "&" and "=".
          queryString = decode(rawQuery,"iso-8859-1") ;
          setFormData(rawQuery,true);
        }
      }
      // method = POSTの場合
      if(method.equalsIgnoreCase("POST")) {
        // リクエストヘッダーをチェック
        String contentLength = super.getHeader("Content-Length") ;
        this.contentLength = Toolkit.atol(contentLength,this.contentLength) ;  // Content-Lengthをセット
        this.contentType   = super.getHeader("Content-Type") ; // Content-Typeをセット
        if(contentType == null) {
          // A POST without Content-Type counts as text/plain and goes to the urlencoded branch
          // below.
          contentType = "text/plain" ;
        }
        int length = Toolkit.atoi(contentLength,0) ;  // データー長を取得
        if(length > 0) {
          try {
            // FormData
            if(contentType.toLowerCase().startsWith("multipart/form-data")) {
              if(tmpdir == null) {
                tmpdir = new File(System.getProperty("java.io.tmpdir")) ;
              }
              // From here on, parameter lookups go to the multipart reader and formData, including
              // any query parameters, is no longer consulted by the parameter getters.
              multiPartFormData = new MultiPartFormData(in,tmpdir) ;
            } else {
              ByteArrayOutputStream bout = new ByteArrayOutputStream() ;
              // Reads exactly length bytes in chunks of at most 8192, e.g. 20000 is read as 8192,
              // 8192 and 3616.
              byte[] b = new byte[Math.min(length,8192)] ;
              int rest = length ;
              while(rest > 0) {
                int n = Math.min(rest,b.length) ;
                in.readFully(b,0,n);
                bout.write(b,0,n) ;
                rest -= n ;
              }
              // ISO-8859-1 maps each byte to one char, so the raw bytes survive until
              // getParameterValues re-decodes them.
              setFormData(new String(bout.toByteArray(),"iso-8859-1"),true)  ;
            }
          } catch(Exception e) {
            // Failures in either body branch are logged and not rethrown, so the request carries
            // on with whatever parameters were already set.
            Kirium.error("HttpServletRequest#HttpServletRequest:",e) ;
          }
        }
      }
    }

    // クッキーをセットします
    String strCookies = super.getHeader("Cookie") ;
    if(strCookies != null) {
      // Each ";"-separated token gets one slot, and tokens without "=" leave it null, so
      // getCookies callers must skip nulls; e.g. "a=1; b; c=" gives a="1", null, c="".
      String[] tokens = strCookies.split("\\;") ;
      cookies = new HttpCookie[tokens.length] ;
      int index = -1 ;
      for(int i=0 ; i<tokens.length ; i++) {
        index = tokens[i].indexOf("=") ;
        if(index != -1) {
          if(index == tokens[i].length()-1) {
            cookies[i] = new HttpCookie(tokens[i].substring(0,index).trim(),"") ;
          } else {
            cookies[i] = new HttpCookie(tokens[i].substring(0,index).trim(),
                                        tokens[i].substring(index+1).trim()) ;
          }
        }
      }
    }

    // セッションを取得する。(ある場合のみ）
    if(cookies != null) {
      String name = null ;
      String ssid = null ;
      // Only the first KIRIUMSSID cookie is tried; the loop breaks whether the session loads or
      // times out.
      for(int i=0 ; i<cookies.length ; i++) {
        // 「=」のないトークンはクッキーとして登録されていない
        if(cookies[i] == null) {
          continue ;
        }
        name = cookies[i].getName() ;
        if(name.equals("KIRIUMSSID")) {
          ssid = cookies[i].getValue() ;
          try {
            session = new HttpSession(serverInfo,ssid) ;
            // Scopes the cookie to the first URI segment, e.g. "/alice/app/x" gives "/alice".
            session.cookie.setPath("/" + this.getUserName()) ;  // クッキーのパスをセット
            break ;
          } catch(HttpException ex) {
            // セッションがタイムアウトしている
            session = null ;
            timeoutSSID = ssid ;
            break ;
          }
        }
      }
    }

    // setServerName & Port
    if(config instanceof HttpServerConfig) {
      // Any config that is not an HttpServerConfig is cast to ToolServerConfig.
      if(((HttpServerConfig)config).isOverSSL()) {
        protocol = "https://" ;
      }
    } else {
      if(((ToolServerConfig)config).isOverSSL()) {
        protocol = "https://" ;
      }
    }

    // An absolute URI starting with the current protocol supplies the host, which takes precedence
    // over the Host header; either way a ":port" suffix is dropped below.
    if(uri != null && uri.startsWith(protocol)) {
      // URIでのコールが入ってくるのはProxyからの場合
      host = Toolkit.backstring(uri,protocol) ;
      host = Toolkit.frontstring(host,"/") ;
    } else {
      host = super.getHeader("Host");
    }
    if(host != null) {
      host = Toolkit.frontstring(host,":") ;  // port番号を削除
    }

    // ドメインを取得する
    if(host == null) {
      // Without a host, only HTTP/1.0 gets the default domain, so an HTTP/1.1 request without Host
      // leaves domain null.
      if(version.equalsIgnoreCase("HTTP/1.0")) {
        // ドメインをDefaultドメインとする
        DomainInfo domainInfo = serverContext.getDefaultDomainInfo() ;
        if(domainInfo != null) {
          domain = domainInfo.getName() ;
        }
      }
    } else {
      // IP addresses and "localhost" map to the default domain, a host the server context knows is
      // used as is, and any other name is reduced with Toolkit.backstring on ".".
      if(IPAddress.isValid(host)) {
        // IPアドレスの場合、ドメインをDefaultドメインにする
        DomainInfo domainInfo = serverContext.getDefaultDomainInfo() ;
        if(domainInfo != null) {
          domain = domainInfo.getName() ;
        }
      } else {
        if(host.equalsIgnoreCase("localhost")) {
          DomainInfo domainInfo = serverContext.getDefaultDomainInfo() ;
          if(domainInfo != null) {
            domain = domainInfo.getName() ;
          }
        } else {
          if(serverContext.getDomainInfo(host) != null) {
            domain = host ;
          } else {
            // hostがドメイン或いはCname
            domain = Toolkit.backstring(host,".") ;
          }
        }
      }
    }

  }


  /**
   * SessionがTIME OUTしている場合のSSIDを取得します
   * @return SessionTimeOutしたSSID
   */
  protected String getTimeoutSSID() {
    return timeoutSSID ;
  }


  /**
   * メソッド(GET,POST等）を取得
   * @return メソッド
   */
  public final String getMethod() {
    return method ;
  }

  /**
   * プロトコルを取得
   * @return プロトコル
   */
  public final String getProtocol() {
    return protocol ;
  }

  /**
   * URIを取得します(ホスト[:ポート番号]からQueryString直前「？」までの文字）
   * @return URI
   */
  public final String getRequestURI() {
    if(uri == null) return null ;

    // Proxyからのリクエストの場合、URIがhttp://localhost/の場合があるので補正
    String tmpuri = uri ;
    if(uri.startsWith(protocol)) {
      int index = uri.indexOf("/",protocol.length()) ;
      if(index != -1) {
        tmpuri = uri.substring(index) ;
      } else {
        // "/"が無いので"/"にしておく
        tmpuri = "/" ;
      }
    }

    int index = tmpuri.indexOf("?") ;
    if(index == -1) {
      return tmpuri ;  // getQueryStringがないので
    } else {
      return tmpuri.substring(0,index) ;  // index以前を返す
    }
  }

  /**
   * リモートＩＰアドレスを取得します
   * @return ＩＰアドレス
   */
  public final String getRemoteAddr() {
    return ip ;
  }

  /**
   * リクエストＨＴＴＰバージョンを取得します
   * @return バージョン(ex.HTTP/1.0）
   */
  public final String getVersion() {
    return version ;
  }

  /**
   * 名前(Form項目/クエリー項目）に対応する値を 1 つ取り出します
   * @param name Form項目 or 名前/値のQueryの名前
   * @return 指定された名前に対応する Form又はクエリー値が存在する場合は値、不在の場合は null
   */
  public final String getParameter(String name) {
    // getParameterValues never returns null, so only the empty array needs checking.
    String[] values = getParameterValues(name) ;
    if(values.length == 0) {
      return null ;
    }
    return values[0] ;
  }

  /**
   * 指定された名前(Form項目/クエリー項目）に対応する値を複数含むオブジェクトを実装します
   * @param name Form項目 or 名前/値のQueryの名前
   * @return 指定された名前に対応するForm又はクエリー複数値が存在する場合は値配列、不在の場合は配列サイズ0
   */
  public final String[] getParameterValues(String name) {

    ArrayList<String> valueList = null ;
    // Multipart data takes precedence, so query parameters stored in formData are not returned for
    // a multipart request.
    if(multiPartFormData != null) {
      valueList = multiPartFormData.getValue(name) ;
    } else {
      valueList = (ArrayList)formData.get(name) ;
    }
    if(valueList == null) {
      return(new String[0]) ;
    }

    String[] values = Toolkit.toArray(valueList) ;

    if(this.characterEncoding != null) {
      for(int i=0 ; i<values.length ; i++) {
        try {
          // Values are held as ISO-8859-1 chars, so turning them back into bytes and decoding with
          // the chosen encoding recovers, for example, UTF-8 text; a failed conversion is logged
          // and that value is returned unconverted.
          values[i] = new String(values[i].getBytes("iso-8859-1"),this.characterEncoding) ;
        } catch(Exception e) {
          Kirium.error("HttpServletRequest#getParameterValues:",e) ;
        }
      }
    }
    return values ;
  }

  /**
   * パラメータのキー(名前)一覧をStringの配列で取得します
   * 異常発生時は要素数0のStringの配列が返されます。
   * @return パラメータのキー一覧
   */
  public final String[] getParameterNames() {
    if(multiPartFormData != null) {
      return multiPartFormData.getFormNames();
    }
    return Toolkit.toArray(formData) ;
  }

  /**
   * Form項目のFile内容を取得します
   * @param name Form項目
   * @return File内容
   */
  public final File getFile(String name) {
    if(multiPartFormData == null) return null ;

    return multiPartFormData.getFile(name) ;
  }

  /**
   * 受け取ったクッキーをすべて含んでいる配列を返します
   * @return クライアントから送られた Cookie オブジェクトの配列です。
   *         クッキーが存在しない場合は null を返します。
   */
  public final HttpCookie[] getCookies() {
    return cookies ;
  }

  /**
   * クライアントに関連付けられている HttpSession オブジェクトを返します。
   * 既存のセッションがない場合は、新しいセッションを作成して返します。
   * @return HttpSession
   * @exception IllegalStateException Root context（userName=administrator）
   * でのgetSession()およびgetSession(true)はSessionの「作成」なので、
   * Root context（userName=administrator）でセッションを作成しようとした場合
   */
  public final HttpSession getSession() {
    // A session whose cookie expiry is 0 counts as absent and is replaced. The user name is
    // "administrator" when the URI has no second "/", e.g. "/index.html", and that case throws
    // instead of creating a session.
    if(session == null || session.cookie.getExpires() == 0) {
      String userName = this.getUserName() ;
      if("administrator".equals(userName)) {
        throw new IllegalStateException("Cannot create a session at root context path") ;
      }
      session = new HttpSession(serverInfo) ;
      session.cookie.setPath("/" + userName) ;
    }
    return session ;
  }

  /**
   * 現在のセッションと関連付けられた HttpSession オブジェクトを返します。
   * このリクエストに対して HttpSession オブジェクトが現在存在
   * しない場合の動作は create 引数の値によって異なります。
   *  true の場合、このメソッドは新しいセッションを作成し、
   *           そのオブジェクトを返します。
   *  false の場合、このメソッドは null を返します。
   * @param create 新しいセッションを作成するかどうか
   * @return HttpSession オブジェクト。実行中のセッションが不在かつ
   * create が false の場合は null を返します。
   * @exception IllegalStateException Root context（userName=administrator）
   * でのgetSession()およびgetSession(true)はSessionの「作成」なので、
   * Root context（userName=administrator）でセッションを作成しようとした場合
   */
  public final HttpSession getSession(boolean create) {
    // Sessionが存在しない
    if(create) {  // 新規にセッションを作成する
      return getSession() ;
    } else {    // セッションを返す（セッションがない場合はnull）
      // Uses the same expiry-0 test as getSession, so an expired session is reported as absent.
      if(session == null || session.cookie.getExpires() == 0) {   // Sessionあるが無効
        return null ;
      }
      return session ;
    }
  }


  /**
   * 保持しているSessionを返します
   * Sessionが無いか、TimeOutした場合はnullを返します
   * @return HttpSession
   */
  protected final HttpSession grabSession() {
    // Unlike getSession(false), this also returns a session whose cookie expiry is 0.
    return session ;
  }


  /**
   * 属性を設定します
   * @param name 属性の名前
   * @param value 属性の値
   */
  public final void setAttribute(String name,Object value) {
    attrMap.put(name,value) ;
  }


  /**
   * 名前のついている属性のオブジェクトを返します
   * 存在しない場合はnullが返されます。
   * @param name 属性の名前
   * @return Objectの属性、指定した名前の属性が存在しない場合は null
   */
  public final Object getAttribute(String name) {
    return attrMap.get(name) ;
  }

  /**
   * KiriumConfig属性を設定します
   * @param config KiriumConfig属性
   */
  public final void setKiriumConfig(KiriumConfig config) {
    // Stored as an ordinary attribute under a fixed key, so getAttributeNames lists it too.
    setAttribute("jp.co.bravabex.kirium.KiriumConfig",config) ;
  }

  /**
   * KiriumConfig属性を取得します
   * @return KiriumConfig属性
   */
  public final KiriumConfig getKiriumConfig() {
    return (KiriumConfig)getAttribute("jp.co.bravabex.kirium.KiriumConfig") ;
  }

  /**
   * 名前のついている属性の名前を String の配列で返します。
   *  異常発生時は要素数0の String の配列が返されます。
   * @return String の配列(名前がない場合はサイズ０）
   */
  public final String[] getAttributeNames() {
    return Toolkit.toArray(attrMap) ;
  }

  /**
   * 属性をクリアーします
   * @param name 属性の名前
   */
  public final void removeAttribute(String name) {
    attrMap.remove(name) ;
  }

  /**
   * ContentLengthを取得します
   * @return ContentLength(byte)
   */
  public final long getContentLength() {
    return contentLength ;
  }

  /**
   * Content Typeを取得します
   * @return ContentType
   */
  public final String getContentType() {
    return contentType ;
  }

  /**
   * Query(getQueryString()）で使用している文字エンコードを取得します。
   * @return 文字エンコード
   */
  public final String getQueryCharacterEncoding() {
    return queryCharacterEncoding ;
  }

  /**
   * QueryString(getQueryString())の文字エンコードを設定します
   * @param enc 文字エンコード名
   * @throws java.io.UnsupportedEncodingException 文字エンコードが無効
   */
  public final void setQueryCharacterEncoding(String enc)
                                throws UnsupportedEncodingException {
 
    // 文字エンコード有効チェック
    new String(enc.getBytes(),enc) ;
    // The decode on the previous line throws UnsupportedEncodingException for an unknown name, so
    // the field changes only for a valid encoding.
    queryCharacterEncoding = enc ;  // 文字列エンコード
  }


  /**
   * Form(getParameter)で使用している文字エンコードを取得します。
   * @return 文字エンコード
   */
  public final String getCharacterEncoding() {
    return characterEncoding ;
  }

  /**
   * Form(getParameter)の文字エンコードを設定します
   * Form(getParameter)の呼び出し前にFormの文字エンコードを設定して下さい
   * @param enc 文字エンコード名
   * @throws java.io.UnsupportedEncodingException 文字エンコードが無効
   */
  public final void setCharacterEncoding(String enc)
                                    throws UnsupportedEncodingException {
    // 文字エンコード有効チェック
    new String(enc.getBytes(),enc) ;
    // As above, the field is set only after the trial decode succeeded.
    characterEncoding = enc ;
  }

  /**
   * 受信したHostを取得します。
   * @return Host名
   */
  public final String getServerName() {
    return host ;
  }

  /**
   * 受信したドメインを取得します
   * @return ドメイン名
   */
  public final String getDomain() {
    return domain  ;
  }

  /**
   * サーバのポートを取得します
   * @return ポート番号
   */
  public final int getServerPort() {
    return port  ;
  }

  /**
   * リクエストURIに対応するドキュメントディレクトリ上の実パスを返します。
   * @return 実パス
   */
  public final String getRealPath() {
    // Built once from the docs directory of the domain and the request URI with "/" turned into
    // the platform separator; later calls return the cached string.
    if(realPath == null) {
      StringBuilder buf = new StringBuilder(96) ;
      buf.append(serverInfo.getDocsDirectory(domain)) ;
      String requestURI = getRequestURI() ;
      if(requestURI != null) {
        buf.append(requestURI.replace('/',File.separatorChar)) ;
      }
      realPath = buf.toString() ;
    }
    return realPath ;
  }

  /**
   * 実パスの親ディレクトリのjava.io.File を返します。
   * @return 実パスの親ディレクトリのjava.io.File
   */
  public final File getRealDir() {
    if(realDir != null) return realDir ;

    String path = getRealPath() ;
    realDir = new File(path.substring(0,path.lastIndexOf(File.separator))) ;
    
    return realDir ;
  }


  public final String getQueryString() {
    
    // Re-decodes the ISO-8859-1 form with the chosen encoding; if that fails, the ISO-8859-1 form
    // is returned silently.
    if(queryString != null && queryCharacterEncoding != null) {
      try {
        String tmp = new String(queryString.getBytes("iso-8859-1"),queryCharacterEncoding) ;
        return tmp  ;
      } catch(Exception e) {}
    }
    return queryString ;
  }

  /**
   * POSTレベルのRequestパケットをバイナリライトします
   * @param out 出力先
   * @return 出力バイナリ長（byte）
   * @throws IOException
   */
  public final long write(OutputStream out) throws IOException {
    long length = 0 ;
    if(out != null) {
      // Multipart data takes precedence; otherwise postString, which also holds the raw query
      // string, is written. The result is 0 when out is null or nothing was recorded.
      if(multiPartFormData != null) {
        length = multiPartFormData.write(out) ;
      } else if(postString != null) {
        byte[] b = postString.getBytes("iso-8859-1") ;
        out.write(b) ;
        length = b.length ;
      }
    }
    return length  ;
  }

  /**
   * ヘッダーをセットします
   * @param line ヘッダー行（キー:値）
   */
  private void setHeaderLine(String line) {
    // Splits at the first colon, so a value such as "Host: a:80" keeps its own colon; lines with
    // no colon are ignored.
    int index = line.indexOf(":") ;
    if(index == -1) return ;

    String name  = null ;
    String value = null ;

    try {
      name  = line.substring(0,index).trim() ;
      value = line.substring(index+1).trim() ;
      super.setHeader(name,value) ;
    } catch(Exception e) {
      Kirium.error("HttpServletRequest#setHeaderLine:",e) ;
    }
  }

  /**
   * /xxx/以下の場合はxxxを、それ以外の場合は"administrator"を返します
   */
  public final String getUserName() {
    String userName ;
    String requestURI = getRequestURI() ;
    // e.g. "/alice/x.html" gives "alice", while "/x.html" and "/alice" give "administrator".
    if(requestURI.startsWith("/")) {
      requestURI = requestURI.substring(1) ;
    }
    int index = requestURI.indexOf("/") ;
    if(index != -1) {
      userName = requestURI.substring(0,index) ;
    } else {
      userName = "administrator" ;
    }
    return userName ;
  }

  /**
   * 一行目のリクエストラインから情報を抜き取ります
   * @param reqline Httpリクエストライン
   * @throws HttpException
   */
  private boolean setRequestLine(String reqline)
                 throws HttpException,IOException {

    if(reqline == null) return false ;

    // パースします
    String[] tokens = reqline.trim().split(" ++") ;  // 正規表現を使用して空白区切り
    if(tokens != null && tokens.length == 3){
      try{
        method  = tokens[0]  ;
        uri  = tokens[1]  ;
        // The path part is percent-decoded before validation, so "%2e%2e" is checked as ".."; the
        // query part stays encoded so encoded "&" and "=" do not break setFormData's splitting.
        String decoded = decode(uri,"iso-8859-1") ;  // URLにはエンコードまだだから
        int q = uri.indexOf("?") ;
        // QueryString部分は未デコードのまま保持
        uri = (q == -1) ? decoded : decode(uri.substring(0,q),"iso-8859-1") + uri.substring(q) ;
        // プロトコルか"/"で始まるもの以外、及び".."を含むパスは不正
        if((uri.startsWith(protocol) || uri.startsWith("/")) && !hasParentSegment(uri)) {
        } else {
          throw new HttpException("Invalid request " + reqline) ;
        }
      } catch(Exception e) {
        // Any exception, including a malformed escape thrown by decode, is reported as the same
        // HttpException.
        throw new HttpException("Invalid request " + reqline) ;
      }
      try{
        version  = tokens[2]  ;
        if(!version.equalsIgnoreCase("HTTP/1.0") &&
           !version.equalsIgnoreCase("HTTP/1.1")) {
          version = "HTTP/1.0";
        }
      } catch(Exception e) {
        version = "HTTP/1.0";
      }

    }else{
      return false ;
    }
    return true ;
  }

  /**
   * URIのパス部分（「？」より前）に".."のセグメントが含まれる場合、trueを返します
   * @param s デコード済みURI
   * @return ".."を含む場合true
   */
  private static boolean hasParentSegment(String s) {
    int index = s.indexOf("?") ;
    String path = (index == -1) ? s : s.substring(0,index) ;
    // Splits on both "/" and "\", and trims each segment, so " .. " also counts.
    String[] segments = path.split("[/\\\\]") ;
    for(int i=0 ; i<segments.length ; i++) {
      if(segments[i].trim().equals("..")) {
        return true ;
      }
    }
    return false ;
  }

  /**
   * ＦｏｒｍデータをformDataにセットします
   * @param content URL ENCODEされたFormDataを渡します
   */
  private void setFormData(String content,boolean isDecode) throws IOException {

    // Called for the query string and then the body, so e.g. "a=1" then "b=2" gives postString
    // "a=1&b=2" and contentLength 7.
    if(postString == null) {
      postString = content ;
    } else {
      postString = postString + "&" + content ;
    }
    // contentLengthをセット
    contentLength = postString.getBytes().length ;

    String[] tokens = content.split("\\&") ;
    int index = -1 ;
    String name  = null ;
    String value = null ;
    ArrayList<String> array = null ;
    // 複数で送らず「&」が含まれている場合の対応
    String foreValue = null ;
    String backValue = null ;

    for(int i=0 ; i<tokens.length ; i++) {
      index = tokens[i].indexOf("=") ;
      // A token without "=" is appended to the last value of the previous name, e.g. "q=x&y"
      // yields q = "x&y"; a leading token with no earlier name finds no list and is dropped.
      if(index == -1) {
        // "&"で区切られているが「=」がない場合は直前の読み込み値につなげる
        // これはブラウザーから送られるものではなくプログラムで送られた場合に
        // 何らかのデータが「&」を含んでいる場合に起こる
        array = (ArrayList)formData.get(name) ;
        if(array != null && array.size() != 0) {
          foreValue = (String)array.get(array.size()-1) ;
          if(isDecode) {
            backValue = decode(tokens[i],"iso-8859-1") ;
          } else {
            backValue = tokens[i].replaceAll("%20"," ") ;
          }
          value = foreValue + "&" + backValue ;
          array.set(array.size()-1,value) ;
        }
      } else {
        name  = tokens[i].substring(0,index) ;
        value = tokens[i].substring(index+1) ;
        // Names are always decoded; values are decoded only when isDecode is true, otherwise only
        // "%20" becomes a space.
        name = decode(name,"iso-8859-1") ;
        if(isDecode) {
          value = decode(value,"iso-8859-1") ;
        } else {
          value = value.replaceAll("%20"," ") ;
        }
        array = (ArrayList<String>)formData.get(name) ;
        if(array == null) {
          array = new ArrayList() ;
        }
        array.add(value) ;
        formData.put(name,array) ;
      }
    }
  }

  /**
   * URLをデコードします
   * @param s デコードするURL
   * @param enc 文字エンコード
   * @return デコードされた文字列
   * @throws java.io.UnsupportedEncodingException
   *         サポートされていない文字エンコード
   */
  private String decode(String s,String enc) throws UnsupportedEncodingException {
    // "+" becomes a space, "%XY" becomes one byte, and any other char is written as its low byte,
    // so "a+b%2Fc" gives "a b/c"; a "%" with fewer than two following characters throws
    // StringIndexOutOfBoundsException from charAt.
    ByteArrayOutputStream bout = new ByteArrayOutputStream() ;
    char c = ' ' ;
    for(int i=0 ; i<s.length() ; i++) {
      c = s.charAt(i) ;
      switch(c) {
        case '+':
          bout.write(' ') ;
          break ;
        case '%':
          bout.write((Character.digit(s.charAt(++i),16) * 16)+
                     Character.digit(s.charAt(++i),16)) ;
          break ;
        default:
          bout.write(c) ;
          break ;
      }
    }
    return new String(bout.toByteArray(),enc) ;
  }

}
