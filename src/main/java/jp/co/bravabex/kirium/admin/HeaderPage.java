/*
 * Renders a fixed HTML page holding the header image. The whole page is built into an in-memory
 * byte buffer first, so its exact size is known. Only then are the content type and length set and
 * the bytes copied to the response stream in a single write.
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
 * HeaderPage
 */
public final class HeaderPage extends Page {
	
	/**
	 * Construct an instance of HeaderPage class
	 */
	protected HeaderPage() {
	}
	
	public final void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		DataByteOutputStream out = new DataByteOutputStream(560);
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
		out.printnwl("<div id='header'>");
		out.printnwl("  <img src='images/head.png' height='65'>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
		out.flush();
		// The buffer is closed before its size is taken, so the Content-Length set below covers
		// the whole page.
		out.close();
		response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		// The length comes from the finished buffer, so it matches the bytes written below, and
		// the page has to be complete before it can be set.
		response.setContentLength(out.size());
		BufferedOutputStream bout = response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}
}
