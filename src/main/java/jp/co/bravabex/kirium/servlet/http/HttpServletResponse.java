/*
 * Builds an HTTP reply on a connection's buffered stream, with single-valued headers in the
 * inherited header map and repeatable ones in a list. Nothing reaches the stream until
 * getOutputStream, getWriter or flushBuffer first calls commit. commit adds the session cookie and
 * writes the status line and every header once, after which the body follows directly. Status and
 * header changes made after that point are not sent. getWriter wraps the same stream in the
 * charset named by Content-Type.
 */
package jp.co.bravabex.kirium.servlet.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.bravabex.kirium.http.HttpHeader;

/**
 * HTTP 応答。ステータス行とヘッダは最初の flushBuffer、getOutputStream、getWriter で送る。
 * その時点の要求のセッションのクッキー (KIRIUMSSID) もここで送る。
 * SameSite=Strict なので、ブラウザは他のサイトから来た要求にこのクッキーを付けない。
 *
 */
public final class HttpServletResponse extends HttpHeader {
	private final BufferedOutputStream out;
	private final HttpServletRequest request;
	/**
	 * Written after the map headers, in the order added and with duplicates kept, so several
	 * Set-Cookie lines can coexist.
	 */
	private final ArrayList<String[]> addedHeaders = new ArrayList<String[]>();
	private int status = 200;
	private String reason = "OK";
	/**
	 * Guards the head so it is written at most once, however many of the output methods are
	 * called.
	 */
	private boolean committed = false;
	/**
	 * Cached so repeated getWriter calls share one encoder, and so flushBuffer can push its
	 * buffered characters into out before out itself is flushed.
	 */
	private PrintWriter writer = null;

	/**
	 * @param out 接続の出力ストリーム
	 * @param request 要求 (要求が読めなかった場合は null)
	 */
	public HttpServletResponse(BufferedOutputStream out, HttpServletRequest request) {
		this.out = out;
		this.request = request;
	}

	public void setStatus(int sc, String reason) {
		this.status = sc;
		this.reason = reason;
	}

	/**
	 * 同じ名前のヘッダがあっても置き換えずに追加する (Set-Cookie など)
	 */
	public void addHeader(String name, String value) {
		addedHeaders.add(new String[] { name, value });
	}

	public void setDateHeader(String name, long date) {
		// A new formatter each call because SimpleDateFormat keeps mutable state; Locale.US fixes
		// English names, so 0 gives "Thu, 01 Jan 1970 00:00:00 GMT".
		SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		setHeader(name, fmt.format(new Date(date)));
	}

	public void setContentLength(int length) {
		setHeader("Content-Length", Integer.toString(length));
	}

	public void setContentType(String type) {
		setHeader("Content-Type", type);
	}

	/**
	 * Content-Type の charset。無い場合は null。
	 */
	public String getCharacterEncoding() {
		String type = getHeader("Content-Type");
		// The header is lowercased only to find the key. For "text/html; Charset=\"UTF-8\"; x=y"
		// the substring after the 8 key characters is "\"UTF-8\"; x=y", which is cut at ';',
		// trimmed and unquoted to UTF-8.
		int i = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		return i < 0 ? null : type.substring(i + 8).split(";")[0].trim().replace("\"", "");
	}

	public void sendRedirect(String location) {
		// Only status and Location are set; no body is written, and the redirect takes effect only
		// if made before commit.
		setStatus(302, "Found");
		setHeader("Location", location);
	}

	private void commit() throws IOException {
		if (committed) {
			return;
		}
		// Set before anything is written, so a failed write is not retried by a later call.
		committed = true;
		// A live session gets its own cookie with SameSite appended; otherwise a timed-out session
		// ID is answered with a KIRIUMSSID cookie expiring at 0 under the user's path, so the
		// browser drops it.
		HttpSession session = request == null ? null : request.grabSession();
		if (session != null) {
			addHeader("Set-Cookie", session.cookie.toString() + " SameSite=Strict;");
		} else if (request != null && request.getTimeoutSSID() != null) {
			HttpCookie cookie = new HttpCookie("KIRIUMSSID", request.getTimeoutSSID());
			cookie.setExpires(0);
			cookie.setPath("/" + request.getUserName());
			addHeader("Set-Cookie", cookie.toString());
		}
		if (getHeader("Content-Length") == null) {
			// 長さが無い本文は接続を閉じて終わる
			setHeader("Connection", "Close");
		}
		StringBuilder buf = new StringBuilder(256);
		// Echoes the request's protocol version; HTTP/1.0 when no request could be read.
		buf.append(request == null ? "HTTP/1.0" : request.getVersion());
		buf.append(' ').append(status).append(' ').append(reason).append("\r\n");
		for (String name : headers.keys()) {
			buf.append(name).append(": ").append(getHeader(name)).append("\r\n");
		}
		for (String[] h : addedHeaders) {
			buf.append(h[0]).append(": ").append(h[1]).append("\r\n");
		}
		buf.append("\r\n");
		// The head is encoded as ISO-8859-1, so any header character outside that set becomes '?'.
		out.write(buf.toString().getBytes("ISO-8859-1"));
	}

	public BufferedOutputStream getOutputStream() throws IOException {
		commit();
		return out;
	}

	/**
	 * Content-Type の charset (無い場合は ISO-8859-1) で書く Writer
	 */
	public PrintWriter getWriter() throws IOException, UnsupportedEncodingException {
		// The charset is fixed at the first call; a Content-Type change after that has no effect
		// on the writer. An unknown charset name throws only after the head has already been
		// committed.
		if (writer == null) {
			commit();
			String charset = getCharacterEncoding();
			writer = new PrintWriter(new OutputStreamWriter(out, charset == null ? "ISO-8859-1" : charset));
		}
		return writer;
	}

	public void flushBuffer() throws IOException {
		commit();
		// The writer is flushed first so its encoded characters reach out before out is flushed to
		// the socket.
		if (writer != null) {
			writer.flush();
		}
		out.flush();
	}
}
