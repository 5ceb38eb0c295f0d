/*
 * Shows a warning screen: the request attribute "message" as the heading beside a warning icon,
 * then the fixed Label.WARNING_MSG text. Its OK button posts the form to the address held in the
 * request attribute "backTo". Both attributes are read from the request, so they must be set
 * before service is called. The page is built in memory and sent with Content-Length and no-cache
 * headers.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;

public final class WarningPage extends Page {	

	/**
	 * Protected constructor
	 */
	protected WarningPage() {
		super();
	}

	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		request.setCharacterEncoding(Kirium.PAGECHARSET);
		
		printPage(request, response);

	}

	private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// The page is buffered first so that out.size() can supply the Content-Length; 1280 is
		// only the initial capacity.
		DataByteOutputStream out = new DataByteOutputStream(1280);
		out.setCharsetName(Kirium.PAGECHARSET);

		out.printnwl("<!DOCTYPE html>"); 
		out.printnwl("<html>");
		out.printnwl("<head>");
		out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Kirium.PAGECHARSET + "'>");
		out.printnwl("<meta name='robots' content='noindex,nofollow'>");
		out.printnwl("<meta name='robots' content='noarchive'>");
		out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
		out.printnwl("</head>");

		out.printnwl("<body>");
		out.printnwl("<div class='container'>");
		out.printnwl("<form method='POST' action='" + request.getAttribute("backTo") + "'>");

		out.printnwl("<table>");
		out.printnwl("  <tr class='silver'>");
		out.printnwl("    <td><input type='submit' value='OK'></td>");
		out.printnwl("  </tr>");
		out.printnwl("  <tr>");
		out.printnwl("    <td style='padding:15px;'>");
		out.printnwl("      <h1>");
		out.printnwl("        <img src='images/warning.gif'>");

		String msg = (String)request.getAttribute("message");
		// Without a message, the heading shows only the icon.
		if (msg != null) { out.printnwl(msg); }
		
		out.printnwl("      </h1>");
		out.printnwl("      <hr size='1' align='left' width='100%'>");
		out.printnwl(Label.WARNING_MSG);

		out.printnwl("    </td>");
		out.printnwl("  </tr>");
		out.printnwl("</table>");

		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");

		// The stream is closed before size() and toByteArray() are read, so every buffered byte is
		// counted and sent.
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
