/*
 * Handles an admin login request: it reads loginUser and loginPwd, checks them through the
 * config's UserContext, and on success replaces any existing session with a new one holding the
 * user's UserInfo, then sends a frameset page. A blank user name or a failed check hands the
 * request to the login page instead, and each failure is logged with the client address. printPage
 * builds the whole page in memory first, so its exact byte length is known before any header is
 * set or any byte is sent.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;

/**
 * 管理用 Web インターフェース.
 */
public final class WebManager extends Page {

  /**
   * Constructor
   */
  protected WebManager() {
    super();
  }

  /**
   * リクエストに対して処理を実行します.
   *
   * @param req リクエスト情報
   * @param res 応答情報
   * @see Page#service(HttpServletRequest, HttpServletResponse)
   */
  @Override
  public final void service(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException {

    // Must run before the first getParameter call so the login parameters are decoded with the
    // page charset.
    req.setCharacterEncoding(Kirium.PAGECHARSET);
    KiriumConfig conf = req.getKiriumConfig();
    UserContext uc = conf.getUserContext();

    String user = req.getParameter("loginUser");

    // A name made only of whitespace counts as missing; this path writes no log entry.
    if (user == null || user.trim().length() == 0) {
      login.service(req, res);
      return;
    }

    // The completed name is the one passed to verify, written to the log lines and used to look up
    // the UserInfo.
    user = uc.completeUser(user);
    String ip = req.getRemoteAddr();

    if (!uc.verify(user, req.getParameter("loginPwd"), true)) {
      log(ip + " - Login failure " + user);
      login.service(req, res);
      return;
    }

    log(ip + " - Login " + user);

    // ログイン情報保持
    UserInfo ui = uc.getUserInfo(user);
    // Dropping any earlier session and then creating a fresh one means the logged-in user never
    // continues a session that existed before the login.
    HttpSession oldSession = req.getSession(false);
    if (oldSession != null) {
      oldSession.invalidate();
    }
    HttpSession session = req.getSession(true);
    // Code that reads the logged-in user must use exactly this attribute key.
    session.setAttribute("jp.co.bravabex.kirium.admin.Page#loginUser", ui);

    // ここでページを表示
    printPage(res);
  }

  /*
   * フレーム構成の管理ページを出力します.
   */
  private void printPage(HttpServletResponse res) throws IOException {
    // Buffering the page lets out.size() supply the Content-Length below.
    DataByteOutputStream out = new DataByteOutputStream(640);
    out.setCharsetName(Kirium.PAGECHARSET);

    out.printnwl("<!DOCTYPE html>");
    out.printnwl("<html>");
    out.printnwl("<head>");
    out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="
            + Kirium.PAGECHARSET + "'>");
    out.printnwl("<meta name='robots' content='noindex,nofollow'>");
    out.printnwl("<meta name='robots' content='noarchive'>");
    out.printnwl("<title>Kirium Server Manager</title>");
    out.printnwl("</head>");
    out.printnwl("<frameset cols='175,*' frameborder='0' border='0' "
            + "framespacing='0'>");
    out.printnwl("<frame src='Menu.class' marginwidth='10' marginheight='0' "
            + "scrolling='no' noresize height='100%'>");
    out.printnwl("<frameset rows='73,*,35' frameborder='0' border='0' "
            + "framespacing='0'>");
    out.printnwl("<frame src='HeaderPage.class' name='header' scrolling='no' "
            + "noresize>");
    out.printnwl("<frame src='AboutPage.class' name='_body' noresize>");
    out.printnwl("<frame src='FooterPage.class' name='footer' noresize>");
    out.printnwl("</frameset>");
    out.printnwl("</frameset>");
    out.printnwl("</html>");

    // Flushed and closed before size() and toByteArray() so every written byte is counted and
    // sent.
    out.flush();
    out.close();

    res.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
    res.setContentLength(out.size());
    // Together with an Expires date in the past, these headers keep caches from reusing the page.
    res.setHeader("Pragma", "no-cache");
    res.setHeader("Cache-Control", "no-cache");
    res.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

    BufferedOutputStream bout = res.getOutputStream();
    bout.write(out.toByteArray(), 0, out.size());
    bout.flush();
  }
}
