/*
 * Edits the user lines of the .htpasswd file in a directory held in the session, through an admin
 * form. A request without the bafirst parameter comes from outside the form, so the file is loaded
 * into a session list. The add and remove buttons change only that list and redraw the page. The
 * apply button then writes the list back to the file, or deletes the file when the list is empty.
 * Every handler needs a session holding the logged-in user, and the loading and applying steps
 * also read the target directory from that session.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.io.LinesFile;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.coder.Base64Coder;

/**
 * Handles one request per service call and keeps all working state in the session, not in fields;
 * it hands off to the timeoutPage, successPage, errorPage and contentsPage handlers.
 */
public final class BasicAuthPage extends Page {

    /**
     * Session key for the working ArrayList of raw file lines, each "user:encodedpassword", which
     * every handler reads and changes in place.
     */
    private static final String SS_USER_LIST = "jp.co.bravabex.kirium.admin.BasicAuthPage#userList";
    /**
     * Session key for the file parameter, kept so printPage can send it back in a hidden field.
     */
    private static final String SS_FILE = "jp.co.bravabex.kirium.admin.BasicAuthPage#file";
    /**
     * Name of the hidden field that printPage always sets to "false"; only its presence is tested.
     */
    private static final String FM_BAFirst = "bafirst";

    protected BasicAuthPage(){
    }

    @Override
    public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The encoding must be set before the first getParameter call, or user names could be
        // decoded with the wrong charset.
        request.setCharacterEncoding(Kirium.PAGECHARSET);
        // getSession(false) never creates a session, so a missing session or a missing login
        // attribute both lead to the timeout page.
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }
        UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        if (loginUserInfo == null) {
            timeoutPage.service(request, response);
            return;
        }
        // No bafirst means this request did not come from this page's form, so the list is
        // reloaded from disk and any unsaved edits in the session are dropped.
        String baFirst = request.getParameter(FM_BAFirst);
        if (baFirst == null){
            String file = request.getParameter("file");
            String domain = request.getParameter("domain");     // 選択項目の初期表示時のみ
            if (file != null){
                // Stored only when sent, so posts that lack the parameter keep the value from the
                // first request.
                session.setAttribute(SS_FILE, file);
            }
            if (domain != null){
                session.setAttribute("jp.co.bravabex.kirium.admin.Page#domain", domain);
            }
            File dir = (File)session.getAttribute("jp.co.bravabex.kirium.admin.Page#targetDir");
            File htpasswd = new File(dir + File.separator + ".htpasswd");
            ArrayList<String> userList = new ArrayList<String>();
            // With no .htpasswd the list starts empty, so the page shows no users.
            if (htpasswd.exists()){
                String[] lines = new LinesFile(htpasswd).load();
                for (int i=0; i<lines.length; i++){
                    userList.add(lines[i]);
                }
            }
            // A fresh list replaces any earlier one under the same key.
            session.setAttribute(SS_USER_LIST, userList);
        }
        // The browser sends only the name of the submit button that was clicked, so at most one
        // branch matches; a post with no button name just redraws the page.
        if (request.getParameter("button0") != null){
            addUser(request, response);
        }
        else if (request.getParameter("button1") != null){
            removeUser(request, response);
        }
        else if (request.getParameter("button2") != null){
            back(request, response);
        }
        else if (request.getParameter("button3") != null){
            apply(request, response);
        }
        else{
            printPage(request, response);
        }
    }
    
    // [適用]ボタン押下
    private void apply(HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException{
        try{
            HttpSession session = request.getSession(false);
            if (session == null){
                timeoutPage.service(request, response);
                return;
            }
            // If no list is in the session, nothing is written, but the success page is still
            // shown.
            ArrayList<String> userList = (ArrayList<String>)session.getAttribute(SS_USER_LIST);
            if (userList != null){
                File dir = (File)session.getAttribute("jp.co.bravabex.kirium.admin.Page#targetDir");
                File htpasswd = new File(dir + File.separator + ".htpasswd");
                // An empty list removes the file rather than writing an empty one, so the
                // directory is left without a .htpasswd.
                if (userList.size() != 0){
                    LinesFile linesFile = new LinesFile(htpasswd);
                    linesFile.store(Toolkit.toArray(userList));
                }
                else{
                    htpasswd.delete();
                }
            }
            successPage.service(request, response);
        }
        catch(Exception e){
            Kirium.error("SchedulePage#apply:", e);
            errorPage.service(request, response);
        }
    }
    
    // [戻る]ボタン押下
    private void back(HttpServletRequest request,
                      HttpServletResponse response) throws IOException, ServletException{
        // Leaves the session list as it is; the next request without bafirst replaces it from
        // disk, so unapplied edits are lost.
        contentsPage.service(request, response);
    }
    
    // ユーザーの追加
    private void addUser(HttpServletRequest request,
                         HttpServletResponse response) throws IOException, ServletException{
        try{
            HttpSession session = request.getSession(false);
            if (session == null){
                timeoutPage.service(request, response);
                return;
            }
            ArrayList<String> userList = (ArrayList<String>)session.getAttribute(SS_USER_LIST);
            if (userList != null){
                String user = request.getParameter("user");
                String pass = request.getParameter("pass");
                Base64Coder coder = new Base64Coder();
                // The stored value is the Base64 text of the password bytes in the default
                // charset; for example "abc" becomes "YWJj".
                pass = coder.encode(pass.getBytes());
                // 既存の場合は合致する候補を削除
                for (int i=0; i<userList.size(); i++){
                    String userWithPass = userList.get(i);
                    if (userWithPass.startsWith(user + ":")){
                        userList.remove(i);
                        break;
                    }
                }
                // A new line is added only when both user and encoded password are non-empty; the
                // removal above has already happened whether or not this holds.
                if (user != null && user.length() != 0 && pass != null && pass.length() != 0){
                    userList.add(user + ":" + pass);
                }
            }
            // The list is changed in the session only; nothing reaches the file until apply.
            printPage(request, response);
        }
        catch(Exception e){
            Kirium.error("BasicAuthPage#addUser:", e);
            errorPage.service(request, response);
        }
    }
    
    // ユーザーの削除
    private void removeUser(HttpServletRequest request,
                            HttpServletResponse response) throws IOException, ServletException{
        try{
            HttpSession session = request.getSession(false);
            if (session == null){
                timeoutPage.service(request, response);
                return;
            }
            // A missing or unparsable index gives -1, which skips removal; any other value is
            // taken as a position in the list, matching the radio values printPage writes.
            int index = Toolkit.atoi(request.getParameter("index"), -1);
            if (index != -1){
                ArrayList<String> userList = (ArrayList<String>)session.getAttribute(SS_USER_LIST);
                if (userList != null){
                    // remove(int) shifts later entries down one place, and the next page renumbers
                    // the radio values from 0 to match.
                    userList.remove(index);
                }
            }
            printPage(request, response);
        }
        catch(Exception e){
            Kirium.error("BasicAuthPage#removeUser:", e);
            errorPage.service(request, response);
        }
    }

    // HTML特殊文字のエスケープ
    private static String escapeHtml(String s){
        if (s == null){
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i=0; i<s.length(); i++){
            char c = s.charAt(i);
            switch (c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
    
    // 画面表示
    private void printPage(HttpServletRequest request,
                           HttpServletResponse response) throws IOException, ServletException{
        HttpSession session = request.getSession(false);
        if (session == null){
            timeoutPage.service(request, response);
            return;
        }
        String file = (String)session.getAttribute(SS_FILE);
        String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
        ArrayList<String> userList = (ArrayList<String>)session.getAttribute(SS_USER_LIST);
        // The whole page is built in a memory buffer first so its byte size is known and can be
        // sent as Content-Length before the body.
        DataByteOutputStream out = new DataByteOutputStream(6400);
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
        out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
        // The client-side checks call trim, isValidAccount, isValidPassword and isSelected from
        // toolkit.js, and block the submit when they return false.
        out.printnwl("<script language='JavaScript'>");
        out.printnwl("function checkAdd() {");
        out.printnwl("  with(document.form1) {");
        out.printnwl("    var userVal = trim(user.value);");
        out.printnwl("    if (userVal.length == 0 || !isValidAccount(userVal)) {");
        out.printnwl("      alert('" + Label.INVALID_USER + "');");
        out.printnwl("      return false;");
        out.printnwl("    }");
        out.printnwl("    var passVal = trim(pass.value);");
        out.printnwl("    if (passVal.length == 0 || !isValidPassword(passVal)) {");
        out.printnwl("      alert('" + Label.INVALID_PW + "');");
        out.printnwl("      return false;");
        out.printnwl("    }");
        out.printnwl("  }");
        out.printnwl("  return true;");
        out.printnwl("}");
        out.printnwl("function confirmRemove(objRadio){");
        out.printnwl("  if (isSelected(objRadio)) {");
        out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
        out.printnwl("  }");
        out.printnwl("  return false;");
        out.printnwl("}");
        out.printnwl("</script>");
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        // フォームの開始
        out.printnwl("<form name='form1' method='POST' action='BasicAuthPage.class'>");
        out.printnwl("<input type='hidden' name='backTo' value='BasicAuthPage.class'>");
        // Makes every later post from this form skip the reload in service, so edits stay in the
        // session list.
        out.printnwl("<input type='hidden' name='bafirst' value='false'>");
        out.printnwl("<input type='hidden' name='file' value='" + escapeHtml(file) + "'>");
        out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(domain) + "'>");
        out.printnwl("<table>");

        // [適用][戻る]ボタン表示
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td colspan='2'>");
        out.printnwl("<input type='submit' name='button3' value='" + Label.APPLY + "'>");
        out.printnwl("<input type='submit' name='button2' value='" + Label.BACK + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        // ユーザーの追加
        out.printnwl("<tr>");
        out.print("<td width='150'><img class='icon' src='images/auth.gif'>");
        out.print(Label.USER);
        out.printnwl("</td>");
        out.printnwl("<td><input type='text' size='25' maxLength='15' name='user' value='' autocomplete='off'></td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.print("<td width='150'><img class='icon' src='images/password.gif'>");
        out.print(Label.PASSWORD);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.printnwl("<input type='password' size='25' maxLength='15' name='pass' value='' autocomplete='off'>");
        out.printnwl("<input type='submit' name='button0' value='" + Label.ADD + "' onClick='return checkAdd()'>");
        // The remove button submits only if a radio is selected and the user confirms the prompt.
        out.printnwl("<input type='submit' name='button1' value='" + Label.REMOVE + "' onClick='return confirmRemove(document.form1.index)'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        // 現在のユーザー一覧
        out.printnwl("<tr>");
        out.printnwl("<td colspan='2'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='orange'>");
        out.printnwl("<th width='20'></th>");
        out.printnwl("<th>" + Label.USER + "</th>");
        out.printnwl("<th>" + Label.PASSWORD + "</th>");
        out.printnwl("</tr>");
        if (userList != null){
            for (int i=0; i<userList.size(); i++){
                // The user column shows escaped text; the password column is always a fixed mask,
                // never the stored value.
                String user = Toolkit.frontstring(userList.get(i), ":");
                // Rows take the "even" and "odd" classes in turn, starting with "even" at index 0.
                out.printnwl("<tr class='" + ((i%2==0) ? "even" : "odd") + "'>");
                // The first row is checked by default, so remove works without an explicit choice;
                // each value is the row's list index that removeUser reads.
                out.printnwl("<td><input type='radio'" + ((i==0) ? " checked" : "") + " name='index' value='" + i + "'></td>");
                out.printnwl("<td nowrap>" + escapeHtml(user) + "</td>");
                out.printnwl("<td nowrap>********</td>");
                out.printnwl("</tr>");
            }
        }
        out.printnwl("</table>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("</table>");
        // フォームの終了
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        // The buffer is flushed and closed before out.size() is read, so the length covers all the
        // markup written.
        out.flush();
        out.close();
        // The no-cache headers repeat the meta tags, so the page is fetched again and not shown
        // from a cache with an old list.
        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
        // The buffer is written in one call and then flushed, so the body matches the
        // Content-Length set above.
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
