/*
 * Serves the admin form for viewing, creating and editing one mailing list's settings, its list of
 * denied auto-subscribe addresses, and its members. service works out the list's account and
 * domain from the request or the session. It lets a non-admin in only for a list they manage in
 * their own domain, stores account, domain and ListInfo for later steps, and then dispatches on
 * whichever submit-button name arrived. The deny-address list is a working copy kept in the
 * session: it is reloaded when the "first" parameter is absent, changed in place by the add and
 * remove handlers, and written to ListInfo and stored only by apply. printPage renders the whole
 * form into a memory buffer and sends it with no-cache headers; each handler ends in printPage or
 * in another page's service.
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
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.mail.MailAddress;

/**
 * メーリングリスト属性表示・編集
 */
public final class ListDetailPage
  extends Page {

  /**
   * Session key for the working copy of the deny addresses, which has to survive between posts of
   * this form; it carries the class name so it cannot clash with other pages' session attributes.
   */
  private static final String SS_DENY_ADDRESSES
    = "jp.co.bravabex.kirium.admin.ListDetailPage#denyAddresses";

  /**
   * Form field names that printPage writes into the inputs and that apply, addMember and the other
   * handlers read back; renaming one side without the other silently drops that value.
   */
  private static final String FM_LIST_NAME	= "listName";
  private static final String FM_MANAGER	= "manager";
  private static final String FM_IS_OPENPOST	= "isOpenPost";
  private static final String FM_IS_OPENREAD	= "isOpenRead";
  private static final String FM_IS_HTMLPERMITTED
    = "isHtmlPermitted";
  private static final String FM_IS_FILEPERMITTED
    = "isFilePermitted";
  private static final String FM_IS_REERASE	= "isReErase";
  private static final String FM_IS_NUMBERING	= "isNumbering";
  private static final String FM_IS_AUTOENTRY	= "isAutoEntry";
  /**
   * Ids for the two auto-entry radio buttons. Both buttons share the FM_IS_AUTOENTRY name, so only
   * one value ("true" or "false") is submitted, while the distinct ids let each label point at its
   * own button.
   */
  private static final String ID_AUTOENTRY	= "id_autoEntry";
  private static final String ID_MANUALENTRY	= "id_manualEntry";
  private static final String FM_BEGIN_NUMBER	= "beginNumber";
  private static final String FM_REPLYADDR	= "replyAddr";
  private static final String FM_IS_DEFAULTPOST
    = "isDefaultPost";
  private static final String FM_IS_DEFAULTSUBSCRIPTION
    = "isDefaultSubscription";
  private static final String FM_POST_PERMISSION
    = "postPermission";
  private static final String FM_SUBSCRIPTION_PERMISSION
    = "subscriptionAuth";
  private static final String FM_NEW_DENYADDR	= "newDenyAddr";
  private static final String FM_DENY_ADDR	= "denyAddr";
  private static final String FM_MEMBER		= "member";
  /**
   * Request attribute key that passes the ListInfo found in service to printPage, addMember and
   * removeMember within the same request; the value is null while the list does not exist yet.
   */
  private static final String FM_LIST_INFO	= "listInfo";

  protected ListDetailPage() {
  }

  /**
   * リクエストに対する処理
   *
   * @param request リクエスト
   * @param response レスポンス
   */
  @Override
  public final void service(HttpServletRequest request,
			    HttpServletResponse response)
    throws IOException, ServletException {

    // Set before the first getParameter call so form values are decoded with the same charset the
    // page is written in.
    request.setCharacterEncoding(Kirium.PAGECHARSET);

    // getSession(false) never creates a session, so a missing one means the login state is gone
    // and the timeout page is shown instead.
    HttpSession session = request.getSession(false);
    if (session == null) {
      // timeout
      timeoutPage.service(request, response);
      return;
    }

    //
    // コンテキストの取得
    //
    final KiriumConfig config = request.getKiriumConfig();
    final ListContext listContext = config.getListContext();

    //
    // ログインユーザの取得
    //
    final UserInfo loginUserInfo =
      (UserInfo) session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
    if (loginUserInfo == null) {
      // timeout
      timeoutPage.service(request, response);
      return;
    }

    //
    // メーリングリスト情報の取得
    //
    String account = null;
    String domain = null;

    // Account and domain come from one of three sources. For create (button0) the typed account
    // gets "-ml" appended, so "sales" becomes "sales-ml", and the domain comes from the form. For
    // button8 the domain is forced to the login user's domain. Otherwise request values are used,
    // with the session values from the previous request as fallback.
    if (request.getParameter("button0") != null) {
      // 新規作成ボタンから
      account = request.getParameter("newPostAccount") + "-ml";
      domain = request.getParameter("domain");
    }
    else if (request.getParameter("button8") != null) {
      account = request.getParameter("postAccount");
      domain = loginUserInfo.getDomain();
    }
    else {
      // セッションからか、リクエストから
      account = request.getParameter("postAccount");
      if (account == null)
	account = (String) session.getAttribute("jp.co.bravabex.kirium.admin.Page#postAccount");
      domain = request.getParameter("domain");
      if (domain == null)
	domain = (String) session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
    }

    // Admins always pass. Anyone else needs an existing list, the same domain as their own
    // (ignoring case), and must be its manager, so a non-admin cannot open a list that does not
    // exist yet.
    ListInfo listInfo = listContext.getListInfo(account, domain);
    if (!loginUserInfo.isAdmin() && (listInfo == null || !loginUserInfo.getDomain().equalsIgnoreCase(domain)
	|| !loginUserInfo.getAccount().equalsIgnoreCase(listInfo.getManager()))) {
      // 一般ユーザは自ドメインで自分が管理するMLのみ
      timeoutPage.service(request, response);
      return;
    }
    // Saved only after the access check passes; apply and printPage read account and domain from
    // the session, not from the request.
    session.setAttribute("jp.co.bravabex.kirium.admin.Page#postAccount", account);
    session.setAttribute("jp.co.bravabex.kirium.admin.Page#domain", domain);
    // May be null for a new list; printPage uses that null to render the new-list form.
    request.setAttribute(FM_LIST_INFO, listInfo);

    // printPage always posts first=false, so a missing "first" means the page was entered from
    // elsewhere. The session deny list is then reset from the stored list, or emptied for a new
    // list, which discards unsaved edits from an earlier visit. On later posts the session copy is
    // kept, so add and remove edits build up.
    String first = request.getParameter("first");

    if (first == null) {
      if (listInfo != null) {
	try {
	  session.setAttribute(SS_DENY_ADDRESSES,
			       listInfo.getDenyAddrList());
	}
	catch (Exception e) {
	  Kirium.error("ListDetailPage#service:", e);
	}
      }
      else {
	session.setAttribute(SS_DENY_ADDRESSES,
			     new ArrayList<String>());
      }
    }

    //
    // ボタンで処理を分岐
    //
    if (request.getParameter("button0") != null) {	// 作成
      // The first matching button name wins, in the order tested here. Create, button1 and button8
      // only redisplay the form, which already reflects the account, domain and deny list prepared
      // above.
      printPage(request, response);
      return;
    }
    else if (request.getParameter("button1") != null) {
      printPage(request, response);
      return;
    }
    else if (request.getParameter("button2") != null) {	// 一括登録
      listBatchPage.service(request, response);
      return;
    }
    else if (request.getParameter("button6") != null) {	// 保存
      apply(request, response);
      return;
    }
    else if (request.getParameter("button7") != null) {	// 戻る
      back(request, response);
      return;
    }
    else if (request.getParameter("button8") != null) {
      printPage(request, response);
      return;
    }
    else if (request.getParameter("button9") != null) {	// 追加
      addDenyAddr(request, response);
      return;
    }
    else if (request.getParameter("button10") != null) {// 削除
      removeDenyAddr(request, response);
      return;
    }
    else if (request.getParameter("button11") != null) {// 追加
      addMember(request, response);
      return;
    }
    else if (request.getParameter("button12") != null) {// 削除
      removeMember(request, response);
      return;
    }
    else if (request.getParameter("button13") != null) {// 表示
      listMember(request, response);
      return;
    }

    // A request without any known button name, such as the first arrival from the list page, just
    // renders the form.
    printPage(request, response);
  }

  //
  // 保存ボタンが押されたときの処理
  //
  private void apply(HttpServletRequest request,
		     HttpServletResponse response)
    throws IOException, ServletException {

    // Any exception from the lookups, setters or store is logged and answered with the error page
    // instead of the success page.
    try {
      HttpSession session = request.getSession(false);
      if (session == null) {
	// timeout
	timeoutPage.service(request, response);
	return;
      }

      // コンテキストの取得
      final KiriumConfig config = request.getKiriumConfig();
      final ServerInfo serverInfo = config.getServerInfo();
      final ListContext listContext = config.getListContext();

      // メーリングリスト情報の取得
      ArrayList<String> denyAddrList =
	(ArrayList<String>) session.getAttribute(SS_DENY_ADDRESSES);
      String account =
	(String) session.getAttribute("jp.co.bravabex.kirium.admin.Page#postAccount");
      String domain =
	(String) session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");

      //
      // 入力値のチェック
      //
      String listName = request.getParameter(FM_LIST_NAME);
      // Bad input (blank name, no account in the session, no manager, or a non-admin naming
      // someone other than themselves) re-renders the form without saving and without a message.
      if (listName == null || listName.trim().length() == 0) {
	printPage(request, response);
	return;
      }
      if (account == null) {
	printPage(request, response);
	return;
      }
      String manager = request.getParameter(FM_MANAGER);
      UserInfo loginUserInfo =
	(UserInfo) session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
      // && binds tighter than ||, so the input is rejected when manager is null, or when the user
      // is not an admin and the manager differs from their own account.
      if (manager == null || !loginUserInfo.isAdmin() && !manager.equalsIgnoreCase(loginUserInfo.getAccount())) {
	printPage(request, response);
	return;
      }

      //
      // ListInfo の更新
      //
      ListInfo listInfo = listContext.getListInfo(account, domain);
      boolean isNew = false;
      if (listInfo == null) {
	isNew = true;
	listInfo = new ListInfo(account, domain, manager, serverInfo);
      }
      listInfo.setManager(manager);
      String name = request.getParameter(FM_LIST_NAME);
      if (name == null) name = "";
      listInfo.setName(name);
      listInfo.setDenyAddrList(denyAddrList);
      // Each setter gets the raw parameter: "true" from a ticked checkbox, or null because
      // browsers omit unticked boxes.
      listInfo.setDefaultPost(request.getParameter(FM_IS_DEFAULTPOST));
      listInfo.setDefaultRead(
	request.getParameter(FM_IS_DEFAULTSUBSCRIPTION));
      listInfo.setAutoEntry(request.getParameter(FM_IS_AUTOENTRY));
      listInfo.setFilePermitted(request.getParameter(FM_IS_FILEPERMITTED));
      listInfo.setHtmlPermitted(request.getParameter(FM_IS_HTMLPERMITTED));
      listInfo.setReErase(request.getParameter(FM_IS_REERASE));
      listInfo.setNumbering(request.getParameter(FM_IS_NUMBERING));
      // The begin number is taken only when creating. printPage disables that input for existing
      // lists, and disabled inputs are not submitted.
      if (isNew) {
	listInfo.setBeginNumber(request.getParameter(FM_BEGIN_NUMBER));
      }
      // Boolean.valueOf yields true only for "true" (ignoring case); null or any other text gives
      // false.
      boolean replyTo = 
	Boolean.valueOf(request.getParameter(FM_REPLYADDR)).booleanValue();
      listInfo.setReplyToSender(replyTo);
      listInfo.setOpenPost(request.getParameter(FM_IS_OPENPOST));
      listInfo.setOpenRead(request.getParameter(FM_IS_OPENREAD));

      // A new list is added before store so it gets persisted; an existing list is already held by
      // the context, so store alone saves the changes.
      if (isNew) {
	listContext.addList(listInfo);
      }
      listContext.store();
      
      successPage.service(request, response);
    }
    catch (Exception e) {
      Kirium.error("ListDetailPage#apply:", e);
      errorPage.service(request, response);
    }
  }

  //
  // 戻るボタンが押されたときの処理
  //
  private void back(HttpServletRequest request,
		    HttpServletResponse response)
    throws IOException, ServletException {

    // Hands the same request to the list page without clearing session state; the deny-list copy
    // stays until the next entry without "first" resets it.
    listPage.service(request, response);
  }

  //
  // 追加ボタンが押されたときの処理
  //
  private void addDenyAddr(HttpServletRequest request,
			   HttpServletResponse response)
    throws IOException, ServletException {

    String denyAddr = request.getParameter(FM_NEW_DENYADDR);

    HttpSession session = request.getSession(false);
    if (session == null) {
      // timeout
      timeoutPage.service(request, response);
      return;
    }

    // The list object held in the session is changed in place, so the change lasts across requests
    // without another setAttribute call, but it is saved only when apply runs.
    ArrayList<String> denyAddrList =
      (ArrayList<String>) session.getAttribute(SS_DENY_ADDRESSES);

    boolean exists = false;
    // Duplicates are detected with MailAddress.equals rather than String.equals; adding an address
    // already present by that test leaves the list unchanged.
    for (int i = 0; i < denyAddrList.size(); i++) {
      if (MailAddress.equals(denyAddr, denyAddrList.get(i))) {
	exists = true;
	break;
      }
    }

    if (!exists) {
      denyAddrList.add(denyAddr);
    }

    // 再出力
    printPage(request, response);
  }

  //
  // 削除ボタンが押されたときの処理
  //
  private void removeDenyAddr(HttpServletRequest request,
			      HttpServletResponse response)
    throws IOException, ServletException {

    HttpSession session = request.getSession(false);
    if (session == null) {
      // timeout
      timeoutPage.service(request, response);
      return;
    }

    ArrayList<String> denyAddrList =
      (ArrayList<String>) session.getAttribute(SS_DENY_ADDRESSES);

    String denyAddr = request.getParameter(FM_DENY_ADDR);
    // Only the first matching entry is removed. The value comes from the row radio button that
    // printPage renders for each address.
    for (int i = 0; i < denyAddrList.size(); i++) {
      if (MailAddress.equals(denyAddr, denyAddrList.get(i))) {
	denyAddrList.remove(i);
	break;
      }
    }

    // 再出力
    printPage(request, response);
  }

  //
  // 追加ボタンが押されたときの処理
  //
  private void addMember(HttpServletRequest request,
			 HttpServletResponse response)
    throws IOException, ServletException {

    String newMember = request.getParameter(FM_MEMBER);
    
    // A missing or invalid address redisplays the form without changing anything.
    if (!MailAddress.isValid(newMember)) {
      printPage(request, response);
      return;
    }

    HttpSession session = request.getSession(false);
    if (session == null) {
      // timeout
      timeoutPage.service(request, response);
      return;
    }

    // Add member
    String readAttr = request.getParameter(FM_SUBSCRIPTION_PERMISSION);
    String postAttr = request.getParameter(FM_POST_PERMISSION);
    StringBuilder buf = new StringBuilder(2);
    if (readAttr != null) buf.append("r");
    if (postAttr != null) buf.append("w");
    if (readAttr == null && postAttr == null) buf.append("d");

    // The ListInfo comes from service's request attribute, and printPage renders the member
    // controls only for an existing list. Member changes go straight to ListInfo rather than being
    // staged in the session like deny addresses.
    ListInfo listInfo = (ListInfo) request.getAttribute(FM_LIST_INFO);
    try {
      listInfo.addMember(newMember, buf.toString());
      printPage(request, response);
    }
    catch (Exception e) {
      Kirium.error("ListDetailPage#addMember:", e);
      errorPage.service(request, response);
    }
  }

  //
  // 削除ボタンが押されたときの処理
  //
  private void removeMember(HttpServletRequest request,
			    HttpServletResponse response)
    throws IOException, ServletException {

    HttpSession session = request.getSession(false);
    if (session == null) {
      // timeout
      timeoutPage.service(request, response);
      return;
    }

    // Remove member
    String member = request.getParameter(FM_MEMBER);
    // Same source as in addMember; the address is the one typed into the shared member field.
    ListInfo listInfo = (ListInfo) request.getAttribute(FM_LIST_INFO);
    try {
      listInfo.removeMember(member);
      printPage(request, response);
    }
    catch (Exception e) {
      Kirium.error("ListDetailPage#removeMember:", e);
      errorPage.service(request, response);
    }
  }

  //
  // 会員表示ボタンが押されたときの処理
  //
  private void listMember(HttpServletRequest request,
			  HttpServletResponse response)
    throws IOException, ServletException {
      
    // Delegates to the member list page with the same request, so it can use the session account
    // and domain set by service.
    listMemberPage.service(request, response);
  }

  // ブラウザに出力するメソッド
  private void printPage(HttpServletRequest request,
			 HttpServletResponse response)
    throws IOException, ServletException {

    //
    // セッションの取得
    //
    HttpSession session = request.getSession(false);
    if (session == null) {
      // timeout
      timeoutPage.service(request, response);
      return;
    }

    // All state comes from session and request attributes prepared in service, so printPage works
    // the same after any handler.
    UserInfo loginUserInfo =
      (UserInfo) session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
    ArrayList<String> denyAddrList =
      (ArrayList<String>) session.getAttribute(SS_DENY_ADDRESSES);
    String account =
      (String) session.getAttribute("jp.co.bravabex.kirium.admin.Page#postAccount");
    String domain =
      (String) session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");

    //
    // メーリングリスト情報
    //
    ListInfo listInfo = (ListInfo) request.getAttribute(FM_LIST_INFO);

    //
    // HTMLページの生成開始
    //
    DataByteOutputStream out = new DataByteOutputStream(12800);
    out.setCharsetName(Kirium.PAGECHARSET);
    out.printnwl("<!DOCTYPE html>");
    out.printnwl("<html>");
    out.printnwl("<head>");
    out.printnwl("<meta http-equiv='Content-Type' content='"
		 + "text/html; charset="
		 + Kirium.PAGECHARSET + "'>");
    out.printnwl("<meta http-equiv='Pragma' content='no-cache'>");
    out.printnwl("<meta http-equiv='Cache-Control' content='no-cache'>");
    out.printnwl("<meta http-equiv='Expires' "
		 + "content='Thu, 01 Dec 1994 16:00:00 GMT'>");
    out.printnwl("<meta name='robots' content='noindex,nofollow'>");
    out.printnwl("<meta name='robots' content='noarchive'>");
    out.printnwl("<link rel='stylesheet' type='text/css' href='"
		 + "images/style.css"
		 + "'>");
    out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
    // These checks run in onClick handlers, and returning false cancels the submit.
    // isValidAccount, isValidMailAddress and isSelected come from toolkit.js loaded above.
    out.printnwl("<script language='JavaScript'>");
    //
    // JavaScript code（application）
    //
    out.printnwl("function checkApply() {");
    out.printnwl("  with (document.form1) {");
    out.printnwl("    if (!isValidAccount(listName.value)) {");
    out.printnwl("      alert('"
      + Label.INVALID_NAME
      + "');");
    out.printnwl("      return false;");
    out.printnwl("    }");
    out.printnwl("    if (manager.selectedIndex == -1) {");
    out.printnwl("      alert('"
      + Label.NOT_SELECTED_MANAGER
      + "');");
    out.printnwl("      return false;");
    out.printnwl("    }");
    out.printnwl("  }");
    out.printnwl("  return true;");
    out.printnwl("}");
    out.printnwl("function checkDenyAddr() {");
    out.printnwl("  if (!isValidMailAddress(document.form1.newDenyAddr.value)) {");
    out.printnwl("    alert('"
		 + Label.INVALID_MAILADDR
		 + "');");
    out.printnwl("    return false;");
    out.printnwl("  }");
    out.printnwl("  return true;");
    out.printnwl("}");
    out.printnwl("function checkMemberAddr(){");
    out.printnwl("  if (!isValidMailAddress(document.form1.member.value)) {");
    out.printnwl("    alert('"
		 + Label.INVALID_MAILADDR
		 + "');");
    out.printnwl("    return false;");
    out.printnwl("  }");
    out.printnwl("  return true;");
    out.printnwl("}");
    out.printnwl("function confirmRemoveAddr(objRadio){");
    out.printnwl("  if (isSelected(objRadio)) {");
    out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
    out.printnwl("  }");
    out.printnwl("  return false;");
    out.printnwl("}");
    out.printnwl("function confirmRemoveMember(){");
    out.printnwl("  if (isValidMailAddress(document.form1.member.value)) {");
    out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
    out.printnwl("  } else {");
    out.printnwl("    alert('" + Label.INVALID_MAILADDR + "');");
    out.printnwl("    return false;");
    out.printnwl("  }");
    out.printnwl("}");
    out.printnwl("</script>");
    out.printnwl("</head>");
    out.printnwl("<body>");

    out.printnwl("<div class='container'>");
    // The form posts back to this page. The hidden first=false marks each later post as a
    // continuation, so service keeps the session deny list.
    out.printnwl("<form name='form1' method='POST' action='ListDetailPage.class'>");
    out.printnwl("<input type='hidden' name='backTo' value='ListPage.class'>");
    out.printnwl("<input type='hidden' name='first' value='false'>");
    out.printnwl("<table>");
    out.printnwl("<tr class='silver'>");
    out.printnwl("<td colspan='2'>");
    // Each button has its own buttonN name; the browser sends only the clicked submit button's
    // name, which is what service dispatches on.
    out.printnwl("<input type='submit' name='button6' value='"
		 + Label.APPLY
		 + "' onClick='return checkApply()'>");
    out.printnwl("<input type='submit' name='button7' value='"
		 + Label.BACK
		 + "'>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("<tr><td colspan='2'></td></tr>");
    out.printnwl("<tr>");
    out.printnwl("<td width='150'><img class='icon' src='images/name.gif'>" + Label.NAME + "</td>");
    out.print("<td><input type='text' size='50' maxLength='30' name='");
    out.print(FM_LIST_NAME);
    out.print("'");
    // An existing list shows its stored name. A new list echoes the typed name from the request,
    // which is absent on the first create screen, so no value attribute is written.
    String listName = null;
    if (listInfo != null) {
      listName = listInfo.getName();
    }
    else {
      listName = request.getParameter(FM_LIST_NAME);
    }
    if (listName != null) {
      out.print(" value='" + escapeHtml(listName) + "'");
    }
    out.printnwl("></td>");
    out.printnwl("</tr>");

    out.printnwl("<tr>");
    out.printnwl("<td><img class='icon' src='images/address.gif'>" + Label.POST_ADDR + "</td>");
    out.printnwl("<td>");
    // Account and domain are also written to hidden fields so the request-parameter path in
    // service sees the same values as the session.
    out.printnwl(escapeHtml(MailAddress.join(account, domain)));
    out.printnwl("<input type='hidden' name='postAccount' value='"
		 + escapeHtml(account)
		 + "'>");
    out.printnwl("<input type='hidden' name='domain' value='"
		 + escapeHtml(domain)
		 + "'>");
    out.printnwl("</td>");
    out.printnwl("</tr>");

    out.printnwl("<tr>");
    out.printnwl("<td><img class='icon' src='images/address.gif'>" + Label.MANAGER + "</td>");
    out.printnwl("<td>");
    // A non-admin cannot pick a manager: their name is shown and their own account goes in a
    // hidden field, which satisfies apply's rule that non-admins name only themselves.
    if (!loginUserInfo.isAdmin()) {
      out.printnwl(loginUserInfo.getUser());
      out.print("<input type='hidden' name='");
      out.print(FM_MANAGER);
      out.print("' value='");
      out.print(loginUserInfo.getAccount());
      out.printnwl("'>");
    }
    else {
      //
      // 管理者選択リストの作成
      //
      KiriumConfig config = request.getKiriumConfig();
      UserContext userContext = config.getUserContext();
      // Admins choose from the accounts of the list's domain, with the current manager preselected
      // by a match that ignores case. For a new list nowManager is null, equalsIgnoreCase returns
      // false, and the browser selects the first option. If accounts is null the select is empty,
      // and checkApply's selectedIndex == -1 test blocks the submit.
      String[] accounts = userContext.listAccounts(domain);
      String nowManager = null;
      if (listInfo != null) {
	nowManager = listInfo.getManager();
      }
      out.printnwl("<select size='1' name='" + FM_MANAGER + "'>");
      for (int i = 0; (accounts != null) && i < accounts.length; i++) {
	out.print("<option ");
	if (accounts[i].equalsIgnoreCase(nowManager)) {
	  out.print("selected ");
	}
	out.printnwl("value='"
		     + accounts[i]
		     + "'>"
		     + accounts[i]
		     + "</option>");
      }
      out.printnwl("</select>");
      out.printnwl("@");
      out.printnwl(escapeHtml(domain));
    }
    out.printnwl("</td>");
    out.printnwl("</tr>");

    out.printnwl("<tr>");
    out.printnwl("<td class='top'><img class='icon' src='images/post.gif'>" + Label.POLICY + "</td>");
    out.printnwl("<td>");
    out.printnwl("<table class='glass'>");
    out.printnwl("<tr>");
    out.printnwl("<td>");
    // Boxes are ticked only from the stored ListInfo, so a new list starts with every policy box
    // unticked.
    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isOpenPost()) {
      out.print("checked ");
    }
    out.printnwl("name='"
		 + FM_IS_OPENPOST
		 + "' id='"
		 + FM_IS_OPENPOST
		 + "' value='true'>");
    out.printnwl("<label for='" + FM_IS_OPENPOST
		 + "'>" + Label.ALLOW_OPEN_POST + "</label>");
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isHtmlPermitted()) {
      out.print("checked ");
    }
    out.printnwl("name='"
		 + FM_IS_HTMLPERMITTED
		 + "' id='"
		 + FM_IS_HTMLPERMITTED
		 + "' value='true'>");
    out.printnwl("<label for='" + FM_IS_HTMLPERMITTED
		 + "'>" + Label.ALLOW_HTML_POST + "</label>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("<tr>");
    out.printnwl("<td>");
    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isOpenRead()) {
      out.print("checked ");
    }
    out.printnwl("name='"
		 + FM_IS_OPENREAD
		 + "' id='"
		 + FM_IS_OPENREAD 
		 + "' value='true'>");
    out.printnwl("<label for='" + FM_IS_OPENREAD
		 + "'>" + Label.ALLOW_OPEN_BROWSE + "</label>");
    out.printnwl("</td>");
    out.printnwl("<td>");
    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isFilePermitted()) {
      out.print("checked ");
    }
    out.printnwl(" name='"
		 + FM_IS_FILEPERMITTED
		 + "' id='"
		 + FM_IS_FILEPERMITTED
		 + "' value='true'>");
    out.printnwl("<label for='" + FM_IS_FILEPERMITTED
		 + "'>" + Label.ALLOW_ATTACH_FILE + "</label>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("</table>");
    out.printnwl("</td>");
    out.printnwl("</tr>");

    out.printnwl("<tr>");
    out.printnwl("<td class='top'><img class='icon' src='images/subject.gif'>" + Label.SUBJECT + "</td>");
    out.printnwl("<td>");
    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isReErase()) {
      out.print("checked ");
    }
    out.printnwl("name='"
		 + FM_IS_REERASE
		 + "' id='"
		 + FM_IS_REERASE
		 + "' value='true'>");
    out.printnwl("<label for='" + FM_IS_REERASE
		 + "'>" + Label.REMOVE_RE + "</label>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("<tr>");
    out.printnwl("<td></td>");
    out.printnwl("<td>");
    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isNumbering()) {
      out.print("checked ");
    }
    out.printnwl(" name='"
		 + FM_IS_NUMBERING
		 + "' id='"
		 + FM_IS_NUMBERING
		 + "' value='true'>");
    out.printnwl("<label for='" + FM_IS_NUMBERING
		 + "'>" + Label.ATTACH_NAME_NUMBER + "</label>");
    // A new list gets an editable begin number that defaults to 1. An existing list shows its
    // stored number in a disabled input, so it cannot change after creation.
    int beginNumber = 1;
    String disabled = "";
    if (listInfo != null) {
      disabled = "disabled ";
      beginNumber = listInfo.getBeginNumber();
    }
    out.print(" (");
    out.print(Label.BEGIN_NUMBER);

    out.printnwl("<input "
		 + disabled
		 + "type='text' name='"
		 + FM_BEGIN_NUMBER
		 + "' size='6' maxLength='5' value='"
		 + beginNumber
		 + "'>)");
    out.printnwl("</td>");
    out.printnwl("</tr>");

    out.printnwl("<tr>");
    out.printnwl("<td><img class='icon' src='images/replyto.gif'>" + Label.REPLY_ADDR + "</td>");
    out.printnwl("<td>");
    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isReplyToSender()) {
      out.print("checked ");
    }
    out.printnwl("name='"
		 + FM_REPLYADDR
		 + "' id='"
		 + FM_REPLYADDR
		 + "' value='true'>");
    out.printnwl("<label for='"
		 + FM_REPLYADDR
		 + "'>" + Label.CONTRIBUTOR_ONLY + "</label>");
    out.printnwl("</td>");
    out.printnwl("</tr>");

    out.printnwl("<tr>");
    out.printnwl("<td><img class='icon' src='images/attr.gif'>" + Label.DEFAULT_PERMISSION + "</td>");
    out.printnwl("<td>");
    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isDefaultPost()) {
      out.print("checked ");
    }
    out.printnwl("name='"
		 + FM_IS_DEFAULTPOST
		 + "' id='"
		 + FM_IS_DEFAULTPOST
		 + "' value='true'>");
    out.printnwl("<label for='"
		 + FM_IS_DEFAULTPOST
		 + "'>" + Label.POST + "</label>");

    out.print("<input type='checkbox' ");
    if (listInfo != null && listInfo.isDefaultSubscription()) {
      out.print("checked ");
    }
    out.printnwl("name='"
		 + FM_IS_DEFAULTSUBSCRIPTION
		 + "' id='"
		 + FM_IS_DEFAULTSUBSCRIPTION 
		 + "' value='true'>");
    out.printnwl("<label for='"
		 + FM_IS_DEFAULTSUBSCRIPTION 
		 + "'>" + Label.SUBSCRIPTION + "</label>");
    out.printnwl("</td>");
    out.printnwl("</tr>");

    // The two radios share one name, so exactly one value is sent. Manual is checked when the list
    // is new or auto entry is off.
    boolean auto = false;
    if (listInfo != null && listInfo.isAutoEntry()) auto = true;
    out.printnwl("<tr>");
    out.printnwl("<td><img class='icon' src='images/subscribe.gif'>" + Label.SUBSCRIBE_UNSUBSCRIBE + "</td>");
    out.printnwl("<td>");
    out.printnwl("<input type='radio'"
		 + (auto ? " checked" : "")
		 + " name='"
		 + FM_IS_AUTOENTRY
		 + "' id='"
		 + ID_AUTOENTRY
		 + "' value='true'>");
    out.printnwl("<label for='" + ID_AUTOENTRY
		 + "'>" + Label.AUTO + "</label>");
    out.printnwl("<input type='radio'"
		 + (auto ? "" : " checked")
		 + " name='"
		 + FM_IS_AUTOENTRY
		 + "' id='"
		 + ID_MANUALENTRY
		 + "' value='false'>");
    out.printnwl("<label for='" + ID_MANUALENTRY
		 + "'>" + Label.MANUAL + "</label>");
    out.printnwl("</td>");
    out.printnwl("</tr>");

    // サブスクライブ拒否アドレス
    out.printnwl("<tr>");
    out.printnwl("<td></td>");
    out.printnwl("<td>");
    out.printnwl(Label.REFUSE_AUTOSUBSCRIBE);
    out.printnwl("<br>");
    out.printnwl("<input type='text'"
		 + " size='42'"
		 + " maxLength='40'"
		 + " name='"
		 + FM_NEW_DENYADDR
		 + "' value=''>");
    out.printnwl("<input type='submit' name='button9' value='"
		 + Label.ADD
		 + "' onClick='return checkDenyAddr()'>");
    out.printnwl("<input type='submit' name='button10' value='"
		 + Label.REMOVE
		 + "' onClick='return confirmRemoveAddr(document.form1."
		 + FM_DENY_ADDR
		 + ")'><br>");
    out.printnwl("<table>");
    out.printnwl("<tr class='orange'>");
    out.printnwl("<th width='20'>&nbsp;</th>");
    out.printnwl("<th width='25'>No.</th>");
    out.printnwl("<th>" + Label.REFUSE_AUTOSUBSCRIBE + "</th>");
    out.printnwl("</tr>");
    // Rows come from the session working copy, so unsaved additions and removals show at once. The
    // first radio is pre-checked so Remove has a selection, row classes alternate even/odd
    // starting at index 0, and the No. column counts from 1.
    if (denyAddrList != null) {
      for (int i = 0; i < denyAddrList.size(); i++) {
	String denyAddr = denyAddrList.get(i);
	out.printnwl("<tr class='"
		     + ((i % 2 == 0) ? "even" : "odd")
		     + "'>");

	out.printnwl("<td align='center' width='20'>");
	out.print("<input type='radio' ");
	if (i == 0) out.print("checked ");
	out.printnwl("name='"
		     + FM_DENY_ADDR
		     + "' value='"
		     + escapeHtml(denyAddr)
		     + "'></td>");
	out.printnwl("<td align='center'>"
		     + (i + 1)
		     + "</td>");
	out.printnwl("<td>"
		     + escapeHtml(denyAddr)
		     + "</td>");
	out.printnwl("</tr>");
      }
    }
    out.printnwl("</table>");
    out.printnwl("</td>");
    out.printnwl("</tr>");
    out.printnwl("</table>");

    out.printnwl("<br>");

    // The member section appears only for existing lists, because addMember and removeMember work
    // on the request's ListInfo.
    if (listInfo != null) {
      out.printnwl("<table>");
      out.printnwl("<tr class='silver'>");
      out.printnwl("<td colspan='2'>");
      out.printnwl("<input type='submit' name='button13' value='"
	+ Label.SHOW
	+ "'>");
      out.printnwl("<input type='submit' name='button2' value='"
	+ Label.BATCH
	+ "'>");
      out.printnwl("</td>");
      out.printnwl("</tr>");
      out.printnwl("<tr>");
      out.printnwl("<td width='150'><img class='icon' src='images/members.gif'>" + Label.MEMBER + "</td>");
      out.printnwl("<td>");
      out.printnwl(Label.MAIL_ADDR);
      out.printnwl("<input type='text'"
		   + " size='42'"
		   + " maxLength='40'"
		   + " name='"
		   + FM_MEMBER
		   + "' value=''>");
      out.printnwl("<input type='submit' name='button11' value='"
		   + Label.ADD
		   + "' onClick='return checkMemberAddr()'>");
      out.printnwl("<input type='submit' name='button12' value='"
		   + Label.REMOVE
		   + "' onClick='return confirmRemoveMember()'>");
      out.printnwl("</td>");
      out.printnwl("</tr>");
      out.printnwl("<tr>");
      out.printnwl("<td></td>");
      out.printnwl("<td>");
      out.printnwl(Label.GRANT_PERMISSION);
      // addMember reads these two checkboxes to build its permission string.
      out.printnwl("<input type='checkbox'"
		   + " name='"
		   + FM_POST_PERMISSION
		   + "' id='"
		   + FM_POST_PERMISSION
		   + "' value='true'>");
      out.printnwl("<label for='"
		   + FM_POST_PERMISSION
		   + "'>" + Label.POST + "</label>");
      out.printnwl("<input type='checkbox'"
		   + " name='"
		   + FM_SUBSCRIPTION_PERMISSION
		   + "' id='"
		   + FM_SUBSCRIPTION_PERMISSION
		   + "' value='true'>");
      out.printnwl("<label for='"
		   + FM_SUBSCRIPTION_PERMISSION
		   + "'>" + Label.SUBSCRIPTION + "</label>");
      out.printnwl("</td>");
      out.printnwl("</tr>");
      out.printnwl("<tr>");
      out.printnwl("<td></td>");
      out.printnwl("<td><img class='icon' src='images/comment.gif'><font class='tips'>" + Label.ML_PERMISSION_TIPS + "</font></td>");
      out.printnwl("</tr>");
      out.printnwl("</table>");
    }

    out.printnwl("</form>");
    out.printnwl("</div>");
    out.printnwl("</body>");
    out.printnwl("</html>");

    // The buffer is flushed and closed before its size and bytes are read for the response.
    out.flush();
    out.close();

    //
    // HTMLページの生成終了
    //
    response.setContentType("text/html; charset="
			    + Kirium.PAGECHARSET);
    response.setContentLength(out.size());
    // These headers repeat the page's no-cache meta tags at the HTTP level.
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
    BufferedOutputStream bout = response.getOutputStream();
    bout.write(out.toByteArray(), 0, out.size());
    bout.flush();
  }

  // HTML 特殊文字のエスケープ
  private static String escapeHtml(String s) {
    // null passes through unchanged. "&" is replaced first so the entities added later are not
    // escaped twice: "<a&b>" becomes "&lt;a&amp;b&gt;". Both quote kinds are escaped because
    // values go into single-quoted attributes.
    if (s == null) return null;
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&#39;");
  }
}
