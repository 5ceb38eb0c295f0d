/*
 * Shows a paged table of archived mails from a search result, and lets the user download one mail
 * as a file or, for administrators, delete mails along with their index entries. The result list
 * arrives as a request attribute on the first call and is kept in the session under FM_DOCLIST.
 * Later posts from the rendered form read it back from there. service picks an action from the
 * submitted button name. Each action then redraws the list through printPage or hands the request
 * to a warning, error, timeout or back page. List positions written into the checkboxes index
 * straight into that session list, which download and remove rely on.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.index.MailIndexer;
import jp.co.bravabex.kirium.index.ScoredDocument;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.Toolkit;

/**
 * アーカイブメール一覧画面を提供します。
 *
 */
public final class ArchiveMailListPage extends Page {

  /** 1ページあたりの表示件数 */
  private static final int DISP_COUNT = 50;

  /**
   * Key for the result list, used both as the incoming request attribute and as the session
   * attribute that every later action reads.
   */
  private static final String FM_DOCLIST = "docList";

  /**
   * Name shared by the request attribute that prev, next and remove set and the hidden form field
   * that carries the first shown row between posts; printPage prefers the attribute.
   */
  private static final String FM_BEGIN_INDEX = "beginIndex";

  /**
   * コンストラクタ
   */
  protected ArchiveMailListPage() {
  }

  /**
   * サービスメソッド
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @exception ServletException サーブレット例外が発生した場合
   * @exception IOException ＩＯ例外が発生した場合
   */
  @Override
  public final void service(HttpServletRequest request
                          , HttpServletResponse response) throws IOException, ServletException {
    // Request encoding
    request.setCharacterEncoding(Kirium.PAGECHARSET);
    // Without an existing session there is no stored list or login, so the timeout page is shown
    // and nothing else runs.
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }else {
      //first request
      String first = request.getParameter("first");
      // The rendered form always posts first=false, so only a request arriving from elsewhere
      // replaces the session list with the request attribute; paging and actions keep the stored
      // one.
      if (first == null) {
        // Get result from request attribute
        @SuppressWarnings("unchecked")
        ArrayList<ScoredDocument> docList = (ArrayList<ScoredDocument>)request.getAttribute(FM_DOCLIST);
        // Store the result in the session
        session.setAttribute(FM_DOCLIST, docList);
      }
    }

    // Only the first matching button parameter is handled, and a request with none of them just
    // redraws the list.
    if (request.getParameter("button0") != null) {
      download(request, response);
    } else if (request.getParameter("button4") != null) {
      remove(request, response);
    } else if (request.getParameter("button5") != null) {
      back(request, response);
    } else if (request.getParameter("button6") != null) {
      prev(request, response);
    } else if (request.getParameter("button7") != null) {
      next(request, response);
    } else {
      printPage(request, response);
    }
  }

  private void download(HttpServletRequest request
                      , HttpServletResponse response) throws IOException, ServletException {
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    // -1 is the fallback given to Toolkit.atoi and means no row to download, so the list is simply
    // redrawn.
    int index = Toolkit.atoi(request.getParameter("index"), -1);
    if (index == -1) {
      printPage(request, response);
      return;
    }

    @SuppressWarnings("unchecked")
    ArrayList<ScoredDocument> docList =
        (ArrayList<ScoredDocument>)session.getAttribute(FM_DOCLIST);
    // The index is the absolute position in the session list written by printPage, not a position
    // within the current page.
    if (docList != null && index < docList.size()) {
      ScoredDocument sdoc = docList.get(index);
      // The url field is used as a local file path to the stored mail.
      File file = new File(sdoc.getField("url"));
      if (!file.exists()) {
        // When the index entry exists but its mail file does not, the user gets a warning that
        // leads back to the archive mail page instead of an empty download.
        log("File not found (" + file.getAbsolutePath() + ")");
        request.setAttribute("backTo", "ArchiveMailPage.class");
        request.setAttribute("message", Label.NOFILE_INDEXONLY);
        warningPage.service(request, response);
        return;
      }

      // content-type
      response.setContentType("application/octet-stream");

      // attachment file name
      String id = sdoc.getField("id");
      // The download name comes from the document id, so each file is saved as <id>.eml.
      String filename = id + ".eml";
      response.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\"");
      // A past expiry keeps caches from holding the file.
      response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

      BufferedInputStream bin = null;
      BufferedOutputStream bout = null;
      try {
        bin = new BufferedInputStream(new FileInputStream(file));
        bout = new BufferedOutputStream(response.getOutputStream(), 8192);
        byte[] buff = new byte[8192];
        int length = 0;
        // Copies the file in 8192-byte chunks until read returns -1 at end of file.
        while ((length = bin.read(buff, 0, buff.length)) != -1) {
          bout.write(buff, 0, length);
        }
        bout.flush();
      }catch (Throwable t) {
        // Errors during the copy are only printed, because the response is already being written;
        // both streams are still closed below.
        t.printStackTrace();
      }finally {
        if (bin != null) {
          bin.close();
        }
        if (bout != null) {
          bout.close();
        }
      }
    }
  }

  private void remove(HttpServletRequest request
                    , HttpServletResponse response) throws IOException, ServletException {
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
    // Removal is offered to administrators only; anyone else just gets the list redrawn.
    boolean isAdmin = loginUserInfo.isAdmin();
    if (!isAdmin) {   // Permission Error
      printPage(request, response);
      return;
    }

    @SuppressWarnings("unchecked")
    ArrayList<ScoredDocument> docList =
        (ArrayList<ScoredDocument>)session.getAttribute(FM_DOCLIST);
    if (docList != null) {
      String[] indexes = request.getParameterValues("index");
      if (indexes == null) {   // Nothing to remove
        printPage(request, response);
        return;
      }

      // A form rendered for a list of another size refers to positions that no longer match.
      String docCount = request.getParameter("docCount");
      // The hidden docCount holds the list size at render time. If another removal changed the
      // list since then, the submitted positions could name other mails, so nothing is removed.
      if (docCount != null && Toolkit.atoi(docCount, -1) != docList.size()) {
        printPage(request, response);
        return;
      }

      KiriumConfig config = request.getKiriumConfig();
      UserContext userContext = config.getUserContext();
      // Positions are handled from last to first so that removing one does not shift those still
      // pending. With boxes 3 and 7 checked, 7 goes first and 3 still names the same mail. This
      // relies on the form sending them in the ascending order it rendered them.
      int lastIndex = indexes.length - 1;   // Reverse order (desc)
      for (int i=0; i < indexes.length; i++) {
        int index = Toolkit.atoi(indexes[lastIndex - i], -1);
        if (index >= 0 && index < docList.size()) {
          // The entry leaves the session list before the user lookup and lock, so it is gone from
          // the list even if a later step skips it.
          ScoredDocument sdoc = docList.remove(index);
          String url = sdoc.getField("url");
          String id = sdoc.getField("id");
          if (url != null && id != null) {
            boolean isLocked = false;
            UserInfo userInfo = null;
            try {
              userInfo = pickUserInfo(userContext, url);
              if (userInfo == null) continue;
              // Deletion proceeds only while holding the owner's index lock, waiting with the
              // value 5000. A timeout stops the loop with a warning, and mails removed before it
              // stay removed.
              isLocked = userInfo.tryLockIndex(5000);
              if (isLocked) {   // On timeout, the removal is cancelled
                File indexDir = userInfo.getIndexDirectory();
                // Archived Mail file and its index remove
                File mail = new File(url);
                if (mail.exists()) {
                  // The index entry is removed only after the mail file is deleted, so a failed
                  // file delete leaves both file and index in place.
                  if (mail.delete()) {
                    if (!MailIndexer.remove(indexDir, id)) {
                      log("Not removed archived mail index (" + id + ")");
                    }
                  }else {
                    log("Not removed archived mail file (" + url + ")");
                  }
                }else {
                  // A mail whose file is already missing still has its index entry removed.
                  if (!MailIndexer.remove(indexDir, id)) {
                    log("Not removed archived mail index (" + id + ")");
                  }
                }
              }else {
                log("tryLockIndex Timeouted (" + userInfo.getUser() + ")");
                request.setAttribute("backTo", "ArchiveMailPage.class");
                request.setAttribute("message", Label.CANCEL_REMOVE);
                warningPage.service(request, response);
                return;
              }
            }catch (Exception e) {
              Kirium.error("ArchiveMailListPage#remove: url (" + url + ")", e);
              request.setAttribute("errorBackto", "ArchiveMailPage.class");
              errorPage.service(request, response);
              return;
            }finally {
              // The lock is released on every path out of the try, including the returns, because
              // the finally block checks isLocked.
              if (isLocked) userInfo.unlockIndex();
            }
          }
        }
      }
    }
    // After removal, display restarts at the first row because positions past the removed rows
    // have shifted.
    request.setAttribute(FM_BEGIN_INDEX, Integer.toString(0));
    printPage(request, response);
  }

  private UserInfo pickUserInfo(UserContext userContext, String url) {
    // Expects a path laid out as .../domain/account/ followed by the text archive. For
    // /data/example.com/user1/archive/1.eml it cuts to /data/example.com/user1 and reads account
    // user1 and domain example.com. A url without archive makes substring throw, which remove
    // turns into the error page.
    String path = url.substring(0, url.lastIndexOf("archive"));
    path = path.substring(0, path.length() - 1);    // trailing separator
    // Only / is recognised as a separator, so account and domain come from the last two
    // /-separated parts.
    int i = path.lastIndexOf("/");
    String account = path.substring(i+1);

    path = path.substring(0, i);
    i = path.lastIndexOf("/");
    String domain = path.substring(i+1);

    return userContext.getUserInfo(account, domain);
  }

  private void back(HttpServletRequest request
                   , HttpServletResponse response) throws IOException, ServletException {
    archiveMailPage.service(request, response);
  }

  private void prev(HttpServletRequest request
                   , HttpServletResponse response) throws IOException, ServletException {
    // Steps back one page and clamps at zero; a start of 30 gives -20, which becomes 0.
    int index = Toolkit.atoi(request.getParameter("beginIndex"), 0);
    index -= DISP_COUNT;
    if (index < 0) {
      index = 0;
    }
    request.setAttribute(FM_BEGIN_INDEX, Integer.toString(index));
    printPage(request, response);
  }

  private void next(HttpServletRequest request
                   , HttpServletResponse response) throws IOException, ServletException {
    int index = Toolkit.atoi(request.getParameter("beginIndex"), 0);
    // There is no upper bound here; printPage shows the Next button only while more rows remain
    // past the current page.
    index += DISP_COUNT;
    request.setAttribute(FM_BEGIN_INDEX, Integer.toString(index));
    printPage(request, response);
  }

  /**
   * HTML特殊文字をエスケープします。
   * @param s 文字列
   * @return エスケープ後の文字列 (nullの場合はnull)
   */
  private static String escapeHtml(String s) {
    // Replaces the five characters that carry meaning in HTML text or quoted attributes with
    // entities, so mail fields cannot add markup to the page.
    if (s == null) {
      return null;
    }
    StringBuilder buf = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':
          buf.append("&amp;");
          break;
        case '<':
          buf.append("&lt;");
          break;
        case '>':
          buf.append("&gt;");
          break;
        case '"':
          buf.append("&quot;");
          break;
        case '\'':
          buf.append("&#39;");
          break;
        default:
          buf.append(c);
      }
    }
    return buf.toString();
  }

  private void printPage(HttpServletRequest request, HttpServletResponse response)
                        throws IOException, ServletException {
    HttpSession session = request.getSession(false);
    if (session == null) {
      timeoutPage.service(request, response);
      return;
    }
    UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
    boolean isAdmin = loginUserInfo.isAdmin();

    // Get result from session object
    @SuppressWarnings("unchecked")
    ArrayList<ScoredDocument> docList =
        (ArrayList<ScoredDocument>)session.getAttribute(FM_DOCLIST);
    int docCount = docList.size();

    // The whole page is built in memory first so that Content-Length can be set from its exact
    // byte size before anything is sent.
    DataByteOutputStream out = new DataByteOutputStream(12000);
    out.setCharsetName(Kirium.PAGECHARSET);
    out.printnwl("<!DOCTYPE html>");
    out.printnwl("<html>");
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
    out.printnwl("function confirmRemove(objCheckbox) {");
    out.printnwl("  if (isSelected(objCheckbox)) {");
    // The confirmation dialog appears only when isSelected reports a checked box; otherwise the
    // submit is cancelled.
    out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
    out.printnwl("  }");
    out.printnwl("  return false;");
    out.printnwl("}");
    out.printnwl("</script>");
    out.printnwl("</head>");

    out.printnwl("<body>");

    out.printnwl("<div class='container'>");
    out.printnwl("<form name='form1' method='POST' action='ArchiveMailListPage.class'>");
    out.printnwl("<input type='hidden' name='first' value='false'>");

    // button
    out.printnwl("<table>");
    out.printnwl("<tr class='silver'>");
    out.printnwl("<td colspan='6'>");
    out.printnwl("<input type='submit' name='button0' value='" + Label.DOWNLOAD + "'"
               + " onClick='return isSelected(document.form1.index)'>");
    // The remove button and the select-all box are drawn only for administrators, matching the
    // check in remove.
    if (isAdmin) {
      out.printnwl("<input type='submit' name='button4' value='"
                 + Label.REMOVE + "' onClick='return confirmRemove(document.form1.index)'>");
    }
    out.printnwl("<input type='submit' name='button5' value='" + Label.BACK + "'>");
    out.printnwl("</td>");
    out.printnwl("</tr>");

    // tablehead
    out.printnwl("<tr class='orange'>");
    out.print("<th width='20'>");
    if (isAdmin) {
      out.print("<input type='checkbox' name='allIndex'"
                  + " onClick='syncChecked(this, document.form1.index)'>");
    }
    out.printnwl("</th>");
    out.printnwl("<th>" + Label.SUBJECT + "</td>");
    out.printnwl("<th>" + Label.FROM + "</th>");
    out.printnwl("<th>" + Label.TO + "</th>");
    out.printnwl("<th width='100'>" + Label.SEND_DATE + "</th>");
    out.printnwl("<th width='100'>" + Label.SCORE + "</th>");
    out.printnwl("</tr>");

    // tablelist
    String strBeginIndex = (String)request.getAttribute(FM_BEGIN_INDEX);
    if (strBeginIndex == null) {
      strBeginIndex = request.getParameter(FM_BEGIN_INDEX);
    }
    // A start index set by an action for this request wins over the one posted by the form.
    int beginIndex = Toolkit.atoi(strBeginIndex, 0);
    try {
      DecimalFormat df = new DecimalFormat("0.00");
      out.printnwl("<input type='hidden' name='beginIndex' value='" + beginIndex + "'>");
      // Sent back on the next post so remove can tell whether the list has changed size since
      // rendering.
      out.printnwl("<input type='hidden' name='docCount' value='" + docCount + "'>");
      int color = 0;
      // Shows at most DISP_COUNT rows from beginIndex on; a start past the end gives an empty
      // table.
      for (int i = beginIndex; (i < docList.size() && i < beginIndex + DISP_COUNT); i++) {
        ScoredDocument sdoc = docList.get(i);
        out.printnwl("<tr class='" + (color % 2 == 0 ? "even" :  "odd") + "'>");
        color++;
        out.print("<td align='center' width='20'>");
        // The checkbox value is the absolute list position, which download and remove use
        // directly.
        out.print("<input type='checkbox' name='index' value='" + i + "'>");
        out.printnwl("</td>");
        out.printnwl("<td>" + escapeHtml(sdoc.getField("subject")) + "</td>");
        out.printnwl("<td>" + escapeHtml(sdoc.getField("sender")) + "</td>");
        out.printnwl("<td>" + escapeHtml(sdoc.getField("receiver")) + "</td>");
        String date = sdoc.getField("date");
        // An eight-character date is shown with slashes, so 12345678 becomes 1234/56/78; other
        // lengths pass through unchanged.
        if (date != null && date.length() == 8) {
          StringBuilder buf = new StringBuilder();
          buf.append(date.substring(0, 4));
          buf.append("/");
          buf.append(date.substring(4, 6));
          buf.append("/");
          buf.append(date.substring(6));
          date = buf.toString();
        }
        out.printnwl("<td>" + escapeHtml(date) + "</td>");
        // The score is shown with two decimals, so 0.876 becomes 0.88.
        out.printnwl("<td>" + df.format(sdoc.getScore()) + "</td>");
        out.printnwl("</tr>");
      }

      out.printnwl("<tr>");
      out.printnwl("<td colspan='6' align='right'>");
      // Prev appears only past the first page of a non-empty list.
      if (docCount != 0 && beginIndex > 0) {
        out.printnwl("<input type='submit' name='button6' value='" + Label.PREV + "'>");
      }
      // Next appears while rows remain after this page. With 120 rows it shows at start 50, since
      // 120 > 100, but not at start 100.
      if (docCount > beginIndex + DISP_COUNT) {
        out.printnwl("<input type='submit' name='button7' value='" + Label.NEXT + "'>");
      }

    }catch (Exception e) {
      // A failure while drawing rows is only logged, and the table is still closed and sent below.
      Kirium.error("ArchiveMailListPage#printPage:", e);
    }
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("</table>");

    out.printnwl("</form>");
    out.printnwl("</div>");

    out.printnwl("</body>");
    out.printnwl("</html>");
    out.flush();
    out.close();

    // Ready to return
    response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
    // Length, type and no-cache headers are set before the buffered bytes are written to the
    // response.
    response.setContentLength(out.size());
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
    BufferedOutputStream bout = response.getOutputStream();
    bout.write(out.toByteArray(), 0, out.size());
    bout.flush();
  }

}
