/*
 * Renders an HTML table of the mailing lists in one domain and dispatches the page's form buttons
 * to create, edit, archive-view, remove and filter actions. service works out the working domain
 * and stores it in the session. Each handler then either forwards to listDetailPage,
 * listArchivePage or timeoutPage, or redraws the table through printPage. printPage sorts the
 * account names by first character with this class's own compare, then uses findBeginIndex binary
 * searches to jump to the runs of accounts matching the selected initial. The session carries the
 * login user, domain and filter choice between requests, while the server-wide default filter is
 * saved through ServerInfo.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ListContext;
import jp.co.bravabex.kirium.ListInfo;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.mail.MailAddress;

import org.xml.sax.SAXException;

/**
 * Acts as its own Comparator so that the same first-character ordering drives both Arrays.sort and
 * Arrays.binarySearch in printPage; the search is only valid because the array was sorted with
 * this same ordering.
 */
public final class ListPage extends Page implements Comparator<String> {

	/**
	 * Session attribute key for the remembered filter, while FM_FILTER_CHAR is the form field
	 * name; service copies the field into the session whenever it is present.
	 */
	private static final String SS_FILTER_CHAR = "jp.co.bravabex.kirium.admin.ListPage#filterChar";
	private static final String FM_FILTER_CHAR = "filterChar";

	/**
	 * First characters grouped under the OTHER filter, searched one by one and shown in this array
	 * order. A name starting with any character not listed here and not A–Z or a–z is listed only
	 * under ALL.
	 */
	private static final String[] signs=new String[]{"!","#","$","%","'","+","-",".",
	                                                 "0","1","2","3","4","5","6","7","8","9",
	                                                 "=","^","_","`",
	                                                 "{","}","~"
	                                                };

	protected ListPage(){}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {

		// The encoding must be set before the first getParameter call, or the parameters would
		// already be decoded with another charset.
		request.setCharacterEncoding(Kirium.PAGECHARSET);
		HttpSession session=request.getSession(false);
		if(session==null){
			timeoutPage.service(request, response);
			return;
		}
		UserInfo loginUserInfo=(UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if(loginUserInfo==null){
			timeoutPage.service(request, response);
			return;
		}

		// Works out the domain. A session domain is kept unless an admin sends a different domain
		// parameter. With no session domain, an admin may take the parameter, otherwise falls back
		// to the server default domain; a non-admin always gets their own domain.
		String domain=(String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
		if(domain==null){
			if(loginUserInfo.isAdmin())
				domain=request.getParameter("domain");
		}else{
			String tmpdomain=request.getParameter("domain");
			// The null check comes after equalsIgnoreCase, which is fine because
			// equalsIgnoreCase(null) returns false; a missing parameter therefore leaves the
			// session domain unchanged.
			if(!domain.equalsIgnoreCase(tmpdomain) && tmpdomain!=null && loginUserInfo.isAdmin())
				domain=tmpdomain;
		}

		KiriumConfig config=request.getKiriumConfig();

		if(domain==null){
			if(loginUserInfo.isAdmin()){
				DomainInfo domainInfo=
					config.getServerContext().
					getDefaultDomainInfo();
				if(domainInfo!=null)
					domain=domainInfo.getName();
			}else{
				domain=loginUserInfo.getDomain();
			}
		}

		// Stored before dispatch because every handler below reads the domain back from the
		// session rather than from the request.
		session.setAttribute("jp.co.bravabex.kirium.admin.Page#domain", domain);

		String filterChar=request.getParameter(FM_FILTER_CHAR);

		// Only a submitted value overwrites the session choice, so a plain redraw keeps the last
		// filter the user picked.
		if(filterChar!=null)
			session.setAttribute(SS_FILTER_CHAR, filterChar);

		try{
			// The first button parameter present wins. button8 is the edit button shown to
			// non-admins and goes to the same handler as button1.
			if(request.getParameter("button0")!=null){
				addList(request, response);
			}else if(request.getParameter("button1")!=null){
				editList(request, response);
			}else if(request.getParameter("button2")!=null){
				showArchive(request, response);
			}else if(request.getParameter("button3")!=null){
				removeList(request, response);
			}else if(request.getParameter("button6")!=null){
				setFilterChar(request, response);
			}else if(request.getParameter("button8")!=null){
				editList(request, response);
			}else{
				printPage(request, response);
			}
		}catch(ParserConfigurationException e){
			throw new ServletException(e);
		}catch(SAXException e){
			throw new ServletException(e);
		}catch(TransformerException e){
			throw new ServletException(e);
		}
	}

	/**
	 * Validates the requested new account; on success it forwards to the detail page to create the
	 * list, otherwise it silently redraws the list.
	 */
	private void addList(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ParserConfigurationException,
		TransformerConfigurationException, SAXException, ServletException {
		KiriumConfig config=request.getKiriumConfig();
		ListContext listContext=config.getListContext();

		String account=request.getParameter("newPostAccount");
		HttpSession session=request.getSession(false);
		if(session==null){
			timeoutPage.service(request, response);
			return;
		}
		String domain=(String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
		// Rejects a missing domain and an empty, blank or invalid account. It also rejects an
		// account whose list already exists under the "-ml" suffix, for example "sales" is checked
		// as "sales-ml".
		if(account==null
		   || domain==null
		   || account.trim().length()==0
		   || (!MailAddress.isValidAccount(account))
		   || listContext.exists(account+"-ml", domain)){
			printPage(request, response);
		}else{
			listDetailPage.service(request, response);
		}
	}

	/**
	 * Forwards to the detail page only when a postAccount was chosen; with no selection the list
	 * is simply redrawn.
	 */
	private void editList(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ParserConfigurationException,
		TransformerConfigurationException, SAXException, ServletException {
		String account=request.getParameter("postAccount");
		if(account==null){
			printPage(request, response);
		}else{
			listDetailPage.service(request, response);
		}
	}

	/**
	 * Same selection check as editList, but forwards to the archive page instead.
	 */
	private void showArchive(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ParserConfigurationException,
		TransformerConfigurationException, SAXException, ServletException {
		String account=request.getParameter("postAccount");
		if(account==null){
			printPage(request, response);
		}else{
			listArchivePage.service(request, response);
		}
	}

	/**
	 * Removes every checked list the user may remove, then redraws the page whatever the outcome.
	 */
	private void removeList(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ParserConfigurationException,
		SAXException, ServletException, TransformerException {
		KiriumConfig config=request.getKiriumConfig();
		ListContext listContext=config.getListContext();

		String[] accounts=request.getParameterValues("postAccount");
		HttpSession session=request.getSession(false);
		if(session==null){
			timeoutPage.service(request, response);
			return;
		}
		String domain=(String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
		UserInfo loginUserInfo=(UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if(accounts!=null && loginUserInfo!=null){
			for(int i=0;i<accounts.length;i++){
				if(accounts[i] != null && domain != null){
					// Non-admins may remove only lists they manage, matching account names
					// case-insensitively; unknown lists and lists managed by someone else are
					// skipped without notice.
					if(!loginUserInfo.isAdmin()){
						ListInfo listInfo=listContext.getListInfo(accounts[i], domain);
						if(listInfo==null || !loginUserInfo.getAccount().equalsIgnoreCase(listInfo.getManager()))
							continue;
					}
					listContext.removeList(accounts[i], domain);
					// Persists after each removal, so lists removed before a failing store call
					// stay removed.
					listContext.store();
				}
			}
		}
		printPage(request, response);
	}

	/**
	 * Saves the current filter value as the server-wide default. printPage uses that default only
	 * for sessions that have no filter of their own.
	 */
	private void setFilterChar(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ParserConfigurationException, SAXException, ServletException, TransformerException{
		HttpSession session=request.getSession(false);
		if(session==null){
			timeoutPage.service(request, response);
			return;
		}

		KiriumConfig config=request.getKiriumConfig();
		ServerContext serverContext=config.getServerContext();
		ServerInfo serverInfo=config.getServerInfo();
		String filterChar=request.getParameter(FM_FILTER_CHAR);
		// Stores the raw parameter, which may be null; printPage turns a null or empty default
		// into ALL.
		serverInfo.setListFilterChar(filterChar);
		serverContext.store();
		printPage(request, response);
	}

	/**
	 * Builds the whole page into an in-memory buffer first, so that Content-Length can be set from
	 * its size before anything is written to the response.
	 */
	private void printPage(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ParserConfigurationException,
		TransformerConfigurationException, SAXException, ServletException {
		HttpSession session=request.getSession(false);
		if(session==null){
			timeoutPage.service(request, response);
			return;
		}
		KiriumConfig config=request.getKiriumConfig();
		ServerContext serverContext=config.getServerContext();
		ListContext listContext=config.getListContext();

		UserInfo loginUserInfo=(UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if(loginUserInfo==null){
			timeoutPage.service(request, response);
			return;
		}
		String account=loginUserInfo.getAccount();
		String domain=(String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
		// Filter precedence: the session value, then the server default, then ALL.
		String filterChar=(String)session.getAttribute(SS_FILTER_CHAR);
		if(filterChar==null){
			ServerInfo serverInfo=config.getServerInfo();
			filterChar=serverInfo.getListFilterChar();
			if(filterChar==null || filterChar.length()==0)filterChar="ALL";
		}

		DataByteOutputStream out=new DataByteOutputStream(12000);
		out.setCharsetName(Kirium.PAGECHARSET);
		out.printnwl("<!DOCTYPE html>");
		out.printnwl("<html>");
		out.printnwl("<head>");
		out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset="+
					 Kirium.PAGECHARSET+"'>");
		out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
		out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
		out.printnwl("<meta http-equiv='Expires' content='Thu, 01 Dec 1994 16:00:00 GMT'>");
		out.printnwl("<meta name='robots' content='noindex,nofollow'>");
		out.printnwl("<meta name='robots' content='noarchive'>");
		out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
		out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
		out.printnwl("<script language='JavaScript'>");
		out.printnwl("function checkValue() {");
		out.printnwl("  if(!isValidAccount(document.form1.newPostAccount.value)){");
		out.printnwl("    alert('"+Label.INVALID_ACCOUNT+"');");
		out.printnwl("    return false;");
		out.printnwl("  }");
		out.printnwl("  return true;");
		out.printnwl("}");
		out.printnwl("function changeDomain() {");
		out.printnwl("  document.form1.submit();");
		out.printnwl("}");
		out.printnwl("function editByLink(account) {");
		out.printnwl("  setChecked(document.form1.account, false);");
		out.printnwl("  o=document.createElement('input');");
		out.printnwl("  o.setAttribute('type', 'hidden');");
		out.printnwl("  o.name ='postAccount';");
		out.printnwl("  o.checked ='true';");
		out.printnwl("  o.value=account;");
		out.printnwl("  document.form1.appendChild(o);");
		out.printnwl("  document.form1.button1.click();");
		out.printnwl("}");
		out.printnwl("function confirmRemove(objCheckbox) {");
		out.printnwl("  if (isSelected(objCheckbox)) {");
		out.printnwl("    return confirm('"+Label.CONFIRM_REMOVE+"');");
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
		out.printnwl("<form name='form1' method='POST' action='ListPage.class'>");
		out.printnwl("<input type='hidden' name='backTo' value='ListPage.class'>");

		String[] accounts=listContext.listAccounts(domain);
		// Orders by first character only. Arrays.sort on objects is stable, so names sharing an
		// initial keep the order listAccounts returned; uppercase initials sort before lowercase
		// ones by char value.
		Arrays.sort(accounts, this);
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='8'>");
		// Admins get the create field, domain selector, action buttons and filter selector.
		// Non-admins get only Edit and Log plus a hidden field that resubmits the current domain.
		if(loginUserInfo.isAdmin()){
			out.printnwl(Label.ACCOUNT);
			out.printnwl("<input type='text' size='20' name='newPostAccount"+
						 "' maxLength='15' value=''>-ml");
			out.printnwl("@");
			String[] domains=serverContext.listDomainNames();
			out.printnwl("<select name='domain' onChange='changeDomain()'>");
			if(domains != null){
				for(int i=0;i<domains.length;i++){
					out.print("<option value='");
					out.print(domains[i]);
					out.print("'");
					if(domains[i].equalsIgnoreCase(domain))
						out.print(" selected");
					out.print(">");
					out.print(domains[i]);
					out.printnwl("</option>");
				}
			}
			out.printnwl("</select>");
			out.printnwl("<input type='submit' name='button0"+
						 "' value='"+Label.CREATE+
						 "' onClick='return checkValue()'>");
			out.printnwl("<input type='submit' name='button1"+
						 "' value='"+Label.EDIT+
						 "' onClick='return isSelected(document.form1.postAccount"+
						 ")'>");
			out.printnwl("<input type='submit' name='button2"+
						 "' value='"+Label.LOG+
						 "' onClick='return isSelected(document.form1.postAccount"+
						 ")'>");
			out.printnwl("<input type='submit' name='button3"+
						 "' value='"+Label.REMOVE+
						 "' onClick='return confirmRemove(document.form1.postAccount"+
						 ")'>");
			out.printnwl("</td>");
			out.printnwl("<td align='right'>");
			if(loginUserInfo.isAdmin()){
				out.printnwl("<button type='submit' name='button6'>");
				out.printnwl("<img class='icon' src='images/pin.gif'>");
				out.printnwl("</button>");
			}
			out.printnwl("<select name='"+FM_FILTER_CHAR+"' onChange='filtering()'>");
			// Offers A to Z in uppercase only; the lowercase run is found separately when the
			// table is built.
			for(char c='A';c<'A'+26;c++){
				String firstChar=Character.toString(c);
				out.print("<option value='");
				out.print(firstChar);
				out.print("'");
				if(firstChar.equals(filterChar))
					out.print(" selected");
				out.print(">");
				out.print(firstChar);
				out.printnwl("</option>");
			}
			out.printnwl(
						 "<option "
						 +(filterChar.equals("OTHER")?"selected ":"")
						 +"value='OTHER"
						 +"'>"
						 +Label.OTHER
						 +"</option>");
			out.printnwl(
						 "<option "
						 +(filterChar.equals("ALL")?"selected ":"")
						 +"value='ALL"
						 +"'>"
						 +Label.ALL
						 +"</option>");
			out.printnwl("</select>");
			out.printnwl("</td>");
		}else{
			out.printnwl("<input type='submit' name='button8"+
						 "' value='"+Label.EDIT+"'>");
			out.printnwl("<input type='submit' name='button2"+
						 "' value='"+Label.LOG+"'>");
			out.printnwl("<input type='hidden' name='domain"
						 +"' value='"+escapeHtml(domain)+"'>");
			out.printnwl("</td>");
			out.printnwl("<td></td>");
		}
		out.printnwl("</tr>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='1%'><input type='checkbox' name='allList' "
					 +"onClick='syncChecked(this, document.form1.postAccount)'></th>");
		out.printnwl("<th width='1%'>No.</th>");
		out.printnwl("<th width='43%'>"+Label.NAME+"</th>");
		out.printnwl("<th width='50%'>"+Label.POST_ADDR+"</th>");
		out.printnwl("<th width='1%'>"+Label.MANAGER+"</th>");
		out.printnwl("<th width='1%'>"+Label.MEMBER_COUNT+"</th>");
		out.printnwl("<th width='1%'>"+Label.POST_COUNT+"</th>");
		out.printnwl("<th width='1%'>"+Label.POST_BROWSE+"</th>");
		out.printnwl("<th width='1%'>"+Label.SUBSCRIBE_UNSUBSCRIBE+"</th>");
		out.printnwl("</tr>");

		// Each filter becomes a list of start positions in the sorted array. ALL scans once from
		// 0. OTHER searches for each sign. A letter, for example "B", searches for both "B" and
		// "b".
		int[] beginIndexes;
		int filterType;
		String lowerFilterChar=null;
		if(filterChar.equals("ALL")){
			beginIndexes=new int[]{0};
			filterType=0;
		}else if(filterChar.equals("OTHER")){
			beginIndexes=new int[signs.length];
			for(int i=0;i<beginIndexes.length;i++){
				beginIndexes[i]=findBeginIndex(signs[i], accounts);
			}
			filterType=1;
		}else{
			beginIndexes=new int[2];
			lowerFilterChar=filterChar.toLowerCase();
			beginIndexes[0]=findBeginIndex(filterChar, accounts);
			beginIndexes[1]=findBeginIndex(lowerFilterChar, accounts);
			filterType=2;
		}

		// counter numbers only the rows actually printed and keeps running across groups, for
		// example "B" rows 1–2 followed by "b" rows 3–4.
		for(int i=0,counter=1;i<beginIndexes.length;i++){
			int beginIndex=beginIndexes[i];
			// A negative index means no account starts with that character.
			if(beginIndex<0)continue;
			// stop at the first account whose initial no longer matches the filter
			accountLoop:
			for(int j=beginIndex;j<accounts.length;j++){
				// filterType 0 (ALL) never stops early and scans to the end of the array. Types 1
				// and 2 compare the current initial with the sign, or with the upper or lower
				// letter for group 0 or 1.
				switch(filterType){
				case 1:
					{
						String s=accounts[j].substring(0,1);
						if(!s.equals(signs[i]))
							break accountLoop;
						break;
					}
				case 2:
					{
						String s=accounts[j].substring(0,1);
						if(!s.equals(i==0?filterChar:lowerFilterChar))
							break accountLoop;
						break;
					}
				default:
					break;
				}
				// Rows are filtered for visibility after the range check. Non-admins see only
				// lists whose manager equals their account case-insensitively, but skipped rows do
				// not end the run.
				ListInfo listInfo=listContext.getListInfo(accounts[j], domain);
				String manager=listInfo.getManager();
				if(!(account.equalsIgnoreCase(manager)
					 || loginUserInfo.isAdmin()))
					continue;
				// Stripe colour follows the array index j, not the printed counter, so hidden rows
				// can make two visible rows share a colour.
				if(j%2==0)
					out.printnwl("<tr class='even'>");
				else
					out.printnwl("<tr class='odd'>");
				out.print("<td align='center'>");
				out.print(
						  "<input type='checkbox' name='postAccount"
						  +"' value='"+accounts[j]
						  +"'>");
				out.printnwl("</td>");
				out.print("<td align='center'>");
				out.print(Integer.toString(counter++));
				out.printnwl("</td>");
				out.print("<td>");
				// Clicking the name calls editByLink, which clears the checkboxes, posts this
				// account alone and presses button1.
				out.print(
						  "<a href='javascript:void(0)'"
						  +" onclick='editByLink(\""+accounts[j]+"\")'>"
						  +escapeHtml(listInfo.getName())+"</a>");
				out.printnwl("</td>");
				out.printnwl("<td>"+MailAddress.join(accounts[j],domain)+"</td>");
				out.printnwl("<td>"+
							 escapeHtml(listInfo.getManager())
							 +"</td>");
				out.printnwl("<td align='center'>"+listInfo.getMemberCount()+"</td>");
				out.printnwl("<td align='center'>"+listInfo.getIndex()+"</td>");
				out.print("<td align='center'>");
				if(listInfo.isOpenPost())
					out.print("public");
				else
					out.print("private");
				out.print("/");
				if(listInfo.isOpenRead())
					out.print("public");
				else
					out.print("private");
				out.printnwl("</td>");
				out.print("<td align='center'>");
				if(listInfo.isAutoEntry())
					out.print(Label.AUTO);
				else
					out.print(Label.MANUAL);
				out.printnwl("</td>");
				out.printnwl("</tr>");
			}
		}
		out.printnwl("</table>");
		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
		out.flush();
		out.close();

		// Headers are set only after the buffer is complete, because the length comes from
		// out.size().
		response.setContentType("text/html; charset="+Kirium.PAGECHARSET);
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream bout=response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}

	/**
	 * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b"; null is
	 * returned unchanged.
	 */
	private static String escapeHtml(String s){
		if(s==null)return null;
		StringBuilder sb=new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char c=s.charAt(i);
			switch(c){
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

	/**
	 * Returns the first index in the sorted array whose initial equals that of firstChar, or a
	 * negative value when none match. binarySearch may land anywhere inside the run, so the loop
	 * walks back while the initial still matches. For example, in ["abc","bob","bx","by"], a hit
	 * at 2 for "b" steps back to 1, then stops at "abc".
	 */
	private int findBeginIndex(String firstChar, String[] accounts){
		int index = Arrays.binarySearch(accounts, firstChar, this);
		// For a negative search result the loop starts below zero and does not run, so the
		// negative value is returned as is.
		for(int i = index -1;i>=0;i--){
			char c1 = firstChar.charAt(0);
			char c2 = accounts[i].charAt(0);
			if(c1 != c2){
				break;
			}
			index --;
		}
		return index;
	}

	@Override
	public int compare(String s1, String s2) {
		char c1 = s1.charAt(0);
		char c2 = s2.charAt(0);
		if(c1 > c2)	return 1;
		if(c1 == c2) return 0;
		return -1;
	}

}
