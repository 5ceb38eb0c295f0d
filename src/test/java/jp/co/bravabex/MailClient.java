package jp.co.bravabex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A line-based client for the tests: sends a command and checks the reply code, as SMTP and POP3
 * sessions do (multi-line SMTP replies are read to their last line).
 */
public class MailClient implements AutoCloseable {
	private final Socket socket;
	private final BufferedReader in;
	private final OutputStream out;

	public MailClient(int port) throws IOException {
		this(new Socket("127.0.0.1", port));
	}

	/** Connects from a loopback address of the test's choosing, e.g. 127.0.0.2. */
	public MailClient(String from, int port) throws IOException {
		this(new Socket("127.0.0.1", port, java.net.InetAddress.getByName(from), 0));
	}

	public MailClient(Socket socket) throws IOException {
		this.socket = socket;
		// Reads time out after 30 s instead of hanging the test on a silent server.
		socket.setSoTimeout(30000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		out = socket.getOutputStream();
	}

	/** A TLS client that accepts any server certificate (the tests' key stores are self-signed). */
	public static javax.net.ssl.SSLSocketFactory trustAll() throws Exception {
		javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
		c.init(null, new javax.net.ssl.TrustManager[] { new javax.net.ssl.X509TrustManager() {
			public void checkClientTrusted(java.security.cert.X509Certificate[] x, String a) { }
			public void checkServerTrusted(java.security.cert.X509Certificate[] x, String a) { }
			public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
		} }, null);
		return c.getSocketFactory();
	}

	/** Connects over TLS from the start (SMTPS, POP3S). */
	public static MailClient tls(int port) throws Exception {
		return new MailClient(trustAll().createSocket("127.0.0.1", port));
	}

	/** Goes on over TLS on this connection, after STARTTLS or STLS was accepted. */
	public MailClient startTls() throws Exception {
		// TLS is layered over the open socket; true closes the plain socket along with the TLS
		// one.
		javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) trustAll().createSocket(socket, "127.0.0.1", socket.getPort(), true);
		s.startHandshake();
		return new MailClient(s);
	}

	/** Sends command (unless null), reads the reply and checks that it starts with code. */
	public String expect(String command, String code) throws IOException {
		if (command != null) {
			out.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		String line, reply = "";
		do {
			line = in.readLine();
			if (line == null) {
				throw new AssertionError("connection closed after " + command);
			}
			reply += line + "\n";
		} while (line.length() > 3 && line.charAt(3) == '-');
		// An empty code matches any reply.
		if (!line.startsWith(code)) {
			throw new AssertionError(command + " -> " + reply);
		}
		return reply;
	}

	/**
	 * One SMTP session (after the greeting) that sends message from one sender to the recipients.
	 * @return the reply to the end of the data
	 */
	public String send(String from, String message, String... to) throws IOException {
		expect("MAIL FROM:<" + from + ">", "250");
		for (String t : to) {
			expect("RCPT TO:<" + t + ">", "250");
		}
		expect("DATA", "354");
		// The message is written as given, so a line starting with a dot must already be doubled
		// by the caller. The final "." ends the data, and the empty code accepts any reply.
		return expect(message + "\r\n.", "");
	}

	/** Connects to port, says HELO, sends the message and quits; returns the reply to the data. */
	public static String sendMail(int port, String from, String message, String... to) throws IOException {
		try (MailClient smtp = new MailClient(port)) {
			smtp.expect(null, "220");
			smtp.expect("HELO client.test", "250");
			String reply = smtp.send(from, message, to);
			smtp.expect("QUIT", "221");
			return reply;
		}
	}

	public String readLine() throws IOException {
		return in.readLine();
	}

	/** Reads a POP3 multi-line answer up to its "." line, undoing the dot-stuffing. */
	public String readMultiLine() throws IOException {
		StringBuilder b = new StringBuilder();
		for (String line; !(line = in.readLine()).equals(".");) {
			// Drops one leading dot: "..x" on the wire reads as ".x".
			b.append(line.startsWith(".") ? line.substring(1) : line).append('\n');
		}
		return b.toString();
	}

	/** Logs in with USER/PASS and waits (up to seconds) for a first mail, which it returns. */
	public static String pop3Retrieve(int port, String user, String password, int seconds) throws Exception {
		return pop3All(port, user, password, 1, seconds).get(0);
	}

	/** Waits (up to seconds) until the mailbox holds count mails, and returns them all, oldest first. */
	public static java.util.List<String> pop3All(int port, String user, String password, int count, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			java.util.List<String> mails = new java.util.ArrayList<String>();
			try (MailClient pop = new MailClient(port)) {
				pop.expect(null, "+OK");
				pop.expect("USER " + user, "+OK");
				pop.expect("PASS " + password, "+OK");
				// STAT answers "+OK n size"; n is the second word.
				int n = Integer.parseInt(pop.expect("STAT", "+OK").split(" ")[1]);
				// With fewer than count mails nothing is retrieved and the loop tries again. Count
				// 0 takes whatever is there.
				for (int i = 1; n >= count && i <= n; i++) {
					pop.expect("RETR " + i, "+OK");
					mails.add(pop.readMultiLine());
				}
				// QUIT without DELE leaves the mailbox as it was, so repeated calls see the same
				// mails.
				pop.expect("QUIT", "+OK");
			}
			if (mails.size() >= count) {
				return mails;
			}
			// The deadline is checked after a try, so 0 seconds still looks once.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + count + " mails for " + user);
			}
			Thread.sleep(1000);
		}
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
