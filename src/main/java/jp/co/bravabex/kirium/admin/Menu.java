/*
 * Renders the left-hand navigation tree of the admin console for a logged-in user. service checks
 * for an HTTP session and a login-user attribute, and hands the request to the shared login page
 * when either is missing. Only then does printPage build the whole HTML in an in-memory buffer.
 * Administrators get the server-wide entries. Other users get their own account, contents if they
 * have a file quota, mailing lists only if they manage one, plus plugins and archive search.
 * Plugin links are resolved through getAbsoluteURL, and the buffer's byte size becomes the
 * Content-Length before the bytes are written to the response.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Locale;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ListContext;
import jp.co.bravabex.kirium.ListInfo;
import jp.co.bravabex.kirium.Plugin;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.OSInfo;

/**
 * サーバー設定メニュー画面を表示するクラスです。
 * 
 */
public final class Menu extends Page {

    /**
     * コンストラクタです。
     */
    protected Menu() {
    }

    /**
     * このPageオブジェクトに関連づけれているセッションが
     * 存在するかチェックし、セッションが存在しなければ
     * ログインページを表示します。
     * セッションが存在する場合はサーバー設定メニューページを表示します。
     * 
     * @param request 要求情報をもった HttpServletRequestオブジェクト
     * @param response 応答情報をもった HttpServletResponseオブジェクト
     * @exception IOException Servletの実行処理がブロックされている場合
     * @exception ServletException Servletの実行時にエラーが発生した場合
     */
    public final void service(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Set first so that any parameter decoding in this request uses the same charset the page
        // itself is written in.
        request.setCharacterEncoding(Kirium.PAGECHARSET);

        // HTTPセッションの取得
        HttpSession session = request.getSession(false);
        // getSession(false) never creates a session, so null means nobody logged in on this
        // browser or the session ended; the shared static login page from Page then produces the
        // whole response.
        if (session == null) {
            // ログインしていないのでログインページに遷移
            login.service(request, response);
            // The return is required: printPage would otherwise call getAttribute on a null
            // session and throw.
            return;
        }

        // ログインユーザ情報の取得
        UserInfo loginUserInfo = (UserInfo) session
                .getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        // A session alone is not proof of login; printPage reads the account and domain from this
        // attribute, so it must be non-null before going on.
        if (loginUserInfo == null) {
            // ログインしていないのでログインページに遷移
            login.service(request, response);
            return;
        }

        // Both the session and the UserInfo are known to be non-null here, and printPage depends
        // on that because it fetches them again without any null checks.
        printPage(request, response);
    }

    /**
     * プラグインの絶対URLを取得します。
     * 
     * @param request リクエストオブジェクト
     * @param plugin プラグイン
     * @return 絶対URL
     */
    private String getAbsoluteURL(HttpServletRequest request, Plugin plugin) {
        String url = plugin.getURL();
        if (url.toLowerCase().startsWith("http")) {
            return url;
        }
        // Otherwise the URL is assembled from the request protocol, the server name, the
        // configured port for that scheme and a "/plugin" prefix.
        KiriumConfig config = request.getKiriumConfig();
        ServerInfo serverInfo = config.getServerInfo();

        // 絶対パスの作成
        StringBuilder buf = new StringBuilder();
        String protocol = request.getProtocol();
        buf.append(protocol);
        buf.append(request.getServerName());
        // The initial 80 is overwritten in both branches below; it is only a starting value.
        int port = 80;
        // The port comes from the request's protocol, not from the plugin. It is appended only
        // when it differs from the scheme's default: https on 8443 adds ":8443", https on 443 adds
        // nothing, and http on 8080 adds ":8080".
        if (protocol.toLowerCase().startsWith("https")) {
            port = serverInfo.getHttpsPort();
            if (port != 443) {
                buf.append(":" + port);
            }
        } else {
            port = serverInfo.getHttpPort();
            if (port != 80) {
                buf.append(":" + port);
            }
        }
        // Relative plugin paths are placed under /plugin. A slash is inserted only when missing,
        // so "app/index.html" and "/app/index.html" both end as "/plugin/app/index.html".
        buf.append("/plugin");
        if (!url.startsWith("/")) {
            buf.append("/");
        }
        buf.append(url);

        return buf.toString();
    }

    /**
     * サーバー設定メニュー画面を表示します。
     * 
     * @param request 要求情報をもった HttpServletRequestオブジェクト
     * @param response 応答情報をもった HttpServletResponseオブジェクト
     * @exception IOException Servletの実行処理がブロックされている場合
     */
    private void printPage(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        // printPage relies on service having checked the session and login attribute; called on
        // its own without a session, session.getAttribute below would throw a
        // NullPointerException.
        KiriumConfig config = request.getKiriumConfig();
        ServerContext serverContext = config.getServerContext();
        ListContext listContext = config.getListContext();

        HttpSession session = request.getSession(false);
        UserInfo loginUserInfo = (UserInfo) session
                .getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        String account = loginUserInfo.getAccount();
        String domain = loginUserInfo.getDomain();
        // The plugin array may be null, which both branches check before looping.
        Plugin[] plugins = serverContext.getPlugins();

        // 動的にページを作成
        DataByteOutputStream out = new DataByteOutputStream(3600);
        // The charset must be set before the first print so that the bytes match the charset
        // announced in the meta tag and the Content-Type header.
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
        out.printnwl("<div id='menu-logo'>");
        out.printnwl("<img src='images/kirium.gif' width='111' height='33'>");
        out.printnwl("</div>");
        out.printnwl("<div id='menu'>");
        out.printnwl("<img id='corner' src='images/corner.gif'>");
        out.printnwl("<div id='tree'>");

        // Aboutページ
        out.print("<a href='AboutPage.class' target='_body'>");
        out.print("<img class='icon' src='images/root.gif'>");
        out.print(Label.HOME);
        out.printnwl("</a><br>");

        // Non-admin users get a reduced tree limited to their own data; the else branch builds the
        // administrator tree. Both branches fall through to the shared logout link.
        if (!loginUserInfo.isAdmin()) {
            // ユーザ権限はすべてのアカウントが持つのでいつでも表示
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='UserDetailPage.class' target='_body'>");
            out.print("<img class='icon' src='images/user.gif'>");
            out.print(Label.ACCOUNT);
            out.printnwl("</a><br>");
            // コンテンツ機能を表示するのはコンテンツ権限がある場合のみ
            if (loginUserInfo.getFileQuota() > 0) {
                out.print("<img class='wire' src='images/treeline1.gif'>");
                out.print("<a href='ContentsPage.class' target='_body'>");
                out.print("<img class='icon' src='images/filefolder.gif'>");
                out.print(Label.CONTENTS);
                out.printnwl("</a><br>");
            }
            // ML管理は、いずれかのMLの管理者になっているアカウントのみ
            String[] accounts = listContext.listAccounts(domain);
            ListInfo listInfo = null;
            for (int i = 0; i < accounts.length; i++) {
                listInfo = listContext.getListInfo(accounts[i], domain);
                if (listInfo != null) {
                    String manager = listInfo.getManager();
                    if (manager.equalsIgnoreCase(account)) {
                        out.print("<img class='wire' src='images/treeline1.gif'>");
                        out.print("<a href='ListPage.class' target='_body'>");
                        out.print("<img class='icon' src='images/ml.gif'>");
                        out.print(Label.ML);
                        out.printnwl("</a><br>");
                        break;
                    }
                }
            }

            // プラグイン
            if (plugins != null) {
                for (int i = 0; i < plugins.length; i++) {
                    out.print("<img class='wire' src='images/treeline1.gif'>");
                    out.print("<a href='" + getAbsoluteURL(request, plugins[i])
                            + "' target='" + plugins[i].getTarget() + "'>");
                    out.print("<img class='icon' src='" + plugins[i].getImg()
                            + "'>");
                    out.print(plugins[i].getName());
                    out.printnwl("</a><br>");
                }
            }

            // アーカイブファイルの検索
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='ArchiveMailPage.class' target='_body'>");
            out.print("<img class='icon' src='images/archive.gif'>");
            out.print(Label.ARCHIVE);
            out.printnwl("</a><br>");
        } else {
            // サーバ管理ページの表示
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='ConfigPage.class' target='_body'>");
            out.print("<img class='icon' src='images/server.gif'>");
            out.print(Label.CONFIG);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='UserPage.class' target='_body'>");
            out.print("<img class='icon' src='images/user.gif'>");
            out.print(Label.ACCOUNT);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='ContentsPage.class' target='_body'>");
            out.print("<img class='icon' src='images/filefolder.gif'>");
            out.print(Label.CONTENTS);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='ListPage.class' target='_body'>");
            out.print("<img class='icon' src='images/ml.gif'>");
            out.print(Label.ML);
            out.printnwl("</a><br>");

            // プラグイン機能
            if (plugins != null) {
                for (int i = 0; i < plugins.length; i++) {
                    out.print("<img class='wire' src='images/treeline1.gif'>");
                    out.print("<a href='" + getAbsoluteURL(request, plugins[i])
                            + "' target='" + plugins[i].getTarget() + "'>");
                    out.print("<img class='icon' src='" + plugins[i].getImg()
                            + "'>");
                    out.print(plugins[i].getName());
                    out.printnwl("</a><br>");
                }
            }

            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='SecurityPage.class' target='_body'>");
            out.print("<img class='icon' src='images/security.gif'>");
            out.print(Label.SECURITY);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='SpamPage.class' target='_body'>");
            out.print("<img class='icon' src='images/spam.gif'>");
            out.print(Label.SPAM);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='ArchiveMailPage.class' target='_body'>");
            out.print("<img class='icon' src='images/archive.gif'>");
            out.print(Label.ARCHIVE);
            out.printnwl("</a><br>");
            out.print("<img class='wire' src='images/treeline1.gif'>");
            out.print("<a href='LogPage.class' target='_body'>");
            out.print("<img class='icon' src='images/log.gif'>");
            out.print(Label.LOG);
            out.printnwl("</a><br>");

            // クラスタ機能
            if (serverContext.getIFConfiguration() != null) {
                out.print("<img class='wire' src='images/treeline1.gif'>");
                out.print("<a href='ClusterPage.class' target='_body'>");
                out.print("<img class='icon' src='images/clustering.gif'>");
                out.print(Label.CLUSTER);
                out.printnwl("</a><br>");
            }

            // Windowsの場合
            if (OSInfo.getName() == OSInfo.OSName.WINDOWS) {
                out.print("<img class='wire' src='images/treeline1.gif'>");
                out.print("<a href='ServicePage.class' target='_body'>");
                out.print("<img class='icon' src='images/ntservice.gif'>");
                out.print(Label.SERVICE);
                out.printnwl("</a><br>");
            }
            // マニュアル
            out
                    .print("<img class='wire' src='images/treeline1.gif'>");
            // The manual opens in a new window. The docs folder is "jp" when Kirium.LANG_CODE
            // equals the Japanese language code "ja", and "en" for any other value.
            out
                    .print("<a href='docs/"
                            + (Kirium.LANG_CODE.equals(Locale.JAPANESE
                                    .getLanguage()) ? "jp" : "en")
                            + "/index.html' target='_blank'>");
            out.print("<img class='icon' src='images/help.gif'>");
            out.print(Label.MANUALDOCS);
            out.printnwl("</a><br>");
        }
        // The last tree row uses the treeline2 image. Logout targets _top so the whole window is
        // replaced, not only the body frame.
        out.print("<img class='wire' src='images/treeline2.gif'>");
        out.print("<a href='Login.class' target='_top'>");
        out.print("<img class='icon' src='images/logout.gif'>");
        out.print(Label.LOGOUT);
        out.printnwl("</a>");

        out.printnwl("</div>");
        out.printnwl("</div>");
        out.printnwl("<img id='corner-rev' src='images/corner-rev.gif'>");
        out.printnwl("<div id='menu-footer'>&nbsp;</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");

        // The buffer is completed here so that out.size(), used for Content-Length, covers every
        // byte written above.
        out.flush();
        out.close();

        // The no-cache headers and an Expires value in the past make the browser fetch the menu
        // again each time, so changes to rights or plugins show up immediately.
        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        // Exactly out.size() bytes are written and flushed; the response stream itself is left
        // open.
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
