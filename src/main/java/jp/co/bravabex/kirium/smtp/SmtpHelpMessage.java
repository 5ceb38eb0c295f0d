/*
 * Builds the text of a 214 reply to HELP from a fixed table of command name, syntax and
 * description.
 */
package jp.co.bravabex.kirium.smtp;

import jp.co.bravabex.kirium.ServerInfo;

/**
 * HELP コマンドの応答
 *
 */
public final class SmtpHelpMessage {
	/**
	 * Each row is name, usage and description; the row order is the order of the command list.
	 */
	private static final String[][] TOPICS = {
		{ "HELO", "HELO <hostname>", "Introduce yourself." },
		{ "EHLO", "EHLO <hostname>", "Introduce yourself, and request extended SMTP mode." },
		{ "AUTH", "AUTH <PLAIN|LOGIN|CRAM-MD5> [initial-response]", "Authenticate the client." },
		{ "MAIL", "MAIL FROM:<sender>", "Specify the sender." },
		{ "RCPT", "RCPT TO:<recipient>", "Specify a recipient." },
		{ "DATA", "DATA", "Send the message, ended by \".\" on a line by itself." },
		{ "RSET", "RSET", "Reset the transaction." },
		{ "NOOP", "NOOP", "Do nothing." },
		{ "HELP", "HELP [command]", "Show help." },
		{ "STARTTLS", "STARTTLS", "Start TLS negotiation." },
		{ "QUIT", "QUIT", "Close the connection." },
	};

	private final ServerInfo serverInfo;

	public SmtpHelpMessage(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @param cmd コマンド (null の場合はコマンドの一覧)
	 * @return 214 の応答 (複数行は CRLF で区切り、最後に改行は付けない)
	 */
	public String getMessage(String cmd) {
		StringBuilder buf = new StringBuilder();
		// With no argument or a blank one, the reply is the server name line, then all names on
		// one continuation line such as "214- HELO EHLO ...", then the closing 214 line.
		if (cmd == null || cmd.trim().length() == 0) {
			buf.append("214-").append(serverInfo.getServerName()).append(" commands:\r\n214-");
			for (String[] t : TOPICS) {
				buf.append(' ').append(t[0]);
			}
			return buf.append("\r\n214 For more info use \"HELP <command>\"").toString();
		}
		for (String[] t : TOPICS) {
			// Matching ignores case and surrounding spaces, so " rcpt " finds RCPT. The usage
			// becomes a 214- line and the description the final line.
			if (t[0].equalsIgnoreCase(cmd.trim())) {
				return "214-" + t[1] + "\r\n214 " + t[2];
			}
		}
		// An unknown topic gives 504, with the trimmed argument repeated.
		return "504 HELP topic unknown: " + cmd.trim();
	}
}
