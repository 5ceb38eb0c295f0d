/*
 * Serves the admin screen that lists a mailing list's archived mails a page at a time, shows the
 * raw source of one mail, and removes selected mails. service checks the session, the logged-in
 * user and the user's right to the list named by postAccount and domain, then dispatches on which
 * submit button came in. printPage draws the list and is reused after removal, after Back from a
 * mail's source, and by prev and next, which pass the new start position through a request
 * attribute. Hidden form fields carry postAccount, domain and beginIndex, so each post restores
 * the same list and page.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ListContext;
import jp.co.bravabex.kirium.ListInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.util.Toolkit;

/**
 * ListArchivePage
 */
public final class ListArchivePage extends Page {
	
	/**
	 * Rows per page. prev and next step the start position by this much, and printPage offers Next
	 * only when a page came back this full.
	 */
	private static final int DISP_COUNT = 100;
	
	/**
	 * Name used both for the form field and for the request attribute that prev and next set;
	 * printPage checks the attribute first.
	 */
	private static final String FM_BEGIN_INDEX = "beginIndex";
	
	/**
	 * Construct an instance of ListArchivePage class
	 */
	protected ListArchivePage() {
	}
	
	public final void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		request.setCharacterEncoding(Kirium.PAGECHARSET);
		//check session
		HttpSession session = request.getSession(false);
		// A request without a session, or one whose session has no logged-in user, is sent to the
		// timeout page instead.
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		//get ListContext
		KiriumConfig config = request.getKiriumConfig();
		ListContext listContext = config.getListContext();
		//check login user
		UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if (loginUserInfo == null) {	
			timeoutPage.service(request, response);
			return;
		}
		//get mailing list information
		String account = request.getParameter("postAccount");
		String domain = request.getParameter("domain");
		// The list must exist before any branch runs, because the helpers call getListInfo without
		// a null check. A non-admin may only open a list of his own domain that he manages.
		if (!listContext.exists(account, domain) || !loginUserInfo.isAdmin()
				&& !(loginUserInfo.getDomain().equalsIgnoreCase(domain)
				&& loginUserInfo.getAccount().equalsIgnoreCase(listContext.getListInfo(account, domain).getManager()))) {
			//the specified mailing list doesn't exist
			request.setAttribute("errorMessage", Label.NOT_FOUND_ML);
			request.setAttribute("errorBackto", "ListPage.class");
			errorPage.service(request, response);
			return;
		}
		// Only the first button found in this order is acted on; a post with none of them shows
		// the page at the posted start, or the first page.
		if (request.getParameter("button8") != null) {
			showMailSource(request, response);
		} else if (request.getParameter("button9") != null) {
			removeIndex(request, response);
		} else if (request.getParameter("button10") != null) {
			//back to ListPage
			back(request, response);
		} else if (request.getParameter("button11") != null) {
			//back to ListArchivePage
			printPage(request, response);
		} else if (request.getParameter("button12") != null) {
			//show prev page
			prev(request, response);
		} else if (request.getParameter("button13") != null) {
			//show next page
			next(request, response);
		} else {
			printPage(request, response);
		}
	}
	
	/**
	 * Shows the full text of the mail at the posted index in a read-only textarea, with a Back
	 * button. When no index was posted, the archive list is redrawn instead.
	 */
	private void showMailSource(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		//get ListContext
		KiriumConfig config = request.getKiriumConfig();
		ListContext listContext = config.getListContext();
		//get mailing list information
		String account = request.getParameter("postAccount");
		String domain = request.getParameter("domain");
		ListInfo listInfo = listContext.getListInfo(account, domain);
		//get mail index
		String strIndex = request.getParameter("index");
		if (strIndex == null) {
			printPage(request, response);
			return;
		}
		// A single value is read here, whereas removeIndex reads every ticked value; the values
		// are the absolute positions printPage wrote into the checkboxes.
		int index = Toolkit.atoi(strIndex, 1);
		String beginIndex = request.getParameter(FM_BEGIN_INDEX);
		Mail mail = listInfo.getMail(index);
		// An index with no mail behind it shows an error whose back link reopens this list's
		// archive.
		if (mail == null) {
			request.setAttribute("errorMessage", Label.NOT_FOUND_MAIL);
			request.setAttribute("errorBackto", "ListArchivePage.class?postAccount=" + account 
					+ "&" + "domain" + "=" + domain);
			errorPage.service(request, response);
			return;
		}
		DataByteOutputStream out = new DataByteOutputStream(3200);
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
		out.printnwl("</head>");
		out.printnwl("<body>");
		out.printnwl("<div class='container'>");
		out.printnwl("<form method='POST' action='ListArchivePage.class'>");
		out.printnwl("<input type='hidden' name='postAccount' value='" + escapeHtml(account) + "'>");
		out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(domain) + "'>");
		// Echoing beginIndex lets Back (button11) bring printPage up on the page the mail was
		// picked from.
		out.printnwl("<input type='hidden' name='" + FM_BEGIN_INDEX + "' value='" + escapeHtml(beginIndex) + "'>");
		out.printnwl("<input type='hidden' name='backTo' value='ListArchivePage.class'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td>");
		out.printnwl("<input type='submit' name='button11' value='" + Label.BACK + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td>");
		out.printnwl("<textarea id='ml-log' readonly>");
		String line = null;
		// Each line is escaped so mail text cannot close the textarea or add markup; the loop runs
		// until readLine returns null.
		while((line = mail.readLine()) != null) {
			out.printnwl(escapeHtml(line));
		}
		mail.close();
		out.printnwl("</textarea>");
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
	 * Escape characters that have a meaning in HTML text and attribute values
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// & is replaced first; done later, it would also rewrite the entities made by the other
		// replacements, e.g. '<' would end up as &amp;lt;. Double quotes stay as they are, and
		// every attribute this class writes is single-quoted. A null input gives null.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}
	
	/**
	 * Removes each ticked mail by its absolute index, then redraws the page at the same start,
	 * which still comes from the posted beginIndex field. With nothing ticked, the page is just
	 * redrawn.
	 */
	private void removeIndex(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		//get ListContext
		KiriumConfig config = request.getKiriumConfig();
		ListContext listContext = config.getListContext();
		//get mailing list information
		String account = request.getParameter("postAccount");
		String domain = request.getParameter("domain");
		ListInfo listInfo = listContext.getListInfo(account, domain);
		//get mail index
		String[] strIndexes = request.getParameterValues("index");
		if (strIndexes == null || strIndexes.length == 0) {
			printPage(request, response);
			return;
		}
		for (int i = 0; i < strIndexes.length; i++) {
			int index = Toolkit.atoi(strIndexes[i], 1);
			listInfo.removeMail(index);
		}
		printPage(request, response);
		return;
	}
	
	private void back(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		listPage.service(request, response);
	}
	
	private void prev(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		int index = Toolkit.atoi(request.getParameter(FM_BEGIN_INDEX), 1);
		// Steps back one page and clamps at 1, e.g. a start of 150 gives 50, while a start of 50
		// gives -50 and is clamped to 1.
		index -= DISP_COUNT;
		if (index <= 0) {
			index = 1;
		}
		// The attribute is needed because the posted beginIndex parameter still holds the old
		// start; printPage prefers the attribute.
		request.setAttribute(FM_BEGIN_INDEX, Integer.toString(index));
		printPage(request, response);
	}
	
	private void next(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		int index = Toolkit.atoi(request.getParameter(FM_BEGIN_INDEX), 1);
		// Steps forward one page, e.g. 1 gives 101; printPage offers Next only after a full page.
		index += DISP_COUNT;
		if (index <= 0) {
			index = 1;
		}
		request.setAttribute(FM_BEGIN_INDEX, Integer.toString(index));
		printPage(request, response);
	}
	
	/**
	 * Draws one page of up to 100 rows from beginIndex on, with a checkbox for each enabled
	 * record, the Show, Remove and Back buttons, and Prev and Next where they apply. It checks the
	 * session itself as well.
	 */
	private void printPage(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		//check session
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		//get ListContext
		KiriumConfig config = request.getKiriumConfig();
		ListContext listContext = config.getListContext();
		//get mailing list information
		String account = request.getParameter("postAccount");
		String domain = request.getParameter("domain");
		ListInfo listInfo = listContext.getListInfo(account, domain);
		DataByteOutputStream out = new DataByteOutputStream(9600);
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
		// The inline script and the buttons call isSelected and syncChecked, which this page does
		// not define, so js/toolkit.js must load first.
		out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
		out.printnwl("<script language='JavaScript'>");
		out.printnwl("function confirmRemove(objCheckbox){");
		out.printnwl("  if (isSelected(objCheckbox)) {");
		// When isSelected fails, confirmRemove returns false, and the onClick handler then cancels
		// the submit.
		out.printnwl("    return confirm('" + Label.REMOVE + "');");
		out.printnwl("  }");
		out.printnwl("  return false;");
		out.printnwl("}");
		out.printnwl("</script>");
		out.printnwl("</head>");
		out.printnwl("<body>");
		out.printnwl("<div class='container'>");
		out.printnwl("<form name='form1' method='POST' action='ListArchivePage.class'>");
		out.printnwl("<input type='hidden' name='postAccount' value='" + escapeHtml(account) + "'>");
		out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(domain) + "'>");
		out.printnwl("<input type='hidden' name='backTo' value='ListArchivePage.class'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='4'>");
		out.printnwl("<input type='submit' name='button8' value='" + Label.SHOW
				+ "' onClick='return isSelected(document.form1.index)'>");
		out.printnwl("<input type='submit' name='button9' value='" + Label.REMOVE
				+ "' onClick='return confirmRemove(document.form1.index)'>");
		out.printnwl("<input type='submit' name='button10' value='" + Label.BACK + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='20'>");
		out.printnwl("<input type='checkbox' name='allArchive'"
				+ " onClick='syncChecked(this, document.form1.index)'>");
		out.printnwl("</th>");
		out.printnwl("<th>" + Label.FROM + "</td>");
		out.printnwl("<th>" + Label.SUBJECT + "</td>");
		out.printnwl("<th width='100'>" + Label.POST_DATE + "</th>");
		out.printnwl("</tr>");
		int beginIndex = 1;
		ArrayList indexList = null;
		try {
			// The attribute set by prev or next wins over the posted field, which holds the start
			// of the page the user came from.
			String strBeginIndex = (String)request.getAttribute(FM_BEGIN_INDEX);
			if (strBeginIndex == null) {
				strBeginIndex = request.getParameter(FM_BEGIN_INDEX);
			}
			beginIndex = Toolkit.atoi(strBeginIndex, 1);
			indexList = listInfo.getIndexes(beginIndex, DISP_COUNT);
			// Written into the form so the next post, Show and Remove included, knows which page
			// is showing.
			out.printnwl("<input type='hidden' name='" + FM_BEGIN_INDEX + "' value='" + beginIndex + "'>");
			String from = null;
			String subject = null;
			String date = null;
			int color = 0;
			ListArchiveRecord r = null;
			for (int i = 0; i < indexList.size(); i++) {
				r = (ListArchiveRecord)indexList.get(i);
				out.printnwl("<tr class='" + ((color % 2 == 0) ? "even" : "odd") + "'>");
				color++;
				out.printnwl("<td align='center' width='20'>");
				if (r.isEnabled()) {
					// The value is the record's absolute position, e.g. with beginIndex 101 the
					// third row carries 103; removeIndex and showMailSource use it as it is.
					// Disabled records get no checkbox and cannot be picked.
					out.printnwl("<input type='checkbox' name='index' value='"
							+ (beginIndex + i) + "'>");
				}
				out.printnwl("</td>");
				from = r.getFrom();
				subject = r.getSubject();
				date = r.getDate();
				//encode ">" and "<" tag
				from = from.replaceAll("<", "&lt;");
				from = from.replaceAll(">", "&gt;");
				subject = subject.replaceAll("<", "&lt;");
				subject = subject.replaceAll(">", "&gt;");
				out.printnwl("<td>" + from + "</td>");
				out.printnwl("<td>" + subject + "</td>");
				out.printnwl("<td width='100'>" + date + "</td>");
				out.printnwl("</tr>");
			}
			out.printnwl("<tr>");
			out.printnwl("<td colspan='4' align='right'>");
			// Prev appears from the second page on. Next appears only when a full page of 100 rows
			// came back, so fewer rows mark the last page.
			if (beginIndex > 1) {
				out.printnwl("<input type='submit' name='button12' value='" + Label.PREV + "'>");
			}
			if (indexList.size() >= DISP_COUNT) {
				out.printnwl("<input type='submit' name='button13' value='" + Label.NEXT + "'>");
			} 
			out.printnwl("</td>");
			out.printnwl("</tr>");
		} catch (Exception ex) {
			Kirium.error("ListArchivePage#printPage:", ex);
		} 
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
}
