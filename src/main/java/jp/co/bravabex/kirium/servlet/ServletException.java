/*
 * Checked exception for servlet failures; the constructors pass the message and cause straight to
 * Exception, and getRootCause returns that standard cause.
 */
package jp.co.bravabex.kirium.servlet;

/**
 * Servlet例外クラス
 */
public class ServletException extends Exception {

  public ServletException() {
    super() ;
  }

  public ServletException(String msg) {
    super(msg) ;
  }

  public ServletException(Throwable rootCause) {
    super(rootCause) ;
  }

  public ServletException(String msg, Throwable rootCause) {
    super(msg, rootCause) ;
  }

  /**
   * このServletExceptionを引き起こした根本原因を取得します。
   * @return このServletExceptionを引き起こした根本原因。
   */
  public final Throwable getRootCause() {
    return super.getCause() ;
  }
}
