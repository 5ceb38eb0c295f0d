/*
 * Serves an admin web page that browses, downloads, uploads, renames, creates and deletes files
 * under a per-domain or per-account document directory. service takes the logged-in user from the
 * session and picks a domain: admins use the "domain" parameter or the server's default domain,
 * and everyone else uses their own. It then resolves the current directory from session state and
 * dispatches on whichever of button0 to button10 was submitted; with no button, a GET opens a
 * folder or streams a file. The current domain, directory and filter letter live in session
 * attributes, so each request continues where the last one left off. Every page is built in memory
 * and written with an exact Content-Length and no-cache headers.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.Toolkit;

/**
 * Also serves as its own raw Comparator, ordering by first character only. printListPage uses it
 * to sort listings, and findBeginIndex uses it to binary-search name arrays, so both rely on the
 * same ordering.
 */
public final class ContentsPage
    extends Page
    implements Comparator
{
    /** ファイルパラメーター */
    public static final String FM_FILE0 = "file0";
    /**
     * The upload form fields must stay named "file0" to "file4", because addFile reads them back
     * by building "file" + len for len 0 to 4.
     */
    public static final String FM_FILE1 = "file1";
    public static final String FM_FILE2 = "file2";
    public static final String FM_FILE3 = "file3";
    public static final String FM_FILE4 = "file4";

    /**
     * Session key for the domain whose folder is stored under SS_CURRENT_DIR. service compares the
     * selected domain with it, ignoring case, to decide whether the saved folder still applies.
     */
    private static final String SS_CURRENT_DOMAIN =
        "jp.co.bravabex.kirium.admin.ContentsPage#currentDomain";

    /**
     * Session key for the folder being browsed. It is replaced when a domain change resets the
     * folder, when a folder link is opened and when the up button moves to the parent.
     */
    private static final String SS_CURRENT_DIR =
        "jp.co.bravabex.kirium.admin.ContentsPage#currentDir";

    /**
     * Session key for the listing's first-letter filter. service stores any submitted value here,
     * and printListPage reads it before falling back to the server-wide setting.
     */
    private static final String SS_FILTER_CHAR =
        "jp.co.bravabex.kirium.admin.ContentsPage#filterChar";

    /**
     * Form field of the filter select, whose values are "A" to "Z", "OTHER" or "ALL".
     */
    private static final String FM_FILTER_CHAR = "filterChar";
    /**
     * Radio field whose value "true" makes a folder public by removing its .deny marker. Any other
     * value makes it private by creating the marker.
     */
    private static final String FM_ACCESS = "access";

    /**
     * Element ids that tie each radio button to its label, so clicking the label text selects the
     * radio.
     */
    private static final String ID_ACCESS = "id_access";
    private static final String ID_NOACCESS = "id_noaccess";

    /**
     * Instance field shared by every request that reaches this page object; getLastModified locks
     * on it because SimpleDateFormat keeps mutable state while formatting.
     */
    private SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy/MM/dd HH:mm");

    protected ContentsPage() {
    }

    /**
     * Runs in a fixed order: the session and login user are checked, then the domain and current
     * folder are resolved, and only then is the action chosen. Each handler therefore gets a
     * folder already chosen for this user.
     */
    public final void service(HttpServletRequest request,
                              HttpServletResponse response)
        throws IOException, ServletException
    {
        // Set before any parameter is read, so that file and folder names are decoded in the same
        // charset the pages are written in.
        request.setCharacterEncoding(Kirium.PAGECHARSET);

        // getSession(false) never creates a session. No session means the login is gone, so the
        // timeout page answers instead.
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        KiriumConfig config = request.getKiriumConfig();
        ServerInfo serverInfo = config.getServerInfo();
        ServerContext serverContext = config.getServerContext();

        // The logged-in user is shared through this Page-wide session key; without it the request
        // is treated like an expired session.
        UserInfo loginUserInfo =
            (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        if (loginUserInfo == null) {
            timeoutPage.service(request, response);
            return;
        }

        String account = loginUserInfo.getAccount();
        String domain = loginUserInfo.getDomain();
        boolean isAdmin = loginUserInfo.isAdmin();

        // Admins may switch domain through the "domain" parameter. Without that parameter the
        // default domain is used, and that may still leave null if there is none. Non-admins
        // always get their own domain, whatever they send.
        String selectedDomain = null;
        if (isAdmin) {
            selectedDomain = request.getParameter("domain");
            if (selectedDomain == null) {
                DomainInfo domainInfo = serverContext.getDefaultDomainInfo();
                if (domainInfo != null) {
                    selectedDomain = domainInfo.getName();
                }
            }
        }
        else {
            selectedDomain = loginUserInfo.getDomain();
        }
        // Kept as a request attribute so the page printers can echo it into hidden fields and
        // links. That way the next POST or GET stays in the same domain.
        request.setAttribute("domain", selectedDomain);

        // Remembered in the session for every user. Only admins also persist it server-wide,
        // through button10 and setFilterChar.
        String filterChar = request.getParameter(FM_FILTER_CHAR);
        if (filterChar != null) {
            session.setAttribute(SS_FILTER_CHAR, filterChar);
        }

        // Four cases. With no domain, the server-wide docs folder is used. With the same domain as
        // last time, the saved folder is reused, so navigation persists. With a new domain, admins
        // start at that domain's docs root and others at their own account folder, and both
        // choices are saved. Example: an admin switching from "a" to "b" lands at the docs root of
        // "b".
        File currentDir = null;
        if (selectedDomain == null) {
            currentDir = serverInfo.getDocsDirectory();
        }
        else if (selectedDomain.equalsIgnoreCase(
                (String)session.getAttribute(SS_CURRENT_DOMAIN))) {
            // On a first visit the session domain is null, equalsIgnoreCase(null) is false, and
            // control falls to the branches below, which store a folder.
            currentDir = (File)session.getAttribute(SS_CURRENT_DIR);
        }
        else if (isAdmin) {
            currentDir = serverInfo.getDocsDirectory(selectedDomain);
            session.setAttribute(SS_CURRENT_DOMAIN, selectedDomain);
            session.setAttribute(SS_CURRENT_DIR, currentDir);
        }
        else {
            currentDir = serverInfo.getDocsDirectory(domain, account);
            session.setAttribute(SS_CURRENT_DOMAIN, selectedDomain);
            session.setAttribute(SS_CURRENT_DIR, currentDir);
        }

        // Only the first submitted button in this order is handled. The list page's buttons are
        // all submit inputs, so normally just one arrives.
        if (request.getParameter("button0") != null) {
            //「アップロード」ボタン
            printAddFilePage(request, response, currentDir);
        }
        else if (request.getParameter("button1") != null) {
            //「フォルダ作成」ボタン
            printMkdirPage(request, response, currentDir);
        }
        else if (request.getParameter("button2") != null) {
            //「編集」ボタン
            printEditPage(request, response, currentDir);
        }
        else if (request.getParameter("button3") != null) {
            //「削除」ボタン
            File[] targetFiles = getTargetFiles(request, currentDir);
            // deleteFiles returns false only after it has already rendered the timeout page.
            // Printing the list only on true keeps the response from being written twice.
            if (deleteFiles(request, response, targetFiles)) {
                printListPage(request, response, currentDir);
            }
        }
        else if (request.getParameter("button4") != null) {
            //「アップロード」処理
            if (addFile(request, response, currentDir)) {
                // As with delete, a false result means addFile has already written an error or
                // timeout page.
                printListPage(request, response, currentDir);
            }
        }
        else if (request.getParameter("button5") != null) {
            //「フォルダ作成」処理
            if (mkdir(request, response, currentDir)) {
                // mkdir also returns true when no name was sent, so the list is simply shown
                // again.
                printListPage(request, response, currentDir);
            }
        }
        else if (request.getParameter("button6") != null) {
            //「編集」処理
            File targetFile = getTargetFile(request, currentDir);
            // editFile reports nothing, so the list is shown whether or not the rename took
            // effect.
            editFile(request, targetFile);
            printListPage(request, response, currentDir);
        }
        else if (request.getParameter("button7") != null) {
            //「上階層」ボタン
            String currentDirPath = currentDir.getAbsolutePath();
            // The up button cuts the path at its last separator. Example: "/docs/d/alice/pics"
            // gives the parent "/docs/d/alice/". Non-admins move only if that parent is still
            // inside their account folder, and isInside accepts the account folder itself, so they
            // can reach their root but not go above it. Admins move without this check.
            int lastIndex = currentDirPath.lastIndexOf(File.separator);
            if (lastIndex != -1 && (isAdmin || isInside(
                    serverInfo.getDocsDirectory(domain, account),
                    new File(currentDirPath.substring(0, lastIndex + 1))))) {
                // The new folder keeps its trailing separator, and it is saved so later requests
                // start from it.
                currentDir = new File(currentDirPath.substring(0, lastIndex + 1)); 
                session.setAttribute(SS_CURRENT_DIR, currentDir);
            }
            printListPage(request, response, currentDir);
        }
        else if (request.getParameter("button8") != null) {
            //「戻る」ボタン
            printListPage(request, response, currentDir);
        }
        else if (request.getParameter("button9") != null) {
            //「ベーシック認証」ボタン
            basicAuthPage.service(request, response);
        }
        else if (request.getParameter("button10") != null) {
            //「フィルタ」ボタン
            try {
                // Only an admin's choice is written to the server configuration. For others the
                // session value stored earlier still drives the listing.
                if (isAdmin) {
                    setFilterChar(request, response);
                }
                printListPage(request, response, currentDir);
            }
            catch (ParserConfigurationException e) {
                // XML errors from saving the configuration are rethrown as the servlet exception
                // that service declares.
                throw new ServletException(e);
            }
            catch (TransformerException e) {
                throw new ServletException(e);
            }
        }
        else {
            // With no button, a GET comes from a name link in the list, and any other method (such
            // as the domain or filter select submitting form1 by script) just redisplays the list.
            String method = request.getMethod();
            if (method.equalsIgnoreCase("GET")) {
                File fileDir = null;
                //ユーザーが指定したpathを取得
                String fileDirName = request.getParameter("file");
                // With no name given the current folder is shown, and it is created first so a new
                // account or domain folder exists before it is listed.
                if (fileDirName == null) {
                    //指定無し
                    fileDir = currentDir;
                    Toolkit.mkdirs(fileDir);
                }
                else {
                    // A non-admin's saved folder must start with the absolute path of their own
                    // account folder. The check is a plain string prefix on absolute paths.
                    if (!isAdmin) {
                        String myAccountPath = serverInfo.getDocsDirectory(
                            domain, account
                        ).getAbsolutePath();
                        String currentDirPath = currentDir.getAbsolutePath();

                        if (!currentDirPath.startsWith(myAccountPath)) {
                            throw new SecurityException("Cannot access others' contents");
                        }
                    }
                    // The requested name is resolved against the current folder. The canonical
                    // isInside check rejects names such as "../x" that would leave it, and it
                    // admits the current folder itself.
                    fileDir = new File(currentDir + File.separator + fileDirName);
                    if (!isInside(currentDir, fileDir)) {
                        throw new SecurityException("Cannot access others' contents");
                    }
                }
                // A folder becomes the new current folder and is listed. Anything else is streamed
                // as a download.
                if (fileDir.isDirectory()) {
                    if (!fileDir.exists()) {
                        Toolkit.mkdirs(fileDir);
                    }
                    currentDir = fileDir;
                    session.setAttribute(SS_CURRENT_DIR, currentDir);
                    printListPage(request, response, currentDir);
                }
                else {
                    // sendFile raises FileNotFoundException for a name that does not exist.
                    sendFile(request, response, fileDir);
                }
            }
            else {
                printListPage(request, response, currentDir);
            }
        }
    }

    /**
     * 指定ディレクトリのファイルサイズを取得する。
     *
     * @param dir File
     * @return long
     */
    private long getSize(File dir) {
        // Adds up file lengths in bytes, recursing into subfolders. If listFiles returns null (not
        // a folder, or the listing failed), that folder counts as 0 because the loop guards on
        // files != null. Its cost grows with the size of the tree, and addFile calls it once per
        // uploaded file.
        File[] files = dir.listFiles();
        long size = 0;
        for (int len=0; files != null && len<files.length; len++) {
            if (files[len].isDirectory()) {
                size += getSize(files[len]);
            }
            else {
                size += files[len].length();
            }
        }
        return size;
    }

    /**
     * フォルダがローカルネットワークからアクセス可能かを返す。
     *
     * @return boolean
     */
    private boolean isAccessible(File dir) {
        // A folder counts as public exactly when it has no ".deny" file inside. setAccessible
        // maintains that marker.
        File deny = new File(dir + File.separator + ".deny");
        return (!deny.exists());
    }

    /**
     * ファイルが指定フォルダ内にあるかを返す。
     *
     * @param base File
     * @param file File
     * @return boolean
     * @throws IOException
     */
    private static boolean isInside(File base, File file)
        throws IOException
    {
        // Canonical paths resolve ".", ".." and symbolic links, so a name like "a/../../b" is
        // compared by where it really points.
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from matching. Example: base
        // "/docs/a" becomes "/docs/a/", and "/docs/abc" does not start with it.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // The second test admits the base folder itself. Example: file "/docs/a" plus "/" equals
        // base "/docs/a/", so it returns true.
        return filePath.startsWith(basePath)
            || (filePath + File.separator).equals(basePath);
    }
 
    /**
     * HTML特殊文字をエスケープする。
     *
     * @param s String
     * @return String
     */
    private static String escapeHtml(String s) {
        // "&" is replaced first, so the entities produced by the later replacements are not
        // escaped a second time. Example: "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * フォルダのローカルネットワークからのアクセス可否を設定する。
     *
     * @throws IOException
     */
    private void setAccessible(File dir, boolean accessible)
        throws IOException
    {
        // A null or non-folder argument is ignored without error.
        if (dir != null && dir.isDirectory()) {
            File denyFile = new File(dir + File.separator + ".deny");
            if (accessible) {
                // Both operations are idempotent. delete on a missing marker and createNewFile on
                // an existing one just return false, and that result is not checked.
                denyFile.delete();
            }
            else {
                denyFile.createNewFile();
            }
        }
    }

    /**
     * 指定されたファイルをダウンロードさせる。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param file File
     * @throws IOException
     */
    private void sendFile(HttpServletRequest request,
                          HttpServletResponse response,
                          File file)
        throws FileNotFoundException, IOException
    {
        KiriumConfig config = request.getKiriumConfig();
        ServerContext serverContext = config.getServerContext();

        String filename = file.getName();
        if (!file.exists()) {
            throw new FileNotFoundException(filename);
        }

        // The name is URL-encoded in the page charset so non-ASCII names fit in the header.
        // URLEncoder turns spaces into "+".
        response.setHeader("Content-Disposition",
                           "attachment; filename=\"" +
                               URLEncoder.encode(filename, Kirium.PAGECHARSET)
                                   + "\"");
        // The headers carry the file's modification time and exact byte length, taken before the
        // body is streamed.
        response.setDateHeader("Last-Modified", file.lastModified());
        response.setHeader("Content-Length", Long.toString(file.length()));
        // The MIME type comes from the server context's mapping for this file; the charset and an
        // encoded name parameter are appended to it.
        String mimeType = serverContext.getContentType(file);
        response.setContentType(mimeType
                                    + "; charset=" + Kirium.PAGECHARSET
                                    + "; name=\""
                                    + URLEncoder.encode(
                                          filename, Kirium.PAGECHARSET) + "\"");

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        int length = -1;
        // The file is copied in 5 KB chunks, and each chunk is flushed so the client receives data
        // as it is read.
        byte[] buff = new byte[5 * 1024];
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            out = new BufferedOutputStream(response.getOutputStream(), 8192);
            while ((length = in.read(buff, 0, buff.length)) != -1) {
                out.write(buff, 0, length);
                out.flush();
            }
        }
        catch (SocketException e) {
            // 接続が切れた場合はログを残さない
        }
        catch (Exception e) {
            // Other failures are only logged. The headers have already been sent, so no error page
            // can replace the response.
            Kirium.error("ContentsPage#sendFile:", e);
        }
        finally {
            if (in != null) {
                in.close();
            }

            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * 選択されたファイルの削除処理を行う。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param targets File[]
     * @return boolean
     * @throws IOException, ServletException
     */
    private boolean deleteFiles(HttpServletRequest request,
                                HttpServletResponse response,
                                File[] targets)
        throws IOException, ServletException
    {
        // Repeats service's session and login check. A false result tells the caller that the
        // timeout page was already sent.
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return false;
        }

        UserInfo loginUserInfo =
            (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");

        if (loginUserInfo == null) {
            timeoutPage.service(request, response);
            return false;
        }

        // With nothing selected, getTargetFiles returns null, and this returns true with nothing
        // deleted.
        if (targets != null) {
            for (int len=0; len<targets.length; len++) {
                if (targets[len] != null && targets[len].exists()) {
                    try {
                        // The log records the part of the path after "htdocs" with '/' separators.
                        // Any failure while building or writing the log line is swallowed, so it
                        // cannot stop the deletion.
                        String relativePath = Toolkit.backstring(
                            targets[len].getAbsolutePath(), "htdocs"
                        );
                        relativePath = relativePath.replace(File.separatorChar, '/');
                        log("Removed " + relativePath + " by " + loginUserInfo.getUser());
                    }
                    catch (Throwable t) {
                    }
                    // File.delete cannot remove a non-empty folder, so the folder's children are
                    // removed first (subfolders through Toolkit.rmdirs, files directly) and the
                    // folder itself last. Delete results are not checked, so true is returned even
                    // if something remained.
                    if (targets[len].isDirectory()) {
                        File[] files = targets[len].listFiles();
                        for(int num=0; num<files.length; num++) {
                            if(files[num].isDirectory()) {
                                Toolkit.rmdirs(files[num]);
                            }
                            else {
                                files[num].delete();
                            }
                        }
                    }
                    targets[len].delete();
                }
            }
        }

        return true;
    }

    /**
     * ファイルのアップロード処理を行う。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return boolean
     * @throws IOException, ServletException
     */
    private boolean addFile(HttpServletRequest request,
                            HttpServletResponse response,
                            File currentDir)
        throws IOException, ServletException
    {
        // Same session and login check as deleteFiles. A false result means a page has already
        // been written.
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return false;
        }

        UserInfo loginUserInfo =
            (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");

        if (loginUserInfo == null) {
            timeoutPage.service(request, response);
            return false;
        }

        boolean isAdmin = loginUserInfo.isAdmin();

        // For non-admins the quota covers the whole account folder, not just the folder being
        // uploaded into. Admins measure the current folder, but the checks below skip them.
        File quotaDir = currentDir;
        if (!isAdmin) {
            quotaDir = request.getKiriumConfig().getServerInfo().getDocsDirectory(
                loginUserInfo.getDomain(), loginUserInfo.getAccount());
        }
        long size = getSize(quotaDir);
        //MB単位
        long fileQuota = loginUserInfo.getFileQuota() * 1000000;
        // An account already at or over its quota is refused before any file is copied.
        if (!isAdmin && size >= fileQuota) {
            request.setAttribute("errorBackto", "ContentsPage.class");
            request.setAttribute("errorMessage", Label.OVERFLOW);
            errorPage.service(request, response);
            return false;
        }
        // Each of the five upload fields is tried in turn; a field left empty gives null and is
        // skipped.
        for (int len=0; len<5; len++) {
            File srcFile = request.getFile("file" + len);
            if (srcFile != null) {
                //ファイルの大きさを取得
                size = getSize(quotaDir);
                if (!isAdmin && (size+srcFile.length()) > fileQuota) {
                    request.setAttribute("errorBackto", "ContentsPage.class");
                    request.setAttribute("errorMessage", Label.OVERFLOW);
                    errorPage.service(request, response);
                    return false;
                }
                // The uploaded file keeps its own name in the current folder.
                File dstFile = new File(currentDir + File.separator + srcFile.getName());
                try {
                    Toolkit.fcopy(srcFile, dstFile);
                    try {
                        String relativePath = Toolkit.backstring(
                            dstFile.getAbsolutePath(), "htdocs"
                        );
                        relativePath = relativePath.replace(File.separatorChar, '/');
                        log("Added " + relativePath + " by " + loginUserInfo.getUser());
                    }
                    catch (Throwable t) {
                    }
                }
                catch (Exception e) {
                    // A failed copy is logged and the partial destination is deleted. The loop
                    // then goes on to the next field.
                    Kirium.error("ContentsPage#addFile:", e);
                    dstFile.delete();
                }
                finally {
                    // The uploaded temporary file is deleted whether or not the copy succeeded.
                    srcFile.delete();
                }
            }
        }
        return true;
    }

    /**
     * フォルダ作成処理を行う。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return boolean
     * @throws IOException, ServletException
     */
    private boolean mkdir(HttpServletRequest request,
                          HttpServletResponse response,
                          File currentDir)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return false;
        }

        UserInfo loginUserInfo =
            (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");

        if (loginUserInfo == null) {
            timeoutPage.service(request, response);
            return false;
        }

        // With no name, nothing is created, but true is returned so the list is shown again.
        String name = request.getParameter("name");
        if (name == null) {
            return true;
        }
        File newFolder = new File(currentDir + File.separator + name);
        // The name may contain separators or "..". The resulting folder must still resolve inside
        // the current one.
        if (!isInside(currentDir, newFolder)) {
            throw new SecurityException("Cannot access others' contents");
        }
        Toolkit.mkdirs(newFolder);

        try {
            String relativePath = Toolkit.backstring(
                newFolder.getAbsolutePath(), "htdocs"
            );
            relativePath = relativePath.replace(File.separatorChar, '/');
            log("Maked " + relativePath + " by " + loginUserInfo.getUser());
        }
        catch (Throwable t) {
        }

        // Boolean.valueOf returns true only for "true", ignoring case. The mkdir form preselects
        // "false", so new folders start private with a .deny marker.
        String access = request.getParameter(FM_ACCESS);
        if (access != null) {
            boolean accessible = Boolean.valueOf(access).booleanValue();
            setAccessible(newFolder, accessible);
        }

        return true;
    }

    /**
     * ファイル編集処理を行う。
     *
     * @param request HttpServletRequest
     * @param filedir File
     * @throws IOException
     */
    private void editFile(HttpServletRequest request, File filedir)
        throws IOException
    {
        // A blank name ends the edit here, so the access setting is not applied either.
        String name = request.getParameter("name");
        if (name == null || name.trim().length() == 0) {
            return;
        }

        String parent = null;
        // The parent is cut at the last separator. Example: "/docs/u/a.txt" gives the parent
        // "/docs/u", and the new name "b.txt" gives "/docs/u/b.txt".
        String path = filedir.getAbsolutePath();
        int lastIndex = path.lastIndexOf(File.separator);
        if (lastIndex != -1) {
            parent = path.substring(0, lastIndex);
        }

        StringBuilder buf = new StringBuilder(32);
        if (parent != null) {
            buf.append(parent);
            buf.append(File.separator);
        }
        buf.append(name);

        File destFile = new File(buf.toString());
        // The new name must resolve inside the same parent, so separators or ".." cannot move the
        // item elsewhere.
        if (parent != null && !isInside(new File(parent), destFile)) {
            throw new SecurityException("Cannot access others' contents");
        }
        // If renameTo fails, filedir keeps the old path, and the access setting below still
        // applies to the item under its old name.
        if (filedir.renameTo(destFile)) {
            filedir = destFile;
        }

        String access = request.getParameter(FM_ACCESS);
        if (access != null) {
            // Only folders get the access marker; for plain files the field is ignored.
            if (filedir.isDirectory()) {
                boolean accessible = Boolean.valueOf(access).booleanValue();
                setAccessible(filedir, accessible);
            }
        }
    }

    /**
     * フォルダフィルタ文字設定処理を行う。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException, ParserConfigurationException,
     *         ServletException, TransformerException
     */
    private void setFilterChar(HttpServletRequest request,
                               HttpServletResponse response)
        throws IOException, ParserConfigurationException,
               ServletException, TransformerException
    {
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        KiriumConfig config = request.getKiriumConfig();
        ServerContext serverContext = config.getServerContext();
        ServerInfo serverInfo = config.getServerInfo();

        // The value is written to the server settings and then persisted with store. A missing
        // parameter is passed on as null.
        String filterChar = request.getParameter(FM_FILTER_CHAR);
        serverInfo.setFolderFilterChar(filterChar);
        serverContext.store();
    }

    /**
     * アップロード画面を表示する。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param currentDir File
     * @throws IOException, ServletException
     */
    private void printAddFilePage(HttpServletRequest request,
                                  HttpServletResponse response,
                                  File currentDir)
        throws IOException, ServletException
    {
        // Same session check as the other handlers: without a session the timeout page answers
        // instead.
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        // With no domain the upload form is not offered, and the list is shown instead.
        String domain = (String)request.getAttribute("domain");
        if(domain == null) {
            printListPage(request, response, currentDir);
            return;
        }

        // The number is the initial buffer size; the page is built fully in memory so
        // Content-Length can be set exactly.
        DataByteOutputStream out = new DataByteOutputStream(1800);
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
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        // multipart/form-data is needed for the file inputs. The form posts back here, where
        // button4 runs addFile.
        out.printnwl("<form method='POST' enctype='multipart/form-data' action='ContentsPage.class'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td>");
        out.printnwl("<input type='submit' name='button4' value='" + Label.UPLOAD + "'>");
        out.printnwl("<input type='submit' name='button8' value='" + Label.BACK + "'>");
        // The hidden domain field keeps the chosen domain across the POST; escaping stops quotes
        // in it from breaking the attribute.
        out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(domain) + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr><td><img class='icon' src='images/file.gif'>"
                     + Label.FILE + "1 <input type='file' size='40' name='"
                     + ContentsPage.FM_FILE0 + "'>" + "</td></tr>");
        out.printnwl("<tr><td><img class='icon' src='images/file.gif'>"
                     + Label.FILE + "2 <input type='file' size='40' name='"
                     + ContentsPage.FM_FILE1 + "'>" + "</td></tr>");
        out.printnwl("<tr><td><img class='icon' src='images/file.gif'>"
                     + Label.FILE + "3 <input type='file' size='40' name='"
                     + ContentsPage.FM_FILE2 + "'>" + "</td></tr>");
        out.printnwl("<tr><td><img class='icon' src='images/file.gif'>"
                     + Label.FILE + "4 <input type='file' size='40' name='"
                     + ContentsPage.FM_FILE3 + "'>" + "</td></tr>");
        out.printnwl("<tr><td><img class='icon' src='images/file.gif'>"
                     + Label.FILE + "5 <input type='file' size='40' name='"
                     + ContentsPage.FM_FILE4 + "'>" + "</td></tr>");
        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        out.flush();
        out.close();

        // The headers are set only after the page is built, so the length is known.
        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }

    /**
     * フォルダ作成画面を表示する。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param currentDir File
     * @throws IOException, ServletException
     */
    private void printMkdirPage(HttpServletRequest request,
                                HttpServletResponse response,
                                File currentDir)
        throws IOException, ServletException
    {
        // Same domain guard as the upload page.
        String domain = (String)request.getAttribute("domain");
        if(domain == null) {
            printListPage(request, response, currentDir);
            return;
        }

        DataByteOutputStream out = new DataByteOutputStream(2100);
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
        // A client-side check of the name field. The Java literal "\\\\" becomes the script text
        // '\\', which is one backslash in the JavaScript array.
        out.printnwl("<script language='JavaScript'>");
        out.printnwl("function checkName(){");
        out.printnwl("var testStr = document.form1.name.value;");
        out.printnwl("var NGChars = new Array(11);");
        out.printnwl("NGChars[0]  = '\\\\';");
        out.printnwl("NGChars[1]  = '/';");
        out.printnwl("NGChars[2]  = ':';");
        out.printnwl("NGChars[3]  = ';';");
        out.printnwl("NGChars[4]  = '*';");
        out.printnwl("NGChars[5]  = '?';");
        out.printnwl("NGChars[6]  = '\"';");
        out.printnwl("NGChars[7]  = '<';");
        out.printnwl("NGChars[8]  = '>';");
        out.printnwl("NGChars[9]  = '|';");
        out.printnwl("NGChars[10] = '。';");
        out.printnwl("for(i=0; i<NGChars.length; i++){");
        out.printnwl("  if(testStr.indexOf(NGChars[i]) != -1){");
        out.printnwl("    alert(NGChars[i]+'" + Label.UNUSEABLE + "');");
        out.printnwl("    return false;");
        out.printnwl("  }");
        out.printnwl("}");
        out.printnwl("return true;");
        out.printnwl("}");
        out.printnwl("</script>");
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        out.printnwl("<form method='POST' name='form1' action='ContentsPage.class'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td>");
        // Returning false from checkName cancels the submit; otherwise button5 reaches mkdir.
        out.printnwl("<input type='submit' name='button5' value='" + Label.CREATE + "' onClick='return checkName()'/>");
        out.printnwl("<input type='submit' name='button8' value='" + Label.BACK + "'/>");
        out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(domain) + "'/>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr class='orange'><td>" + Label.NAME + "</td></tr>");
        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.printnwl("<input type='text' size='40' name='name' maxLength='40'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr class='orange'><td>" + Label.NETWORK + "</td></tr>");
        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.printnwl("<input type='radio' name='" + FM_ACCESS + "' id='" + ID_ACCESS + "' value='true'>");
        out.printnwl("<label for='" + ID_ACCESS + "'>" + Label.PUBLIC + "</label>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td>");
        // "Private" is preselected, so a new folder is private unless the user chooses otherwise.
        out.printnwl("<input type='radio' checked name='" + FM_ACCESS + "' id='" + ID_NOACCESS + "' value='false'>");
        out.printnwl("<label for='" + ID_NOACCESS + "'>" + Label.PRIVATE + "</label>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        out.flush();
        out.close();

        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }

    /**
     * ファイル・フォルダ編集画面を表示する。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param currentDir File
     * @throws IOException, ServletException
     */
    private void printEditPage(HttpServletRequest request,
                               HttpServletResponse response,
                               File currentDir)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        String domain = (String)request.getAttribute("domain");

        // No checked item means nothing to edit, so the list is shown again.
        File targetFile = getTargetFile(request, currentDir);
        if (targetFile == null) {
            printListPage(request, response, currentDir);
            return;
        }

        DataByteOutputStream out = new DataByteOutputStream(2400);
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
        out.printnwl("<script language='JavaScript'>");
        out.printnwl("function checkName(){");
        out.printnwl("var testStr = document.form1.name.value;");
        out.printnwl("var NGChars = new Array(11);");
        out.printnwl("NGChars[0]  = '\\\\';");
        out.printnwl("NGChars[1]  = '/';");
        out.printnwl("NGChars[2]  = ':';");
        out.printnwl("NGChars[3]  = ';';");
        out.printnwl("NGChars[4]  = '*';");
        out.printnwl("NGChars[5]  = '?';");
        out.printnwl("NGChars[6]  = '\"';");
        out.printnwl("NGChars[7]  = '<';");
        out.printnwl("NGChars[8]  = '>';");
        out.printnwl("NGChars[9]  = '|';");
        out.printnwl("NGChars[10] = '。';");
        out.printnwl("for(i=0; i<NGChars.length; i++){");
        out.printnwl("  if(testStr.indexOf(NGChars[i]) != -1){");
        out.printnwl("    alert(NGChars[i]+'" + Label.UNUSEABLE + "' );");
        out.printnwl("    return false;");
        out.printnwl("  }");
        out.printnwl("}");
        out.printnwl("return true;");
        out.printnwl("}");
        out.printnwl("</script>");
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        out.printnwl("<form method='POST' name='form1' action='ContentsPage.class'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td>");
        out.printnwl("<input type='submit' name='button6' value='" + Label.APPLY + "' onClick='return checkName()'>");
        out.printnwl("<input type='submit' name='button8' value='" + Label.BACK + "'>");
        // The hidden field sends the original name back as "file", and button6 resolves it with
        // getTargetFile again.
        out.printnwl("<input type='hidden' name='file' value='" + escapeHtml(targetFile.getName()) + "'>");
        out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(String.valueOf(domain)) + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr class='orange'><td>" + Label.NAME + "</td></tr>");
        out.printnwl("<tr><td><input type='text' size='40' maxLength='40' name='name' value='"
                     + escapeHtml(targetFile.getName()) + "'></td></tr>");
        out.printnwl("<tr class='orange'><td>" + Label.NETWORK + "</td></tr>");
        out.printnwl("<tr>");
        out.printnwl("<td>");
        // Folders get radio buttons preset from their .deny marker. Files get a tip text instead.
        if (targetFile.isDirectory()) {
            boolean accessible = isAccessible(targetFile);
            out.printnwl("<table class='glass'>");
            out.printnwl("<tr>");
            out.printnwl("<td>");
            out.printnwl("<input type='radio' " + (accessible ? "checked " : "") + "name='"
                         + FM_ACCESS + "' id='" + ID_ACCESS + "' value='true'>");
            out.printnwl("<label for='" + ID_ACCESS + "'>" + Label.PUBLIC + "</label>");
            out.printnwl("</td>");
            out.printnwl("<td>");
            // The folder is saved in the session under a Page-wide key before the button9 button
            // is rendered; service hands button9 requests to basicAuthPage.
            session.setAttribute("jp.co.bravabex.kirium.admin.Page#targetDir", targetFile);
            out.printnwl("<input type='submit' name='button9' value='" + Label.BASIC_AUTH + "'>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("<tr>");
            out.printnwl("<td colspan='2'>");
            out.printnwl("<input type='radio' " + (accessible ? "" : "checked ") + "name='"
                         + FM_ACCESS + "' id='" + ID_NOACCESS + "' value='false'>");
            out.printnwl("<label for='" + ID_NOACCESS + "'>" + Label.PRIVATE + "</label>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("</table>");
        }
        else {
            // Files have no access setting of their own, so this branch shows a tip text instead
            // of radio buttons.
            out.print("<img class='icon' src='images/comment.gif'>");
            out.print("<font class='tips'>");
            out.print(Label.FILE_PERMISSION_TIPS);
            out.printnwl("</font>");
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

        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }

    /**
     * コンテンツ一覧画面を表示する。
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param dir File
     * @throws IOException, ServletException
     */
    private void printListPage(HttpServletRequest request,
                               HttpServletResponse response,
                               File dir)
        throws IOException, ServletException
    {
        // Same session check as the other handlers: without a session the timeout page answers
        // instead.
        HttpSession session = request.getSession(false);
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        KiriumConfig config = request.getKiriumConfig();
        ServerInfo serverInfo = config.getServerInfo();
        ServerContext serverContext = config.getServerContext();

        UserInfo loginUserInfo =
            (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        String account = loginUserInfo.getAccount();

        // A null domain becomes "" so the string operations and URL encoding below work.
        String domain = (String)request.getAttribute("domain");
        if (domain == null) {
            domain = "";
        }

        // Filter precedence is the session value first, then the server setting, then "ALL" when
        // that setting is null or empty.
        String filterChar =
            (String)session.getAttribute(SS_FILTER_CHAR);
        if (filterChar == null) {
            filterChar = serverInfo.getFolderFilterChar();
            if (filterChar == null || filterChar.length() == 0) {
                filterChar = "ALL";
            }
        }

        boolean isAdmin = loginUserInfo.isAdmin();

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
        // changeDomain and filtering submit form1 without a button. service then treats the POST
        // as a plain redisplay, after saving the new domain or filter.
        out.printnwl("function changeDomain(){");
        out.printnwl("document.form1.submit();");
        out.printnwl("}");
        // isSelected and syncChecked come from js/toolkit.js.
        out.printnwl("function confirmRemove(objCheckbox){");
        out.printnwl("  if (isSelected(objCheckbox)) {");
        out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
        out.printnwl("  }");
        out.printnwl("  return false;");
        out.printnwl("}");
        out.printnwl("function filtering() {");
        out.printnwl("  document.form1.submit();");
        out.printnwl("}");
        out.printnwl("</script>");
        out.printnwl("</head>");
        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        out.printnwl("<form name='form1' method='POST' action='ContentsPage.class'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td colspan='4'>");
        //ドメイン操作
        if (isAdmin) {
            out.printnwl(Label.DOMAIN);
            out.printnwl("<select name='domain' onChange='changeDomain()'>");
            // Admins get one option per domain from the server context, with the current domain
            // preselected by a comparison that ignores case.
            String[] domains = serverContext.listDomainNames();
            for (int len=0; domain != null && len<domains.length; len++) {
                out.print("<option value='" + domains[len] + "'");
                if (domains[len].equalsIgnoreCase(domain)) {
                    out.print(" selected");
                }
                out.print(">");
                out.print(domains[len]);
                out.printnwl("</option>");
            }
            out.printnwl("</select>");
        }
        //ボタン操作
        out.printnwl("<input type='submit' name='button0' value='" + Label.ADD_FILE + "'>");
        out.printnwl("<input type='submit' name='button1' value='" + Label.CREATE_FOLDER + "'>");
        out.printnwl("<input type='submit' name='button2' value='" + Label.EDIT + "' onClick='return isSelected(document.form1.file)'>");
        out.printnwl("<input type='submit' name='button3' value='" + Label.REMOVE + "' onClick='return confirmRemove(document.form1.file)'>");

        // folderHolder is cut out of the folder's path around the domain name and its separators.
        // It is empty at the domain root and is used below to pick folder icons for admins.
        String folderHolder = null;
        //アップボタンを表示
        if (dir != null) {
            String path = dir.getAbsolutePath();
            folderHolder = Toolkit.backstring(path, domain.toLowerCase());
            if (!folderHolder.equals("")) {
                folderHolder = Toolkit.backstring(folderHolder, File.separator);
                folderHolder = Toolkit.frontstring(folderHolder, File.separator);
            }

            // The up button appears only when the path lies strictly below the domain root
            // (admins) or below the account root (others). So it is hidden at the root itself.
            if (isAdmin) {
                if (path.startsWith(serverInfo.getDocsDirectory(domain) + File.separator)) {
                    out.printnwl("<input type='submit' name='button7' value='" + Label.BACK + "'>");
                }
            }
            else if (path.startsWith(serverInfo.getDocsDirectory(domain, account) + File.separator)) {
                out.printnwl("<input type='submit' name='button7' value='" + Label.BACK + "'>");
            }
        }
        out.printnwl("</td>");
        out.printnwl("<td align='right'>");

        // The pin button (button10) is admin-only and saves the current filter to the server
        // settings.
        if (loginUserInfo.isAdmin()) {
            out.printnwl("<button type='submit' name='button10'>");
            out.printnwl("<img class='icon' src='images/pin.gif'>");
            out.printnwl("</button>");
        }

        out.printnwl("<select name='" + FM_FILTER_CHAR + "' onChange='filtering()'>");
        // Options "A" to "Z" are generated, and the stored filter letter is marked selected.
        for (char len='A'; len<='Z'; len++) {
            String firstChar = Character.toString(len);
            out.print("<option value='");
            out.print(firstChar);
            out.print("'");
            if (firstChar.equals(filterChar)) {
                out.print(" selected");
            }
            out.print(">");
            out.print(firstChar);
            out.printnwl("</option>");
        }
        out.printnwl("<option " + (filterChar.equals("OTHER") ? "selected "  : "")+ "value='OTHER'>" + Label.OTHER + "</option>");
        out.printnwl("<option " + (filterChar.equals("ALL") ? "selected "  : "")+ "value='ALL'>" + Label.ALL + "</option>");
        out.printnwl("</select>");

        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr class='orange'>");
        out.printnwl("<td colspan='5'>" + Label.PATH + "</td>");
        out.printnwl("</tr>");
        // The displayed path is the part after the domain name with '/' separators; an empty
        // result is shown as "/".
        String hierarchy = Toolkit.backstring(dir.toString(), domain.toLowerCase());
        hierarchy = hierarchy.replace(File.separatorChar, '/');
        if (hierarchy.length() == 0) {
            hierarchy = "/";
        }
        out.printnwl("<tr>");
        out.printnwl("<td colspan='5'>" + hierarchy + "</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr class='orange'>");
        // This checkbox checks or clears every "file" checkbox through syncChecked.
        out.printnwl("<th width='10'><input type='checkbox' name='allFile' onClick='syncChecked(this, document.form1.file)'></th>");
        out.printnwl("<th width='80%'>" + Label.NAME + "</th>");
        out.printnwl("<th>" + Label.SIZE + "</th>");
        out.printnwl("<th>" + Label.NETWORK + "</th>");
        out.printnwl("<th>" + Label.LAST_UPDATE + "</th>");
        out.printnwl("</tr>");

        if (dir != null) {
            // If listFiles returns null, the page is closed early without any rows.
            File[] files = dir.listFiles();
            if (files == null) {
                out.printnwl("</table></form1></div></body></html>");
                out.flush();
                return;
            }
            // Folders and files are split so folders are listed first. Each group is sorted by
            // first character only; Arrays.sort on objects is stable, so names with the same
            // initial keep the order listFiles gave.
            ArrayList<File> dirList = new ArrayList<File>();
            ArrayList<File> fileList = new ArrayList<File>();
            for (int len=0; len<files.length; len++) {
                if (files[len].isDirectory()) {
                    dirList.add(files[len]);
                }
                else {
                    fileList.add(files[len]);
                }
            }
            File[] folders = new File[dirList.size()];
            folders = (File[])dirList.toArray(folders);
            Arrays.sort(folders, this);

            files = new File[fileList.size()];
            files = (File[])fileList.toArray(files);
            Arrays.sort(files, this);

            String lowerFilterChar = null;
            String[] foldernames = new String[folders.length];
            for (int len=0; len<folders.length; len++) {
                foldernames[len] = folders[len].getName();
            }

            // 0: 全て, 1: 英字以外, 2: 指定文字
            int[] beginIndexes;
            int filterType;
            if (filterChar.equals("ALL")) {
                beginIndexes = new int[]{ 0 };
                filterType = 0;
            }
            else if (filterChar.equals("OTHER")) {
                beginIndexes = new int[]{ 0 };
                filterType = 1;
            }
            else {
                beginIndexes = new int[2];
                lowerFilterChar = filterChar.toLowerCase();
                // A negative result means no name starts with that letter, and that pass is
                // skipped below.
                beginIndexes[0] = findBeginIndex(filterChar, foldernames);
                beginIndexes[1] = findBeginIndex(lowerFilterChar, foldernames);
                filterType = 2;
            }

            int color = 0;
            Calendar c = Calendar.getInstance();
            UserContext userContext = config.getUserContext();

            // 大文字と小文字のリストを出力
            for (int x=0; x<beginIndexes.length; x++) {
                int beginIndex = beginIndexes[x];
                if (beginIndex >= 0) {
                    folderLoop:
                    for (int len=beginIndex; len<foldernames.length; len++) {
                        switch (filterType) {
                            case 1:
                                // "OTHER" skips each name whose first character Toolkit.isAlpha
                                // accepts, leaving the remaining names.
                                if (Toolkit.isAlpha(foldernames[len].charAt(0))) {
                                    continue;
                                }
                                break;

                            case 2:
                                String s = foldernames[len].substring(0, 1);
                                // Names are sorted by initial, so the first name with a different
                                // initial ends the run, and the whole pass stops.
                                if (!s.equals(x == 0 ? filterChar : lowerFilterChar)) {
                                    break folderLoop;
                                }
                                break;

                            default:
                                break;
            	        }

                        //一行おきに色をつける
                        if (color % 2 == 0) {
                            out.printnwl("<tr class='even'>");
                        }
                        else {
                            out.printnwl("<tr class='odd'>");
                        }
                        color++;

                        // The checkbox posts the plain name as "file", which the edit and delete
                        // buttons read back.
                        out.printnwl("<td align='center'><input type='checkbox' name='file' value='" + escapeHtml(foldernames[len]) + "'></td>");
                        out.printnwl("<td>");
                        // The link makes a GET with domain and file. service then opens the folder
                        // or downloads the file.
                        out.print("<a href='ContentsPage.class?");
                        if (domain != null) {
                            out.print("domain=" + URLEncoder.encode(domain, Kirium.PAGECHARSET) + "&");
                        }
                        String encodedFolderName = URLEncoder.encode(foldernames[len], Kirium.PAGECHARSET);
                        out.printnwl("file=" + encodedFolderName + "'>");

                        // Admins see a red icon when userContext.exists reports the name for this
                        // domain. At the domain root each folder's own name is checked; deeper
                        // down, folderHolder is checked instead.
                        String folderImageName = "folder.gif";
                        if (isAdmin) {
                            if (folderHolder.equals("")) {
                                if (userContext.exists(foldernames[len], domain)) {
                                    folderImageName = "redfolder.gif";
                                }
                            }
                            else if (userContext.exists(folderHolder, domain)) {
                                folderImageName = "redfolder.gif";
                            }
                        }
                        out.printnwl("<img class='icon' src='images/" + folderImageName + "'>" + escapeHtml(foldernames[len]) + "</a>");
                        out.printnwl("</td>");

                        // Folder sizes are not computed for the list and show "-".
                        out.print("<td align='center'>");
                        out.print("-");
                        out.printnwl("</td>");

                        out.print("<td align='center'>");
                        if (isAccessible(folders[len])) {
                            out.print("<img src='images/public.gif' title='" + Label.PUBLIC + "'>");
                        }
                        out.printnwl("</td>");

                        out.print("<td nowrap>");
                        out.print(getLastModified(c, folders[len].lastModified()));
                        out.printnwl("</td>");

                        out.printnwl("</tr>");
                    }
                }
            }

            // Files have no marker of their own, so each file row shows the access state of the
            // folder being listed.
            String strAccessible = "";
            if (isAccessible(dir)) {
                strAccessible = "<img src='images/public.gif' title='" + Label.PUBLIC + "'>";
            }

            String[] filenames = new String[files.length];
            for (int len=0; len<files.length; len++) {
                filenames[len] = files[len].getName();
            }

            // beginIndexes is reused. For a letter filter both start positions are recomputed on
            // the file names, since they were found on folder names before.
            if (filterChar.equals("ALL")) {
                filterType = 0;
            }
            else if (filterChar.equals("OTHER")) {
                filterType = 1;
            }
            else {
                beginIndexes[0] = findBeginIndex(filterChar, filenames);
                beginIndexes[1] = findBeginIndex(lowerFilterChar, filenames);
                filterType = 2;
            }

            for (int x=0; x<beginIndexes.length; x++) {
                int beginIndex = beginIndexes[x];
                if (beginIndex >= 0) {
                    fileLoop:
                    for (int len=beginIndex; len<files.length; len++) {
                        // Names starting with "." are hidden, which includes the .deny marker.
                        if (!filenames[len].startsWith(".")) {
                            switch (filterType) {
                                case 1:
                                    if (Toolkit.isAlpha(filenames[len].charAt(0))) {
                                        continue;
                                    }
                                    break;

                                case 2:
                                    String s = filenames[len].substring(0, 1);
                                    if (!s.equals(x == 0 ? filterChar : lowerFilterChar)) {
                                        break fileLoop;
                                    }
                                    break;

                                default:
                                    break;
                            }

                            //一行おきに色をつける
                            if (color % 2 == 0) {
                                out.printnwl("<tr class='even'>");
                            }
                            else {
                                out.printnwl("<tr class='odd'>");
                            }
                            color++;
        
                            out.printnwl("<td width='20' align='center'><input type='checkbox' name='file' value='" + escapeHtml(filenames[len]) + "'></td>");
                            out.printnwl("<td>");
                            out.print("<a href='ContentsPage.class?");
                            if (domain != null) {
                                out.print("domain=" + URLEncoder.encode(domain, Kirium.PAGECHARSET) + "&");
                            }
                            String encodedFileName = URLEncoder.encode(filenames[len], Kirium.PAGECHARSET);
                            out.printnwl("file=" + encodedFileName + "'>");
                            out.print("<img class='icon' src='images/file.gif'>");
                            out.print(escapeHtml(filenames[len]));
                            out.printnwl("</a>");
                            out.printnwl("</td>");
        
                            out.print("<td align='center'>");
                            // Sizes are shown in decimal kilobytes, truncated, but a non-empty
                            // file never shows 0. Example: 999 bytes shows 1, and 2,500 bytes
                            // shows 2.
                            long realSize = files[len].length();
                            long dispSize = realSize / 1000;
                            if (realSize != 0 && dispSize == 0) {
                                dispSize = 1;
                            }
                            out.print(Long.toString(dispSize));
                            out.printnwl("</td>");
        
                            out.print("<td align='center'>");
                            out.print(strAccessible);
                            out.printnwl("</td>");
        
                            out.print("<td>");
                            out.print(getLastModified(c, files[len].lastModified()));
                            out.printnwl("</td>");
        
                            out.printnwl("</tr>");
                        }
                    }
                }
            }
            out.printnwl("</td>");
            out.printnwl("</tr>");
        }

        // Non-admins see their whole account's usage. Below 1,000,000 bytes it is shown in KB,
        // otherwise in whole MB. Example: 2,500,000 bytes with a quota of 10 shows "2MB/10MB".
        if (!isAdmin) {
            out.print("<tr><td colspan='5' align='right'>");
            long totalSize = getSize(serverInfo.getDocsDirectory(domain, account));
            if (totalSize < 1000000) {
                out.print(Long.toString(totalSize / 1000));
                out.print("KB");
            }
            else {
                out.print(Long.toString(totalSize / 1000000));
                out.print("MB");
            }
            out.printnwl("/" + loginUserInfo.getFileQuota() + "MB</td></tr>");
        }
        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        out.flush();
        out.close();

        // As on the other pages, the headers are set after the page is built so the length is
        // exact.
        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }

    /**
     * 最終更新時間を文字列で取得する
     *
     * @param c Calendar
     * @param time long
     * @return String
     */
    private String getLastModified(Calendar c, long time) {
        // The caller passes one Calendar per listing, which is reused for every row.
        c.setTimeInMillis(time);
        String s;
        // dateFormat is an instance field. The lock keeps concurrent calls on this page object
        // from running format at the same time.
        synchronized (dateFormat) {
            s = dateFormat.format(c.getTime());
        }
        return s;
    }

    /**
     * 選択されたファイルの場所を返す。
     *
     * @param request HttpServletRequest
     * @param currentDir File
     * @return File[]
     * @throws IOException
     */
    private File[] getTargetFiles(HttpServletRequest request,
                                  File currentDir)
        throws IOException
    {
        // Every checked name is resolved and checked before anything is returned. One name outside
        // the folder raises SecurityException, and nothing is deleted. Returns null when no name
        // was sent.
        String[] filenames = request.getParameterValues("file");
        File[] files = null;
        if (filenames != null && filenames.length != 0) {
            files = new File[filenames.length];
            for(int len=0; len<filenames.length; len++) {
                files[len] = new File(currentDir + File.separator + filenames[len]);
                if (!isInside(currentDir, files[len])) {
                    throw new SecurityException("Cannot access others' contents");
                }
            }
        }
        return files;
    }

    /**
     * 編集されるファイル・フォルダの場所を返す。
     *
     * @param request HttpServletRequest
     * @param currentDir File
     * @return File
     * @throws IOException
     */
    private File getTargetFile(HttpServletRequest request,
                               File currentDir)
        throws IOException
    {
        // Resolves the single "file" value with the same containment check. Returns null when it
        // is absent.
        String filename = request.getParameter("file");
        if (filename != null) {
            File file = new File(currentDir + File.separator + filename);
            if (!isInside(currentDir, file)) {
                throw new SecurityException("Cannot access others' contents");
            }
            return file;
        }
        return null;
    }

    /**
     * ファイル配列の先頭の参照位置を取得する。
     *
     * @param firstChar String
     * @param names String[]
     * @return int
     */
    private int findBeginIndex(String firstChar, String[] names) {
        // binarySearch with this comparator lands on some name in the run with the same initial,
        // or returns a negative value if there is none. The loop then walks back to the first name
        // of that run. Example: ["Apple","Box","Bun","cat"] with "B" may land on 2, steps back to
        // 1 and stops at "Apple", returning 1. A negative index skips the loop and is returned
        // unchanged. The names must already be sorted by compare.
        int index = Arrays.binarySearch(names, firstChar, this);
        for (int len=index-1; len>=0; len--) {
            char c1 = firstChar.charAt(0);
            char c2 = names[len].charAt(0);
            if (c1 != c2) {
                break;
            }
            index--;
        }
        return index;
    }

    /**
     * Comparator implementation
     *
     * @param o1 Object
     * @param o2 Object
     * @return int
     */
    public int compare(Object o1, Object o2) {
        // Both arguments must be File objects or both Strings. Files are compared by name, which
        // lets the same comparator sort File arrays and search name arrays.
        String s1, s2;
        if (o1 instanceof File) {
            s1 = ((File)o1).getName();
            s2 = ((File)o2).getName();
        }
        else {
            s1 = (String)o1;
            s2 = (String)o2;
        }
        // Only the first characters are compared, by character code. Names with the same initial
        // compare equal, so uppercase initials sort before lowercase ones.
        char c1 = s1.charAt(0);
        char c2 = s2.charAt(0);
        if (c1 > c2) {
            return 1;
        }
        else if (c1 == c2) {
            return 0;
        }
        else {
            return -1;
        }
    }
}
