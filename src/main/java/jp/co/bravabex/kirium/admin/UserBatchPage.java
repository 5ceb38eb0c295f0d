/*
 * Adds or removes users of one domain in bulk from an uploaded CSV file. service requires a
 * session with a logged-in user, then dispatches on which submit button was posted: button5 adds
 * and button6 removes, both for admins only; button7 goes back to the user page; anything else
 * renders the upload form. controlUsers reads the file line by line, creates, updates or deletes
 * users in the UserContext, and stores the context once at the end. It then shows the completion
 * page, or the error page if something failed. The form posts to this page itself, with hidden
 * domain and backTo fields that the completion page uses for its OK button.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;

/**
 * ユーザ設定画面(バッチ設定)
 * 
 */
public final class UserBatchPage extends Page {

  /**
   * One name shared by the file input, the client-side check and request.getFile.
   */
  private static final String FM_CSVFILE = "csvFile";

  protected UserBatchPage() {
    // Empty
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public final void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Set before any parameter is read, so domain and button values decode with the page charset.
    request.setCharacterEncoding(Kirium.PAGECHARSET);
    HttpSession session = request.getSession(false);
    // With no session or no logged-in user, the timeout page is shown instead.
    if(session == null) {
      timeoutPage.service(request, response);
      return;
    }
    UserInfo loginUserInfo = (UserInfo) session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
    if(loginUserInfo == null) {
      timeoutPage.service(request, response);
      return;
    }
    // A non-admin who posts button5 or button6 falls through to the plain form, unless button7 is
    // also present.
    if(request.getParameter("button5") != null && loginUserInfo.isAdmin()) {
      addUsers(request, response);
    } else if(request.getParameter("button6") != null && loginUserInfo.isAdmin()) {
      removeUsers(request, response);
    } else if(request.getParameter("button7") != null) {
      back(request, response);
    } else {
      printPage(request, response);
    }
  }

  //-----------------------------------------------------------------------------------------------
  private void addUsers(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // The session is checked again; any failure from controlUsers is logged and the error page is
    // shown.
    try {
      HttpSession session = request.getSession(false);
      if(session == null) {
        timeoutPage.service(request, response);
        return;
      }
      controlUsers(request, true);
      // No "message" attribute is set, so the completion page shows its default heading.
      successPage.service(request, response);

    } catch(Exception e) {
      Kirium.error("UserBatchPage#addUsers:", e);
      errorPage.service(request, response);
    }
  }

  //-----------------------------------------------------------------------------------------------
  private void removeUsers(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    try {
      HttpSession session = request.getSession(false);
      if(session == null) {
        timeoutPage.service(request, response);
        return;
      }
      // Same flow as addUsers, with controlUsers in remove mode.
      controlUsers(request, false);
      successPage.service(request, response);

    } catch(Exception e) {
      Kirium.error("UserBatchPage#remove:", e);
      errorPage.service(request, response);
    }
  }

  //-----------------------------------------------------------------------------------------------
  private void controlUsers(HttpServletRequest request, boolean b) throws IOException {
    // b selects the mode: true adds or updates users, false removes them.
    try {
      KiriumConfig config = request.getKiriumConfig();
      ServerInfo serverInfo = config.getServerInfo();
      UserContext userContext = config.getUserContext();

      // The domain comes from the hidden field written by printPage.
      String domain = request.getParameter("domain");
      File csvFile = request.getFile(FM_CSVFILE);

      // The CSV is always read as UTF-8, whatever the page charset is.
      BufferedReader in =
          new BufferedReader( new InputStreamReader(new FileInputStream(csvFile), "UTF-8") );
      String line;
      while((line = in.readLine()) != null) {
        String[] tokens = Toolkit.splitCSV(line);

        UserInfo userInfo;
        String account = null, password = null;
        String mailQuota = null, fileQuota = null;
        Password pw = userContext.getPassword();

        if(b) {
          // Adding needs at least account, password and name; columns four and five are the
          // optional mail and file quotas. For example, "taro,secret,Taro,100" sets the mail quota
          // to "100" and leaves the file quota unchanged.
          if(tokens.length < 3) {
            continue;
          }
          account = tokens[0].trim();
          // Lines with an invalid account are logged and skipped, and the rest of the file is
          // still processed.
          if( !MailAddress.isValidAccount(account) ) {
            super.log("UserBatchPage#controlUsers: Ignored invalid account ("+ account +")");
            continue;
          }
          // The password is converted by the context's Password before it is stored.
          password = pw.conv(tokens[1].trim());
          String name = tokens[2].trim();
          if(tokens.length >=4) {
            mailQuota = tokens[3].trim();
          }
          if(tokens.length >=5) {
            fileQuota = tokens[4].trim();
          }

          // An existing user has its password, name and any given quotas overwritten; otherwise a
          // new user is created.
          userInfo = userContext.getUserInfo(account, domain);
          if(userInfo == null) {
            userInfo = new UserInfo(account, domain, password, serverInfo);
          } else {
            userInfo.setPassword(password);
          }
          userInfo.setName(name);
          if(mailQuota != null) {
            userInfo.setMailQuota(mailQuota);
          }
          if(fileQuota != null) {
            userInfo.setFileQuota(fileQuota);
          }
          // Called for both new and existing users.
          userContext.addUser(userInfo);

        } else {
          if(tokens.length < 1) {
            continue;
          }
          // Removing uses only the first column; accounts not found in the domain are ignored.
          account = tokens[0].trim();
          userInfo = userContext.getUserInfo(account, domain);
          if(userInfo != null) {
            userContext.removeUser(userInfo);
          }
        }
      }
      // Stored once after the whole file; an exception on any line skips this call.
      userContext.store();
    } catch(Exception e) {
      Kirium.error("UserBatchPage#controlUsers:", e);
      // Rethrown as IOException carrying only the message, so the caller shows the error page.
      throw new IOException(e.getMessage());
    }
  }

  //-----------------------------------------------------------------------------------------------
  private void back(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // The Back button hands the same request to the user list page.
    userPage.service(request, response);
  }

  //-----------------------------------------------------------------------------------------------
  private void printPage(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    // Only service calls this method, after it has checked the login user, so that user is not
    // null-checked again here.
    HttpSession session = request.getSession(false);
    if(session == null) {
      timeoutPage.service(request, response);
      return;
    }
    UserInfo loginUserInfo = (UserInfo) session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
    boolean isAdmin = loginUserInfo.isAdmin();
    String domain = request.getParameter("domain");

    DataByteOutputStream out = new DataByteOutputStream(2560);
    out.setCharsetName(Kirium.PAGECHARSET);
    out.printnwl("<html>");
    out.printnwl("<!DOCTYPE html>");
    out.printnwl("<head>");
    out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="
        + Kirium.PAGECHARSET + "'>");
    out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
    out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
    out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
    out.printnwl("<meta name='robots' content='noindex,nofollow'>");
    out.printnwl("<meta name='robots' content='noarchive'>");
    out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
    out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
    out.printnwl("<script language='JavaScript'>");
    // Cancels the submit when no file is chosen; otherwise asks for confirmation, prefixed with
    // the pressed button's label.
    out.printnwl("function checkValue(action){");
    out.printnwl("  if(document.form1."+ FM_CSVFILE +".value == ''){");
    out.printnwl("    return false;");
    out.printnwl("  }");
    out.printnwl("  return confirm(action+'" + Label.ASK + "');");
    out.printnwl("}");
    out.printnwl("</script>");
    out.printnwl("</head>");
    out.printnwl("<body>");
    out.printnwl("<div class='container'>");
    out.printnwl("<form name='form1' method='POST' action='UserBatchPage.class' enctype='multipart/form-data'>");
    // Escaped for the attribute; with no domain parameter the text "null" is written.
    out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(domain) + "'>");
    // Tells the completion page to return to the user list.
    out.printnwl("<input type='hidden' name='backTo' value='UserPage.class'>");
    out.printnwl("<table>");
    out.printnwl("<tr class='silver'>");
    out.printnwl("<td colspan='2'>");
    // All three buttons, including Back, are shown only to admins.
    if(isAdmin) {
      out.printnwl("<input type='submit' name='button5' value='" + Label.ADD +
          "' onClick=\"return checkValue('"+ Label.ADD +"')\">");
      out.printnwl("<input type='submit' name='button6' value='" + Label.REMOVE +
          "' onClick=\"return checkValue('"+ Label.REMOVE +"')\">");
      out.printnwl("<input type='submit' name='button7' value='" + Label.BACK + "'>");
    }
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("<tr>");
    out.printnwl("<td width='150'><img class='icon' src='images/csv.gif'>CSV" + Label.FILE + "</td>");
    out.printnwl("<td><input type='file' size='45' name='"+ FM_CSVFILE +"' value=''></td>");
    out.printnwl("</tr>");
    out.printnwl("<tr>");
    out.printnwl("<td colspan='2'>");
    // print rather than printnwl keeps each icon on the same line as its tip.
    out.print("<img class='icon' src='images/comment.gif'>");
    out.printnwl("<font class='tips'>" + Label.BATCH_TIPS1 + "</font><br/>");
    out.print("<img class='icon' src='images/comment.gif'>");
    out.printnwl("<font class='tips'>" + Label.BATCH_TIPS2 + "</font>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("</table>");
    out.printnwl("</form>");
    out.printnwl("</div>");
    out.printnwl("</body>");
    out.printnwl("</html>");
    out.flush();
    // Closed before size() and toByteArray() are read for the header and the body.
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

  //-----------------------------------------------------------------------------------------------
  // HTML属性値用のエスケープ
  private static String escapeHtml(String s) {
    if(s == null) {
      // A null value passes through unchanged.
      return null;
    }
    // The ampersand is replaced first so the entities added afterwards are not escaped a second
    // time.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("'", "&#39;").replace("\"", "&quot;");
  }

}
