/*
 * Serves the member administration screen of one mailing list. service checks for a session, a
 * logged-in user and the user's right to manage the requested list, then picks an action from
 * which submit button was posted: remove, back to the detail page, previous page, next page, or a
 * plain render. Every action that stays on this page ends in printPage. printPage reads a start
 * record ID and a direction from request attributes set by the caller, or from the posted form,
 * and fetches up to DISP_COUNT members. The form carries postAccount, domain and the first and
 * last shown record IDs back in hidden fields, so the next POST can continue from that range.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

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
import jp.co.bravabex.util.Toolkit;

/**
 * このクラスは、メーリングリストのメンバー管理ページを表現します。
 */
public final class ListMemberPage extends Page {

	/**
	 * 画面に表示するメンバーの個数
	 */
	private static final int DISP_COUNT = 100;

	// フォーム要素
	/**
	 * ボタンの押下状態(次へ／前へ)
	 */
	private static final String FM_ORDER = "order";
	/**
	 * ボタンの押下状態(次へ)
	 */
	private static final String FM_ORDER_NEXT = "next";
	/**
	 * ボタンの押下状態(前へ)
	 */
	private static final String FM_ORDER_PREV = "prev";
	/**
	 * メンバーの始めのレコードID
	 */
	private static final String FM_BEGIN_INDEX = "beginIndex";
	/**
	 * メンバーの終わりのレコードID
	 */
	private static final String FM_END_INDEX = "endIndex";
	
	/**
	 * 新しいメーリングリスト・サービス・ローカル管理ページを作成します。
	 */
	protected ListMemberPage() {
		// 何もしない
	}
	
	/**
	 * 本サーブレットが呼び出されたときにサーブレット・コンテナによって呼び出されます。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		// リクエストのキャラクタセットをページのキャラクタセットに設定する。
		request.setCharacterEncoding(Kirium.PAGECHARSET);
		
		// 既存セッションを取得する。既存セッションが無い場合、処理を終了する。
		HttpSession session = request.getSession(false);
		// Without an existing session there is no login to check, so the timeout page is shown
		// instead.
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		
		KiriumConfig config = request.getKiriumConfig();

		// メーリングリスト・サービスを取得する。
		ListContext listContext = config.getListContext();
		
		// セッションにログイン情報が無い場合、タイムアウトページへ遷移する。(不正なアクセス)
		UserInfo loginUserInfo = (UserInfo) session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		// The login user is read from the session key that the admin pages share; if it is absent,
		// the user is treated as not logged in.
		if (loginUserInfo == null) {
			timeoutPage.service(request, response);
			return;
		}
		
		// 該当のメーリングリストが存在しないか、一般ユーザが管理していない場合、エラーページに戻す。
		String account = request.getParameter("postAccount");
		String domain = request.getParameter("domain");
		// Because && binds tighter than ||, this reads: the list is missing, OR (the user is not
		// admin AND not (same domain AND the account equals the list manager)). Admins pass for
		// any existing list, and a non-admin passes only when both checks match, ignoring case.
		// exists is tested first and || short-circuits, so getListInfo is only called for a list
		// that exists.
		if (listContext.exists(account, domain) == false || !loginUserInfo.isAdmin()
				&& !(loginUserInfo.getDomain().equalsIgnoreCase(domain)
				&& loginUserInfo.getAccount().equalsIgnoreCase(listContext.getListInfo(account, domain).getManager()))) {
			// The error page reads these two attributes for its message and its return target.
			request.setAttribute("errorMessage", Label.NOT_FOUND_ML);
			request.setAttribute("errorBackto", "ListPage.class");
			errorPage.service(request, response);
			return;
		}
		
		// 処理を分岐する。
		if (request.getParameter("button2") != null) {
			// The first button parameter present wins, in this order: button2 removes, button3
			// goes back, button4 pages back and button5 pages forward.
			removeMember(request, response);
		} else if (request.getParameter("button3") != null) {
			back(request, response);
		} else if (request.getParameter("button4") != null) {
			prev(request, response);
		} else if (request.getParameter("button5") != null) {
			next(request, response);
		} else {
			// With no button, for example on arrival from another page, the posted beginIndex is
			// used if present, else atol's default of 1.
			printPage(request, response);
		}
	}

	/**
	 * メーリングリストからメンバーを削除する。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	private void removeMember(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		KiriumConfig config = request.getKiriumConfig();
		
		// メーリングリスト・サービスを取得する。
		ListContext listContext = config.getListContext();
		
		// メーリングリストに紐付くメンバーを取得する。
		String account = request.getParameter("postAccount");
		String domain = request.getParameter("domain");
		ListInfo listInfo = listContext.getListInfo(account, domain);
		
		// 削除対象のメンバーのレコードIDを取得する。
		String[] indexes = request.getParameterValues("index");
		// No checked boxes means no index values, so the page is just redisplayed; confirmRemove
		// in the page normally stops this submit on the client.
		if (indexes == null) {
			printPage(request, response);
			return;
		}
		
		// メンバーを削除する。
		for (int i=0; i<indexes.length; i++) {
			// Values that atoi cannot parse become -1 and are skipped; the others are passed on as
			// record IDs.
			int index = Toolkit.atoi(indexes[i], -1);
			if (index != -1) {
				listInfo.removeMember(index);
			}
		}
		
		// 削除後、リストの第１ページを表示する。
		request.setAttribute(ListMemberPage.FM_BEGIN_INDEX, Integer.toString(1));
		request.setAttribute(ListMemberPage.FM_ORDER, ListMemberPage.FM_ORDER_NEXT);
		printPage(request, response);
	}

	/**
	 * 一つ前の画面に戻る。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	private void back(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The detail page gets the same request, which still carries postAccount and domain.
		listDetailPage.service(request, response);
	}

	/**
	 * メンバー一覧の前のページを表示する。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	private void prev(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The first shown ID minus one becomes the start of a backward fetch. For example, if rows
		// 201 to 300 are shown, the fetch goes back from 200. A missing or first-position value
		// gives 0, which is clamped to 1.
		int index = Toolkit.atoi(request.getParameter(ListMemberPage.FM_BEGIN_INDEX), 1);
		index = index - 1;
		if (index <= 0) {
			index = 1;
		}
		request.setAttribute(ListMemberPage.FM_BEGIN_INDEX, Integer.toString(index));
		request.setAttribute(ListMemberPage.FM_ORDER, ListMemberPage.FM_ORDER_PREV);
		printPage(request, response);
	}

	/**
	 * メンバー一覧の次のページを表示する。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	 */
	private void next(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The last shown ID plus one becomes the start of a forward fetch. For example, endIndex
		// 300 gives 301.
		int index = Toolkit.atoi(request.getParameter(ListMemberPage.FM_END_INDEX), 1);
		index = index + 1;
		request.setAttribute(ListMemberPage.FM_BEGIN_INDEX, Integer.toString(index));
		request.setAttribute(ListMemberPage.FM_ORDER, ListMemberPage.FM_ORDER_NEXT);
		printPage(request, response);
	}

	/**
	 * メーリングリスト・メンバーを管理するページを出力します。
	 * @param request  リクエスト・データが格納された HttpServletRequest オブジェクト
	 * @param response レスポンス・データが格納された HttpServletResponse オブジェクト
	 * @exception IOException サーブレットが HTTP GET、HEAD、PUT、または POST リクエストを処理できない場合
	 * @exception ServletException リクエストの処理で問題が発生した場合
	*/
	private void printPage(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// セッションを取得する。セッションが無い場合、処理を終了する。
		HttpSession session = request.getSession(false);
		// The session is checked again because printPage is reached from several paths, not only
		// through service.
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		
		KiriumConfig config = request.getKiriumConfig();
		
		// メーリングリスト・サービスを取得する。
		ListContext listContext = config.getListContext();

		// メーリングリストに紐付くメンバーを取得する。
		String account = request.getParameter("postAccount");
		String domain = request.getParameter("domain");
		ListInfo listInfo = listContext.getListInfo(account, domain);

		// 可変長データ出力ストリームを作成する。
		DataByteOutputStream out = new DataByteOutputStream(12000);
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
		out.printnwl("function confirmRemove(objCheckbox){");
		out.printnwl("  if (isSelected(objCheckbox)) {");
		out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
		out.printnwl("  }");
		out.printnwl("  return false;");
		out.printnwl("}");
		out.printnwl("</script>");
		out.printnwl("</head>");
		out.printnwl("<body>");
		out.printnwl("<div class='container'>");
		out.printnwl("<form name='form1' method='POST' action='ListMemberPage.class'>");
		// account and domain come straight from request parameters and are echoed into quoted
		// attributes, so they pass through escapeAttribute.
		out.printnwl("<input type='hidden' name='postAccount' value='" + escapeAttribute(account) + "'>");
		out.printnwl("<input type='hidden' name='domain' value='" + escapeAttribute(domain) + "'>");
		out.printnwl("<input type='hidden' name='backTo' value='ListDetailPage.class'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='6'>");
		// confirmRemove gets the checkbox group named index; when it returns false, the browser
		// cancels the submit.
		out.printnwl("<input type='submit' name='button2' value='" + Label.REMOVE + "' onClick='return confirmRemove(document.form1.index)'>");
		out.printnwl("<input type='submit' name='button3' value='" + Label.BACK + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='20'></th>");
		out.printnwl("<th>" + Label.MAIL_ADDR + "</th>");
		out.printnwl("<th>" + Label.PERMISSION + "</th>");
		out.printnwl("<th width='20'></th>");
		out.printnwl("<th>" + Label.MAIL_ADDR + "</th>");
		out.printnwl("<th>" + Label.PERMISSION + "</th>");
		out.printnwl("</tr>");
		
		long beginIndex = 1;
		long endIndex = 1;
		long minIndex = 1;
		ArrayList memberList = null;
		
		// An attribute set by removeMember, prev or next overrides the posted form value, so each
		// action decides where the listing starts.
		String strBeginIndex = (String)request.getAttribute(ListMemberPage.FM_BEGIN_INDEX);
		if (strBeginIndex == null) {
			strBeginIndex = request.getParameter(ListMemberPage.FM_BEGIN_INDEX);
		}
		beginIndex = Toolkit.atol(strBeginIndex, 1L);
		// order exists only as an attribute; a null value, as on a plain render, means a forward
		// fetch.
		String order = (String)request.getAttribute(ListMemberPage.FM_ORDER);
		try {
			long memberCount = listInfo.getMemberCount();
			if (order == null || order.equals(ListMemberPage.FM_ORDER_NEXT)) {
				memberList = listInfo.getNextMembers(beginIndex, ListMemberPage.DISP_COUNT);
			} else {
				// The backward fetch is reversed so the rows appear in the same direction as a
				// forward fetch.
				memberList = listInfo.getPrevMembers(beginIndex, ListMemberPage.DISP_COUNT);
				Collections.reverse(memberList);
			}
			int count = memberList.size();
			if (count != 0) {
				// The first and last fetched records define the shown range; these IDs go into
				// hidden fields for the next prev or next request.
				MemberRecord r0 = (MemberRecord)memberList.get(0);
				MemberRecord r1 = (MemberRecord)memberList.get(count-1);
				beginIndex = r0.getIndex();
				endIndex = r1.getIndex();
				out.printnwl("<input type='hidden' name='" + ListMemberPage.FM_BEGIN_INDEX + "' value='" + beginIndex + "'>");
				out.printnwl("<input type='hidden' name='" + ListMemberPage.FM_END_INDEX + "' value='" + endIndex + "'>");
				// minIndex is the ID of the first member in the whole list, found by fetching one
				// member forward from 1. It decides whether a previous button is needed.
				ArrayList tempList = listInfo.getNextMembers(1L, 1);
				MemberRecord mr = (MemberRecord)tempList.get(0);
				minIndex = mr.getIndex();
			}
			String addr = null;
			String attr = null;
			int color = 0;
			MemberRecord r = null;
			// Each row shows two members: the body handles index i and, through ++i, index i+1.
			// For example, with count 5, the rows hold 0–1, 2–3, and 4 followed by three empty
			// cells.
			for (int i=0; i<count; i++) {
				r = (MemberRecord)memberList.get(i);
				// The even/odd class alternates per table row, not per member.
				out.printnwl("<tr class='" + (color%2 == 0 ? "even" : "odd") + "'>");
				color++;
				
				// 1件目
				out.printnwl("<td align='center' width='20'>");
				out.printnwl("<input type='checkbox' name='index' value='" + r.getIndex() + "'>");
				out.printnwl("</td>");
				addr = r.getMailAddress();
				addr = addr.replaceAll("<", "&lt;");
				addr = addr.replaceAll(">", "&gt;");
				out.printnwl("<td>" + addr + "</td>");
				attr = r.getAttribute();
				// "rw" is replaced before the single letters, so a read-write member gets one
				// combined label rather than separate post and subscription labels.
				attr = attr.replaceAll("rw", Label.POST_SUBSCRIPTION);
				attr = attr.replaceAll("w", Label.POST);
				attr = attr.replaceAll("r", Label.SUBSCRIPTION);
				attr = attr.replaceAll("d", Label.DEFAULT);
				out.printnwl("<td>" + attr + "</td>");
				
				// 2件目
				if (++i < count) {
					r = (MemberRecord)memberList.get(i);
					out.printnwl("<td align='center' width='20'>");
					out.printnwl("<input type='checkbox' name='index' value='" + r.getIndex() + "'>");
					out.printnwl("</td>");
					addr = r.getMailAddress();
					addr = addr.replaceAll("<", "&lt;");
					addr = addr.replaceAll(">", "&gt;");
					out.println("<td>" + addr + "</td>");
					attr = r.getAttribute();
					attr = attr.replaceAll("rw", Label.POST_SUBSCRIPTION);
					attr = attr.replaceAll("w", Label.POST);
					attr = attr.replaceAll("r", Label.SUBSCRIPTION);
					attr = attr.replaceAll("d", Label.DEFAULT);
					out.printnwl("<td>" + attr + "</td>");
				} else {
					out.printnwl("<td width='20'></td><td></td><td></td>");
				}
				out.printnwl("</tr>");
			}
			out.printnwl("<tr>");
			out.printnwl("<td colspan='6' align='right'>&nbsp;");
			// Previous is offered only when the list is not empty and the first shown ID is past
			// the list's first ID. For example, minIndex 1 and beginIndex 101 shows the button.
			if (memberCount != 0 && beginIndex > minIndex) {
				out.printnwl("<input type='submit' name='button4' value='" + Label.PREV + "'>");
			}
			// Next is offered only if probing for one member after the last shown ID finds one.
			// With no rows, endIndex stays 1, so the probe starts at 2.
			if ((listInfo.getNextMembers(endIndex + 1, 1).size() > 0)) {
				out.printnwl("<input type='submit' name='button5' value='" + Label.NEXT + "'>");
			}
		} catch (Exception e) {
			// Any failure while reading members is only logged, and the page is still closed and
			// sent with whatever rows were already written.
			Kirium.error("ListMemberPage#printPage:", e);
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

		// Headers are set after the body is complete, so Content-Length matches the buffered byte
		// count exactly.
		response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream bout = response.getOutputStream();
		// The buffered page is written in one call and then flushed.
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}

	/**
	 * HTML属性値として出力する文字列をエスケープします。
	 * @param value 文字列
	 * @return エスケープした文字列
	 */
	private static String escapeAttribute(String value) {
		// A null value is written as an empty attribute value.
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// &, <, >, " and ' are all escaped, so a value cannot end the single-quoted attributes
			// this page uses or start new markup.
			switch (c) {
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
}
