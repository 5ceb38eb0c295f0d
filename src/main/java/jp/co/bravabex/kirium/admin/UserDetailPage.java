/*
 * Shows and saves the settings of one mail user in the admin pages. service first works out which
 * account and domain to edit: an admin picks it through the buttons, the request parameters or the
 * session, and any other user always gets their own account. It stores the pair in the session and
 * puts the loaded UserInfo in the request attribute "userInfo", which apply and printPage both
 * read. It then dispatches on the submit button that was pressed. Forward rules are edited in a
 * session list kept across round trips, and apply writes that list into the UserInfo only when the
 * user applies.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.ForwardRule;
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
import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.util.Toolkit;

/**
 * Page objects such as timeoutPage, login, successPage, errorPage, userPage and schedulePage are
 * not declared here, so they come from a supertype. Each handler either hands the request to one
 * of them or redraws this page with printPage.
 */
public final class UserDetailPage extends Page {
    /**
     * Session key for the working list of forward rules. service fills it on first entry,
     * addForward and removeForward change it, and apply copies it into the UserInfo.
     */
    private static final String SS_FORWARDRULE_LIST = "jp.co.bravabex.kirium.admin.UserDetailPage#forwardRuleList";

    /**
     * Field names of the generated form. Some fields are also read through literals elsewhere, for
     * example "confPassword", "password", "name" and "index" in apply and removeForward, so a
     * renamed constant must be matched in those literals.
     */
    private static final String FM_NEW_FROM = "newFrom";
    private static final String FM_NEW_FORWARD = "newForward";
    private static final String FM_CONF_PASSWORD = "confPassword";
    private static final String FM_IS_CGIEXECUTABLE = "isCGIExecutable";
    private static final String FM_MAIL_QUOTA = "mailQuota";
    private static final String FM_FILE_QUOTA = "fileQuota";
    private static final String FM_USER_LEVEL = "userLevel";
    private static final String FM_IS_OUTBOUND = "isOutbound";
    private static final String FM_IS_FORWARD = "isForward";
    private static final String FM_MAX_FWSIZE = "maxFwSize";
    private static final String FM_IS_KEEPFWMAIL = "isKeepFwMail";
    private static final String FM_IS_AUTOREPLY = "isAutoReply";
    private static final String FM_SUBJECT = "subject";
    private static final String FM_BODY = "body";
    private static final String FM_USER_INFO = "userInfo";


    /**
     * Protected, so the page is created by code in this package or by subclasses rather than by
     * arbitrary callers.
     */
    protected UserDetailPage() {}


    @Override
    public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // The encoding must be set before the first getParameter call, because parameters are
        // decoded when they are first read.
        request.setCharacterEncoding(Kirium.PAGECHARSET);

        // getSession(false) never creates a session, so a missing session means the login has
        // expired and the timeout page is shown instead.
        HttpSession session = request.getSession(false);

        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        KiriumConfig config = request.getKiriumConfig();
        UserContext userContext = config.getUserContext();

        // The logged-in user is stored under this key. A session without it is treated the same as
        // an expired one.
        UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");

        if (loginUserInfo == null) {
            timeoutPage.service(request, response);
            return;
        }

        String account, domain;

        // Admin path. button0 opens the built-in administrator account, and button1 comes from a
        // new-account form that sends "newAccount". Any other request uses the account and domain
        // parameters, which printPage posts back as hidden fields, and falls back to the values
        // last stored in the session.
        if (loginUserInfo.isAdmin() == true) {
            if (request.getParameter("button0") != null) {
                account = "administrator";
                domain = "administrator";
            }
            else if (request.getParameter("button1") != null) {
                account = request.getParameter("newAccount");
                domain = request.getParameter("domain");
            }
            else {
                account = request.getParameter("account");
                domain = request.getParameter("domain");
                if (account == null)
                    account = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#account");
                if (domain == null)
                    domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
            }
        }
        else {
            // A non-admin can only edit their own account, so any account or domain parameters are
            // ignored on this path.
            account = loginUserInfo.getAccount();
            domain = loginUserInfo.getDomain();
            if (account == null || domain == null) {
                login.service(request, response);
                return;			
            }
        }

        // May be null when the account does not exist yet, for example a new account from button1.
        // apply then creates the user, and printPage shows default values.
        UserInfo userInfo = userContext.getUserInfo(account, domain);

        // Stored in the session because apply and printPage read the account and domain from
        // there, not from the request parameters.
        session.setAttribute("jp.co.bravabex.kirium.admin.Page#account", account);
        session.setAttribute("jp.co.bravabex.kirium.admin.Page#domain", domain);

        // Hands the loaded user to apply and printPage within this request only. apply treats null
        // as "create a new user".
        request.setAttribute(FM_USER_INFO, userInfo);

        // printPage always posts back a hidden first=false, so only a first entry from another
        // page lacks this parameter. On that entry the session list is reset from the stored
        // rules, or to an empty list for a new user, which drops any unsaved rule edits. On every
        // postback the list is kept as it is.
        String first = request.getParameter("first");

        if (first == null) {
            if (userInfo != null)
                session.setAttribute(SS_FORWARDRULE_LIST, userInfo.getForwardRuleList());
            else {
                ArrayList<ForwardRule> forwardRuleList = new ArrayList<ForwardRule>();
                session.setAttribute(SS_FORWARDRULE_LIST, forwardRuleList);
            }
        }

        // The first button name found in the request decides the action. button0, button1 and
        // button2 only render the form, and any request without a known button also renders it.
        if (request.getParameter("button0") != null)
            printPage(request, response);
        else if (request.getParameter("button1") != null)
            printPage(request, response);
        else if (request.getParameter("button2") != null)
            printPage(request, response);
        else if (request.getParameter("button4") != null)
            apply(request, response);
        else if (request.getParameter("button5") != null)
            back(request, response);
        else if (request.getParameter("button6") != null)
            addForward(request, response);
         else if (request.getParameter("button7") != null)
            removeForward(request, response);
         else if (request.getParameter("button8") != null)
            schedulePage.service(request, response);
        else
            printPage(request, response);
    }


    /**
     * Copies the posted form into a new or existing UserInfo, adds a new user to the user context,
     * persists everything with store(), and shows the success page. Invalid passwords redraw the
     * form without a message, and any exception leads to the error page.
     */
    private void apply(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            HttpSession session = request.getSession(false);

            if (session == null) {
                timeoutPage.service(request, response);
                return;
            }

            KiriumConfig config = request.getKiriumConfig();
            ServerInfo serverInfo = config.getServerInfo();
            UserContext userContext = config.getUserContext();

            // The rule list as edited by addForward and removeForward during this session, not the
            // list as it was loaded.
            ArrayList<ForwardRule> forwardRuleList = (ArrayList<ForwardRule>)session.getAttribute(SS_FORWARDRULE_LIST);
            String account = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#account");
            String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");

            // Both values are written by service on every request, so a missing one means the
            // session was changed elsewhere. The form is redrawn rather than saving under a null
            // name.
            if (account == null || domain == null) {
                printPage(request, response);
                return;
            }

            UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
            // Only admins may change CGI permission, level and quotas. For other users those
            // parameters are ignored here, even though printPage also posts them as hidden fields.
            boolean isAdmin = loginUserInfo != null && loginUserInfo.isAdmin();

            String pw = request.getParameter("password");
            String conf_pw = request.getParameter("confPassword");

            // Both password fields must be non-empty and equal. For example "abc" and "abd" fail,
            // and the form is redrawn with the stored values. checkValue in the page does the same
            // check in the browser.
            if (pw.length() == 0 || conf_pw.length() == 0 || pw.equals(conf_pw) != true) {
                printPage(request, response);
                return;
            }

            UserInfo userInfo = (UserInfo)request.getAttribute(FM_USER_INFO);
            boolean isNew = false;

            // A new user always gets a converted password through userContext.getPassword().conv.
            // For an existing user the mask "********", which printPage puts into both fields when
            // a password is stored, means "unchanged", so conversion is skipped. Any other value
            // replaces the password.
            if (userInfo == null) {
                isNew = true;
                pw = userContext.getPassword().conv(pw);
                userInfo = new UserInfo(account, domain, pw, serverInfo);
            }
            else {
                if (pw.equals("********") == false) {
                    pw = userContext.getPassword().conv(pw);
                    userInfo.setPassword(pw);
                }
            }

            String name = request.getParameter("name");
            userInfo.setName(name);

            if (isAdmin) {
                String  isCGIExecutable = request.getParameter("isCGIExecutable");
                String  userLevel = request.getParameter("userLevel");

                // The built-in administrator is forced to CGI-executable and level 1 whatever the
                // form sent. Its form in printPage ends before these fields anyway.
                if (account.equalsIgnoreCase("administrator") == true && domain.equalsIgnoreCase("administrator") == true) {
                    isCGIExecutable = "true";
                    userLevel = Integer.toString(1);
                }

                // Values reach UserInfo as raw strings, and any parsing happens there. An
                // unchecked checkbox sends no parameter, so the setter receives null.
                userInfo.setCGIExecutable(isCGIExecutable);
                userInfo.setLevel(userLevel);

                String mailQuota = request.getParameter("mailQuota");
                userInfo.setMailQuota(mailQuota);

                String fileQuota = request.getParameter("fileQuota");
                userInfo.setFileQuota(fileQuota);
            }

            // These settings are applied for every user, admin or not. For a domain that is not
            // local-only the outbound checkbox is not rendered, so isOutbound arrives as null.
            String isOutbound = request.getParameter("isOutbound");
            userInfo.setOutbound(isOutbound);

            String isForward = request.getParameter("isForward");
            userInfo.setForward(isForward);

            String maxForwardSize = request.getParameter("maxFwSize");
            userInfo.setMaxForwardSize(maxForwardSize);

            String isKeepForwardMail = request.getParameter("isKeepFwMail");
            userInfo.setKeepForwardMail(isKeepForwardMail);

            // The count is taken from the session list at the moment of applying. Rules added or
            // removed before this point are therefore included.
            userInfo.setForwardCount(forwardRuleList.size());
            userInfo.setForwardRuleList(forwardRuleList);

            String isReply = request.getParameter("isAutoReply");
            userInfo.setAutoReply(isReply);

            String subject = request.getParameter("subject");
            String body = request.getParameter("body");
            userInfo.setReplyMessage(subject, body);

            // Only new users are added to the context. For both new and existing users, store() is
            // what writes the changes.
            if (isNew == true)
                userContext.addUser(userInfo);

            userContext.store();

            successPage.service(request, response);
        }
        catch (Exception e) {
            Kirium.error("UserDetailPage#apply:", e);
            errorPage.service(request, response);
        }
    }


    /**
     * Goes back to the user list. The Back button is only rendered for admins.
     */
    private void back(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        userPage.service(request, response);
    }


    /**
     * Adds one rule to the session list and redraws the form. The forward address must pass
     * MailAddress.isValid, while the sender address is taken as entered. Nothing is persisted
     * until apply runs.
     */
    private void addForward(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String newFrom = request.getParameter(FM_NEW_FROM);
        String newForward = request.getParameter(FM_NEW_FORWARD);

        if (MailAddress.isValid(newForward) == false) {
            printPage(request, response);
            return;
        }

        HttpSession session = request.getSession(false);

        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        ForwardRule newRule = new ForwardRule(newFrom, newForward);
        // This list was placed in the session by service on the first entry to the page.
        ArrayList<ForwardRule> forwardRuleList = (ArrayList<ForwardRule>)session.getAttribute(SS_FORWARDRULE_LIST);

        // Linear scan for a duplicate using ForwardRule.equals. A duplicate is silently ignored
        // and the form is simply redrawn.
        for (int i = 0; i < forwardRuleList.size(); i++) {
             ForwardRule rule = (ForwardRule)forwardRuleList.get(i);

            if (newRule.equals(rule) == true) {			
                printPage(request, response);
                return;
            }
        }

        forwardRuleList.add(newRule);

        printPage(request, response);
    }


    private void removeForward(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);

        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        ArrayList<ForwardRule> forwardRuleList = (ArrayList<ForwardRule>)session.getAttribute(SS_FORWARDRULE_LIST);
        // The radio value is the zero-based row index. atoi gives -1 when the parameter is missing
        // or not a number. Example: with three rules, "2" removes the third rule, and "5" removes
        // nothing.
        int index = Toolkit.atoi(request.getParameter("index"), -1);

        if (index != -1 && index < forwardRuleList.size())
            forwardRuleList.remove(index);

        printPage(request, response);
    }


    // Escapes text for HTML content and quoted attribute values
    private static String escapeHtml(String s) {
        // A null input is returned as null, so callers pass through whatever the stream prints for
        // null.
        if (s == null)
            return null;

        // Sized for the common case where nothing needs escaping. Each escaped character only
        // lengthens the builder.
        StringBuilder sb = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                // The single quote matters because every attribute in the generated page is quoted
                // with single quotes. For example O'Neil becomes O&#39;Neil and cannot end a
                // value='...' attribute early.
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }


    /**
     * Builds the whole page in a memory buffer first, so the exact byte length is known. Only then
     * are the headers set and the bytes written to the response.
     */
    private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);

        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
        // The admin flag decides whether quota, CGI and level fields are editable or only shown
        // and sent back as hidden fields.
        boolean isAdmin = loginUserInfo.isAdmin();
        ArrayList<ForwardRule> forwardList = (ArrayList<ForwardRule>)session.getAttribute(SS_FORWARDRULE_LIST);
        String account = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#account");
        String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
        UserInfo userInfo = (UserInfo)request.getAttribute(FM_USER_INFO);

        // 6000 is the initial buffer size hint for the generated page.
        DataByteOutputStream out = new DataByteOutputStream(6000);
        // The buffer encodes text with the same charset that is announced in the meta tag and the
        // Content-Type header.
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
        out.printnwl("<script language='JavaScript'>");
        // Browser-side check for the Apply button. A field still holding the mask skips the format
        // check, but the two fields must still match. The server repeats the non-empty and match
        // test in apply.
        out.printnwl("function checkValue(){");
        out.printnwl("  with (document.form1) {");
        out.printnwl("    var pass = password.value;");
        out.printnwl("    if (pass != '********') {");
        out.printnwl("      if (!isValidPassword(pass)) {");
        out.printnwl("        alert('" + Label.INVALID_PW + "');");
        out.printnwl("        return false;");
        out.printnwl("      }");
        out.printnwl("    }");
        out.printnwl("    var confpass = confPassword.value;");
        out.printnwl("    if (confpass != '********') {");
        out.printnwl("      if (!isValidPassword(confpass)) {");
        out.printnwl("        alert('" + Label.INVALID_PW + "');");
        out.printnwl("        return false;");
        out.printnwl("      }");
        out.printnwl("    }");
        out.printnwl("    if (pass != confpass) {");
        out.printnwl("      alert('" + Label.NOT_MATCH_PW + "');");
        out.printnwl("      return false;");
        out.printnwl("    }");
        out.printnwl("    return true;");
        out.printnwl("  }");
        out.printnwl("}");
        // Mirrors the server-side MailAddress.isValid check that addForward performs.
        out.printnwl("function checkFwAddr(){");
        out.printnwl("  if (!isValidMailAddress(document.form1.newForward.value)) {");
        out.printnwl("    alert('" + Label.INVALID_FWADDR + "');");
        out.printnwl("    return false;");
        out.printnwl("  }");
        out.printnwl("  return true;");
        out.printnwl("}");
        // Asks for confirmation only when a rule radio is selected. With no selection, returning
        // false stops the submit.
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
        out.printnwl("<form name='form1' method='POST' action='UserDetailPage.class'>");

        if (isAdmin)
            out.printnwl("<input type='hidden' name='backTo' value='UserPage.class'>");
        else
            out.printnwl("<input type='hidden' name='backTo' value='UserDetailPage.class'>");

        // This hidden field is what makes service keep the session rule list on every postback
        // from this form.
        out.printnwl("<input type='hidden' name='first' value='false'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='silver'>");
        out.printnwl("<td colspan='2'>");
        // button4 runs apply, but only after checkValue returns true in the browser.
        out.printnwl("<input type='submit' name='button4' value='" + Label.APPLY + "' onClick='return checkValue()'>");

        if (isAdmin)
            out.printnwl("<input type='submit' name='button5' value='" + Label.BACK + "'>");

        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr><td colspan='2'></td></tr>");

        out.printnwl("<tr>");
        out.printnwl("<td width='150'>");

        if ("administrator".equalsIgnoreCase(account) && "administrator".equalsIgnoreCase(domain))
            out.print("<img class='icon' src='images/admin.gif'>");
        else
            out.print("<img class='icon' src='images/user.gif'>");

        out.printnwl(Label.ACCOUNT);
        out.printnwl("</td>");

        out.printnwl("<td>");
        out.print(escapeHtml(account));

        // The built-in administrator is shown without "@domain"; any other account is shown as
        // account@domain.
        if ("administrator".equalsIgnoreCase(account) == false || "administrator".equalsIgnoreCase(domain) == false) {
            out.print("@");
            out.printnwl(escapeHtml(domain));
        }

        // These hidden fields let an admin's postback reach service with the same account and
        // domain.
        out.printnwl("<input type='hidden' name='account' value='" + escapeHtml(account) + "'>");
        out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(domain) + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.print("<td>");
        out.print("<img class='icon' src='images/password.gif'>");
        out.print(Label.PASSWORD);
        out.printnwl("</td>");
        out.print("<td><input type='password' size='25' maxLength='15' name='");
        out.print("password");
        out.print("'");

        // The stored password itself is never sent. A non-empty one is replaced by the mask that
        // apply recognises, and an empty one stays empty, which apply then rejects. A new user
        // gets an empty field.
        if (userInfo != null) {
            String pw = userInfo.getPassword();

            if (pw.length() != 0)
                pw = "********";

            out.print(" value='" + pw + "'");
        }

        out.printnwl(" autocomplete='off'></td>");
        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.print("<td>");
        out.print(Label.CONFIRM_PW);
        out.printnwl("</td>");
        out.print("<td><input type='password' size='25' maxLength='15' name='");
        out.print(FM_CONF_PASSWORD);
        out.print("'");

        if (userInfo != null) {
            String pw = userInfo.getPassword();

            if (pw.length() != 0)
                pw = "********";
            out.print(" value='" + pw + "'");
        }

        out.printnwl(" autocomplete='off'></td>");
        out.printnwl("</tr>");

        String name = null;

        if (userInfo != null)
            name = userInfo.getName();

        if (name == null)
            name = "";

        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.print("<img class='icon' src='images/jname.gif'>");
        out.print(Label.NAME);
        out.printnwl("</td>");
        out.print("<td>");
        out.print("<input type='text' name='name' size='25' maxLength='15' value='" + escapeHtml(name) + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        // For the built-in administrator the form ends after the name field, followed by the tips.
        // The page is completed and sent here, repeating the same ending and response writing as
        // the end of this method.
        if (account.equalsIgnoreCase("administrator") == true && domain.equalsIgnoreCase("administrator") == true) {
            out.printnwl("<tr>");
            out.printnwl("<td colspan='2'><br>");
            out.print("<img class='icon' src='images/comment.gif'>");
            out.print("<font class='tips'>");
            out.print(Label.ADMIN_ACCOUNT_TIPS1);
            out.printnwl("<br>");
            out.print("<img class='tips' src='images/comment.gif'>");
            out.print(Label.ADMIN_ACCOUNT_TIPS2);
            out.print("</font>");
            out.printnwl("</td>");
            out.printnwl("</tr>");
            out.printnwl("</table>");
            out.printnwl("</form>");
            out.printnwl("</div>");
            out.printnwl("</body>");
            out.printnwl("</html>");

            // Flushing and closing before reading size() ensures the length covers everything that
            // was printed.
            out.flush();
            out.close();

            response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
            // The Content-Length is the byte size of the buffer, not the character count.
            response.setContentLength(out.size());

            // disable caching
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

            // The cast requires the response stream to be a BufferedOutputStream; any other type
            // throws ClassCastException.
            BufferedOutputStream bout = (BufferedOutputStream)response.getOutputStream();
            bout.write(out.toByteArray(), 0, out.size());
            bout.flush();

            return;
        }

        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.print("<img class='icon' src='images/quota.gif'>");
        out.printnwl(Label.MAIL_QUOTA);
        out.printnwl("</td>");
        out.printnwl("<td>");

        // Defaults for a new user are 3 MB for mail and 0 MB for files. A non-admin sees the value
        // as text and posts it back in a hidden field.
        if (userInfo == null)
            out.printnwl("<input type='text' size='4' maxLength='4' name='" + FM_MAIL_QUOTA + "' value='3'> MB");
        else {
            long mailQuota = userInfo.getMailQuota();

            if (isAdmin)
                out.printnwl("<input type='text' size='4' maxLength='4' name='" + FM_MAIL_QUOTA + "' value='" + mailQuota + "'> MB");
            else {
                out.printnwl(mailQuota + " MB");
                out.printnwl("<input type='hidden' name='" + FM_MAIL_QUOTA + "' value='" + mailQuota + "'>");
            }
        }

        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.print("<img class='icon' src='images/quota.gif'>");
        out.printnwl(Label.FILE_QUOTA);
        out.printnwl("</td>");
        out.printnwl("<td>");

        if (userInfo == null)
            out.printnwl("<input type='text' size='4' maxLength='4' name='" + FM_FILE_QUOTA + "' value='0'> MB");
        else {
            long fileQuota = userInfo.getFileQuota();

            if (isAdmin)
                out.printnwl("<input type='text' size='4' maxLength='4' name='" + FM_FILE_QUOTA + "' value='" + fileQuota + "'> MB");
            else {
                out.printnwl(fileQuota + " MB");
                out.printnwl("<input type='hidden' name='fileQuota' value='" + fileQuota + "'>");
            }
        }

        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.printnwl("<td></td>");
        out.printnwl("<td>");

        // Defaults for a new user are no CGI and level 3, which is listed as low. The options map
        // 3 to low, 2 to middle and 1 to high.
        boolean executable = false;
        int level = 3;

        if (userInfo != null) {
            executable = userInfo.isCGIExecutable();
            level = userInfo.getLevel();
        }

        if (isAdmin) {
            out.printnwl("<input type='checkbox' name='" + FM_IS_CGIEXECUTABLE + "'" + (executable ? " checked" : "") +
                " id='" + FM_IS_CGIEXECUTABLE + "' value='true'>");
            out.printnwl("<label for='" + FM_IS_CGIEXECUTABLE + "'>" + Label.CGI_LEVEL + "</label>");
            out.printnwl("<select name='" + FM_USER_LEVEL + "'>");
            out.printnwl("<option" + (level == 3 ? " selected" : "") + " value='3'>" +
                Label.LOW + "</option>");
            out.printnwl("<option" + (level == 2 ? " selected" : "") + " value='2'>" +
                Label.MIDDLE + "</option>");
            out.printnwl("<option" + (level == 1 ? " selected" : "") + " value='1'>" +
                Label.HIGH + "</option>");
            out.printnwl("</select>");
        }
        else {
            // Non-admins post these values back unchanged, and apply does not read them for
            // non-admins.
            out.printnwl("<input type='hidden' name='" + FM_IS_CGIEXECUTABLE + "' value='" + executable + "'>");
            out.printnwl("<input type='hidden' name='" + FM_USER_LEVEL + "' value='" + level + "'>");
        }

        out.printnwl("</td>");
        out.printnwl("</tr>");

        KiriumConfig config = request.getKiriumConfig();
        ServerContext context = config.getServerContext();
        // The outbound row is shown only when the domain is known and local-only. Otherwise the
        // parameter is absent on submit.
        DomainInfo domainInfo = context.getDomainInfo(domain);

        if (domainInfo != null && domainInfo.isLocalOnly()) {
            out.printnwl("<tr>");
            out.printnwl("<td>");
            out.print("<img class='icon' src='images/outbound.gif'>");
            out.printnwl(Label.OUTBOUND);
            out.printnwl("</td>");
            out.printnwl("<td>");

            out.print("<input type='checkbox' ");

            if (userInfo != null && userInfo.isOutbound())
                out.print("checked ");

            out.printnwl("name='" + FM_IS_OUTBOUND + "' id='" + FM_IS_OUTBOUND + "' value='true'>");
            out.printnwl("<label for='" + FM_IS_OUTBOUND + "'>" + Label.ALLOW_OUTBOUND + "</label>");

            out.printnwl("</td>");
            out.printnwl("</tr>");
        }

        out.printnwl("<tr>");
        out.printnwl("<td class='top'>");
        out.print("<img class='icon' src='images/forward.gif'>");
        out.printnwl(Label.AUTO_FORWARD);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.print("<input type='checkbox' ");

        if (userInfo != null && userInfo.isForward())
            out.print("checked ");

        out.printnwl("name='" + FM_IS_FORWARD + "' id='" + FM_IS_FORWARD + "' value='true'>");
        out.printnwl("<label for='" + FM_IS_FORWARD + "'>" + Label.ENABLED + "</label>");
        // Inline form for a new rule, submitted by button6 to addForward or by button7 to
        // removeForward.
        out.printnwl("<table class='glass'>");

        out.printnwl("<tr>");
        out.printnwl("<td>" + Label.SENDER_ADDR + "</td>");
        out.printnwl("<td><input type='text' size='40' maxLength='40' name='newFrom' value=''></td>");
        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.printnwl("<td>" + Label.FW_ADDR + "</td>");
        out.printnwl("<td>");
        out.printnwl("<input type='text' size='40' maxLength='40' name='newForward' value=''>");
        out.printnwl("<input type='submit' name='button6' value='" + Label.ADD + "' onClick='return checkFwAddr()'>");
        out.printnwl("<input type='submit' name='button7' value='" + Label.REMOVE +"' onClick='return confirmRemove(document.form1.index)'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("</table>");
        out.printnwl("<table>");
        out.printnwl("<tr class='orange'>");
        out.printnwl("<th width='20'>&nbsp;</th>");
        out.printnwl("<th width='20'>No.</th>");
        out.printnwl("<th>" + Label.SENDER_ADDR + "</th>");
        out.printnwl("<th>" + Label.FW_ADDR + "</th>");
        out.printnwl("</tr>");

        // One row per session rule. The first radio is preselected so Remove always has a target.
        // The radio value is the zero-based index that removeForward uses, while the shown number
        // is one higher; for example the third rule has value 2 and shows "3".
        for (int i = 0; forwardList != null && i < forwardList.size(); i++) {
            ForwardRule rule = (ForwardRule)forwardList.get(i);

            // Rows alternate between the even and odd CSS classes, starting with even at index 0.
            out.printnwl("<tr class='" + (i % 2 == 0 ? "even" : "odd") + "'>");
            out.print("<td align='center' width='20'>");
            out.print("<input type='radio' name='index'" + (i == 0 ? " checked" : "") + " value='" + i + "'></td>");
            out.printnwl("<td align='center'>" + (i + 1) + "</td>");
            out.printnwl("<td>" + escapeHtml(rule.getFrom()) + "</td>");
            out.printnwl("<td>" + escapeHtml(rule.getForward()) + "</td>");
            out.printnwl("</tr>");
        }

        out.printnwl("</table>");

        out.printnwl(Label.MAX_FWSIZE);
        out.print("<input type='text' size='12' maxLength='15' name='" + FM_MAX_FWSIZE + "' value='");

        // A new user starts with 10000 KB as the maximum forward size.
        if (userInfo == null)
            out.print(Integer.toString(10000));
        else
            out.print(Integer.toString(userInfo.getMaxForwardSize()));

        out.printnwl("'> KB<br>");

        out.print("<input type='checkbox' ");

        if (userInfo != null && userInfo.isKeepForwardMail())
            out.print("checked ");

        out.printnwl("name='" + FM_IS_KEEPFWMAIL + "' id='" + FM_IS_KEEPFWMAIL + "' value='true'>");
        out.printnwl("<label for='" + FM_IS_KEEPFWMAIL + "'>" + Label.KEEP_FWMAIL + "</label>");

        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.print("<td>");
        out.print("<img class='icon' src='images/reserve.gif'>");
        out.print(Label.SEND_RESERVE);
        out.printnwl("</td>");
        out.print("<td>");
        // button8 leads service to hand the request to schedulePage.
        out.print("<input type='submit' name='button8' value='" + Label.MANAGE + "'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("<tr>");
        out.print("<td class='top'><img class='icon' src='images/reply.gif'>");
        out.print(Label.AUTO_REPLY);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.print("<input type='checkbox' ");

        if (userInfo != null && userInfo.isAutoReply())
            out.print("checked ");

        out.printnwl("name='" + FM_IS_AUTOREPLY + "' id='" + FM_IS_AUTOREPLY + "' value='true'>");
        out.printnwl("<label for='" + FM_IS_AUTOREPLY + "'>" + Label.ENABLED + "</label><br>");
        out.printnwl("<table style='border:none;'>");
        out.printnwl("<tr>");
        out.printnwl("<td style='padding-left:0px;'>");
        out.printnwl(Label.SUBJECT);

        String[] msg = null;

        // As used below, element 0 of the returned array is the reply subject and element 1 is the
        // body. Either element may be null.
        if (userInfo != null)
            msg = userInfo.getReplyMessage(true);

        out.print("<input type='text' size='45' maxLength='40' name='" + FM_SUBJECT + "'");

        if (msg != null && msg[0] != null)
            out.print(" value='" + escapeHtml(msg[0]) + "'");

        out.printnwl(">");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td style='padding-left:0px;'>");
        // The body is escaped so that text such as "</textarea>" inside a message cannot close the
        // field early.
        out.printnwl("<textarea id='reply-msg' name='body'>");

        if (msg != null && msg[1] != null)
            out.print(escapeHtml(msg[1]));

        out.printnwl("</textarea>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("</table>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");

        out.flush();
        out.close();

        // Header steps are the same as in the administrator branch above.
        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        response.setContentLength(out.size());

        // disable caching
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

        // The same cast applies as in the administrator branch. The whole buffered page is written
        // in one call and then flushed.
        BufferedOutputStream bout = (BufferedOutputStream)response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
