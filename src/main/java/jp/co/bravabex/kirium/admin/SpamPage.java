/*
 * Serves the administrator page for the spam-related server settings: virus scanning, DKIM signing
 * for each domain, a greeting delay, reverse DNS checks and an ordered list of message rules.
 * service checks the session and the admin login, then picks a handler by which submit button was
 * posted; every handler except apply makes its change and redraws the form through printPage. Add,
 * remove and move act only on a working copy of the rules kept in the session under SS_RULE_LIST.
 * apply copies that list and every other form value into ServerInfo and the domain objects, then
 * saves them with ServerContext.store.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.MessageRule;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.Toolkit;

/**
 * Spam page.
 */
final public class SpamPage extends Page
{
    /**
     * Session key for the working copy of the rule list; it outlives single requests so several
     * add, remove and move steps can be made before Apply writes them back.
     */
    private final static String SS_RULE_LIST = "jp.co.bravabex.kirium.admin.SpamPage#ruleList";
    /**
     * Form field names that printPage writes and the handlers read back; both sides use the same
     * constant, so renaming one here keeps them matched.
     */
    private final static String FM_VS_ENABLED = "vsEnabled";
    private final static String FM_VS_COMMAND = "vsCommand";
    private final static String FM_VS_MAXPROCESS = "vsMaxProcess";
    private final static String FM_VSDETECTION_MAIL = "vsDetectionMail";
    private final static String FM_ISDELAYGREETING = "isDelayGreeting";
    private final static String FM_GREETINGDELAYTIME = "greetingDelayTime";
    private final static String FM_ISREVERSELOOKUP = "isReverseLookup";
    /**
     * The three DKIM names get the domain's list index appended, as in selector0, because
     * printPage draws one row of them per domain.
     */
    private final static String FM_ISDKIMENABLED = "isDKIMEnabled";
    private final static String FM_SELECTOR = "selector";
    private final static String FM_PRIVATEKEY = "privateKey";
    private final static String FM_HEADER = "header";
    private final static String FM_KEYWORD = "keyword";
    private final static String FM_CONDITION = "condition";
    private final static String FM_ACTION = "action";

    protected SpamPage()
    {
    }

    @Override
    public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Set before any parameter is read, so posted fields are decoded in the same charset the
        // page is sent in.
        request.setCharacterEncoding(Kirium.PAGECHARSET);
        HttpSession session = request.getSession(false);

        // getSession(false) does not create a session, so null here means the login has expired
        // and the timeout page is shown instead.
        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        KiriumConfig config = request.getKiriumConfig();
        ServerInfo serverInfo = config.getServerInfo();
        // The logged-in user is read under a session key shared with Page; only admins get past
        // the check below, and everyone else also sees the timeout page.
        UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");

        if (loginUserInfo != null && loginUserInfo.isAdmin()) {
            String first = request.getParameter("first");
            // The page's own form always posts first=false, so a missing parameter marks an entry
            // from elsewhere, and the working list is reset to a fresh copy of the server's rules,
            // dropping unapplied edits. This runs before the dispatch, so every handler finds a
            // list in the session.
            if (first == null) {
                session.setAttribute(SS_RULE_LIST, new ArrayList(serverInfo.getRuleList()));
            }
            // The button names map to actions: button0 is Apply, button1 Add, button2 Remove,
            // button3 up and button4 down; with none of them posted the page is just drawn.
            if (request.getParameter("button0") != null) {
                apply(request, response);
            } else if (request.getParameter("button1") != null) {
                addRule(request, response);
            } else if (request.getParameter("button2") != null) {
                removeRule(request, response);
            } else if (request.getParameter("button3") != null || request.getParameter("button4") != null) {
                moveRule(request, response);
            } else {
                printPage(request, response);
            }
        } else {
            timeoutPage.service(request, response);
        }
    }

    @SuppressWarnings("unchecked")
    private void apply(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try {
            KiriumConfig config = (KiriumConfig)request.getAttribute("jp.co.bravabex.kirium.KiriumConfig");
            ServerContext serverContext = config.getServerContext();
            ServerInfo serverInfo = config.getServerInfo();
            HttpSession session = request.getSession(false);

            if (session == null) {
                timeoutPage.service(request, response);
                return;
            }

            // The working list as edited by addRule, removeRule and moveRule since the last reset.
            ArrayList<MessageRule> ruleList = (ArrayList)session.getAttribute(SS_RULE_LIST);

            // A copy of the session list is handed over, so later edits in the same session do not
            // reach the server object before the next Apply.
            serverInfo.setRuleList(new ArrayList<MessageRule>(ruleList));
            // Each setter gets the raw parameter string; a checkbox left unchecked is not posted
            // by the browser, so its setter receives null.
            serverInfo.setVsEnabled(request.getParameter(FM_VS_ENABLED));
            serverInfo.setVsCommand(request.getParameter(FM_VS_COMMAND));
            serverInfo.setVsMaxProcess(request.getParameter(FM_VS_MAXPROCESS));
            serverInfo.setVsName(null);
            serverInfo.setNeedVsDetectionMail(request.getParameter(FM_VSDETECTION_MAIL));
            ArrayList<DomainInfo> domainInfoList = serverContext.getDomainInfoList();
            DomainInfo domainInfo = null;
            String privateKey = null;

            // Suffix i must match the position the domain had when printPage drew it, since
            // printPage numbers the rows by the same list index.
            for (int i = 0; i < domainInfoList.size(); i++) {
                domainInfo = domainInfoList.get(i);
                domainInfo.setDKIMEnabled(request.getParameter(FM_ISDKIMENABLED + i));
                domainInfo.setSelector(request.getParameter(FM_SELECTOR + i));

                privateKey = request.getParameter(FM_PRIVATEKEY + i);
                // printPage never sends a stored key back, only the mask ********, so getting the
                // mask unchanged means keep the current key. Any other non-null value replaces it;
                // an emptied field posts an empty string, which is passed on as the new key.
                if (privateKey != null && !privateKey.equals("********")) {
                    domainInfo.setPrivateKey(privateKey);
                }
                // DKIM stays on only when both a selector and a key are present. This runs after
                // the key step above, so a kept masked key counts as present, while a checked box
                // with either value missing is turned off here.
                if (domainInfo.getSelector().length() == 0 || domainInfo.getPrivateKey().length() == 0) {
                    domainInfo.setDKIMEnabled(false);
                }
            }

            serverInfo.setDelayGreeting(request.getParameter(FM_ISDELAYGREETING));
            serverInfo.setGreetingDelayTime(request.getParameter(FM_GREETINGDELAYTIME));
            serverInfo.setReverseLookup(request.getParameter(FM_ISREVERSELOOKUP));
            // Saved once, after all values are set, so the stored configuration reflects the whole
            // form.
            serverContext.store();
            successPage.service(request, response);
        } catch (Exception e) {
            Kirium.error("SpamPage#apply:", e);
            errorPage.service(request, response);
        }
    }

    @SuppressWarnings("unchecked")
    private void addRule(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);

        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        ArrayList<MessageRule> ruleList = (ArrayList)session.getAttribute(SS_RULE_LIST);
        String header = request.getParameter(FM_HEADER);
        String keyword = request.getParameter(FM_KEYWORD);
        String condition = request.getParameter(FM_CONDITION);
        String action = request.getParameter(FM_ACTION);

        // validate the regular expression of a 'match' rule
        try {
            // Only the match condition treats the keyword as a regular expression, so only it is
            // compiled here. A syntax error, or a null keyword (Pattern.compile throws
            // NullPointerException), shows the invalid-regex error and adds nothing.
            if ("match".equals(condition)) {
                Pattern.compile(keyword);
            }
        } catch (Exception e) {
            Kirium.error("SpamPage#apply:", e);
            request.setAttribute("errorMessage", Label.INVALID_REGEX);
            errorPage.service(request, response);
            return;
        }

        // A blank or whitespace-only header skips the add without an error message; the page is
        // still redrawn.
        if (header != null && header.trim().length() != 0) {
            MessageRule rule = new MessageRule(header, keyword, condition, action);
            String ruleText = rule.toString();
            MessageRule r = null;
            boolean exists = false;

            // Duplicates are found by comparing the rules' toString texts ignoring case, so a rule
            // that differs from an existing one only in letter case is dropped.
            for (int i = 0; i < ruleList.size(); i++) {
                r = ruleList.get(i);
                if (ruleText.equalsIgnoreCase(r.toString())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                ruleList.add(rule);
            }
        }
        printPage(request, response);
    }

    private void removeRule(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);

        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        ArrayList<MessageRule> ruleList = (ArrayList)session.getAttribute(SS_RULE_LIST);
        int index = Toolkit.atoi(request.getParameter("index"), -1);

        if (index != -1) {
            ruleList.remove(index);
        }
        printPage(request, response);
    }

    private void moveRule(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);

        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        ArrayList<MessageRule> ruleList = (ArrayList)session.getAttribute(SS_RULE_LIST);
        String strIndex = request.getParameter("index");
        int index = -1;

        if ((index = Toolkit.atoi(strIndex, -1)) != -1) {
            MessageRule rule = ruleList.remove(index);
            if (request.getParameter("button3") != null) {
                // Up: the index drops by one and is held at 0. Example: rules A,B,C with index 1
                // become A,C after removal, then B is inserted at 0, giving B,A,C; index 0 stays
                // 0, so the first rule does not move.
                if (--index < 0) {
                    index = 0;
                }
            } else {
                // Down: the index grows by one but may not pass the shortened list's size.
                // Example: A,B,C with index 1 become A,C, then B is inserted at 2, giving A,C,B;
                // index 2 becomes 3, is clamped to 2, and C stays last.
                index ++;
                if (index > ruleList.size()) {
                    index = ruleList.size();
                }
            }
            ruleList.add(index, rule);
        }
        printPage(request, response);
    }

    // escapes a value for use in HTML text and quoted attributes
    private static String escapeHtml(Object value)
    {
        // String.valueOf turns a null value into the text null instead of failing. The single
        // quote is escaped too because printPage wraps its attribute values in single quotes.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);

        if (session == null) {
            timeoutPage.service(request, response);
            return;
        }

        ArrayList<MessageRule> ruleList = (ArrayList)session.getAttribute(SS_RULE_LIST);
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
        out.printnwl("<script language='JavaScript'>");
        // Client-side checks that run before submit: checkApply blocks Apply when scanning is
        // enabled with an empty scanner command. trim, fsreplace and isSelected are not defined in
        // this script; js/toolkit.js is loaded just above.
        out.printnwl("function checkApply() {");
        out.printnwl("  with (document.form1) {");
        out.printnwl("vsCommand.value=trim(fsreplace(vsCommand.value));");
        out.printnwl("    if (" + FM_VS_ENABLED + ".checked) {");
        out.printnwl("      if(trim(vsCommand.value) == '') {");
        out.printnwl("        alert('" + Label.INVALID_SCANNER + "');");
        out.printnwl("        return false;");
        out.printnwl("      }");
        out.printnwl("    }");
        out.printnwl("  }");
        out.printnwl("}");
        out.printnwl("function checkAdd() {");
        // checkAdd only stops an empty header; addRule still rejects one made only of spaces.
        out.printnwl("  return !(document.form1." + FM_HEADER + ".value == '');");
        out.printnwl("}");
        out.printnwl("function confirmRemove(objRadio){");
        // Removing needs a chosen rule and a confirmation; otherwise the submit is cancelled.
        out.printnwl("  if (isSelected(objRadio)) {");
        out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
        out.printnwl("  }");
        out.printnwl("  return false;");
        out.printnwl("}");
        out.printnwl("</script>");
        out.printnwl("</head>");

        out.printnwl("<body>");
        out.printnwl("<div class='container'>");
        out.printnwl("<form name='form1' method='POST' action='SpamPage.class'>");
        out.printnwl("<input type='hidden' name='backTo' value='SpamPage.class'>");
        // Sent with every post from this form so service keeps the session working list instead of
        // reloading it.
        out.printnwl("<input type='hidden' name='first' value='false'>");
        out.printnwl("<table>");
        out.printnwl("<tr class='silver'><td colspan='2'>");
        out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "' onClick='return checkApply()'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        KiriumConfig config = (KiriumConfig)request.getAttribute("jp.co.bravabex.kirium.KiriumConfig");
        ServerInfo serverInfo = config.getServerInfo();
        ServerContext serverContext = config.getServerContext();

        // VirusScan
        out.printnwl("<tr><td colspan='2'></td></tr>");
        out.printnwl("<tr>");
        out.printnwl("<td  width='150' class='top'>");
        out.print("<img class='icon' src='images/vscan.gif'>");
        out.printnwl(Label.VIRUSSCAN);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.printnwl("<table class='glass'>");
        out.printnwl("<tr>");
        out.printnwl("<td colspan='2'>");
        out.print("<input type='checkbox' ");
        if (serverInfo.isVsEnabled()) {
            out.print("checked ");
        }
        out.printnwl("name='" + FM_VS_ENABLED + "' id='vsEnabled' value='true'>");
        out.printnwl("<label for='vsEnabled'>" + Label.ENABLED + "</label>");
        out.printnwl("</td>");
        out.printnwl("<tr>");
        out.printnwl("<td class='rh_g'>" + Label.SCANNER + "</td>");
        // The scanner command is escaped because it is free text placed inside a quoted attribute.
        out.printnwl("<td><input type='text' size='60' maxLength='1024' name='" + FM_VS_COMMAND + "' value='" + escapeHtml(serverInfo.getVsCommand()) + "'></td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td class='rh_g'>" + Label.MAX_PROCESS + "</td>");
        out.printnwl("<td><input type='text' size='3' maxLength='2' name='" + FM_VS_MAXPROCESS + "' value='" + serverInfo.getVsMaxProcess() + "'></td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.print("<td colspan='2'>");
        out.print("<input type='checkbox'");
        if (serverInfo.isNeedVsDetectionMail()) {
            out.print(" checked");
        }
        out.printnwl(" name='" + FM_VSDETECTION_MAIL + "' id='vsDetectionMail' value='true'>");
        out.printnwl("<label for='vsDetectionMail'>" + Label.DETECTION_MAIL + "</label>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("</table>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        // DKIM
        out.printnwl("<tr>");
        out.printnwl("<td class='top'>");
        out.print("<img class='icon' src='images/sa.gif'>");
        out.printnwl(Label.DKIM);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.printnwl("<table class='dkim'>");
        out.printnwl("<tr class='orange'>");
        out.printnwl("<th width='32'>" + Label.ENABLED + "</th>");
        out.printnwl("<th>" + Label.DOMAIN + "</th>");
        out.printnwl("<th>" + Label.SELECTOR + "</th>");
        out.printnwl("<th>" + Label.PRIVATE_KEY + "</th>");
        out.printnwl("</tr>");
        ArrayList<DomainInfo> domainInfoList = serverContext.getDomainInfoList();

        for (int i = 0; domainInfoList != null && i < domainInfoList.size(); i++) {
            DomainInfo domainInfo = domainInfoList.get(i);
            String domainName = domainInfo.getName();
            String selector = domainInfo.getSelector();
            String privateKey = domainInfo.getPrivateKey();

            // The stored key never leaves the server. A non-empty key is sent as the mask that
            // apply reads as keep unchanged, and an empty key leaves the field empty, so the
            // unescaped value below is one of those two.
            if (privateKey.length() != 0) {
                privateKey = "********";
            }
            out.println("<tr class='" + (i % 2 == 0 ? "even" : "odd") + "'>");
            out.print("<td><input type='checkbox'");
            if (domainInfo.isDKIMEnabled()) {
                out.print(" checked");
            }
            // Row i's fields carry the suffix i, which apply uses to find the same DomainInfo.
            out.printnwl(" name='" + FM_ISDKIMENABLED + i + "' value='true'></td>");
            out.printnwl("<td>" + escapeHtml(domainName) + "</td>");
            out.printnwl("<td><input type='text' size='15' maxLength='64' name='" + FM_SELECTOR + i + "' value='" + escapeHtml(selector) + "'></td>");
            out.printnwl("<td><input type='password' size='30' maxLength='2560' name='" + FM_PRIVATEKEY + i + "' value='" + privateKey + "' autocomplete='off'></td>");
            out.printnwl("</tr>");
        }
        out.printnwl("</table>");
        out.print("<img class='icon' src='images/comment.gif'>");
        out.printnwl("<font class='tips'>" + Label.RULE_PRIORITY_TIPS1 + "</font>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        // Delay Greeting
        out.printnwl("<tr>");
        out.printnwl("<td>");
        out.print("<img class='icon' src='images/greeting.gif'>");
        out.printnwl(Label.GREETING);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.print("<input type='checkbox' ");
        if (serverInfo.isDelayGreeting()) {
            out.printnwl("checked ");
        }
        out.printnwl("name='" + FM_ISDELAYGREETING + "' id='isDelayGreeting' value='true'>");
        out.printnwl("<input type='text' size='2' maxLength='2' name='" + FM_GREETINGDELAYTIME + "' value='" + serverInfo.getGreetingDelayTime() + "'>");
        out.printnwl("<label for='isDelayGreeting'>" + Label.GREETING_DELAY + "</label>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        // DNS reverse lookup
        out.printnwl("<tr>");
        out.printnwl("<td class='top'>");
        out.print("<img class='icon' src='images/dns.gif'>");
        out.printnwl(Label.DNS_REVERSE_LOOKUP);
        out.printnwl("</td>");
        out.printnwl("<td>");
        out.print("<input type='checkbox' ");
        if (serverInfo.isReverseLookup()) {
            out.printnwl("checked ");
        }
        out.printnwl("name='" + FM_ISREVERSELOOKUP + "' id='isReverseLookup' value='true'>");
        out.printnwl("<label for='isReverseLookup'>" + Label.VERIFY_FQDN_IPADDR + "</label><br>");
        out.print("<img class='icon' src='images/comment.gif'>");
        out.printnwl("<font class='tips'>" + Label.RULE_PRIORITY_TIPS2 + "</font>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        // Rule
        out.printnwl("<tr>");
        out.printnwl("<td class='top'>");
        out.print("<img class='icon' src='images/rule.gif'>");
        out.printnwl(Label.MSG_RULE);
        out.printnwl("</td>");
        out.printnwl("<td class='top'>");
        out.printnwl("<table class='glass'>");
        out.printnwl("<tr>");
        out.printnwl("<td class='rh_g'>" + Label.HEADER + "</td>");
        // The add-rule inputs always start empty, so the values of a rejected add are not kept.
        out.printnwl("<td><input type='text' size='45' maxLength='256' name='" + FM_HEADER + "' value=''></td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td class='rh_g'>" + Label.KEYWORD + "</td>");
        out.printnwl("<td><input type='text' size='45' maxLength='256' name='" + FM_KEYWORD + "' value=''></td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td class='rh_g'>" + Label.CONDITIONS + "</td>");
        out.printnwl("<td>");
        out.printnwl("<select name='" + FM_CONDITION + "'>");
        out.printnwl("<option value='exist'>" + Label.EXISTS_HEADER + "</option>");
        out.printnwl("<option value='absent'>" + Label.ABSENT_HEADER + "</option>");
        out.printnwl("<option value='include'>" + Label.INCLUDE_KEYWORD + "</option>");
        out.printnwl("<option value='exclude'>" + Label.EXCLUDE_KEYWORD + "</option>");
        out.printnwl("<option value='match'>" + Label.MATCH_KEYWORD + "</option>");
        out.printnwl("</select>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("<tr>");
        out.printnwl("<td class='rh_g'>" + Label.ACTION + "</td>");
        out.printnwl("<td>");
        out.printnwl("<select name='" + FM_ACTION + "'>");
        out.printnwl("<option value='allow'>" + Label.ACTION_ALLOW + "</option>");
        out.printnwl("<option value='deny'>" + Label.ACTION_DENY + "</option>");
        out.printnwl("<option value='admin'>" + Label.ACTION_ADMIN + "</option>");
        out.printnwl("</select>");
        out.printnwl("<input type='submit' name='button1' value='" + Label.ADD + "' onClick='return checkAdd()'>");
        out.printnwl("<input type='submit' name='button2' value='" + Label.REMOVE + "' onClick='return confirmRemove(document.form1.index)'>");
        out.printnwl("</td>");
        out.printnwl("</tr>");
        out.printnwl("</table>");
        out.printnwl("<table>");
        out.printnwl("<tr class='orange'>");
        out.printnwl("<th>"); // button
        out.printnwl("<button type='submit' class='img' name='button3' value='' onClick='return isSelected(document.form1.index)'>");
        out.printnwl("<img src='images/arrow_up.gif'>");
        out.printnwl("</button>");
        out.printnwl("<button type='submit' class='img' name='button4' value='' onClick='return isSelected(document.form1.index)'>");
        out.printnwl("<img src='images/arrow_down.gif'>");
        out.printnwl("</button>");
        out.printnwl("</th>");
        out.printnwl("<th>" + Label.HEADER + "</th>");
        out.printnwl("<th>" + Label.KEYWORD + "</th>");
        out.printnwl("<th>" + Label.CONDITIONS + "</th>");
        out.printnwl("<th>" + Label.ACTION + "</th>");
        out.printnwl("</tr>");

        MessageRule rule = null;
        String header = null;
        String keyword = null;
        String condition = null;
        String action = null;
        // Picks the radio button to pre-select so the selection follows the rule just moved.
        // moveRule already ran with this same posted index, so the new position is worked out
        // again here: up subtracts one, and down adds one held below the list size. Example: three
        // rules, index 2, down gives 3, clamped to 2.
        int currentIndex = Toolkit.atoi(request.getParameter("index"), -1);

        if (currentIndex != -1) {
            if (request.getParameter("button3") != null) {
                currentIndex--;
            } else if (request.getParameter("button4") != null) {
                currentIndex++;
                if (currentIndex >= ruleList.size()) {
                    currentIndex = ruleList.size() - 1;
                }
            }
        }

        // With no index posted, or an up move from 0, the first row is selected. After a removal
        // the posted index is kept, so it selects the rule that moved into that place; if the last
        // rule was removed it equals the size and no row is checked.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        for (int i = 0; i < ruleList.size(); i++) {
            rule = ruleList.get(i);
            header = rule.getHeader();
            keyword = rule.getKeyword();
            condition = rule.getCondition();
            action = rule.getAction();

            out.printnwl("<tr class='" + (i % 2 == 0 ? "even" : "odd") + "'>");
            out.print("<td align='center' width='20'>");
            out.print("<input type='radio'");
            if (i == currentIndex) {
                out.print(" checked");
            }
            out.printnwl(" name='index' value='" + i + "'></td>");
            out.printnwl("<td>" + escapeHtml(header) + "</td>");
            out.printnwl("<td>" + escapeHtml(keyword) + "</td>");
            // Stored codes are shown by their labels; a condition or action outside the listed
            // codes writes no cell for that column.
            if (condition.equals("exist")) {
                out.printnwl("<td>" + Label.EXISTS_HEADER + "</td>");
            } else if (condition.equals("absent")) {
                out.printnwl("<td>" + Label.ABSENT_HEADER + "</td>");
            } else if (condition.equals("include")) {
                out.printnwl("<td>" + Label.INCLUDE_KEYWORD + "</td>");
            } else if (condition.equals("exclude")) {
                out.printnwl("<td>" + Label.EXCLUDE_KEYWORD + "</td>");
            } else if (condition.equals("match")) {
                out.printnwl("<td>" + Label.MATCH_KEYWORD + "</td>");
            }

            if (action.equals("allow")) {
                out.printnwl("<td>" + Label.ACTION_ALLOW + "</td>");
            } else if (action.equals("deny")) {
                out.printnwl("<td>" + Label.ACTION_DENY + "</td>");
            } else if (action.equals("admin")) {
                out.printnwl("<td>" + Label.ACTION_ADMIN + "</td>");
            }
            out.printnwl("</tr>");
        }
        out.printnwl("</table>");
        out.printnwl("</td>");
        out.printnwl("</tr>");

        out.printnwl("</table>");
        out.printnwl("</form>");
        out.printnwl("</div>");
        out.printnwl("</body>");
        out.printnwl("</html>");
        // The buffer is closed before its size and bytes are read. The response headers below
        // repeat the no-cache meta tags so browsers and proxies do not keep the page.
        out.flush();
        out.close();

        response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
        // The length is the byte count of the encoded page taken from the buffer, not its
        // character count.
        response.setContentLength(out.size());
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
        BufferedOutputStream bout = response.getOutputStream();
        bout.write(out.toByteArray(), 0, out.size());
        bout.flush();
    }
}
