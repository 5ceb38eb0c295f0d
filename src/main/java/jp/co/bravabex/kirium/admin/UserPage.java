/*
 * Serves the administrator's account list for one mail domain: it checks that the session belongs
 * to an admin, settles which domain and first-letter filter apply, then acts on whichever submit
 * button the form sent. Edit and create hand the request to userDetailPage and batch to
 * userBatchPage, while removal and filter saving change stored user or server data and then redraw
 * the list. The chosen domain and filter travel between requests as session attributes. printPage
 * renders the list into a memory buffer and sends it in one write, sorting and locating accounts
 * with this class's own first-character comparison.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ListContext;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.mail.MailAddress;

/**
 * アカウントページ
 *
 */
public final class UserPage extends Page implements Comparator<String> {

	/**
	 * Session key for this login's filter choice; printPage reads it before falling back to the
	 * server-wide default.
	 */
	private final static String SS_FILTER_CHAR = UserPage.class.getName() + "#filterChar";

	/**
	 * Protected constructor
	 */
	protected UserPage() {
		super();
	}

	/**
	 * Every request needs an existing session whose login user is an admin; otherwise the timeout
	 * page answers and nothing else runs.
	 */
	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		request.setCharacterEncoding(Kirium.PAGECHARSET);

		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if (loginUserInfo == null || !loginUserInfo.isAdmin()) {
			timeoutPage.service(request, response);
			return;
		}

		KiriumConfig config = request.getKiriumConfig();
		ServerContext serverContext = config.getServerContext();

		String domain = null;

		// The session domain wins unless the request names a different, non-null domain (session
		// x, parameter y gives y). A missing or unknown result, or "administrator", falls back to
		// the default domain when one exists.
		domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
		//ドメイン指定なし
		if (domain == null) {
			//パラメータにあれば採用
			domain = request.getParameter("domain");
		} else {
			//パラメータにドメイン指定あり
			String tmpdomain = request.getParameter("domain");
			if (!domain.equalsIgnoreCase(tmpdomain) && tmpdomain != null) {
				domain = tmpdomain;
			}
		}
		//パラメータにも指定なし、または無効なドメイン
		if (domain == null || !serverContext.exists(domain) || domain.equalsIgnoreCase("administrator")) {
			//デフォルトドメイン
			DomainInfo domainInfo = serverContext.getDefaultDomainInfo();
			// With no default domain the value is left as it was, so it may still be null or
			// unknown when it is saved to the session.
			if (domainInfo != null) {
				domain = domainInfo.getName();
			}
		}
		//ドメイン更新
		session.setAttribute("jp.co.bravabex.kirium.admin.Page#domain", domain);

		//フィルタ文字
		String filterChar = request.getParameter("filterChar");
		// A stored filter is replaced only when one is sent, so plain navigation keeps the last
		// chosen letter.
		if (filterChar != null) {
			session.setAttribute(SS_FILTER_CHAR, filterChar);
		}

		// The buttons are tested in this order and the first one present wins. button0 is the
		// administrator's own Edit button and button6 is the pin that saves the filter as the
		// default; anything else just redraws the list.
		try {
			if (request.getParameter("button0") != null) {
				editUser(request, response, true);
			} else if (request.getParameter("button1") != null) {
				addPerformed(request, response);
			} else if (request.getParameter("button2") != null) {
				editUser(request, response, false);
			} else if (request.getParameter("button3") != null) {
				removeUser(request, response);
			} else if (request.getParameter("button4") != null) {
				userBatchPage.service(request, response);
			} else if (request.getParameter("button6") != null) {
				setFilterChar(request, response);
			} else {	//ディフォルト
				printPage(request, response);
			}
		} catch (ParserConfigurationException e) {
			// removeUser and setFilterChar declare these XML exceptions; they are rethrown wrapped
			// so that service keeps its servlet signature.
			throw new ServletException(e);
		} catch (TransformerException e) {
			throw new ServletException(e);
		}

	}

	/**
	 * button0 passes isAdmin true and always targets the fixed administrator account. button2 uses
	 * the checked or link-added account parameter; with none, the list is just redrawn.
	 * userDetailPage receives the unchanged request.
	 */
	private void editUser(HttpServletRequest request, HttpServletResponse response, boolean isAdmin) throws IOException, ServletException {
		String account = null;
		if (isAdmin) {
			account = "administrator";
		} else {
			account = request.getParameter("account");
		}
		if (account == null) {
			printPage(request, response);
		} else {
			userDetailPage.service(request, response);
		}
	}

	/**
	 * 追加
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws ServletException
	 */
	private void addPerformed(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		KiriumConfig config = request.getKiriumConfig();
		UserContext userContext = config.getUserContext();
		ServerInfo serverInfo = config.getServerInfo();

		// newAccount is the name typed into the create field; the domain comes from the session,
		// where service has just stored it.
		String account = request.getParameter("newAccount");
		String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");

		//ユーザ数制限を越えてはいないか
		if (serverInfo.isLimitedLicense() && userContext.getUserCount(domain) >= 3) {
			request.setAttribute("errorBackto", "UserPage.class");
			request.setAttribute("errorMessage", Label.OVER_ACCOUNT);
			errorPage.service(request, response);
			return;
		}
		//アカウント名の有効性チェック
		if (account == null || domain == null) {
			printPage(request, response);
		} else if (account.trim().length() == 0 ||
				account.toLowerCase().endsWith("-ml") ||
				account.equalsIgnoreCase("spam") ||
				account.equalsIgnoreCase("plugin") ||
				account.equalsIgnoreCase("administrator") ||
				account.equalsIgnoreCase("MAILER-DAEMON") ||
				!MailAddress.isValidAccount(account)) {
			// This branch is reached for an empty name, a name ending in "-ml", a reserved name in
			// any case, or one that MailAddress.isValidAccount rejects. The list is redrawn with
			// no message.
			printPage(request, response);
		//すでにアカウントが存在する場合
		} else if (userContext.exists(account, domain)) {
			// An existing account is refused the same silent way, so only a free, valid name goes
			// on to userDetailPage.
			printPage(request, response);
		} else {
			userDetailPage.service(request, response);
		}
	}

	/**
	 * Deletes each checked account that still exists and for which listContext counts no mailing
	 * list; the other names are skipped without notice.
	 */
	private void removeUser(HttpServletRequest request, HttpServletResponse response) throws IOException, ParserConfigurationException, ServletException, TransformerException {

		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		KiriumConfig config = request.getKiriumConfig();
		UserContext userContext = config.getUserContext();
		ListContext listContext = config.getListContext();

		String[] accounts = request.getParameterValues("account");
		String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");

		// Each account is checked on its own, so one skipped name does not stop the rest from
		// being removed.
		for (int i = 0; i < accounts.length; i++) {
			//本当に存在するアカウントのみ削除
			UserInfo userInfo = userContext.getUserInfo(accounts[i], domain);
			if (userInfo != null) {
				//メーリングリストは削除させない
				if (listContext.countList(accounts[i], domain) == 0) {
					userContext.removeUser(userInfo);
				}
			}
		}
		// The store happens once after the loop, so all removals are written together before the
		// list is redrawn.
		userContext.store();

		printPage(request, response);

	}


	/**
	 * Saves the current filter letter as the server-wide default in ServerInfo and persists the
	 * server context; service has already put the same value into the session.
	 */
	private void setFilterChar(HttpServletRequest request, HttpServletResponse response) throws IOException, ParserConfigurationException, ServletException, TransformerException {

		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		KiriumConfig config = request.getKiriumConfig();
		ServerContext serverContext = config.getServerContext();
		ServerInfo serverInfo = config.getServerInfo();

		String filterChar = request.getParameter("filterChar");

		serverInfo.setUserFilterChar(filterChar);

		serverContext.store();

		printPage(request, response);

	}

	/**
	 * The whole page is built in memory so that its byte length is known for Content-Length before
	 * anything is sent.
	 */
	private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		KiriumConfig config = request.getKiriumConfig();
		ServerContext serverContext = config.getServerContext();
		UserContext userContext = config.getUserContext();
		ListContext listContext = config.getListContext();

		String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");

		// Filter precedence is the session choice first, then the saved server default, then "ALL"
		// when the default is null or empty.
		String filterChar = (String)session.getAttribute(SS_FILTER_CHAR);
		if (filterChar == null) {
			ServerInfo serverInfo = config.getServerInfo();
			filterChar = serverInfo.getUserFilterChar();
			if (filterChar == null || filterChar.length() == 0) {
				filterChar = "ALL";
			}
		}

		// 12800 is only the starting buffer size; the page is written here first and copied to the
		// response at the end.
		DataByteOutputStream out = new DataByteOutputStream(12800);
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

		out.printnwl("function checkNewAccount() {");
		out.printnwl("  var newAccount = trim(document.form1.newAccount.value);");
		out.printnwl("  if (newAccount.length == 0 || !isValidAccount(newAccount)) {");
		out.printnwl("    alert('" + Label.INVALID_ACCOUNT + "');");
		out.printnwl("    return false;");
		out.printnwl("  }");
		out.printnwl("  return true;");
		out.printnwl("}");

		out.printnwl("function changeDomain() {");
		out.printnwl("  document.form1.submit();");
		out.printnwl("}");

		// editByLink adds a hidden account field holding the clicked name and presses button2, so
		// clicking a name takes the same path as Edit with a checked box.
		out.printnwl("function editByLink(account) {");
		out.printnwl("  setChecked(document.form1.account, false);");
        out.printnwl("  o=document.createElement('input');");
        out.printnwl("  o.setAttribute('type', 'hidden');");
        out.printnwl("  o.name ='account';");
        out.printnwl("  o.checked ='true';");
        out.printnwl("  o.value=account;");
        out.printnwl("  document.form1.appendChild(o);");
		out.printnwl("  document.form1.button2.click();");
		out.printnwl("}");

		out.printnwl("function confirmRemove(objCheckbox) {");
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
		out.printnwl("<form name='form1' method='POST' action='UserPage.class'>");

		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='9'>");
		out.printnwl("<input type='submit' name='button0' value='" + Label.EDIT + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr class='orange'>");
		out.printnwl("<td>" + Label.ADMIN_ACCOUNT + "</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr class='even'>");
		out.printnwl("<td>administrator</td>");
		out.printnwl("</tr>");
		
		out.printnwl("</table>");
		out.printnwl("<br>");
		
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='8'>");
		out.printnwl(Label.ACCOUNT);
		out.printnwl("<input type='text' name='newAccount' maxLength='20' size='25'>");
		out.printnwl("@");
		String[] domains = serverContext.listDomainNames();
		out.printnwl("<select name='domain' onChange='changeDomain()'>");
		// Each domain becomes an option, and the one equal to the session domain (ignoring case)
		// is preselected. Changing it resubmits the form, so service stores the new domain.
		if (domains != null) {
			for (int i = 0; i < domains.length; i++) {
				out.print("<option value='");
				out.print(domains[i]);
				out.print("'");
				if (domains[i].equalsIgnoreCase(domain)) {
					out.print(" selected");
				}
				out.print(">");
				out.print(domains[i]);
				out.printnwl("</option>");
			}
		}
		out.printnwl("</select>");
		out.printnwl("<input type='submit' name='button1' value='" + Label.CREATE + "' onClick='return checkNewAccount()'>");
		out.printnwl("<input type='submit' name='button2' value='" + Label.EDIT + "' onClick='return isSelected(document.form1.account)'>");
		out.printnwl("<input type='submit' name='button3' value='" + Label.REMOVE + "' onClick='return confirmRemove(document.form1.account)'>");
		out.printnwl("<input type='submit' name='button4' value='" + Label.BATCH + "'>");
		out.printnwl("</td>");
		out.printnwl("<td align='right'>");
		out.printnwl("<button type='submit' name='button6'>");
		out.printnwl("<img class='icon' src='images/pin.gif'>");
		out.printnwl("</button>");
		out.printnwl("<select name='filterChar' onChange='filtering()'>");
		// The options run from 'A' to 'Z', because '[' is the character right after 'Z'; OTHER and
		// ALL follow.
		for (char i = 'A'; i < '['; i++) {
			String firstChar = Character.toString(i);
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
		out.printnwl("<option " + (filterChar.equals("OTHER") ? "selected " : "") + "value='OTHER'>" + Label.OTHER + "</option>");
		out.printnwl("<option " + (filterChar.equals("ALL") ? "selected " : "") + "value='ALL'>" + Label.ALL + "</option>");
		out.printnwl("</select>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='1%'><input type='checkbox' name='allAccount' onClick='syncChecked(this, document.form1.account)'></th>");
		out.printnwl("<th width='1%'>No.</th>");
		out.printnwl("<th width='92%'>" + Label.ACCOUNT + "</th>");
		out.printnwl("<th width='1%'>" + Label.MAIL_QUOTA + "(MB)</th>");
		out.printnwl("<th width='1%'>" + Label.FILE_QUOTA + "(MB)</th>");
		out.printnwl("<th width='1%'>" + Label.AUTO_FORWARD + "</th>");
		out.printnwl("<th width='1%'>" + Label.SEND_RESERVE + "</th>");
		out.printnwl("<th width='1%'>" + Label.AUTO_REPLY + "(Byte)</th>");
		out.printnwl("<th width='1%'>" + Label.ML_COUNT + "</th>");
		out.printnwl("</tr>");

		// Sorting compares first characters only, and Arrays.sort on objects is stable. Each first
		// character therefore forms one contiguous block, and accounts inside a block keep their
		// listAccounts order.
		String[] accounts = userContext.listAccounts(domain);
		Arrays.sort(accounts, this);

		// Each filter yields the start indexes of the blocks to print. ALL gives one start at 0
		// that runs to the end, and OTHER gives one per entry in signs. A letter gives two, upper
		// case then lower case, because the comparison is case-sensitive and 'B' and 'b' form
		// separate blocks.
		String lowerFilterChar = null;
		int[] beginIndexes;
		int filterType;
		if (filterChar.equals("ALL")) {
			beginIndexes = new int[] {0};
			filterType = 0;
		} else if (filterChar.equals("OTHER")) {
			beginIndexes = new int[signs.length];
			for (int i = 0; i < beginIndexes.length; i++) {
				beginIndexes[i] = findBeginIndex(signs[i], accounts);
			}
			filterType = 1;
		} else {
			beginIndexes = new int[2];
			lowerFilterChar = filterChar.toLowerCase();
			beginIndexes[0] = findBeginIndex(filterChar, accounts);
			beginIndexes[1] = findBeginIndex(lowerFilterChar, accounts);
			filterType = 2;
		}

		int counter = 1;
		// A negative start means findBeginIndex found no such block, so it is skipped; otherwise
		// rows print until the first account with a different first character. Example: sorted
		// ["Bob","bea","bill","carl"] with filter B prints Bob as No. 1, then bea and bill as No.
		// 2 and 3.
		for (int x = 0 ; x < beginIndexes.length; x++) {
			int beginIndex = beginIndexes[x];
			if (beginIndex >= 0) {
				loop : for (int i = beginIndex; i < accounts.length; i++) {
					switch (filterType) {
					case 0:  //IS ALL
						break;

					case 1:  //IS OTHER
						String s = accounts[i].substring(0, 1);
						if (!s.equals(signs[x])) {
							break loop;
						}
						break;

					case 2:  //IS CHAR
						s = accounts[i].substring(0, 1);
						if (!s.equals(x == 0 ? filterChar : lowerFilterChar)) {
							break loop;
						}
						break;
					}

					//背景色変更
					if (i % 2 == 0) {
						out.printnwl("<tr class='even'>");
					} else {
						out.printnwl("<tr class='odd'>");
					}

					// The escaped name is reused for the checkbox value, the link's script
					// argument and the link text.
					String escapedAccount = escapeHtml(accounts[i]);

					//チェックボックス
					out.print("<td width='20' align='center'>");
					out.print("<input type='checkbox' name='account' value='" + escapedAccount + "'>");
					out.printnwl("</td>");

					//インデックス
					out.print("<td align='center'>");
					out.print(Integer.toString(counter++));
					out.printnwl("</td>");

					// The quota and count columns come from this account's UserInfo. Forward and
					// auto-reply numbers are greyed when the feature is off, and a nonzero mailing
					// list count is shown in bold.
					UserInfo userInfo = userContext.getUserInfo(accounts[i], domain);

					//アカウント
					out.print("<td>");
					out.print("<a href='javascript:void(0)' onClick='editByLink(\"" + escapedAccount + "\")'>" + escapedAccount + "</a>");
					out.printnwl("</td>");

					//メールボックスクオータ
					out.print("<td align='center'>");
					out.print(Integer.toString(userInfo.getMailQuota()));
					out.printnwl("</td>");

					//ファイルクオータ
					out.print("<td align='center'>");
					out.print(Integer.toString(userInfo.getFileQuota()));
					out.printnwl("</td>");

					//自動転送
					out.print("<td align='center'>");
					if (!userInfo.isForward()) {
						out.print("<font color='#9B9B9B'>");
					}
					out.print(Integer.toString(userInfo.getForwardCount()));
					if (!userInfo.isForward()) {
						out.print("</font>");
					}
					out.printnwl("</td>");

					//送信予約
					out.print("<td align='center'>");
					out.print(Integer.toString(userInfo.getTaskCount()));
					out.printnwl("</td>");

					//自動応答
					out.print("<td align='center'>");
					if (!userInfo.isAutoReply()) {
						out.print("<font color='#9B9B9B'>");
					}
					out.print(Long.toString(userInfo.getReplyMessageSize()));
					if (!userInfo.isAutoReply()) {
						out.print("</font>");
					}
					out.printnwl("</td>");

					//メーリングリスト数
					out.print("<td align='center'>");
					int c = listContext.countList(accounts[i], domain);
					if (c != 0) {
						out.print("<strong>");
					}
					out.print(Integer.toString(c));
					if (c != 0) {
						out.print("</strong>");
					}
					out.printnwl("</td>");

					out.printnwl("</tr>");
				}
			}
		}

		out.printnwl("</table>");

		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");

		// The stream is flushed and closed before size() is read, so the declared length matches
		// the bytes written below.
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

	//HTML属性・本文に出力する文字列のエスケープ
	private static String escapeHtml(String s) {
		// "&" is replaced first so the entities added afterwards are not escaped a second time;
		// both quote kinds are covered for use inside attribute values.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Returns the index of the first account whose first character equals firstChar, or a negative
	 * number when none does. binarySearch may land anywhere inside the block, so the loop steps
	 * back while the previous account starts with the same character; for ["a1","b1","b2","b3"], a
	 * hit at 3 ends at 1.
	 */
	private int findBeginIndex(String firstChar, String [] accounts) {
		int index = Arrays.binarySearch(accounts, firstChar, this);
		for (int i = index - 1; i >= 0; i--) {
			char c1 = firstChar.charAt(0);
			char c2 = accounts[i].charAt(0);
			if (c1 != c2) {
				break;
			}
			index--;
		}
		return index;
	}

	//英字以外の先頭文字（「その他」フィルタ用）
	private static final String[] signs = {
		"!", "#", "$", "%", "'", "+", "-", ".",
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
		"=", "^", "_", "`",  "{", "}",  "~"
	};

	//先頭文字のみで比較
	@Override
	public int compare(String s1, String s2) {
		// Orders by first character code only, so "Zed" sorts before "amy" and "bob" equals "ben";
		// the block search and the block printing depend on this.
		char c1 = s1.charAt(0);
		char c2 = s2.charAt(0);
		if (c1 > c2) return 1;
		if (c1 == c2) return 0;
		return -1;
	}

}
