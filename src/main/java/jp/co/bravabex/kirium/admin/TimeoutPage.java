/*
 * Renders the session-timeout page. Its only button replaces the location of the top-level window
 * with Login.class. It uses the same flow as the completion page: the HTML is built in a buffer,
 * then headers with the exact length are set, then the bytes are written. Apart from setting the
 * charset it reads nothing from the request, so every call produces the same page.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;

/**
 * 時間切れ画面
 * 
 */
public final class TimeoutPage {

  /**
   * Only code in this package can create instances; admin pages call service on a shared instance.
   */
  protected TimeoutPage() {
    // Empty
  }

  //-----------------------------------------------------------------------------------------------
  public final void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Kept for consistency with the other pages, even though no parameter is read afterwards.
    request.setCharacterEncoding(Kirium.PAGECHARSET);
    printPage(request, response);
  }

  //-----------------------------------------------------------------------------------------------
  private void printPage(HttpServletRequest request, HttpServletResponse response)
      throws IOException {

    DataByteOutputStream out = new DataByteOutputStream(1280);
    out.setCharsetName(Kirium.PAGECHARSET);
    out.printnwl("<!DOCTYPE html>");
    out.printnwl("<html>");
    out.printnwl("<head>");
    out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="
        + Kirium.PAGECHARSET + "'>");
    out.printnwl("<meta name='robots' content='noindex,nofollow'>");
    out.printnwl("<meta name='robots' content='noarchive'>");
    out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
    out.printnwl("</head>");
    out.printnwl("<body>");
    out.printnwl("<div class='container'>");
    out.printnwl("<table>");
    out.printnwl("  <tr class='silver'>");
    // window.top makes a page shown inside a frame move the whole window, and replace() keeps the
    // timed-out page out of the history. The label is inserted inside a single-quoted attribute.
    out.printnwl("    <td><input type='button' onClick=\"window.top.location.replace('Login.class')\" value='"
        + Label.LOGOUT + "'></td>");
    out.printnwl("  </tr>");
    out.printnwl("  <tr>");
    out.printnwl("    <td style='padding:15px;'>");
    out.printnwl("      <h1>");
    out.printnwl("        <img src='images/warning.gif'>");
    out.printnwl(Label.TIMEOUT_MSG1);
    out.printnwl("      </h1>");
    out.printnwl("      <hr size='1' align='left' width='100%'>");
    out.printnwl(Label.TIMEOUT_MSG2);
    out.printnwl("    </td>");
    out.printnwl("  </tr>");
    out.printnwl("</table>");
    out.printnwl("</div>");
    out.printnwl("</body>");
    out.printnwl("</html>");
    // Closed before size() and toByteArray() are used for the header and the body.
    out.flush();
    out.close();

    response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
    response.setContentLength(out.size());
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

    BufferedOutputStream bout = response.getOutputStream();
    // Sends exactly the number of bytes declared in Content-Length.
    bout.write(out.toByteArray(), 0, out.size());
    bout.flush();
  }

}
