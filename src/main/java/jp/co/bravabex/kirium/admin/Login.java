/*
 * Logout and login page for the admin console. service ends any existing session, first logging
 * the remote address and user name when a login user is stored, and then always renders the login
 * form. The form posts the fields loginUser and loginPwd to WebManager.class. Like the other
 * pages, it builds the HTML in a memory buffer and then writes it with no-cache headers and an
 * exact Content-Length.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;

public final class Login extends Page {
    /**
     * Only code in this package can create an instance, since the class is final.
     */
    protected Login() {
    }

    @Override
    public final void service(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {
        // Set before any request data is read, so values decode with the page charset.
        request.setCharacterEncoding(Kirium.PAGECHARSET);
        final HttpSession session = request.getSession(false);
        // Every visit to this page ends the current session, so reaching it acts as a logout.
        if (session != null) {
            final UserInfo loginUserInfo = (UserInfo) session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
            if (loginUserInfo != null) {
                // The line is written only when a login user was stored, in the form "<remote
                // address> - Logout <user>".
                log(request.getRemoteAddr() + " - Logout " + loginUserInfo.getUser());
            }
            // The user is read before this call because the session's attributes are no longer
            // available once it is invalidated.
            session.invalidate();
        }
        // The form is rendered whether or not a session existed.
        printPage(request, response);
    }

    private void printPage(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Starting capacity of the in-memory page buffer.
        final DataByteOutputStream out = new DataByteOutputStream(1024 * 2 + 512);
        out.setCharsetName(Kirium.PAGECHARSET);
        out.printnwl("<!DOCTYPE html>");
        out.printnwl("<html>");

        out.printnwl("<head>");

        out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Kirium.PAGECHARSET + "'>");
        out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
        out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
        out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
        out.printnwl("<meta name='robots' content='noindex,nofollow'>");
        out.printnwl("<meta name='robots' content='noarchive'>");

        out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");

        out.printnwl("<title>Kirium Server Manager</title>");

        out.printnwl("<script language='JavaScript'>");
        out.printnwl("function doFocus() {");
        // Moves focus to the user field on load. The names form and loginUser must match the form
        // and input below.
        out.printnwl("  document.form.loginUser.focus();");
        out.printnwl("}");
        out.printnwl("</script>");

        out.printnwl("</head>");

        out.printnwl("<body onLoad='doFocus();'>");

        out.printnwl("<div id='login'>");

        out.printnwl("  <div id='login-logo'>");
        out.printnwl("    <a href='http://www.vendor.example/'><img src='images/logo.gif'></a>");
        out.printnwl("  </div>");

        out.printnwl("  <div id='login-body'>");
        // Credentials go to WebManager.class in the fields loginUser and loginPwd.
        out.printnwl("    <form name='form' method='POST' action='WebManager.class'>");

        out.printnwl("      <table>");
        out.printnwl("        <tr>");
        out.printnwl("          <td rowspan='4'><img src='images/login.png'></td>");
        out.printnwl("          <td colspan='2' class='p'></td>");
        out.printnwl("        </tr>");
        out.printnwl("        <tr>");
        out.printnwl("          <td>" + Label.USER + "</td>");
        // The browser limits input to 64 characters for the user name and 15 for the password.
        out.printnwl("          <td><input type='text' maxLength='64' name='loginUser'></td>");
        out.printnwl("        </tr>");
        out.printnwl("        <tr>");
        out.printnwl("          <td>" + Label.PASSWORD + "</td>");
        out.printnwl(
                "          <td><input type='password' maxLength='15' name='loginPwd' autocomplete='off'></td>");
        out.printnwl("        </tr>");
        out.printnwl("        <tr>");
        out.printnwl("          <td colspan='2' class='p'></td>");
        out.printnwl("        </tr>");
        out.printnwl("        <tr>");
        out.printnwl("          <td colspan='3' class='c'>");
        out.printnwl("            <script type='text/javascript'>");
        out.printnwl("            <!--");
        // The submit button exists only when script runs, so a browser without JavaScript shows
        // the noscript message and has no button.
        out.printnwl("              document.write(\"<input type='submit' id='login-btn' value='" + Label.LOGIN
                + "'>\");");
        out.printnwl("            //-->");
        out.printnwl("            </script>");
        out.printnwl("            <noscript>This web page requires a JavaScript enabled browser.</noscript>");
        out.printnwl("          </td>");
        out.printnwl("        </tr>");
        out.printnwl("      </table>");

        out.printnwl("    </form>");
        out.printnwl("  </div>");

        out.printnwl("  <div id='copyright'>");
        out.printnwl("    Copyright&copy; 2000-2014 Sample Works Inc. All Rights Reserved.&nbsp;");
        out.printnwl("  </div>");

        out.printnwl("</div>");

        out.printnwl("</body>");

        out.printnwl("</html>");
        // Flushed and closed before size() and toByteArray(), so the Content-Length matches the
        // bytes sent.
        out.flush();
        out.close();

        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
        // The buffered page is written in one call after all headers are set.
        final BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
