/*
 * Serves the administrator's security settings page. The form covers SMTP authentication, warning
 * mail, null-sender acceptance, smart-host delivery, auto-block, and three address lists (trusted
 * hosts, relay hosts and denied hosts), each entry carrying a note. service requires a live
 * session whose login user is an admin. On a request without the "first" parameter it copies the
 * three lists from the server settings into the session; the form always posts first=false, so
 * later posts keep editing those copies. Add and remove buttons change only the session copies and
 * redraw the page. Only apply writes the form fields and session lists into the server settings
 * and stores them.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.TreeMap;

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
import jp.co.bravabex.net.IPAddress;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;

public final class SecurityPage extends Page {

	/**
	 * Session attribute keys for the working copies of the three host maps, which survive across
	 * requests until apply; each map goes from an address string to its note.
	 */
	private static final String SS_AUTHHOSTRANGE_MAP = "jp.co.bravabex.kirium.admin.SecurityPage#authHostRangeMap";
	private static final String SS_DENYHOSTRANGE_MAP = "jp.co.bravabex.kirium.admin.SecurityPage#denyHostRangeMap";
	private static final String SS_RELAYHOSTRANGE_MAP = "jp.co.bravabex.kirium.admin.SecurityPage#relayHostRangeMap";

	/**
	 * Form field names used both when rendering the HTML and when reading the request, so renaming
	 * one here keeps both sides matched.
	 */
	private static final String FM_SMTP_AUTH = "smtpAuth";
	private static final String FM_WARNING_MAIL = "warningMail";
	private static final String FM_ACCEPT_NULLSENDER = "acceptNullSender";
	private static final String FM_NEW_AUTHHOST = "newAuthHost";
	private static final String FM_AUTH_HOST = "authHost";
	private static final String FM_AUTHHOST_NOTE = "authHostNote";
	private static final String FM_SMART = "smart";
	private static final String FM_SMART_HOST = "smartHost";
	private static final String FM_SMART_PORT = "smartPort";
	private static final String FM_SMART_AUTH = "smartAuth";
	private static final String FM_SMART_USER = "smartUser";
	private static final String FM_SMART_PASSWORD = "smartPassword";
	private static final String FM_NEW_DENYHOST = "newDenyHost";
	private static final String FM_DENY_HOST = "denyHost";
	private static final String FM_DENYHOST_NOTE = "denyHostNote";
	private static final String FM_NEW_RELAYHOST = "newRelayHost";
	private static final String FM_RELAY_HOST = "relayHost";
	private static final String FM_AUTO_BLOCK = "autoBlock";
	private static final String FM_RELAYHOST_NOTE = "relayHostNote";

	/**
	 * Protected, so instances can only be created from within this package.
	 */
	protected SecurityPage() {
	}

	@Override
	public final void service(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		// Set before the first getParameter call, so notes typed in non-ASCII characters are
		// decoded with the same charset the page is served in.
		request.setCharacterEncoding(Kirium.PAGECHARSET);

		// Passing false means no new session is created; a missing session means the login has
		// lapsed, so the timeout page is shown instead.
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		final KiriumConfig config = request.getKiriumConfig();
		final ServerInfo serverInfo = config.getServerInfo();
		// The login user is read under a key written by the shared Page code; a non-admin user
		// gets the same timeout page as a missing session.
		final UserInfo loginUserInfo = (UserInfo) session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if (loginUserInfo == null || !loginUserInfo.isAdmin()) {
			timeoutPage.service(request, response);
			return;
		}
		// A missing "first" parameter marks an initial entry to the page. Each list is copied into
		// a fresh TreeMap, so pending add and remove edits do not touch the live server settings
		// before apply. Entering again this way discards any unapplied list edits.
		final String first = request.getParameter("first");
		if (first == null) {
			final TreeMap<String, String> authHostRangeMap = serverInfo.getAuthHostRangeMap();
			session.setAttribute(SS_AUTHHOSTRANGE_MAP, new TreeMap<>(authHostRangeMap));
			final TreeMap<String, String> denyHostRangeMap = serverInfo.getDenyHostRangeMap();
			session.setAttribute(SS_DENYHOSTRANGE_MAP, new TreeMap<>(denyHostRangeMap));
			final TreeMap<String, String> relayHostRangeMap = serverInfo.getRelayHostRangeMap();
			session.setAttribute(SS_RELAYHOSTRANGE_MAP, new TreeMap<>(relayHostRangeMap));
		}
		// A browser sends only the name of the submit button that was clicked, so at most one of
		// these matches. The names button0 to button6 are the ones printPage gives its buttons; a
		// post with none of them just redraws the page.
		if (request.getParameter("button0") != null) {
			apply(request, response);
		} else if (request.getParameter("button1") != null) {
			addAuthHost(request, response);
		} else if (request.getParameter("button2") != null) {
			removeAuthHost(request, response);
		} else if (request.getParameter("button3") != null) {
			addDenyHost(request, response);
		} else if (request.getParameter("button4") != null) {
			removeDenyHost(request, response);
		} else if (request.getParameter("button5") != null) {
			addRelayHost(request, response);
		} else if (request.getParameter("button6") != null) {
			removeRelayHost(request, response);
		} else {
			printPage(request, response);
		}
	}

	private void apply(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		try {
			final KiriumConfig config = request.getKiriumConfig();
			final ServerContext serverContext = config.getServerContext();
			final ServerInfo serverInfo = config.getServerInfo();
			// The Password helper converts a newly entered smart-host password before it is
			// stored.
			final Password pw = config.getUserContext().getPassword();
			// Raw parameter strings go straight to the setters. For an unchecked checkbox the
			// browser sends no field, so null is passed, and ServerInfo decides how that is read.
			serverInfo.setSmtpAuth(request.getParameter(FM_SMTP_AUTH));
			serverInfo.setNeedWarningMail(request.getParameter(FM_WARNING_MAIL));
			serverInfo.setAcceptNullSender(request.getParameter(FM_ACCEPT_NULLSENDER));
			serverInfo.setSmartEnabled(request.getParameter(FM_SMART));
			serverInfo.setSmartHost(request.getParameter(FM_SMART_HOST));
			serverInfo.setSmartPort(request.getParameter(FM_SMART_PORT));
			serverInfo.setSmartAuthEnabled(request.getParameter(FM_SMART_AUTH));
			serverInfo.setSmartUser(request.getParameter(FM_SMART_USER));
			final String smartPassword = request.getParameter(FM_SMART_PASSWORD);
			// printPage shows "********" whenever a password is stored. Example: with "abc"
			// stored, an untouched field posts back "********", which is skipped, so "abc" stays.
			// Typing a new value replaces it. An empty field is not null and not the mask, so the
			// empty string is passed to conv.
			if (smartPassword != null && !smartPassword.equals("********")) {
				serverInfo.setSmartPassword(pw.conv(smartPassword));
			}
			// The scalar settings above are already set on serverInfo by this point; if the
			// session is gone, the timeout page is shown and store() is never reached.
			final HttpSession session = request.getSession(false);
			if (session == null) {
				timeoutPage.service(request, response);
				return;
			}
			serverInfo.setAutoBlock(request.getParameter(FM_AUTO_BLOCK));
			// These maps are the session working copies that the add and remove actions have been
			// editing since the page was first entered.
			@SuppressWarnings("unchecked")
			final TreeMap<String, String> authHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_AUTHHOSTRANGE_MAP);
			@SuppressWarnings("unchecked")
			final TreeMap<String, String> denyHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_DENYHOSTRANGE_MAP);
			@SuppressWarnings("unchecked")
			final TreeMap<String, String> relayHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_RELAYHOSTRANGE_MAP);
			// The session map objects themselves are handed over. The next entry without "first"
			// puts fresh copies into the session, so later edits go to new maps.
			serverInfo.setAuthHostRangeMap(authHostRangeMap);
			serverInfo.setDenyHostRangeMap(denyHostRangeMap);
			serverInfo.setRelayHostRangeMap(relayHostRangeMap);
			// Persists everything at once after every setter has run, then shows the success page.
			serverContext.store();
			successPage.service(request, response);
		} catch (Exception e) {
			Kirium.error("SecurityPage#apply:", e);
			errorPage.service(request, response);
		}
	}

	/**
	 * Adds or updates one trusted-host entry in the session copy, then redraws the page.
	 */
	private void addAuthHost(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		final String newAuthHost = request.getParameter(FM_NEW_AUTHHOST);
		// Input that IPAddress rejects is silently ignored: the page is redrawn with no message,
		// and the entry fields render empty again.
		if (!IPAddress.isValid(newAuthHost)) {
			printPage(request, response);
			return;
		}
		// A missing note becomes an empty string, so this path never puts a null value into the
		// map.
		String authHostNote = request.getParameter(FM_AUTHHOST_NOTE);
		if (authHostNote == null)
			authHostNote = "";
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> authHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_AUTHHOSTRANGE_MAP);
		authHostRangeMap.put(newAuthHost, authHostNote);
		printPage(request, response);
	}

	/**
	 * Removes the entry chosen by the selected radio button, whose value is the map key.
	 */
	private void removeAuthHost(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		final String authHost = request.getParameter(FM_AUTH_HOST);
		// The radio value is validated like a new address; removing a key that is not in the map
		// leaves it unchanged.
		if (!IPAddress.isValid(authHost)) {
			printPage(request, response);
			return;
		}
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> authHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_AUTHHOSTRANGE_MAP);
		authHostRangeMap.remove(authHost);
		printPage(request, response);
	}

	/**
	 * Same steps as addAuthHost, applied to the deny-host working copy and its own form fields.
	 */
	private void addDenyHost(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		final String newDenyHost = request.getParameter(FM_NEW_DENYHOST);
		if (!IPAddress.isValid(newDenyHost)) {
			printPage(request, response);
			return;
		}
		String denyHostNote = request.getParameter(FM_DENYHOST_NOTE);
		if (denyHostNote == null)
			denyHostNote = "";
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> denyHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_DENYHOSTRANGE_MAP);
		// An existing address keeps one entry and gets the new note.
		denyHostRangeMap.put(newDenyHost, denyHostNote);
		printPage(request, response);
	}

	/**
	 * Removes the selected denied address from the session copy and redraws the page.
	 */
	private void removeDenyHost(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		final String denyHost = request.getParameter(FM_DENY_HOST);
		if (!IPAddress.isValid(denyHost)) {
			printPage(request, response);
			return;
		}
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> denyHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_DENYHOSTRANGE_MAP);
		denyHostRangeMap.remove(denyHost);
		printPage(request, response);
	}

	/**
	 * Adds to the relay-host working copy using the relay form fields and button5.
	 */
	private void addRelayHost(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		final String newRelayHost = request.getParameter(FM_NEW_RELAYHOST);
		if (!IPAddress.isValid(newRelayHost)) {
			printPage(request, response);
			return;
		}
		String relayHostNote = request.getParameter(FM_RELAYHOST_NOTE);
		if (relayHostNote == null)
			relayHostNote = "";
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> relayHostMap = (TreeMap<String, String>) session.getAttribute(SS_RELAYHOSTRANGE_MAP);
		// The put replaces any existing note for the same address.
		relayHostMap.put(newRelayHost, relayHostNote);
		printPage(request, response);
	}

	/**
	 * Removes the relay address chosen by the radio group named relayHost, which button6 submits.
	 */
	private void removeRelayHost(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		final String relayHost = request.getParameter(FM_RELAY_HOST);
		if (!IPAddress.isValid(relayHost)) {
			printPage(request, response);
			return;
		}
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> relayHostMap = (TreeMap<String, String>) session.getAttribute(SS_RELAYHOSTRANGE_MAP);
		relayHostMap.remove(relayHost);
		printPage(request, response);
	}

	/**
	 * Escapes HTML special characters; null is passed through unchanged.
	 */
	private static String escapeHtml(final String text) {
		// Callers pass notes and smart-host fields; for a null input the caller's concatenation
		// prints "null".
		if (text == null)
			return null;
		// The capacity starts at the input length and the builder grows when entities expand it;
		// for example, "a<b" becomes "a&lt;b", six characters.
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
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
			// The single quote must be escaped because every attribute on this page is delimited
			// with single quotes, as in value='...'.
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Renders the whole page into an in-memory buffer and sends it only once it is complete, so
	 * the Content-Length header can be exact.
	 */
	private void printPage(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException, ServletException {

		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		// Checkboxes and smart-host fields are filled from the saved settings, while the lists
		// come from the session copies. Unapplied checkbox or text changes are therefore reset on
		// the redraw after an add or remove.
		final KiriumConfig config = request.getKiriumConfig();
		final ServerInfo serverInfo = config.getServerInfo();
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> authHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_AUTHHOSTRANGE_MAP);
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> denyHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_DENYHOSTRANGE_MAP);
		@SuppressWarnings("unchecked")
		final TreeMap<String, String> relayHostRangeMap = (TreeMap<String, String>) session.getAttribute(SS_RELAYHOSTRANGE_MAP);

		// The buffer starts at 12000 bytes.
		final DataByteOutputStream out = new DataByteOutputStream(12000);

		out.setCharsetName(Kirium.PAGECHARSET);
		out.printnwl("<!DOCTYPE html>");
		out.printnwl("<html>");
		out.printnwl("<head>");
		// The charset in the meta tag matches both the response header and the charset used to
		// decode requests.
		out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Kirium.PAGECHARSET + "'>");
		out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
		out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
		out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
		out.printnwl("<meta name='robots' content='noindex,nofollow'>");
		out.printnwl("<meta name='robots' content='noarchive'>");
		out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
		out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
		out.printnwl("<script language='JavaScript'>");
		// Client-side check run by the apply button: with smart host enabled, a blank host name
		// stops submission. The server does no such check in apply.
		out.printnwl("function checkApply() {");
		out.printnwl("  with (document.form1) {");
		out.printnwl("    if (smart.checked){");
		out.printnwl("      if (trim(smartHost.value).length == 0){");
		out.printnwl("        alert('" + Label.INVALID_SMARTHOST + "');");
		out.printnwl("        return false;");
		out.printnwl("      }");
		out.printnwl("    }");
		out.printnwl("  }");
		out.printnwl("  return true;");
		out.printnwl("}");
		// Blocks an add button when its address field is empty; the field is looked up by the name
		// passed in.
		out.printnwl("function checkAdd(name) {");
		out.printnwl("  obj = eval('document.form1.'+name);");
		out.printnwl("  return !(obj.value == '');");
		out.printnwl("}");
		// Removal needs a selected radio and a confirmation; isSelected is expected from the
		// script included above.
		out.printnwl("function confirmRemove(objRadio) {");
		out.printnwl("  if (isSelected(objRadio)) {");
		out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
		out.printnwl("  }");
		out.printnwl("  return false;");
		out.printnwl("}");
		out.printnwl("</script>");
		out.printnwl("</head>");
		out.printnwl("<body>");
		out.printnwl("<div class='container'>");
		// The form posts back to this page, so every button returns to service.
		out.printnwl("<form name='form1' method='POST' action='SecurityPage.class'>");
		out.printnwl("<input type='hidden' name='backTo' value='SecurityPage.class'>");
		// Keeps every later post from resetting the session copies, as described in service.
		out.printnwl("<input type='hidden' name='first' value='false'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='2'>");
		// button0 triggers apply in service.
		out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "' onClick='return checkApply()'> ");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/**
		 * SMTP-AUTH
		 */
		out.printnwl("<tr><td colspan='2'></td></tr>");
		out.printnwl("<tr>");
		out.printnwl("<td width='150'>");
		out.print("<img class='icon' src='images/auth.gif'>");
		out.printnwl(Label.USER_AUTH);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isSmtpAuth()) {
			out.print("checked ");
		}
		// A checked box submits "true"; an unchecked one submits nothing.
		out.printnwl("name='" + FM_SMTP_AUTH + "' id='" + FM_SMTP_AUTH + "' value='true'>");
		out.printnwl("<label for='" + FM_SMTP_AUTH + "'>" + Label.SMTPAUTH + "</label>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/**
		 * Trust-Host
		 */
		out.printnwl("<tr>");
		out.printnwl("<td class='top'>" + Label.TRUSTHOST + "</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='glass'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_g'>" + Label.IP_ADDR + "</td>");
		// maxLength 31 limits the address or range a user can type.
		out.printnwl("<td><input type='text' size='45' maxLength='31' name='" + FM_NEW_AUTHHOST + "' value=''></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_g'>" + Label.MEMO + "</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='45' maxLength='60' name='" + FM_AUTHHOST_NOTE + "' value=''>");
		// button1 and button2 are the trusted-host add and remove buttons that service dispatches
		// on.
		out.printnwl("<input type='submit' name='button1' value='" + Label.ADD + "'"
				+ " onClick=\"return checkAdd('" + FM_NEW_AUTHHOST + "')\">");
		out.printnwl("<input type='submit' name='button2' value='" + Label.REMOVE + "'"
				+ " onClick='return confirmRemove(document.form1." + FM_AUTH_HOST + ")'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("<table>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='20'>&nbsp;</th>");
		out.printnwl("<th width='50%'>" + Label.IP_ADDR + "</th>");
		out.printnwl("<th width='50%'>" + Label.MEMO + "</th>");
		out.printnwl("</tr>");
		// The array entries are used as keys for get below, so the rows follow the TreeMap's
		// string order.
		String[] authHosts = Toolkit.toArray(authHostRangeMap);
		for (int i = 0; authHosts != null && i < authHosts.length; i++) {
			final String authHostNote = authHostRangeMap.get(authHosts[i]);
			// Rows alternate classes by index: row 0 is "even", row 1 "odd", and so on.
			out.printnwl("<tr class='" + (i % 2 == 0 ? "even" : "odd") + "'>");
			out.print("<td align='center' width='20'>");
			out.print("<input type='radio' ");
			// The first row's radio is preselected, so a non-empty list always has a selection for
			// remove.
			if (i == 0) {
				out.print("checked ");
			}
			// The radio value is the map key that removeAuthHost later removes.
			out.printnwl("name='" + FM_AUTH_HOST + "' value='" + authHosts[i] + "'></td>");
			out.printnwl("<td>" + authHosts[i] + "</td>");
			// Notes are free text, so they are escaped before output.
			out.printnwl("<td>" + escapeHtml(authHostNote) + "</td>");
			out.printnwl("</tr>");
		}
		out.printnwl("</table>");
		out.print("<img class='icon' src='images/comment.gif'>");
		out.printnwl("<font class='tips'>" + Label.LOOPBACK + "</font>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/**
		 * Warning Mail
		 */
		out.printnwl("<tr>");
		out.print("<td><img class='icon' src='images/cmail.gif'>");
		out.print(Label.WARNING_MAIL);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isNeedWarningMail()) {
			out.print("checked ");
		}
		out.printnwl("name='" + FM_WARNING_MAIL + "' id='" + FM_WARNING_MAIL + "' value='true'>");
		out.printnwl("<label for='" + FM_WARNING_MAIL + "'>" + Label.ENABLED + "</label>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/**
		 * Null Sender
		 */
		out.printnwl("<tr>");
		out.print("<td><img class='icon' src='images/null.gif'>");
		out.print(Label.NULLSENDER);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isAcceptNullSender()) {
			out.print("checked ");
		}
		out.printnwl("name='" + FM_ACCEPT_NULLSENDER +"' id='" + FM_ACCEPT_NULLSENDER +"' value='true'>");
		out.printnwl("<label for='" + FM_ACCEPT_NULLSENDER + "'>" + Label.ACCEPT_NULLSENDER + "</label>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/**
		 * Smart-Host
		 */
		out.printnwl("<tr>");
		out.printnwl("<td class='top'>");
		out.print("<img class='icon' src='images/host.gif'>");
		out.printnwl(Label.SMARTHOST);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isSmartEnabled()) {
			out.print("checked ");
		}
		out.printnwl("name='" + FM_SMART + "' id='" + FM_SMART + "' value='true'>");
		out.printnwl("<label for='" + FM_SMART + "'>" + Label.ENABLED + "</label><br>");
		out.printnwl("<table class='box'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_s'>" + Label.HOSTNAME + "</td>");
		// The saved host name is escaped because it is placed inside a single-quoted value
		// attribute.
		out.printnwl("<td><input type='text' size='40' maxLength='60' name='" + FM_SMART_HOST + "' value='"
				+ escapeHtml(serverInfo.getSmartHost()) + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_s'>" + Label.PORT + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='5' name='" + FM_SMART_PORT + "' value='"
				+ serverInfo.getSmartPort() + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("<br>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isSmartAuthEnabled()) {
			out.print("checked ");
		}
		out.printnwl("name='" + FM_SMART_AUTH + "' id='" + FM_SMART_AUTH + "' value='true'>");
		out.printnwl("<label for='" + FM_SMART_AUTH + "'>" + Label.SMARTHOST_SMTPAUTH + "</label><br>");
		out.printnwl("<table class='box'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_s'>" + Label.USER + "</td>");
		out.printnwl("<td><input type='text' size='40' maxLength='60' name='" + FM_SMART_USER + "' value='"
				+ escapeHtml(serverInfo.getSmartUser()) + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_s'>" + Label.PASSWORD + "</td>");
		out.print("<td><input type='password' size='25' maxLength='20' name='" + FM_SMART_PASSWORD);
		// A stored password is never written into the page; a non-empty one is replaced by the
		// mask that apply recognises, and an empty one stays empty.
		String smartPassword = serverInfo.getSmartPassword();
		if (smartPassword.length() != 0)
			smartPassword = "********";
		// autocomplete='off' asks the browser not to fill the field, which would otherwise
		// overwrite the mask.
		out.print("' value='" + smartPassword + "' autocomplete='off'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/**
		 * RELAY
		 */
		out.printnwl("<tr>");
		out.printnwl("<td class='top'>");
		out.print("<img class='icon' src='images/relay.gif'>");
		out.printnwl(Label.RELAY_HOST);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='glass'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_g'>" + Label.IP_ADDR + "</td>");
		out.printnwl("<td><input type='text' size='45' maxLength='31' name='" + FM_NEW_RELAYHOST + "' value=''></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_g'>" + Label.MEMO + "</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='45' maxLength='60' name='" + FM_RELAYHOST_NOTE + "' value=''>");
		// button5 and button6 are dispatched to addRelayHost and removeRelayHost.
		out.printnwl("<input type='submit' name='button5' value='" + Label.ADD + "'"
				+ " onClick=\"return checkAdd('" + FM_NEW_RELAYHOST + "')\">");
		out.printnwl("<input type='submit' name='button6' value='" + Label.REMOVE + "'"
				+ " onClick='return confirmRemove(document.form1." + FM_RELAY_HOST + ")'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("<table>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='20'>&nbsp;</th>");
		out.printnwl("<th width='50%'>" + Label.IP_ADDR + "</th>");
		out.printnwl("<th width='50%'>" + Label.MEMO + "</th>");
		out.printnwl("</tr>");
		// Relay rows are built like the trusted-host rows, from the relay session copy.
		String[] relayHosts = Toolkit.toArray(relayHostRangeMap);
		for (int i = 0; i < relayHosts.length; i++) {
			final String relayHostNote = relayHostRangeMap.get(relayHosts[i]);
			out.printnwl("<tr class='" + (i % 2 == 0 ? "even" : "odd") + "'>");
			out.printnwl("<td align='center' width='20'>");
			out.print("<input type='radio' ");
			if (i == 0) {
				out.print("checked ");
			}
			out.printnwl("name='" + FM_RELAY_HOST + "' value='" + relayHosts[i] + "'></td>");
			out.printnwl("<td>" + relayHosts[i] + "</td>");
			out.printnwl("<td>" + escapeHtml(relayHostNote) + "</td>");
			out.printnwl("</tr>");
		}
		out.printnwl("</table>");
		out.print("<img class='icon' src='images/comment.gif'>");
		out.printnwl("<font class='tips'>" + Label.LOOPBACK + "</font>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/**
		 * Auto-Block
		 */
		out.printnwl("<tr>");
		out.printnwl("<td class='top'>");
		out.print("<img class='icon' src='images/wall.gif'>");
		out.printnwl(Label.AUTO_BLOCK);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.print("<input type='checkbox' ");
		// Checked state reflects the saved auto-block setting, not the session.
		if (serverInfo.isAutoBlock()) {
			out.print("checked ");
		}
		out.printnwl("name='" + FM_AUTO_BLOCK + "' id='" + FM_AUTO_BLOCK + "' value='true'>");
		out.printnwl("<label for='" + FM_AUTO_BLOCK + "'>" + Label.ENABLED + "</label>");
		out.printnwl("</td>");
		/**
		 * Deny-Host
		 */
		out.printnwl("<tr>");
		out.printnwl("<td class='top'>");
		out.print("<img class='icon' src='images/deny.png'>");
		out.printnwl(Label.DENY_HOST);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='glass'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_g'>" + Label.IP_ADDR + "</td>");
		out.printnwl("<td><input type='text' size='45' maxLength='31' name='" + FM_NEW_DENYHOST + "' value=''></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh_g'>" + Label.MEMO + "</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='45' maxLength='60' name='" + FM_DENYHOST_NOTE + "' value=''>");
		// button3 and button4 drive addDenyHost and removeDenyHost.
		out.printnwl("<input type='submit' name='button3' value='" + Label.ADD + "'"
				+ " onClick=\"return checkAdd('" + FM_NEW_DENYHOST + "')\">");
		out.printnwl("<input type='submit' name='button4' value='" + Label.REMOVE + "'"
				+ " onClick='return confirmRemove(document.form1." + FM_DENY_HOST + ")'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("<table>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='20' >&nbsp;</td>");
		out.printnwl("<th width='50%'>" + Label.IP_ADDR + "</td>");
		out.printnwl("<th width='50%'>" + Label.MEMO + "</td>");
		out.printnwl("</tr>");
		// Deny rows come from the deny session copy in key order.
		String[] denyHosts = Toolkit.toArray(denyHostRangeMap);
		for (int i = 0; denyHosts != null && i < denyHosts.length; i++) {
			final String denyHostNote = denyHostRangeMap.get(denyHosts[i]);
			out.printnwl("<tr class='" + (i % 2 == 0 ? "even" : "odd") + "'>");
			// The first denied address is preselected, as in the other lists.
			out.printnwl("<td align='center' width='20'><input type='radio' " + (i == 0 ? "checked " : "")
					+ "name='" + FM_DENY_HOST + "' value='" + denyHosts[i] + "'></td>");
			out.printnwl("<td>" + denyHosts[i] + "</td>");
			out.printnwl("<td>" + escapeHtml(denyHostNote) + "</td>");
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

		// Closing finishes the buffer, so size() and toByteArray() below cover the whole page.
		out.flush();
		out.close();

		// The headers are set before any body bytes are written, and the no-cache headers repeat
		// the meta tags.
		response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		// The length is the byte count after charset encoding, which is what size() returns for
		// the buffer.
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		final BufferedOutputStream bout = response.getOutputStream();
		// The whole page is written in one call and flushed so the response is sent.
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}

}
