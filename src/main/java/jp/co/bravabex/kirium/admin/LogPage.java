/*
 * Admin page for viewing and changing the server's log settings, for showing one log file's
 * contents and for clearing or deleting log files. service lets only a session whose stored login
 * user is an admin through, then runs one handler chosen by which submit button came with the
 * request. showLog hands the file text to printPage through the FM_LOGMESSAGES request attribute,
 * and printPage escapes it into the textarea and then removes it. Each handler ends by rendering
 * this page, successPage or errorPage. printPage builds the whole page in memory first, so the
 * exact Content-Length is known before any byte is sent.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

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
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Rotation;

public final class LogPage extends Page
{
	/**
	 * Form field names used both in the generated HTML and in the parameter reads; FM_LOGNAME is
	 * the multi-select of files that showLog and removeLog read.
	 */
	private static final String FM_LOGNAME = "logName";
	private static final String FM_LOGROTATION = "logRotation";
	private static final String FM_LOGSIZE = "logSize";
	private static final String FM_LOGLEVEL = "logLevel";
	private static final String FM_LOGBACKUP = "logBackup";
	/**
	 * Request attribute key that carries the log text from showLog to printPage within one
	 * request.
	 */
	public static final String FM_LOGMESSAGES = "logMessages";
	/**
	 * Element ids that link each label to its radio button through the label's for attribute.
	 */
	private static final String ID_DAILY = "id_daily";
	private static final String ID_WEEKLY = "id_weekly";
	private static final String ID_MONTHLY = "id_monthly";
	private static final String ID_SIZE = "id_size";

	/**
	 * The class is final, so only code in this package can create an instance.
	 */
	protected LogPage() {}

	@Override
	public final void service(final HttpServletRequest request,
				final HttpServletResponse response)
								throws IOException, ServletException
	{
		// Set before any parameter is read, so that parameters decode with the page charset.
		request.setCharacterEncoding(Kirium.PAGECHARSET);
		// getSession(false) never creates a session, so a request that has none is treated as
		// logged out and gets timeoutPage.
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		final UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		// A logged-in user who is not an admin also gets the timeout page.
		if (loginUserInfo == null || !loginUserInfo.isAdmin()) {
			timeoutPage.service(request, response);
			return;
		}
		// The first button parameter present wins, in the order button0, button1, button2. These
		// names match the submit inputs that printPage emits. A request with none of them, such as
		// the first visit, just renders the page.
		if (request.getParameter("button0") != null) {
			apply(request, response);
		} else if (request.getParameter("button1") != null) {
			showLog(request, response);
		} else if (request.getParameter("button2") != null) {
			removeLog(request, response);
		} else {
			printPage(request, response);
		}
	}
	/**
	 * Stores the submitted log rotation, size, level and backup settings.
	 */
	private void apply(final HttpServletRequest request,
				final HttpServletResponse response)
								throws IOException, ServletException
	{
		try {
			final KiriumConfig config = request.getKiriumConfig();
			final ServerInfo serverInfo = config.getServerInfo();
			final ServerContext serverContext = config.getServerContext();
			// The four setters run one after another, so if a later one throws, the earlier ones
			// have already run on serverInfo while store is skipped.
			serverInfo.setLogRotation(Rotation.toRotation(request.getParameter(FM_LOGROTATION)));
			serverInfo.setMaxLogSize(request.getParameter(FM_LOGSIZE));
			serverInfo.setLogLevel(Level.toLevel(request.getParameter(FM_LOGLEVEL)));
			serverInfo.setMaxLogBackup(request.getParameter(FM_LOGBACKUP));
			serverContext.store();
			successPage.service(request, response);
		} catch (Exception e) {
			Kirium.error("LogPage#apply:", e);
			errorPage.service(request, response);
		}
	}
	/**
	 * Reads the selected log file and shows its contents.
	 */
	private void showLog(final HttpServletRequest request,
				final HttpServletResponse response)
								throws IOException, ServletException
	{
		try {
			// getParameter returns only the first selected file name, so only one file is shown
			// even when several are selected.
			final String filename = request.getParameter(FM_LOGNAME);
			if (filename != null) {
				final KiriumConfig config = request.getKiriumConfig();
				final ServerInfo serverInfo = config.getServerInfo();
				// getName() keeps only the last path element of the submitted name, so
				// "../x/app.log" becomes "app.log" and the file is looked up inside the log
				// directory.
				final File file = new File(serverInfo.getLogDirectory()
								   + File.separator + new File(filename).getName());
				// When the file is missing, no attribute is set and the page renders with an empty
				// textarea.
				if (file.exists()) {
					// The file is always decoded as UTF-8, whatever the page charset is.
					final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					String line = null;
					final StringBuilder buf = new StringBuilder(1024);
					while ((line = in.readLine()) != null) {
						// readLine drops each line ending, so lines are rejoined with CRLF; "a\nb"
						// becomes "a\r\nb\r\n".
						buf.append(line).append("\r\n");
					}
					in.close();
					request.setAttribute(FM_LOGMESSAGES, buf.toString());
					buf.delete(0, buf.length());
				}
			}
			// Runs also when no file name was posted, so the page is simply redrawn.
			printPage(request, response);
		} catch (Exception e) {
			Kirium.error("LogPage#showLog:", e);
			errorPage.service(request, response);
		}
	}
	/**
	 * Removes the selected log files.
	 */
	private void removeLog(final HttpServletRequest request,
				   final HttpServletResponse response)
								throws IOException, ServletException
	{
		try {
			// Every selected file is processed, not just the first.
			final String[] filenames = request.getParameterValues(FM_LOGNAME);
			if (filenames != null) {
				final KiriumConfig config = request.getKiriumConfig();
				final ServerInfo serverInfo = config.getServerInfo();
				for (int i = 0; i < filenames.length; i++)
				{
					// Ideographic spaces (U+3000) are removed, and a name made only of them
					// becomes empty and is skipped.
					filenames[i] = filenames[i].replaceAll("\u3000", "");
					if (filenames[i].length() == 0) {
						continue;
					}
					final File file = new File(serverInfo.getLogDirectory()
								   + File.separator + new File(filenames[i]).getName());
					if (file.exists()) {
						final String filename = file.getName();
						// the current .log file is truncated, backups are deleted
						if (filename.endsWith(".log")) {
							// FileWriter without the append flag opens the file truncated to zero
							// length, and the zero-character write adds nothing.
							final FileWriter out = new FileWriter(file);
							out.write("", 0, 0);
							out.close();
						} else {
							file.delete();
						}
					}
				}
			}
			// The page is redrawn and the file list is read again, so deleted backups no longer
			// appear.
			printPage(request, response);
		} catch (Exception e) {
			Kirium.error("LogPage#removeLog:", e);
			errorPage.service(request, response);
		}
	}
	/**
	 * Prints the log settings and log file page.
	 */
	private void printPage(final HttpServletRequest request,
				   final HttpServletResponse response)
								throws IOException, ServletException
	{
		// Checked again here because the page handlers call printPage directly, without going
		// through service.
		final HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}
		final KiriumConfig config = request.getKiriumConfig();
		final ServerInfo serverInfo = config.getServerInfo();
		final ServerContext serverContext = config.getServerContext();

		// Starting capacity of the in-memory page buffer.
		final DataByteOutputStream out = new DataByteOutputStream(1024*6+256);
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

		out.printnwl("<script type='text/javascript\" src='js/toolkit.js'></script>");
		out.printnwl("<script language='JavaScript'>");
		// Returning false cancels the submit, so button1 is sent only when a file is selected.
		out.printnwl("function checkDisp(){");
		out.printnwl("  return (document.form1." + FM_LOGNAME + ".selectedIndex != -1);");
		out.printnwl("}");
		out.printnwl("function confirmRemove(){");
		out.printnwl("  if (document.form1." + FM_LOGNAME + ".selectedIndex != -1) {");
		// The label text is placed inside a single-quoted JavaScript string literal.
		out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
		out.printnwl("  }");
		out.printnwl("  return false;");
		out.printnwl("}");
		out.printnwl("</script>");

		out.printnwl("</head>");

		out.printnwl("<body>");

		out.printnwl("<div class='container'>");

		out.printnwl("<form name='form1' method='POST' action='LogPage.class'>");
		out.printnwl("<input type='hidden' name='backTo' value='LogPage.class'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr><td colspan='2'></td></tr>");

		// Exactly one flag ends up true. Any rotation other than daily, weekly or monthly checks
		// the size radio.
		boolean d = false;
		boolean w = false;
		boolean m = false;
		boolean s = false;
		final Rotation r = serverInfo.getLogRotation();
		if (r.equals(Rotation.DAILY)) {
			d = true;
		} else if (r.equals(Rotation.WEEKLY)) {
			w = true;
		} else if (r.equals(Rotation.MONTHLY)) {
			m = true;
		} else {
			s = true;
		}

		out.printnwl("<tr>");
		out.printnwl("<td width='150'>");
		out.print("<img class='icon' src='images/switch.gif'>");
		out.printnwl(Label.LOG_ROTATION);
		out.printnwl("</td>");
		out.printnwl("<td>");
		// The string form of the Rotation posted here is what apply turns back into a Rotation
		// through Rotation.toRotation.
		out.printnwl("<input type='radio'" + (d ? " checked" : "") + " name='" + FM_LOGROTATION + "' id='" + ID_DAILY + "' value='" + Rotation.DAILY + "'>");
		out.printnwl("<label for='" + ID_DAILY + "'>" + Label.LOG_DAILY + "</label>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td></td>");
		out.printnwl("<td>");
		out.printnwl("<input type='radio'" + (s ? " checked" : "") + " name='" + FM_LOGROTATION + "' id='" + ID_SIZE + "' value='" + Rotation.SIZE + "'>");
		out.printnwl("<label for='" + ID_SIZE + "'>" + Label.LOG_SIZE + "</label>");
		// Size and backup count are posted back as raw strings and passed straight to
		// setMaxLogSize and setMaxLogBackup.
		out.printnwl("<input type='text' size='5' name='" + FM_LOGSIZE + "' value='" + serverInfo.getMaxLogSize() + "'> KB");
		out.printnwl("<input type='text' size='3' name='" + FM_LOGBACKUP + "' value='" + serverInfo.getMaxLogBackup() + "'> " + Label.GENERATION);
		out.printnwl("</td>");
		out.printnwl("</tr>");

		final Level level = serverInfo.getLogLevel();
		// Sets the order of the options. The current level's option is marked selected; if none
		// matches, the browser shows the first option, ERROR.
		final Level[] levels = {Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE, Level.OFF};

		out.printnwl("<tr>");
		out.printnwl("<td>");
		out.print("<img class='icon' src='images/level.gif'>");
		out.printnwl(Label.LOG_LEVEL);
		out.printnwl("</td>");
		out.printnwl("<td>");
		out.printnwl("<select name='" + FM_LOGLEVEL + "'>");
		for (int i = 0; i < levels.length; i++)
		{
			out.print("<option");
			if (level.equals(levels[i])) {
				out.print(" selected");
			}
			final String strlevel = levels[i].toString();
			out.printnwl(" value='" + strlevel + "'>" + strlevel + "</option>");
		}
		out.printnwl("</select>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");

		out.printnwl("</div>");

		out.printnwl("<div class='container'>");

		out.printnwl("<table>");
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<input type='submit' name='button1' value='" + Label.SHOW + "' onClick='return checkDisp()'>");
		out.printnwl("<input type='submit' name='button2' value='" + Label.REMOVE + "' onClick='return confirmRemove()'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");

		out.printnwl("<tr>");
		out.printnwl("<td width='150'>");
		out.printnwl("<select multiple id='log-file' name='" + FM_LOGNAME + "'>");
		// A null result gives an empty file list.
		final File[] files = serverContext.listLogfiles();
		if (files != null) {
			String filename = null;
			// Only the first posted name is marked selected again, so after showLog the shown file
			// stays highlighted.
			String selected = request.getParameter(FM_LOGNAME);
			for (int i = 0; i < files.length; i++) {
				filename = files[i].getName();
				out.print("<option");
				if (filename.equals(selected)) {
					out.println(" selected");
				}
				out.print(">");
				out.print(filename);
				out.printnwl("</option>");
			}
		}
		out.printnwl("</select>");
		out.printnwl("</td>");

		out.printnwl("<td>");
		out.printnwl("<textarea id='log' wrap='off'>");
		final String logMessages = (String)request.getAttribute(FM_LOGMESSAGES);
		// The text is written only when present and non-empty; otherwise the textarea stays empty.
		if (logMessages != null && logMessages.length() != 0) {
			// The & is escaped first so the entities added for < and > are not escaped again; for
			// example "<" becomes "&lt;", not "&amp;lt;".
			out.printnwl(logMessages.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		}
		request.removeAttribute(FM_LOGMESSAGES);

		out.printnwl("</textarea>");
		out.printnwl("</td>");

		out.printnwl("</tr>");
		out.printnwl("</table>");

		out.printnwl("</form>");

		out.printnwl("</div>");

		out.printnwl("</body>");

		out.printnwl("</html>");
		// Flushed and closed before size() and toByteArray() are read, so the length sent matches
		// the bytes written.
		out.flush();
		out.close();

		// Headers are set before the body is written through getOutputStream.
		response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		response.setContentLength(out.size());
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		final BufferedOutputStream bout = response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}
}
