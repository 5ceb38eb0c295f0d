/*
 * Serves an admin page for mail archiving: it renders a settings form and a search form, saves the
 * archive and indexing settings, starts a background index rebuild, and searches each account's
 * Lucene index. service checks the session and the logged-in user stored under the Page#loginUser
 * attribute, then dispatches on which submit button name is present. select builds one
 * BooleanQuery from the date, subject and body fields and runs it against each target account's
 * index while holding that account's index lock. It collects at most 200 hits in total and hands
 * them to archiveMailListPage through request attributes. indexing uses MailIndexer.mkidxSemaphore
 * so that only one rebuild is started at a time.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.index.MailIndexer;
import jp.co.bravabex.kirium.index.ScoredDocument;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.pool.ThreadPool;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;

/**
 * As a FileFilter, accept passes plain files whose name ends with ".mail" and rejects every
 * directory.
 */
public final class ArchiveMailPage extends Page implements FileFilter {
    /**
     * Total budget of hits across all accounts in one search; each account's search asks only for
     * what is left of this budget.
     */
    private static final int MAX_FETCH_COUNT = 200;
    
    /**
     * Form field names that printPage writes into the HTML and apply/select read back as request
     * parameters, so both sides must stay identical.
     */
    private static final String FM_ISARCHIVEMAIL = "isArchiveMail";
    private static final String FM_INTERVAL = "interval";
    private static final String FM_I_DATE = "iDate";
    private static final String FM_DAYOFWEEK = "iDayOfWeek";
    private static final String FM_HOUR = "iHour";
    private static final String FM_S_ACCOUNT = "sAccount";
    private static final String FM_S_DOMAIN = "sDomain";
    private static final String FM_YEAR = "sYear";
    private static final String FM_MONTH = "sMonth";
    private static final String FM_S_DATE = "sDate";
    private static final String FM_SUBJECT = "subject";
    private static final String FM_BODY = "body";
    /**
     * These two names are request attributes rather than form fields: select sets them for
     * archiveMailListPage to read.
     */
    private static final String FM_BEGIN_INDEX = "beginIndex";
    private static final String FM_DOCLIST = "docList";

    
    /**
     * Constructs an instance.
     */
    protected ArchiveMailPage() {
        super();
    }

    /**
     * Entry point for every request to this page; each handler below repeats the session check
     * because it may be reached only through here but does not rely on that.
     */
    public final void service(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        
        request.setCharacterEncoding(Kirium.PAGECHARSET);
        
        // getSession(false) never creates a session, so an expired or absent one is detected here
        // and sent to the timeout page, as is a session without a logged-in user.
        HttpSession session = request.getSession(false);
        if (session == null) {
            // Session timeout
            timeoutPage.service(request, response);
            return;
        }

        KiriumConfig config = request.getKiriumConfig();
        ServerContext serverContext = config.getServerContext();

        UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        if (loginUserInfo == null) {
            // Session timeout
            timeoutPage.service(request, response);
            return;
        }
        // A non-admin who submits button0 or button1 fails these tests and falls through, so they
        // get printPage unless button2 is also present; only the search (button2) is open to every
        // logged-in user.
        if (request.getParameter("button0") != null && loginUserInfo.isAdmin()) {
            apply(request, response);
        } else if (request.getParameter("button1") != null && loginUserInfo.isAdmin()) {
            indexing(request, response);
        } else if (request.getParameter("button2") != null) {
            select(request, response);
        } else {
            printPage(request, response);
        }
    }
    
    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public final boolean accept(File file) {
        // Directories are excluded first, so a directory named "x.mail" is still rejected.
        if (file.isDirectory()) {
            return false;
        }
        return file.getName().endsWith(".mail");
    }
    
    /**
     * Apply <code>ArchiveMailPage</code> parameter.
     * @param request Servlet request
     * @param response Servlet response
     * @throws IOException An I/O error
     * @throws ServletException An servlet error
     */
    private void apply(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        
        // Any exception, including one from store, is logged and turned into the error page, so
        // the caller never sees it.
        try {
            HttpSession session = request.getSession(false);
            if (session == null) {
                // Session timeout
                timeoutPage.service(request, response);
                return;
            }
    
            KiriumConfig config = request.getKiriumConfig();
            ServerContext serverContext = config.getServerContext();
            ServerInfo serverInfo = config.getServerInfo();
            
            // ----- get from form -----
            
            String isArchiveMail = request.getParameter(FM_ISARCHIVEMAIL);
    
            // ----- update -----
    
            serverInfo.setMailArchiveEnabled(isArchiveMail);
            String hour = request.getParameter(FM_HOUR);
            serverInfo.setIndexingHour(hour);
            // store runs after both setters, so the archive flag and the indexing hour are
            // persisted together.
            serverContext.store();
    
            // ----- make to page -----
            
            successPage.service(request, response);
        } catch (Exception ex) {
            Kirium.error("ArchiveMailPage#apply:", ex);
            errorPage.service(request, response);
        }
    }
    
    private void indexing(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        
        try {
            HttpSession session = request.getSession(false);
            if (session == null) {
                // Session timeout
                timeoutPage.service(request, response);
                return;
            }
    
            // The semaphore test just below does not block: a second rebuild request while one
            // holds the permit goes straight to the warning page.
            KiriumConfig config = request.getKiriumConfig();
            
            // Exclusive Control
            if (MailIndexer.mkidxSemaphore.tryAcquire()) {
                // Indexing
                ThreadPool threadPool = config.getThreadPool();
                // If the pool rejects the task, the permit taken just above is released before
                // rethrowing; otherwise it would stay held and no later rebuild could start.
                try {
                    threadPool.execute(new MailIndexer(config, true));
                } catch (RejectedExecutionException ex) {
                    MailIndexer.mkidxSemaphore.release();
                    throw ex;
                }
                request.setAttribute("message", Label.START_INDEXING);
                successPage.service(request, response);
            } else {
                // backTo lets the warning page link back to this page.
                request.setAttribute("backTo", "ArchiveMailPage.class");
                request.setAttribute("message", Label.CANCEL_INDEXING);
                warningPage.service(request, response);
            }
        } catch (RejectedExecutionException ex) {
            // Only a rejected task is caught here; other exceptions propagate out of service to
            // the caller.
            Kirium.error("ArchiveMailPage#indexing:", ex);
            errorPage.service(request, response);
        }
    }
    
    /**
     * Make <code>ArchiveMailListPage</code>.
     * @param request Servlet request
     * @param response Servlet response
     * @throws IOException An I/O error
     * @throws ServletException An servlet error
     */
    private void select(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        
        // Any exception from query building or searching ends in the outer catch, which logs it
        // and shows the error page.
        try {
            HttpSession session = request.getSession(false);
            if (session == null) {
                // Session timeout
                timeoutPage.service(request, response);
                return;
            }
    
            UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
    
            boolean isAdmin = loginUserInfo.isAdmin();
            
            KiriumConfig config = request.getKiriumConfig();
            ServerInfo serverInfo = config.getServerInfo();
    
            // Accounts
            String account = null;
            String domain = null;
            // Admins pick any account and domain from the form; other users are forced to their
            // own, so they can search only their own archive.
            if (isAdmin) {
                account = request.getParameter(FM_S_ACCOUNT);
                domain = request.getParameter(FM_S_DOMAIN);
            } else {
                account = loginUserInfo.getAccount();
                domain = loginUserInfo.getDomain();
            }
            // Account
            String[] accounts = null;
            // A lone "*" (after trimming) expands to every account of the domain via listAccounts;
            // otherwise the untrimmed string is searched as a single account.
            if (account.trim().equals("*")) {
                UserContext userContext = config.getUserContext();
                accounts = userContext.listAccounts(domain);
            } else {
                accounts = new String[1];
                accounts[0] = account;
            }
    
            // Send date
            String year = request.getParameter(FM_YEAR);
            // The year is cleansed, stripped to digits and the wildcards * and ?, then completed
            // to four characters starting with "2": "" gives "2???", "5" gives "2005", "15" gives
            // "2015", "015" gives "2015".
            year = MailIndexer.cleanseQuery(year);
            year = year.replaceAll("[^0-9*?]", "");
            String date;
            switch(year.length()) {
                case 0: date = "2???"; break;
                case 1: date = "200" + year; break;
                case 2: date = "20" + year; break;
                case 3: date = "2" + year; break;
                // Four or more characters are kept only when Toolkit.atoi, called with default -1,
                // does not return -1; otherwise the year becomes the wildcard "2???".
                default: date = Toolkit.atoi(year, -1) != -1 ? year : "2???"; break;
            }
            
            // Month and day come from select lists whose values are "" or two digits, and an empty
            // value becomes "??"; for example year "15", month "03" and no day give "201503??",
            // matched as a wildcard term on the date field.
            String mm = request.getParameter(FM_MONTH);
            mm = mm.trim();
            date += mm.length() == 0 ? "??" : mm;
            String dd = request.getParameter(FM_S_DATE);
            dd = dd.trim();
            date += dd.length() == 0 ? "??" : dd;
            
            // Subject
            String subject = request.getParameter(FM_SUBJECT);
            // Subject and body go through the same cleanseQuery as the year before being spliced
            // into query-parser syntax.
            subject = MailIndexer.cleanseQuery(subject);
            // Body
            String body = request.getParameter(FM_BODY);
            body = MailIndexer.cleanseQuery(body);
            
            // CJKAnalyzer splits CJK text into overlapping bigrams; the parser's default field is
            // "body", but every clause built below names its field explicitly.
            CJKAnalyzer analyzer = new CJKAnalyzer(Kirium.LUCENE_VERSION);

            // Every clause is added as MUST, so a hit must match the date and every subject and
            // body term given.
            BooleanQuery query = new BooleanQuery();
            StringBuilder buf = new StringBuilder(256);
            QueryParser queryParser = new QueryParser(Kirium.LUCENE_VERSION, "body", analyzer);
            // ----- Date -----
            query.add(queryParser.parse("date:" + date), BooleanClause.Occur.MUST);
            // ----- Subject -----
            if (subject.length() != 0) {
                // Input is split on single spaces and each token becomes a quoted phrase, all
                // ANDed: "foo bar" becomes subject:"foo" AND subject:"bar".
                String[] tokens = subject.split(" ");
                for (int i = 0; i < tokens.length; i++) {
                    if (i != 0) {
                        buf.append(" AND ");
                    }
                    buf.append("subject:\"").append(tokens[i]).append("\"");
                }
                subject = buf.toString();
                // buf is cleared after each use because the search loop below reuses it to build
                // one log line per account.
                buf.delete(0, buf.length());
                query.add(queryParser.parse(subject), BooleanClause.Occur.MUST);
            }
            // ----- Body -----
            if (body.length() != 0) {
                String[] tokens = body.split(" ");
                for (int i = 0; i < tokens.length; i++) {
                    if (i != 0) {
                        buf.append(" AND ");
                    }
                    buf.append("body:\"").append(tokens[i]).append("\"");
                }
                body = buf.toString();
                buf.delete(0, buf.length());
                query.add(queryParser.parse(body), BooleanClause.Occur.MUST);
            }
            // By this point subject and body hold the built query strings, so the log shows what
            // was searched, not the raw input.
            log("Select archived mail (date:" + date + " subject:" + subject + " body:" + body + ")");
    
            // ---- Search ----
    
            UserContext userContext = config.getUserContext();
            ArrayList docList = new ArrayList();
            int fetchCount = MAX_FETCH_COUNT;
            // Accounts are searched in order; hits are appended as they come, so earlier accounts
            // fill the budget first.
            for (int i = 0; i < accounts.length; i++) {
                // buf collects a line such as "user@domain ...done" that is logged once per
                // account, in the finally block or the not-exists branch.
                buf.append(accounts[i]);
                buf.append("@");
                buf.append(domain);
                buf.append(" ...");
                // An account with no UserInfo is logged as "not exists" and skipped; the search
                // continues with the next one.
                UserInfo userInfo = userContext.getUserInfo(accounts[i], domain);
                if (userInfo != null) {
                    boolean isLocked = false;
                    IndexSearcher searcher = null;
                    try {
                        // Each account's index is locked, with 5000 as the timeout, before opening
                        // a searcher; on failure the whole search stops with a warning and hits
                        // already gathered from earlier accounts are discarded.
                        isLocked = userInfo.tryLockIndex(5000);
                        if (!isLocked) {
                            buf.append("tryLockIndex Timeouted");
                            request.setAttribute("backTo", "ArchiveMailPage.class");
                            request.setAttribute("message", Label.CANCEL_SEARCH);
                            warningPage.service(request, response);
                            // This return still runs the finally block, which logs the line;
                            // isLocked is false there, so no unlock is attempted.
                            return;
                        }
                        File indexDir = userInfo.getIndexDirectory();
                        // A new searcher is opened on the account's index directory for every
                        // account and closed in the finally block.
                        searcher = new IndexSearcher(FSDirectory.open(indexDir));
                        
                        // At most the remaining budget is requested: if the first account yields
                        // 150 hits, the next is asked for only 50.
                        TopDocs topDocs = searcher.search(query, fetchCount);
                        ScoreDoc[] hits = topDocs.scoreDocs;
                        for (ScoreDoc hit : hits) {
                            // 1件ずつ取り出し
                            ScoredDocument doc = new ScoredDocument(searcher.doc(hit.doc), hit.score);
                            // Each stored document is wrapped with its score; the list mixes
                            // accounts and is not re-sorted across them.
                            docList.add(doc);
                        }
                        fetchCount -= hits.length;
                        // The break leaves the loop from inside try, so finally still logs, closes
                        // the searcher and releases the lock.
                        if (fetchCount <= 0) {
                            buf.append("limited");
                            break;
                        }
                
                        buf.append("done");
                    } catch (IndexNotFoundException ex1) {
                        // An account whose index has not been built yet is only logged; the search
                        // moves on.
                        buf.append("not found index");
                    } catch (Exception ex2) {
                        // Severe
                        buf.append("error");
                        // Any other failure is rethrown after finally has logged, closed and
                        // unlocked, and reaches the outer catch.
                        throw ex2;
                    } finally {
                        log(buf.toString());
                        buf.delete(0, buf.length());
                        // Close errors are ignored so that the unlock that follows always runs;
                        // unlocking happens only when the lock was actually acquired.
                        if (searcher != null) {
                            try { searcher.close(); } catch (IOException ignore) {}
                        }
                        if (isLocked) {
                            userInfo.unlockIndex();
                        }
                    }
                } else {
                    buf.append("not exists");
                    log(buf.toString());
                    buf.delete(0, buf.length());
                }
            }
    
            // ----- make to page -----
    
            request.setAttribute(FM_BEGIN_INDEX, Integer.toString(0));
            // The list page starts at index 0 of the collected documents.
            request.setAttribute(FM_DOCLIST, docList);
            archiveMailListPage.service(request, response);
        } catch (Exception ex) {
            Kirium.error("ArchiveMailPage#select:", ex);
            errorPage.service(request, response);
        }
    }

    /**
     * Make <code>ArchiveMailPage</code>.
     * @param request Servlet request
     * @param response Servlet response
     * @throws IOException An I/O error
     * @throws ServletException An servlet error
     */
    private void printPage(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        
        HttpSession session = request.getSession(false);
        if (session == null) {
            // Session timeout
            timeoutPage.service(request, response);
            return;
        }

        // isRunning is read once and drives both the generated script and the disabled attribute
        // of the rebuild button.
        boolean isRunning = MailIndexer.isRunning();

        KiriumConfig config = request.getKiriumConfig();
        ServerContext serverContext = config.getServerContext();
        ServerInfo serverInfo = config.getServerInfo();

        // The page is built in memory first so that its byte length is known for the
        // Content-Length header.
        DataByteOutputStream out = new DataByteOutputStream(12800);
        out.setCharsetName(Kirium.PAGECHARSET);
        
        out.printnwl("<!DOCTYPE html>");
        out.printnwl("<html>");
        out.printnwl("<head>");
        out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Kirium.PAGECHARSET + "'>");
        out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
        out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
        // A past Expires date together with the no-cache headers keeps browsers from showing a
        // stale indexing state.
        out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
        out.printnwl("<meta name='robots' content='noindex,nofollow'>");
        out.printnwl("<meta name='robots' content='noarchive'>");
        out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
        out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
        out.printnwl("<script language='JavaScript'>");
        out.printnwl("function setMailArchive() {");
        out.printnwl("  with(document.form1) {");
        out.printnwl("    var b = " + FM_ISARCHIVEMAIL + ".checked;");
        // The generated setMailArchive enables the rebuild button only when the archive checkbox
        // is checked and no indexing was running when the page was rendered.
        if (isRunning) {
            out.printnwl("button1.disabled = true;");
        } else {
            out.printnwl("button1.disabled = !b;");
        }
        out.printnwl("  }");
        out.printnwl("}");

        // The search button's onClick stops submission when the account text is blank or when
        // isValidMailAddress accepts it, since the domain is chosen separately from the account.
        out.printnwl("function checkAccount(account){");
        out.printnwl("  if (trim(account).length == 0 || isValidMailAddress(account)) {");
        out.printnwl("    alert('" + Label.INVALID_ACCOUNT + "');");
        out.printnwl("    return false;");
        out.printnwl("  }");
        out.printnwl("  return true;");
        out.printnwl("}");
        out.printnwl("</script>");
        out.printnwl("</head>");
        out.printnwl("<body onLoad='setMailArchive()'>");
        out.printnwl("<div class='container'>");
        
        // ----- apply form -----
        
        UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        
        // The settings form with its apply and rebuild buttons is emitted only for admins,
        // matching the admin checks in service.
        boolean isAdmin = loginUserInfo.isAdmin();
        if (isAdmin) {
            out.printnwl("<form name='form1' method='POST' action='ArchiveMailPage.class'>");
            out.printnwl("<input type='hidden' name=backTo value='ArchiveMailPage.class'>");
            out.printnwl("<table>");
            out.printnwl("<tr class='silver'>");
            out.printnwl("<td colspan='2'>");
            out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "'>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("<tr><td colspan='2'></td></tr>");
    
            // Archiving
            out.printnwl("<tr>");
            out.printnwl("<td width='150'>");
            // The checkbox is pre-checked from the stored setting, and its value 'true' is what
            // apply receives when it is checked.
            boolean isArchiveMail = serverInfo.isMailArchiveEnabled();
            out.print("<img class='icon' src='images/record.gif'>");
            out.printnwl(Label.ARCHIVING);
            out.printnwl("</td>");
            out.printnwl("<td>");
            out.print("<input type='checkbox'");
            if (isArchiveMail) {
                out.print(" checked");
            }
            out.printnwl(" name='" + FM_ISARCHIVEMAIL + "' id='" + FM_ISARCHIVEMAIL + "' value='true' onClick='setMailArchive()'>");
            out.printnwl("<label for='" + FM_ISARCHIVEMAIL + "'>" + Label.ENABLED + "</label>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
    
            // Indexing
            int iHour = serverInfo.getIndexingHour();
            out.printnwl("<tr>");
            out.printnwl("<td width='150'>");
            out.print("<img class='icon' src='images/interval.gif'>");
            out.printnwl(Label.INDEXING);
            out.printnwl("</td>");
            out.printnwl("<td>");
            out.printnwl(Label.DAILY);
            out.printnwl("<select name='" + FM_HOUR + "'>");
            for (int i = 0; i <= 23; i++) {
                out.printnwl("<option " + (i == iHour ? "selected " : "") + "value='" + i + "'>" + i + "</option>");
            }
            out.printnwl("</select>");
            out.printnwl(Label.HOUR);
            // The rebuild button is also disabled in the HTML itself while indexing runs, not only
            // by the script.
            out.printnwl("&nbsp;&nbsp;<input type='submit'" + (isRunning ? " disabled" : "")  + " name='button1' value='" + Label.REBUILD + "'>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("</table>");
            out.printnwl("</form>");
            out.printnwl("<br>");
        }
        
        // ----- select form -----

        out.printnwl("<form name='form2' method='POST' action='ArchiveMailPage.class'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td colspan='2'>");
        // The button name button2 is what service tests to route the submission to select.
        out.printnwl("<input type='submit' name='button2' value='" + Label.SEARCH + "' onClick='return checkAccount(" + FM_S_ACCOUNT + ".value)'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr><td colspan='2'></td></tr>");

        // Account and domain inputs exist only for admins; select reads these parameters only for
        // admins and uses the login user otherwise.
        if (isAdmin) {
            // Account
            out.printnwl("<tr>");
            out.printnwl("<td width='150'>");
            out.print("<img class='icon' src='images/user.gif'>");
            out.printnwl(Label.ACCOUNT);
            out.printnwl("</td>");
            out.printnwl("<td>");
            out.printnwl("<input type='text' name='" + FM_S_ACCOUNT + "' maxLength='20' size='26'>");
            out.printnwl("@");
            // When listDomainNames returns null the domain list is rendered empty.
            String[] domains = serverContext.listDomainNames();
            out.printnwl("<select name='" + FM_S_DOMAIN + "'>");
            if (domains != null) {
                for (int i = 0; i < domains.length; i++) {
                    out.print("<option value='" + domains[i] + "'>");
                    out.print(domains[i]);
                    out.printnwl("</option>");
                }
            }
            out.printnwl("</select>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
        }
        
        // Send date
        out.printnwl("<tr>");
        out.printnwl("<td width='150'>");
        out.print("<img class='icon' src='images/calendar.gif'>");
        out.printnwl(Label.SEND_DATE);
        out.printnwl("</td>");
        out.printnwl("<td>");
        // The year field allows four characters; select completes shorter input to four.
        out.printnwl("<input type='text' size='5' maxLength='4' name='" + FM_YEAR + "' value=''>");
        out.printnwl("/");
        out.printnwl("<select name='" + FM_MONTH + "'>");
        out.printnwl("<option value=''></option>");
        for (int i = 1; i <= 12; i++) {
            // Values are zero-padded ("01" to "12") so that the date term keeps a fixed
            // eight-character layout alongside the "??" placeholders.
            out.printnwl("<option value='" + (i < 10 ? "0" : "") + i + "'>" + i + "</option>");
        }
        out.printnwl("</select>");
        out.printnwl("/");
        out.printnwl("<select name='" + FM_S_DATE + "'>");
        out.printnwl("<option value=''></option>");
        for (int i = 1; i <= 31; i++) {
            // Days are zero-padded the same way, from "01" to "31".
            out.printnwl("<option value='" + (i < 10 ? "0" : "") + i + "'>" + i + "</option>");
        }
        out.printnwl("</select>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        // Subject
        out.printnwl("<tr>");
        out.printnwl("<td width='150'>");
        out.print("<img class='icon' src='images/subject.gif'>");
        out.printnwl(Label.SUBJECT);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.printnwl("<input type='text' size='42' maxLength='40' name='" + FM_SUBJECT + "' value=''>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        
        // Body
        out.printnwl("<tr>");
        out.printnwl("<td width='150'>");
        out.print("<img class='icon' src='images/space.gif'>");
        out.printnwl(Label.BODY);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.printnwl("<input type='text' size='42' maxLength='40' name='" + FM_BODY + "' value=''>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        
        // Tips
        out.printnwl("<tr>");
        out.printnwl("<td colspan='2'>");
        // The first tip is shown only to admins, matching the admin-only account field.
        if (isAdmin) {
            out.printnwl("<img class='icon' src='images/comment.gif'><font class='tips'>" + Label.SELECT_TIPS1 + "</font><br>");
        }
        out.printnwl("<img class='icon' src='images/comment.gif'><font class='tips'>" + Label.SELECT_TIPS2 + "</font><br>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        // The buffer is flushed and closed before its size is read for the header.
        out.flush();
        out.close();
        
        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        // Content-Length is the byte count of the encoded page, not its character count.
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
        BufferedOutputStream bout = response.getOutputStream();
        // The whole page is written in one call after all headers are set.
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
