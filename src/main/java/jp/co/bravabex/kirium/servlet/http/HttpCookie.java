package jp.co.bravabex.kirium.servlet.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**<pre>
 * Cookie情報を保持するクラスです
 * </pre>
 * <pre>
 * Cookieは本クラスのtoString()で取得できる文字列に変換することができます。
 * </pre>
 */
public class HttpCookie {
  private String                 name ;
  private String                 value ;
  /**
   * In minutes: -1 omits expires, 0 writes an epoch date so the client drops the cookie.
   */
  private long                   expires    = -1 ;
  private String                 path       = null ;
  private String                 domain     = null ;

  // Cookie日付用フォーマット
  private static SimpleDateFormat fmt =
                                new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss ",Locale.US);
  static {
    // Cookie dates must be in GMT whatever the JVM default time zone is.
    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
  }


  /**
   * 書式：<br>
   * &nbsp;&nbsp;Set-Cookie: KIRIUMSSID=xx ; [expires=xx ;][path=xx ;][domain=xx]
   * @param name Cookie名
   * @param value Cookie値
   */
  public HttpCookie(String name,String value) {
    this.name  = name ;
    this.value = value ;
  }

  /**
   * Cookie名を返します。
   * @return Cookie名
   */
  public final String getName() {
    return name ;
  }

  /**
   * Cookie値をセットします
   * @param value Cookie値
   */
  protected final void setValue(String value) {
    this.value = value ;
  }

  /**
   * Cookie値を返します。
   * @return Cookie値
   */
  public final String getValue() {
    return value ;
  }

  /**
   * 有効期限をセットします
   * @param minutes 有効期限(分）
   */
  public final void setExpires(long minutes) {
    expires = minutes ;
  }

  /**
   * 有効期限を取得します
   * @return 有効期限(分）（-1の場合は指定なし、0の場合はCookie削除）
   */
  public final long getExpires() {
    return expires ;
  }

  /**
   * パスをセットします
   * @param path パス
   */
  public final void setPath(String path) {
    this.path = path ;
  }

  /**
   * パスを取得します
   * @return パス
   */
  public final String getPath() {
    return path ;
  }

  /**
   * ドメインをセットします
   * @param domain ドメイン
   */
  public final void setDomain(String domain) {
    this.domain = domain ;
  }

  /**
   * ドメインを取得します
   * @return ドメイン
   */
  public final String getDomain() {
    return domain ;
  }

  /**
   * クッキーで送信する文字列を取得します
   * @return Http送信文字列
   */
  @Override
  public final String toString() {
    // Produces text like "KIRIUMSSID=abc; path=/x;", with each attribute ending in ';'.
    StringBuilder buf = new StringBuilder(128) ;
    buf.append(name) ;
    buf.append("=") ;
    buf.append(value) ;
    buf.append(";") ;
    // expires
    if(expires >= 0) {
      if(expires == 0) {
        buf.append(" expires=Thu, 01-Jan-1970 00:00:00 GMT;")  ;
      } else {
        Date date = new Date() ;    // 現在の日時を取得します
        // GMTで出力します
        date.setTime(date.getTime() +(expires*1000*60));  // 引数の時間を設定します（ミリ秒単位）
        buf.append(" expires=") ;
        // fmt is shared by all instances and SimpleDateFormat is not thread-safe, so formatting is
        // serialised.
        synchronized(fmt) {
          buf.append(fmt.format(date)) ;  // Cookie域の期限を追加
        }
        // The pattern ends in a space, so this yields "... 12:00:00 GMT".
        buf.append(" GMT")  ;
        buf.append(";") ;
      }
    }

    // path
    if(path != null) {
      buf.append(" path=") ;
      buf.append(path)  ;
      buf.append(";") ;
    }

    // domain
    if(domain != null) {
      buf.append(" domain=") ;
      buf.append(domain)  ;
      buf.append(";") ;
    }
    return buf.toString() ;
  }

}
