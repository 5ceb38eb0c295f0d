/*
 * Serves an admin page for one user account's scheduled mail sends. The page lists pending tasks
 * and lets the admin add a task, load one into the form, disable checked ones, and apply the
 * edited list to the stored user information. service checks the session and login, and on the
 * first visit, when the schfirst parameter is absent, puts the user's task list into the session;
 * later submits carry schfirst as a hidden field, so that session list is kept and edited across
 * requests. Add, show and remove touch only the session list or a request attribute and then call
 * printPage, while apply writes the list into the UserInfo and saves it through UserContext.store.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.SendmailTask;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.util.Interval;
import jp.co.bravabex.util.Toolkit;

/**
 * Every handler reads the task list from the session under SS_TASK_LIST, so service must have
 * stored it on an earlier request before any button handler runs.
 */
public final class SchedulePage extends Page {

	/**
	 * Session key under which the task list being edited lives between requests.
	 */
	private static final String SS_TASK_LIST = 
		"jp.co.bravabex.kirium.admin.SchedulePage#taskList";
	/**
	 * Key for the task picked by the Show button; it is set as a request attribute, so it lasts
	 * only for the page rendered in the same request.
	 */
	private static final String SS_SHOW_TASK = 
		"jp.co.bravabex.kirium.admin.SchedulePage#showTask";

	/**
	 * Form field whose mere presence marks a resubmit of this page; its value is never read.
	 */
	private static final String FM_SCHFirst = "schfirst";
	private static final String FM_YEAR = "year";
	private static final String FM_MONTH = "month";
	private static final String FM_DAY = "day";
	private static final String FM_WEEK = "week";
	private static final String FM_HOUR = "hour";
	private static final String FM_MIN = "min";
	private static final String FM_TO = "to";
	private static final String FM_SUBJECT = "subject";
	private static final String FM_BODY = "body";
	private static final String FM_TASKID = "taskId";

	protected SchedulePage() {
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		
		// Set before any getParameter call so that parameters such as subject and body decode with
		// the same charset the page was sent in.
		request.setCharacterEncoding(Kirium.PAGECHARSET);

		// Passing false does not create a session, so a missing session means the login has
		// expired and the timeout page is shown instead.
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		// A session without the login attribute is treated the same as an expired one.
		UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if (loginUserInfo == null) {
			timeoutPage.service(request, response);
			return;
		}
		
		// No schfirst means the page was reached from elsewhere, so the task list is (re)loaded;
		// on resubmits it is left alone so unapplied edits survive.
		String schfirst = request.getParameter(FM_SCHFirst);
		if (schfirst == null) {
			String account = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#account");
			String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
			
			KiriumConfig config = request.getKiriumConfig();
			UserContext userContext = config.getUserContext();
			// When no user is found, an empty list is stored so the later handlers and printPage
			// still find a non-null list in the session.
			UserInfo userInfo = userContext.getUserInfo(account, domain);
			
			ArrayList<SendmailTask> taskList;
			if (userInfo != null) {
				taskList = userInfo.getTaskList();
			}
			else {
				taskList = new ArrayList<SendmailTask>();
			}
			session.setAttribute(SS_TASK_LIST, taskList);
		}
		
		// Each submit button sends its own name, and the first name found picks the handler; a
		// request with none of them only renders the page.
		if (request.getParameter("button0") != null) {		// Add
			addTask(request, response);
		}
		else if (request.getParameter("button1") != null) {	// Show Subject
			showTask(request, response);
		}
		else if (request.getParameter("button2") != null) {	// Remove
			removeTask(request, response);
		}
		else if (request.getParameter("button3") != null) {	// Back
			back(request, response);
		}
		else if (request.getParameter("button9") != null) {	// Apply
			apply(request, response);
		}
		else {
			printPage(request, response);
		}
	}

	//***********************************************************************
	// 適用ボタン
	//***********************************************************************
	private void apply(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		
	    try {
	    	// セッションから情報取得
	    	HttpSession session = request.getSession(false);
	    	if (session == null) {
	    		timeoutPage.service(request, response);
	    		return;
	    	}
			String account = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#account");
	    	String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
	    	
	    	KiriumConfig config = request.getKiriumConfig();
	    	UserContext userContext = config.getUserContext();
	    	config.getServerInfo();

	    	// 送信予約のユーザ情報への適用
	    	// (1) タスクリストをユーザ情報に設定
	    	UserInfo userInfo = userContext.getUserInfo(account, domain);
			// This is the list as edited in the session, including tasks added and tasks disabled
			// since it was loaded.
			ArrayList<SendmailTask> taskList = 
				(ArrayList<SendmailTask>)session.getAttribute(SS_TASK_LIST);
			// The whole list, disabled tasks included, becomes the user's task list; nothing is
			// saved until userContext.store below.
			userInfo.setTaskList(taskList);
			
			// (2) 残タスク数の再計算
			int count = 0;
        	// Only tasks that are enabled and not finished are counted; for example, a list of 3
        	// with one disabled by Remove and one finished gives a count of 1.
        	for (int i = 0; i < taskList.size(); i++) {
        		SendmailTask task = taskList.get(i);
        		if (task.isEnabled() && !task.isFinished()) {
        			count++;
        		}
        	}
        	userInfo.setTaskCount(count);
        	
			// ユーザ情報リストを永続領域に保存
			userContext.store();
			
			// 処理完了画面表示
			successPage.service(request, response);
	    }
	    catch (Exception ex) {
	      // Any failure, including a missing user or list, is logged with the method name and
	      // answered with the error page; changes to the in-memory UserInfo made before the
	      // failure are not undone here.
	      Kirium.error("SchedulePage#apply:", ex);
	      errorPage.service(request, response);
	    }
	}
	
	//***********************************************************************
	// 戻るボタン
	//***********************************************************************
	private void back(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		// Leaves without applying; the session list is kept, but a later visit without schfirst
		// replaces it.
		userDetailPage.service(request, response);
	}

	//***********************************************************************
	// 追加ボタン
	//***********************************************************************
	private void addTask(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		
	    try {
	    	HttpSession session = request.getSession(false);
	    	if (session == null) {
	    		timeoutPage.service(request, response);
	    		return;
	    	}
			String account = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#account");
	    	String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
	    	
	    	// The id is a fixed prefix plus the current time in milliseconds, and it is the value
	    	// the checkboxes carry for Show and Remove.
	    	SendmailTask newTask = new SendmailTask("NEWTASK" + System.currentTimeMillis());

	    	// The sender is always the account being edited, taken from the session rather than
	    	// from the form.
	    	String from = account + '@' + domain;
	    	String to = request.getParameter(FM_TO);
	    	String subject = request.getParameter(FM_SUBJECT);
	    	String body = request.getParameter(FM_BODY);
	    	
	    	// The schedule string is the interval value, a space if that value is non-empty, then
	    	// the year, month, day, week, hour and min values joined with no separator, skipping
	    	// absent ones.
	    	String[] names = {FM_YEAR, FM_MONTH, FM_DAY, FM_WEEK, FM_HOUR, FM_MIN};
	    	StringBuilder buf = new StringBuilder();
	    	String interval = request.getParameter("interval");
	    	buf.append(interval);
	    	if (interval.length() != 0) buf.append(" ");
	    	// Browsers do not submit disabled form fields, so only the fields intervalChanged left
	    	// enabled show up; for a weekly task with day 3 at 09:30 the tail is "30930", for a
	    	// daily task at 07:05 it is "0705".
	    	for (int i = 0; i < names.length; i++) {
			    String value = request.getParameter(names[i]);
			    if (value != null) {
			    	buf.append(value);
			    }
	    	}
	    	newTask.setFrom(from);
	    	newTask.setTo(to);
	    	newTask.setSchedule(buf.toString());
	    	newTask.setSubject(subject);
	    	newTask.setBody(body);
	    	
	    	ArrayList<SendmailTask> taskList = 
	    		(ArrayList<SendmailTask>)session.getAttribute(SS_TASK_LIST);
	    	// The task joins the session list only; it reaches the stored user information when
	    	// Apply is pressed.
	    	taskList.add(newTask);
	    	
	    	printPage(request, response);
		}
		catch (Exception ex) {
		  Kirium.error("SchedulePage#addTask:", ex);
	      errorPage.service(request, response);
		}
	}

	
	//***********************************************************************
	// 件名表示ボタン
	//***********************************************************************
	private void showTask(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		
	    try {
	    	HttpSession session = request.getSession(false);
	    	if (session == null) {
	    		timeoutPage.service(request, response);
	    		return;
	    	}
	    	// A single id is read here, whereas removeTask reads every checked id.
	    	String taskId = request.getParameter(FM_TASKID);
	    	if (taskId != null) {
	    		ArrayList<SendmailTask> taskList = 
	    			(ArrayList<SendmailTask>)session.getAttribute(SS_TASK_LIST);
	    		if (taskList != null) {
		    		for (int i = 0; i < taskList.size(); i++) {
		    			SendmailTask task = taskList.get(i);
		    			// The search stops at the first task whose id matches; an id that matches
		    			// nothing just renders the page with an empty form.
		    			if (taskId.equals(task.getId())) {
		    				request.setAttribute(SS_SHOW_TASK, task);
		    				break;
		    			}
		    		}
	    		}
	    	}
	    	printPage(request, response);
	    }
	    catch (Exception ex) {
	      Kirium.error("SchedulePage#showTask:", ex);
	      errorPage.service(request, response);
	    }
	}


	//***********************************************************************
	// 送信予約取消
	//***********************************************************************
	private void removeTask(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException {
		
		try {
	    	HttpSession session = request.getSession(false);
	    	if (session == null) {
	    		timeoutPage.service(request, response);
	    		return;
	    	}
			// Every checked checkbox sends one taskId value, so several tasks can be disabled in
			// one submit.
			String[] taskIdArray = request.getParameterValues(FM_TASKID);
			if (taskIdArray != null) {
	    		ArrayList<SendmailTask> taskList = 
	    			(ArrayList<SendmailTask>)session.getAttribute(SS_TASK_LIST);
	    		if (taskList != null) {
		    		for (int i = 0; i < taskIdArray.length; i++) {
		    			for (int j = 0; j < taskList.size(); j++) {
			    			SendmailTask task = taskList.get(j);
			    			if (taskIdArray[i].equals(task.getId())) {
			    				// The task object stays in the list, so printPage stops showing it
			    				// and apply stores it but leaves it out of the remaining-task
			    				// count.
			    				task.setEnabled(false);	// !!!削除しない!!!
			    				// Only the first task with a matching id is disabled for each
			    				// checked id.
			    				break;
			    			}
		    			}
		    		}
	    		}
			}
	    	printPage(request, response);
	    }
	    catch (Exception ex) {
	      Kirium.error("SchedulePage#removeTask:", ex);
	      errorPage.service(request, response);
	    }
	}
	
	//***********************************************************************
	// タスクのリストを表示
	//***********************************************************************
	private void printPage(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		
		// This list must already be in the session; service stores it on the first visit.
		ArrayList<SendmailTask> taskList = 
			(ArrayList<SendmailTask>)session.getAttribute(SS_TASK_LIST);
		SendmailTask showTask = 
			(SendmailTask)request.getAttribute(SS_SHOW_TASK);
		
		String account = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#account");
		String domain = (String)session.getAttribute("jp.co.bravabex.kirium.admin.Page#domain");
		
		// The checkbox of the task just shown is rendered checked again only when this render
		// comes from the Show button.
		String currentTaskId = null;
		if (request.getParameter("button1") != null) {
			currentTaskId = request.getParameter(FM_TASKID);
		}
		
		// 時間情報の初期化
		int iInterval = -1;
		int iYear = -1;			// YEAR
		int iMonth = -1;		// MONTH(01～12)
		int iDate = -1;			// DATE(01～31)
		int idayOfWeek = -1;	// WEEK(日～土)
		int iHour = -1;			// HOUR
		int iMin = -1;			// MIN
		String to = null;
		String subject = null;
		
		// The planned time is a digit string whose layout depends on the interval, and it is cut
		// into fields so the matching options can be preselected.
		if (showTask != null) {
					Interval interval = showTask.getInterval();
					String datetime = showTask.getPlanDateTime();
					
					// Spacificのための時間設定
					if (Interval.ONCE.equals(interval)) {
						// Interval codes 0 to 4 follow the order of the interval options below and
						// the case numbers in the intervalChanged script.
						iInterval = 0;
						// Once: digits 0 to 4 are the year, 4 to 6 the month, 6 to 8 the day, 8 to
						// 10 the hour, and the rest the minute.
						iYear = Toolkit.atoi(datetime.substring(0, 4), -1);
						iMonth = Toolkit.atoi(datetime.substring(4, 6), -1);
						iDate = Toolkit.atoi(datetime.substring(6, 8), -1);
						iHour = Toolkit.atoi(datetime.substring(8, 10), -1);
						iMin = Toolkit.atoi(datetime.substring(10), -1);
					}
					else if (Interval.DAILY.equals(interval)) {
						iInterval = 1;
						// Daily: "0930" gives hour 9 and minute 30.
						iHour = Toolkit.atoi(datetime.substring(0, 2), -1);
						iMin = Toolkit.atoi(datetime.substring(2), -1);
					}
					else if (Interval.WEEKLY.equals(interval)) {
						iInterval = 2;
						// Weekly: "30930" gives weekday 3, hour 9 and minute 30, with the weekday
						// as one digit.
						idayOfWeek = Toolkit.atoi(datetime.substring(0, 1), -1);
						iHour = Toolkit.atoi(datetime.substring(1, 3), -1);
						iMin = Toolkit.atoi(datetime.substring(3), -1);
					}
					else if (Interval.MONTHLY.equals(interval)) {
						iInterval = 3;
						// Monthly: "150930" gives day 15, hour 9 and minute 30.
						iDate = Toolkit.atoi(datetime.substring(0, 2), -1);
						iHour = Toolkit.atoi(datetime.substring(2, 4), -1);
						iMin = Toolkit.atoi(datetime.substring(4), -1);
					}
					else if (Interval.YEARLY.equals(interval)) {
						iInterval = 4;
						// Yearly: two digits each for month, day and hour, and the rest is the
						// minute.
						iMonth = Toolkit.atoi(datetime.substring(0, 2), -1);
						iDate = Toolkit.atoi(datetime.substring(2, 4), -1);
						iHour = Toolkit.atoi(datetime.substring(4, 6), -1);
						iMin = Toolkit.atoi(datetime.substring(6), -1);
					}

					// The destination and subject fill the text fields; the body is filled further
					// down.
					to = showTask.getTo();
					subject = showTask.getSubject(false);
		}
		
		Calendar c = null;
		
		// レスポンスの出力
		response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		
		// The page is built in a memory buffer so its byte count is known and can be sent as the
		// content length.
		DataByteOutputStream out = new DataByteOutputStream(8600);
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
		// Enables only the date fields the chosen interval needs; hour and min are never disabled,
		// and the last case needs no break.
		out.printnwl("function intervalChanged(){");
		out.printnwl("with(document.form1){");
		out.printnwl("var i = interval.selectedIndex;");
		out.printnwl("switch (i) {");
		out.printnwl("case 0:");  			// once
		out.printnwl("year .disabled = false;");
		out.printnwl("month.disabled = false;");
		out.printnwl("day  .disabled = false;");
		out.printnwl("week .disabled = true;");
		out.printnwl("break;");
		out.printnwl("case 1:");  			// daily
		out.printnwl("year .disabled = true;");
		out.printnwl("month.disabled = true;");
		out.printnwl("day  .disabled = true;");
		out.printnwl("week .disabled = true;");
		out.printnwl("break;");
		out.printnwl("case 2:");  			// weekly
		out.printnwl("year .disabled = true;");
		out.printnwl("month.disabled = true;");
		out.printnwl("day  .disabled = true;");
		out.printnwl("week .disabled = false;");
		out.printnwl("break;");
		out.printnwl("case 3:");  			// monthly
		out.printnwl("year .disabled = true;");
		out.printnwl("month.disabled = true;");
		out.printnwl("day  .disabled = false;");
		out.printnwl("week .disabled = true;");
		out.printnwl("break;");
		out.printnwl("case 4:");  			// yearly
		out.printnwl("year .disabled = true;");
		out.printnwl("month.disabled = false;");
		out.printnwl("day  .disabled = false;");
		out.printnwl("week .disabled = true;");
		out.printnwl("}");
		out.printnwl("}");
		out.printnwl("}");

		// Blocks the Add submit on the client unless the destination passes the address check and
		// the subject and body are not blank; the helpers come from js/toolkit.js.
		out.printnwl("function checkAdd() {");
		out.printnwl("with (document.form1) {");
		out.printnwl("if (!isValidMailAddress(to.value)) {");
		out.printnwl("alert('" + Label.INVALID_DESTINATION + "');");
		out.printnwl("return false;");
		out.printnwl("}");
		out.printnwl("if (trim(subject.value).length == 0) {");
		out.printnwl("alert('" + Label.NO_SUBJECT + "');");
		out.printnwl("return false;");
		out.printnwl("}");
		out.printnwl("if (trim(body.value).length == 0) {");
		out.printnwl("alert('" + Label.NO_BODY + "');");
		out.printnwl("return false;");
		out.printnwl("}");
		out.printnwl("}");	// with (document.form1)
		out.printnwl("return true;");
		out.printnwl("}");

		// Asks for confirmation only when at least one task checkbox is selected; with none
		// selected the Remove submit is cancelled.
		out.printnwl("function confirmRemove(objCheckbox){");
		out.printnwl("  if (isSelected(objCheckbox)) {");
		out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
		out.printnwl("  }");
		out.printnwl("  return false;");
		out.printnwl("}");

		out.printnwl("</script>");
		out.printnwl("</head>");
		// Running intervalChanged on load makes the enabled fields match the interval preselected
		// from a shown task.
		out.printnwl("<body onLoad='intervalChanged()'>");
		out.printnwl("<div class='container'>");
		out.printnwl("<form name='form1' method='POST' action='SchedulePage.class'>");
		out.printnwl("<input type='hidden' name='backTo' value='UserDetailPage.class'>");
		// Sending schfirst back on every submit stops service from reloading the task list and
		// losing unapplied edits.
		out.printnwl("<input type='hidden' name='schfirst' value='false'>");
		out.printnwl("<input type='hidden' name='account' value='" + escapeHtml(account) + "'>");
		out.printnwl("<input type='hidden' name='domain' value='" + escapeHtml(domain) + "'>");

		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td nowrap colspan='2'>");
		out.printnwl("<input type='submit' name='button9' value='" + Label.APPLY + "'>");
		out.printnwl("<input type='submit' name='button3' value='" + Label.BACK + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr><td colspan='2'></td></tr>");
		// 時刻の設定
		out.printnwl("<tr>");
		out.printnwl("<td width='150'>");
		out.print("<img class='icon' src='images/interval.gif'>");
		out.printnwl(Label.RESERVE_DATETIME);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<select name='interval' onChange='intervalChanged()'>");
		// Option values are the Interval constants, and the chosen one becomes the head of the
		// schedule string built in addTask.
		out.printnwl("<option " + (iInterval == 0 ? "selected " : "") + "value='" + Interval.ONCE + "'>" + Label.SPECIFY + "</option>");
		out.printnwl("<option " + (iInterval == 1 ? "selected " : "") + "value='" + Interval.DAILY + "'>" + Label.DAILY + "</option>");
		out.printnwl("<option " + (iInterval == 2 ? "selected " : "") + "value='" + Interval.WEEKLY + "'>" + Label.WEEKLY + "</option>");
		out.printnwl("<option " + (iInterval == 3 ? "selected " : "") + "value='" + Interval.MONTHLY + "'>" + Label.MONTHLY + "</option>");
		out.printnwl("<option " + (iInterval == 4 ? "selected " : "") + "value='" + Interval.YEARLY + "'>" + Label.YEARLY + "</option>");
		out.printnwl("</select>");
		c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		out.printnwl("<select name='year'>");
		// Only the current year and the next are offered; a shown task whose year is outside these
		// two gets no year preselected.
		for(int i = year; i < year + 2; i++){
			out.printnwl("<option " + (i == iYear ? "selected " : "") + "value='" + i + "'>" + i + "</option>");
		}
		out.printnwl("</select>");

		out.printnwl("/");
		out.printnwl("<select name='month'>");
		for(int i = 1; i <= 12; i++){
			// Values are zero-padded to two digits (7 becomes "07") while labels are not, which
			// keeps each field a fixed width when addTask joins them.
			out.printnwl("<option " + (i == iMonth ? "selected " : "") + "value='" + (i < 10 ? "0" : "") + i + "'>" + i + "</option>");
		}
		out.printnwl("</select>");
		out.printnwl("/");
		out.printnwl("<select name='day'>");
		for(int i = 1; i <= 31; i++){
			out.printnwl("<option " + (i == iDate ? "selected " : "") + "value='" + (i < 10 ? "0" : "") + i + "'>" + i + "</option>");
		}
		out.printnwl("</select>");

		out.printnwl("<select name='week'>");
		// Weekday values run 1 to 7 starting on Sunday, the same numbering as
		// Calendar.DAY_OF_WEEK.
		out.printnwl("<option " + (idayOfWeek == 1 ? "selected " : "") + "value='" + 1 + "'>" + Label.SUNDAY + "</option>");
		out.printnwl("<option " + (idayOfWeek == 2 ? "selected " : "") + "value='" + 2 + "'>" + Label.MONDAY + "</option>");
		out.printnwl("<option " + (idayOfWeek == 3 ? "selected " : "") + "value='" + 3 + "'>" + Label.TUESDAY + "</option>");
		out.printnwl("<option " + (idayOfWeek == 4 ? "selected " : "") + "value='" + 4 + "'>" + Label.WEDNESDAY + "</option>");
		out.printnwl("<option " + (idayOfWeek == 5 ? "selected " : "") + "value='" + 5 + "'>" + Label.THURSDAY + "</option>");
		out.printnwl("<option " + (idayOfWeek == 6 ? "selected " : "") + "value='" + 6 + "'>" + Label.FRIDAY + "</option>");
		out.printnwl("<option " + (idayOfWeek == 7 ? "selected " : "") + "value='" + 7 + "'>" + Label.SATURDAY + "</option>");
		out.printnwl("</select>");
		out.printnwl(Label.DAYOFWEEK);
		out.printnwl("<select name='hour'>");
		for (int i = 0; i <= 23; i++) {
			out.printnwl("<option " + (i == iHour ? "selected " : "") + "value='" + (i < 10 ? "0" : "") + i + "'>" + i + "</option>");
		}
		out.printnwl("</select>");
		out.printnwl(":");
		out.printnwl("<select name='min'>");
		// Minutes go in steps of 5, giving 12 options from 0 to 55; a shown task whose minute is
		// not a multiple of 5 gets no minute preselected.
		for (int i = 0; i <= 55; i += 5) {
			out.printnwl("<option " + (i == iMin ? "selected " : "") + "value='" + (i < 10 ? "0" : "") + i + "'>" + i + "</option>");
		}
		out.printnwl("</select>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		// メール設定
		out.printnwl("<tr>");
		out.printnwl("<td>");
		out.print("<img class='icon' src='images/address.gif'>");
		out.printnwl(Label.DESTINATION);
		out.printnwl("</td>");
		out.printnwl("<td>");
		// escapeHtml also escapes single quotes, which these single-quoted attribute values need.
		out.printnwl("<input type='text' name='to' size='60' maxLength='128' value='" + (to != null ? escapeHtml(to) : "") + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td>");
		out.print("<img class='icon' src='images/subject.gif'>");
		out.printnwl(Label.SUBJECT);
		out.printnwl("</td>");

		out.printnwl("<td>");
		out.printnwl("<input type='text' name='subject' size='60' maxLength='128' value='" + (subject != null ? escapeHtml(subject) : "") + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td><img class='icon' src='images/space.gif'></td>");
		out.printnwl("<td>");
		out.printnwl("<textarea name='body' style='width:600px; height:200px;'>");
		// A task backed by a file shows the message body read from that file; otherwise its stored
		// body string is shown.
		if (showTask != null) {
			File file = showTask.getFile();
			if (file != null) {
				try {
					BufferedReader in = new BufferedReader(
						new InputStreamReader(
							new FileInputStream(file), Kirium.MAILCHARSET));
					String line;
					// ヘッダ部を読み飛ばし、本文のみ出力
					while ((line = in.readLine()) != null && line.length() != 0) ;
					// Each body line is escaped and written on its own line inside the textarea.
					while ((line = in.readLine()) != null) {
						out.printnwl(escapeHtml(line));
					}
					in.close();
				}
				catch (Exception ex) {
				}
			}
			else {
				out.print(escapeHtml(showTask.getBody()));
			}
		}
		out.printnwl("</textarea>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td></td>");
		out.printnwl("<td>");
		// 追加、削除、表示ボタン
		out.printnwl("<button type='submit' name='button0' onClick='return checkAdd()'>");
		out.printnwl(Label.ADD);
		out.printnwl("</button>");
		// The taskId checkboxes are passed so the script can tell whether any row is selected.
		out.printnwl("<button type='submit' name='button2' onClick='return confirmRemove(document.form1.taskId)'>");
		out.printnwl(Label.REMOVE);
		out.printnwl("</button>");

		out.printnwl("<button type='submit' name='button1' onClick='return isSelected(document.form1.taskId)'>");
		out.printnwl("<img src='images/arrow_up.gif'>");
		out.printnwl(Label.SHOW);
		out.printnwl("</button>");
		out.printnwl("</td>");
		out.printnwl("</tr>");


		// タスクの表示情報の設定
		out.printnwl("<tr>");
		out.printnwl("<td valign='top'>");
		out.print("<img class='icon' src='images/list.gif'>");
		out.printnwl(Label.RESERVE_LIST);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<table>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='20'></th>");
		out.printnwl("<th width='33%'>" + Label.SUBJECT + "</th>");
		out.printnwl("<th width='33%'>" + Label.DESTINATION + "</th>");
		out.printnwl("<th width='33%'>" + Label.RESERVE_DATETIME + "</th>");
		out.printnwl("</tr>");
		// j counts only the rows actually printed, so the even and odd striping alternates even
		// when disabled or finished tasks are skipped.
		int j = 0;
		for (int i = 0; i < taskList.size(); i++) {
			SendmailTask task = taskList.get(i);
			String taskId = task.getId();
			
			// Same test as the remaining-task count in apply, so tasks disabled by Remove
			// disappear from the list at once.
			if (task.isEnabled() && !task.isFinished()){
				out.printnwl("<tr class='" + (j % 2 == 0 ? "even" : "odd") + "'>");
				out.printnwl("<td align='center' width='20'>");
				out.print("<input type='checkbox'");
				if (currentTaskId != null && currentTaskId.equals(taskId)) {
					out.print(" checked");
				}
				// The checkbox value is the task id, which Show and Remove match against the
				// session list.
				out.printnwl(" name='taskId' value='" + escapeHtml(taskId) + "'>");
				out.printnwl("</td>");
				out.printnwl("<td>" + escapeHtml(task.getSubject(false)) + "</td>");
				out.printnwl("<td>" + escapeHtml(task.getTo()) + "</td>");
				out.printnwl("<td>" + escapeHtml(task.getDispSchedule()) + "</td>");
				out.printnwl("</tr>");
				j++;
			}
		}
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
		
		response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		// The length comes from the filled buffer, so the headers are set again here once the size
		// is known.
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream bout = response.getOutputStream();
		// Writes the whole buffer in one call.
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}

	/**
	 * Returns null for null input; otherwise replaces the five characters that are special in HTML
	 * text and quoted attributes, so a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// The extra 16 chars of capacity leave room for a few entity expansions before the builder
		// has to grow.
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
