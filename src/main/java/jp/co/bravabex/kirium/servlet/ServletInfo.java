/*
 * Holds one servlet instance with a last-modified time, starting as null and 0 until the caller
 * sets them.
 */
package jp.co.bravabex.kirium.servlet;

/**
 * サーブレット情報保持クラス
 */
public class ServletInfo {
  private Servlet instance = null ;
  private long lastModified =  0 ;

  public void setInstance(Servlet s) {
    instance = s ;
  }

  public Servlet getInstance() {
    return instance ;
  }

  public void setLastModified(long t) {
    lastModified = t ;
  }

  public long getLastModified() {
    return lastModified ;
  }
}
