/*
 * Serves a fixed footer frame with no visible content. service writes constant HTML into a memory
 * buffer, closes it, and sends the bytes with their exact count as Content-Length.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.IOException;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;

/**
 * A blank footer page.
 */
public final
class	FooterPage extends Page
{
	protected	FooterPage() {}

	public final void	service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
	{
		DataByteOutputStream	out = new DataByteOutputStream(560);
		out.setCharsetName(Kirium.PAGECHARSET);
		out.printnwl("<!DOCTYPE html>");
		out.printnwl("<html>");
		out.printnwl("<head>");
		out.printnwl("<meta http-equiv='Content-Type' content='text/html; charset=" + Kirium.PAGECHARSET + "'>");
		out.printnwl("<meta name='robots' content='noindex,nofollow'>");
		out.printnwl("<meta name='robots' content='noarchive'>");
		out.printnwl("<link rel='stylesheet' type='text/css' href='images/style.css'>");
		out.printnwl("</head>");
		// The white background and non-breaking space give the footer div a blank body.
		out.printnwl("<body style='background-color:white;'>");
		out.printnwl("<div id='footer'>&nbsp;</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
		out.flush();
		out.close();

		// Unlike the other pages, no no-cache headers are set, since the content never changes.
		res.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		res.setContentLength(out.size());
		BufferedOutputStream	bout = res.getOutputStream();
		// Exactly out.size() bytes from the buffer are written, matching the declared length.
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}
}
