/*
 * Runs one SMTP conversation on an already connected socket. It reads the greeting and sends EHLO,
 * falling back to HELO when EHLO is refused. It can then authenticate, and sends MAIL FROM, RCPT
 * TO, DATA with dot-stuffed lines, the lone dot and QUIT. Each step goes through expect, which
 * writes a command, reads a possibly multi-line reply and throws SmtpException unless the last
 * line starts with the wanted code. The socket is closed in a finally block, so an instance sends
 * at most one mail.
 */
package jp.co.bravabex.kirium.smtp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;

/**
 * 接続済みのソケットでメールを1通送る SMTP クライアント。
 * 送信が終わるか失敗するとソケットを閉じる。
 *
 */
public final class SmtpClient implements Loggable {
	private final Socket socket;
	private final SyntheticInputStream in;
	private final OutputStream out;
	private Logger logger = null;
	private StringBuilder msgbuf = null;
	private ServerContext serverContext = null;
	/** EHLO の応答 */
	private String ehlo = "";
	/** 認証中はコマンドをログに書かない */
	private boolean authenticating = false;

	public SmtpClient(Socket socket) throws IOException {
		this.socket = socket;
		// network is true so the wrapper never closes the socket's stream; sendmail closes the
		// socket itself.
		this.in = new SyntheticInputStream(socket.getInputStream(), true);
		this.out = new BufferedOutputStream(socket.getOutputStream());
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void setLogger(Logger logger, StringBuilder buf) {
		this.logger = logger;
		this.msgbuf = buf;
	}

	public void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	public void sendmail(Mail mail) throws SmtpException, IOException {
		sendmail(mail, null, null);
	}

	/**
	 * user が null でない場合は AUTH (PLAIN、LOGIN、CRAM-MD5 のうち相手が示すもの) で認証する。
	 */
	public void sendmail(Mail mail, String user, String password) throws SmtpException, IOException {
		try {
			expect(null, 220);
			try {
				// The EHLO reply is kept because auth reads the offered mechanisms from it. After
				// a HELO fallback it stays empty, and auth then uses CRAM-MD5.
				ehlo = expect("EHLO " + getHeloName(), 250);
			} catch (SmtpException e) {
				expect("HELO " + getHeloName(), 250);
			}
			if (user != null) {
				authenticating = true;
				auth(user, password);
				authenticating = false;
			}
			expect("MAIL FROM:<" + MailAddress.purify(mail.getSender()) + ">", 250);
			expect("RCPT TO:<" + MailAddress.purify(mail.getReceiver()) + ">", 250);
			expect("DATA", 354);
			byte[] line;
			while ((line = mail.readLineBytes()) != null) {
				// Dot-stuffing: a line starting with '.' gets one more '.', so ".x" is sent as
				// "..x" and is not taken as the end marker.
				if (line.length > 0 && line[0] == '.') {
					out.write('.');
				}
				out.write(line);
				out.write(Toolkit.NET_SEP_BYTES);
			}
			// The lone dot ends DATA. expect flushes the buffered body lines along with it.
			expect(".", 250);
			expect("QUIT", 221);
		} finally {
			socket.close();
		}
	}

	private void auth(String user, String password) throws SmtpException, IOException {
		String mechs = ehlo.toUpperCase();
		// Upper-casing lets the patterns match any case. The pattern needs PLAIN on the same line
		// after AUTH and a space or '='. "250-AUTH LOGIN PLAIN" picks PLAIN because it is tested
		// first.
		if (mechs.matches("(?s).*AUTH[ =][^\r\n]*PLAIN.*")) {
			// The PLAIN response is an empty authorization ID, NUL, user, NUL, password, encoded
			// in base64.
			expect("AUTH PLAIN " + base64("\0" + user + "\0" + password), 235);
		} else if (mechs.matches("(?s).*AUTH[ =][^\r\n]*LOGIN.*")) {
			expect("AUTH LOGIN", 334);
			expect(base64(user), 334);
			expect(base64(password), 235);
		} else {
			// substring(4) drops the "334 " prefix. The decoded challenge is the HMAC input, and
			// the answer is base64 of the user, a space and the hex digest.
			String challenge = expect("AUTH CRAM-MD5", 334).substring(4).trim();
			challenge = new String(Base64.getDecoder().decode(challenge), StandardCharsets.ISO_8859_1);
			expect(base64(user + " " + Password.hmacMD5(challenge, password)), 235);
		}
	}

	private String getHeloName() {
		ServerInfo serverInfo = serverContext.getServerInfo();
		// Uses the configured HELO domain if one is set, else the default domain's name, else the
		// socket's local IP address.
		if (serverInfo.isSpecifyHeloDomain()) {
			return serverInfo.getHeloDomain();
		}
		DomainInfo domainInfo = serverContext.getDefaultDomainInfo();
		return domainInfo == null ? socket.getLocalAddress().getHostAddress() : domainInfo.getName();
	}

	private static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * コマンドを送り (null の場合は送らない)、応答を読む。応答コードが code でない場合は SmtpException。
	 * @return 応答の全行
	 */
	private String expect(String command, int code) throws SmtpException, IOException {
		if (command != null) {
			log(">>> " + (authenticating ? "****" : command));
			out.write(command.getBytes(StandardCharsets.UTF_8));
			out.write(Toolkit.NET_SEP_BYTES);
			out.flush();
		}
		StringBuilder reply = new StringBuilder();
		String line;
		// A line whose fourth character is '-' continues the reply, as in "250-SIZE"; "250 OK"
		// ends it. All lines are collected, each followed by CRLF.
		do {
			line = in.readLine();
			if (line == null) {
				throw new SmtpException("Connection closed");
			}
			log("<<< " + line);
			reply.append(line).append("\r\n");
		} while (line.length() > 3 && line.charAt(3) == '-');
		// Only the last line is checked, by text prefix, so code 250 matches "250 OK".
		if (!line.startsWith(Integer.toString(code))) {
			throw new SmtpException(line);
		}
		return reply.toString();
	}

	private void log(String msg) {
		if (logger == null) {
			return;
		}
		// With a buffer set, log lines are added to it instead of being written directly.
		if (msgbuf == null) {
			logger.log(msg, Level.DEBUG);
		} else {
			logger.buffer(msg, Level.DEBUG, msgbuf);
		}
	}
}
