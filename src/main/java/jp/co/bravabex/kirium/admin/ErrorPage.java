/*
 * Renders a generic error page whose OK button posts back to a page chosen by the caller. service
 * sets the request charset, then printPage builds the HTML in a memory buffer and sends it with an
 * exact length and no-cache headers. The message comes from the errorMessage attribute that
 * ClusterPage.apply sets, with fixed labels as the fallback.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;

public final
class	ErrorPage extends Page
{
	protected	ErrorPage() {}

	public final void	service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		// The charset is set before the backTo parameter is read so it decodes with the page
		// charset.
		req.setCharacterEncoding(Kirium.PAGECHARSET);
		printPage(req, res);
	}

	private void	printPage(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		DataByteOutputStream	out = new DataByteOutputStream(1280);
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

		//
		// If 'errorBackto' attribute found, use it instead of 'backTo' parameter.
		//
		out.print("<form method='POST' action='");
		// The errorBackto attribute is set by server code and printed as given, while the backTo
		// request parameter passes through escapeHtml first.
		String	backto = (String)req.getAttribute("errorBackto");
		if (backto != null) {
			out.print(backto);
		} else {
			out.print(escapeHtml(req.getParameter("backTo")));
		}
		out.printnwl("'>");

		out.printnwl("<table>");
		out.printnwl("  <tr class='silver'>");
		out.printnwl("    <td><input type='submit' value='OK'></td>");
		out.printnwl("  </tr>");
		out.printnwl("  <tr>");
		out.printnwl("    <td style='padding:15px;'>");
		out.printnwl("      <h1>");
		out.printnwl("        <img src='images/error.gif'>");

		// When the attribute is absent the fixed ERROR_MSG1 label is shown; an exception with a
		// null message, passed on by ClusterPage, also ends up here.
		String errmsg = (String)req.getAttribute("errorMessage");
		if (errmsg != null) {
			out.printnwl(errmsg);
		} else {
			out.printnwl(Label.ERROR_MSG1);
		}
		out.printnwl("      </h1>");
		out.printnwl("      <hr size='1' align='left' width='100%'>");
		out.printnwl(Label.ERROR_MSG2);
		out.printnwl("    </td>");
		out.printnwl("  </tr>");
		out.printnwl("</table>");
		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
		out.flush();
		out.close();

		// Content-Length is the buffer size taken after close, so it matches the bytes written
		// below.
		res.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		res.setContentLength(out.size());
		res.setHeader("Pragma", "no-cache");
		res.setHeader("Cache-Control", "no-cache");
		res.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		BufferedOutputStream	bout = res.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}

	// Escapes a request value for use inside an HTML attribute.
	private static String	escapeHtml(String s)
	{
		// Null passes through unchanged. Example: "a'b" becomes "a&#39;b" and "x<y" becomes
		// "x&lt;y".
		if (s == null) {
			return null;
		}
		StringBuilder	sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char	c = s.charAt(i);
			switch (c) {
			case '&':	sb.append("&amp;");	break;
			case '<':	sb.append("&lt;");	break;
			case '>':	sb.append("&gt;");	break;
			// The single quote must be escaped because the form action attribute is delimited by
			// single quotes.
			case '\'':	sb.append("&#39;");	break;
			case '"':	sb.append("&quot;");	break;
			default:	sb.append(c);	break;
			}
		}
		return sb.toString();
	}
}
