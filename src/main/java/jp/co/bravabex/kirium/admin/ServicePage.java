/*
 * Admin page that registers or removes the server as a Windows service through ServiceInstaller,
 * which is initialised with a native library from the lib directory before each operation. service
 * shows the timeout page when there is no session, no login user or a non-admin user. Otherwise it
 * dispatches on which submit button was sent: button0 registers, button1 unregisters, and anything
 * else shows the form. Registration builds the command line from the service executable plus the
 * submitted JVM options, saves those options to the server configuration, and reports through the
 * shared success or error page. The form prefills the options from the stored configuration,
 * escaped for an HTML attribute.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.ServiceInstaller;

/**
 * Windowsサービスの設定を表示するクラスです。
 * このクラスはWindows上でのみ動作し、UNIX環境では
 * 利用できません。
 * 
 */
public final class ServicePage extends Page {

    /** サービス名 */
    private static final String SERVICE_NAME = "Kirium Mail Server";

    /** アプリケーション名 */
    private static final String APP_NAME = "Kirium Mail Server";

    /** JVMオプション */
    private static final String JVM_OPTIONS = "jvmOptions";

    /**
     * オブジェクトの新しいインスタンスを生成します。
     */
    protected ServicePage() {
    }

    /**
     * このPageオブジェクトに関連づけれているセッションが
     * 存在するかチェックし、セッションが存在しないか
     * ログインユーザが管理者でなければタイムアウトページを表示します。
     * それ以外の場合は以下のように処理します。
     * <ul>
     * <li> 登録ボタンが押された場合は、サービスを登録します。</li>
     * <li> 登録解除ボタンが押された場合は、サービスを削除します。</li>
     * <li> それ以外の場合は画面を表示します。</li>
     * </ul>
     * 
     * @param request 要求情報をもった HttpServletRequestオブジェクト
     * @param response 応答情報をもった HttpServletResponseオブジェクト
     * @exception IOException Servletの実行処理がブロックされている場合
     * @exception ServletException Servletの実行時にエラーが発生した場合
     */
    public final void service(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // This must happen before any getParameter call, because addService decodes the free-text
        // jvmOptions field.
        request.setCharacterEncoding(Kirium.PAGECHARSET);

        // HTTPセッションの取得
        HttpSession session = request.getSession(false);
        // Unlike Menu, a missing session leads to the timeout page rather than straight to the
        // login page.
        if (session == null) {
            // タイムアウトメッセージの表示とログインページへのリンク画面を
            // 表示します。
            timeoutPage.service(request, response);
            return;
        }

        UserInfo loginUserInfo = (UserInfo) session
                .getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        // Non-administrators are handled the same as expired sessions; there is no separate
        // access-denied page.
        if (loginUserInfo == null || !loginUserInfo.isAdmin()) {
            // タイムアウトメッセージの表示とログインページへのリンク画面を
            // 表示します。
            timeoutPage.service(request, response);
            return;
        }

        // The names match the button0 and button1 submits printed by printPage. If a request
        // carried both, registration wins because button0 is tested first.
        if (request.getParameter(Page.FM_BUTTON0) != null) {
            addService(request, response);
        } else if (request.getParameter(Page.FM_BUTTON1) != null) {
            removeService(request, response);
        } else {
            printPage(request, response);
        }
    }

    /**
     * Windowsサービスを登録します。
     * 
     * @param request 要求情報をもった HttpServletRequestオブジェクト
     * @param response 応答情報をもった HttpServletResponseオブジェクト
     * @exception IOException Servletの実行処理がブロックされている場合
     * @exception ServletException Servletの実行時にエラーが発生した場合
     */
    private void addService(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Catching Throwable also catches Errors, not just exceptions, so any failure in native
        // setup or registration ends on the error page. The stack trace goes only to standard
        // error.
        try {
            // サービス登録
            KiriumConfig config = request.getKiriumConfig();
            ServerInfo serverInfo = config.getServerInfo();
            ServerContext serverContext = config.getServerContext();

            // 実行コマンド
            StringBuilder buf = new StringBuilder(256);
            // The command line is the executable path followed by a space and the options, for
            // example "<lib>\KiriumService.exe -Xmx512m".
            buf.append(Kirium.getLibDir());
            buf.append(File.separator);
            buf.append("KiriumService.exe");

            // JVMオプション
            String jvmOptions = request.getParameter(ServicePage.JVM_OPTIONS);
            // If the parameter is absent, nothing is appended and the stored options stay
            // untouched; an empty value is still stored. The command line gets the trimmed value
            // while setJVMOptions gets the raw one. store() runs before registration, so the
            // options are saved even if registration then fails.
            if (jvmOptions != null) {
                buf.append(" ");
                buf.append(jvmOptions.trim());

                serverInfo.setJVMOptions(jvmOptions);
                serverContext.store();
            }

            String executePath = buf.toString();
            // Backslash separators are hard-coded here because this page runs only on Windows,
            // unlike the File.separator used for the command above.
            String jarFilePath = Kirium.getHomeDir() + "\\Kirium.jar";

            // サービス登録
            String libpath = Kirium.getLibDir() + "\\installer.dll";
            // The native library path must be passed to initialize before an installer is
            // constructed; this is repeated on every register or unregister request.
            ServiceInstaller.initialize(libpath);
            ServiceInstaller si = new ServiceInstaller();
            // The boolean result alone chooses between the shared success and error pages, and
            // Label.SERVICE_DESC supplies the service description.
            if (si.regist(SERVICE_NAME, Label.SERVICE_DESC, executePath,
                    APP_NAME, jarFilePath)) {
                successPage.service(request, response);
            } else {
                errorPage.service(request, response);
            }
        } catch (Throwable allerr) {
            allerr.printStackTrace();
            errorPage.service(request, response);
        }
    }

    /**
     * Windowsサービスを削除します。
     * 
     * @param request 要求情報をもった HttpServletRequestオブジェクト
     * @param response 応答情報をもった HttpServletResponseオブジェクト
     * @exception IOException Servletの実行処理がブロックされている場合
     * @exception ServletException Servletの実行時にエラーが発生した場合
     */
    private void removeService(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        try {
            // サービス登録解除
            String libpath = Kirium.getLibDir() + "\\installer.dll";
            ServiceInstaller.initialize(libpath);
            ServiceInstaller si = new ServiceInstaller();
            // The same SERVICE_NAME as in registration is used, so the service created by
            // addService is the one removed.
            if (si.unregist(SERVICE_NAME, "Kirium Mail Server")) {
                successPage.service(request, response);
            } else {
                errorPage.service(request, response);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            errorPage.service(request, response);
        }
    }

    /**
     * Windowsサービス管理画面を表示します。
     * 
     * @param request 要求情報をもった HttpServletRequestオブジェクト
     * @param response 応答情報をもった HttpServletResponseオブジェクト
     * @exception IOException Servletの実行処理がブロックされている場合
     */
    private void printPage(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        // The form takes its options only from the stored ServerInfo, so after a registration it
        // shows the value saved by addService.
        KiriumConfig config = request.getKiriumConfig();
        ServerInfo serverInfo = config.getServerInfo();

        // 動的にページを作成
        DataByteOutputStream out = new DataByteOutputStream(2000);
        out.setCharsetName(Kirium.PAGECHARSET);

        out.printnwl("<!DOCTYPE html>");
        out.printnwl("<html>");
        out.printnwl("<head>");
        out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="
                + Kirium.PAGECHARSET + "'>");
        out.printnwl("<meta name='robots' content='noindex,nofollow'>");
        out.printnwl("<meta name='robots' content='noarchive'>");
        out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
        out.printnwl("<script language='JavaScript'>");
        out.printnwl("function confirmRemove() {");
        // onClick returns this result, and a false return cancels the submit, so button1 is posted
        // only after the user confirms.
        out.printnwl("  return confirm('" + Label.CONFIRM_UNREGISTER + "')");
        out.printnwl("}");
        out.printnwl("</script>");
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");

        // The form posts back to this same page. The hidden backTo field, whose name matches
        // FM_BACKTO, carries this page's name.
        out.printnwl("<form method='POST' action='ServicePage.class'>");
        out.printnwl("<input type='hidden' name='backTo'"
                + " value='ServicePage.class'>");

        out.printnwl("<table>");

        out.printnwl("<tr class='silver'>");

        out.printnwl("<td colspan='2'>");
        // These literal names are what service tests through FM_BUTTON0 and FM_BUTTON1; renaming
        // either side breaks the dispatch.
        out.printnwl("<input type='submit' name='button0' value='"
                + Label.REGISTER + "'>");
        out.printnwl("<input type='submit' name='button1' value='"
                + Label.UNREGISTER + "' onClick='return confirmRemove()'>");
        out.printnwl("</td>");

        out.printnwl("</tr>");

        out.printnwl("<tr><td colspan='2'></td></tr>");

        out.printnwl("<tr>");

        out.printnwl("<td colspan='2'>");
        out.printnwl("<img class='icon' src='images/service.gif'>"
                + Label.WIN_SERVICE);
        out.printnwl("</td>");

        out.printnwl("</tr>");

        out.printnwl("<tr>");

        out.printnwl("<td width='120'>");
        out.print("<img class='icon' src='images/jvm.gif'>");
        out.printnwl(Label.JVM_OPTION);
        out.printnwl("</td>");

        out.printnwl("<td>");
        // maxLength limits input only in the browser. The stored value is escaped because it sits
        // inside a single-quoted attribute, and null shows as an empty field.
        out.printnwl("<input type='text' size='80'"
                + " name='jvmOptions' maxLength='256'" + " value='"
                + escapeHtml(serverInfo.getJVMOptions()) + "'>");
        out.printnwl("</td>");

        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.printnwl("<td colspan='2'>");
        out.print("<img class='icon' src='images/comment.gif'>");
        out.printnwl("<font class='tips'>" + Label.WIN_SERVICE_TIPS1
                + "</font><br/>");
        out.print("<img class='icon' src='images/comment.gif'>");
        out.printnwl("<font class='tips'>" + Label.WIN_SERVICE_TIPS2
                + "</font>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("</table>");

        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");

        // The buffer is completed so that out.size() covers the whole page before it is used as
        // Content-Length.
        out.flush();
        out.close();

        // The same no-cache headers as the menu, so the form always reflects the currently stored
        // options.
        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        // Writes exactly the buffered byte count and flushes, leaving the response stream open.
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }

    /**
     * HTMLの属性値として出力する文字列をエスケープします。
     * 
     * @param value 文字列
     * @return エスケープした文字列
     */
    private static String escapeHtml(String value) {
        // Null becomes an empty string, so an unset JVM option renders as a blank field instead of
        // the text "null".
        if (value == null) {
            return "";
        }
        // The extra 16 chars are headroom for entity expansion; the builder still grows if more is
        // needed.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Five characters are replaced. The single quote matters most because this page's
            // attributes are single-quoted: "-Dx='a&b'" becomes "-Dx=&#39;a&amp;b&#39;". All other
            // characters pass through unchanged.
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
