package jp.co.bravabex.kirium.smtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.ForwardRule;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ListContext;
import jp.co.bravabex.kirium.MailBox;
import jp.co.bravabex.kirium.MessageRule;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.VirusScanner;
import jp.co.bravabex.kirium.smtp.sa.dkim.DKIM;
import jp.co.bravabex.kirium.smtp.sa.dkim.DKIMException;
import jp.co.bravabex.kirium.smtp.sa.dkim.SignPolicy;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.net.GenericWorker;
import jp.co.bravabex.net.IPAddress;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.net.ServerResponse;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.net.dns.DNSResolver;
import jp.co.bravabex.security.NoPermissionException;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.coder.Base64Coder;
import jp.co.bravabex.util.coder.Base64Exception;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Logger;

public class SmtpWorker extends GenericWorker implements FileFilter {
	private static final int MAIL = 0;
	private static final int RCPT = 1;
	private static final int HELO = 4;
	private static final int EHLO = 5;
	private static final int RECVMAIL = 0;
	private static final int SENDMAIL = 1;
	private int state = -1;
	private String command;
	private String argument;
	private DomainInfo domainInfo;
	private String sender;
	private ArrayList<String> recipients = new ArrayList<String>();
	private SyntheticInputStream in;
	private PrintWriter out;
	private ArrayList<Mail> fixmails = new ArrayList<Mail>();
	private Mail[] tempmails = null;
	File queueDir;
	File scheduleDir;
	private boolean isTLSActive = false;
	private String clientIP;
	private Map<String, String[]> mxCacheMap = new HashMap<String, String[]>(8);
	private boolean isLocalSender;
	private boolean isLocalRecipient;
	private SmtpServerConfig config;
	private ServerContext serverContext;
	private UserContext userContext;
	private ListContext listContext;
	private ServerInfo serverInfo;
	private String primaryNs;
	private String secondlyNs;
	private Password passManager;
	private Logger logger;
	private StringBuilder msgbuf = new StringBuilder(2560);

	/**
	 * HELO に渡されたドメイン
	 */
	private String heloDomain = null;
	
	private DNSResolver resolver = null;

	private static SmtpHelpMessage smtpHelpMessage = null;
	private boolean reqStop = false;
	private boolean authorized = false;
	private static final String[] SIG_HEADER_NAMES = new String[]{
		"Date",
		"Message-ID",
		"MIME-Version",
		"From",
		"To",
		"Subject",
		"Content-Type"
	};
	private static volatile int vsCount = 0;
	private static final Object lock = new Object();
	private static final String DOUBLE_LINESEP = Toolkit.LINE_SEP + Toolkit.LINE_SEP;
	private static final int DOUBLE_LINESEP_LEN = DOUBLE_LINESEP.length();

	public final Workable newInstance() {
		return new SmtpWorker();
	}

	public final void init() {
		KiriumConfig kc = (KiriumConfig)getServerConfig();
		serverInfo = kc.getServerInfo();

		if (kc instanceof SmtpsServerConfig) {
			isTLSActive = true;
		} else if (kc instanceof SubmissionServerConfig) {
			isTLSActive = serverInfo.isSubmissionOverSSL();
		} else {
			isTLSActive = false;
		}

		config = (SmtpServerConfig)kc;
		state = -1;
		logger = super.getLogger();
		resolver = new DNSResolver();
		resolver.setLogger(logger, msgbuf);
		serverContext = config.getServerContext();
		userContext = config.getUserContext();
		listContext = config.getListContext();
		passManager = userContext.getPassword();
		queueDir = serverInfo.getQueueDirectory();
		scheduleDir = serverInfo.getScheduleDirectory();
		primaryNs = serverInfo.getPrimaryNS();
		secondlyNs = serverInfo.getSecondlyNS();
	}

	public final void work(ServerRequest request, ServerResponse response) {
		String mailId = null;

		try {
			Mail mail = (Mail)request.getAttribute(Mail.class.getName());

			if (mail != null) {
				mailId = mail.getId();
				send(mail);
			} else {
				receive(request, response);
			}
		} finally {
			if (mailId != null) SmtpQueueManager.completed(mailId);
			logger.flush(msgbuf.toString());

			if (in != null) try {
				in.close();
			} catch (IOException ignored) {
			}

			if (out != null) out.close();
			if (request != null) request.free();
			if (response != null) response.free();
		}
	}

	public final boolean accept(File file) {
		if (file.isDirectory()) return false;
		return file.getName().endsWith(".mail");
	}

	private void receive(ServerRequest request, ServerResponse response) {
		try {
			InetAddress inetAddr = request.getRemoteAddr();
			clientIP = inetAddr.getHostAddress();

			if (serverInfo.isDenyHost(clientIP)) {
				String msg = "Rejected connection [" + clientIP + "]";
				logger.info(msg);

				return;
			}

			in = new SyntheticInputStream(request.getInputStream(), true);
			out = response.getWriter();
			domainInfo = serverContext.getDefaultDomainInfo();
			StringBuilder buf = new StringBuilder(32);

			if (domainInfo == null) {
				reply("421 Service not available, closing transmission channel");

				return;
			}

			buf.append("220 ");
			buf.append(domainInfo.getName());
			buf.append(" ESMTP ");
			buf.append(serverInfo.getServerName());
			buf.append(" Service ready");

			long greetingDelayTime = serverInfo.getGreetingDelayTime();

			if (serverInfo.isDelayGreeting() && greetingDelayTime > 0) {
				try {
					Thread.sleep(greetingDelayTime * 1000);
					logger.buffer("Greeting is delayed", Level.DEBUG, msgbuf);
				} catch (Throwable ignored) {
				}
			}

			reply(buf.toString());

			while (!reqStop) {
				readCommand();

				if (command.equalsIgnoreCase("HELO")) {
					procHelo(argument);
				} else if (command.equalsIgnoreCase("EHLO")) {
					procEhlo(argument);
				} else if (command.equalsIgnoreCase("AUTH")) {
					procAuth(argument);
				} else if (command.equalsIgnoreCase("MAIL")) {
					procMail(argument);
				} else if (command.equalsIgnoreCase("RCPT")) {
					procRcpt(argument);
				} else if (command.equalsIgnoreCase("DATA")) {
					procData();
				} else if (command.equalsIgnoreCase("RSET")) {
					procRset();
				} else if (command.equalsIgnoreCase("NOOP")) {
					procNoop();
				} else if (command.equalsIgnoreCase("HELP")) {
					procHelp(argument);
				} else if (command.equalsIgnoreCase("VRFY")) {
					procVrfy();
				} else if (command.equalsIgnoreCase("EXPN")) {
					procExpn();
				} else if (command.equalsIgnoreCase("VERB")) {
					procVerb();
				} else if (command.equalsIgnoreCase("TURN")) {
					procTurn();
				} else if (command.equalsIgnoreCase("ETRN")) {
					procEtrn();
				} else if (command.equalsIgnoreCase("ATRN")) {
					procAtrn();
				} else if (command.equalsIgnoreCase("STARTTLS")) {
					procStartTLS();
				} else if (command.equalsIgnoreCase("QUIT")) {
					procQuit();

					return;
				} else {
					reply("500 " + command + " ?");
				}

				command = null;
				argument = null;
			}
		} catch (SocketTimeoutException e) {
			try {
				reply("554 SMTP Timeout");
			} catch (Throwable ignored) {
			}

			removeTempMails();

			return;
		} catch (SmtpException e) {
			logger.buffer(e.getMessage(), Level.INFO, msgbuf);
			removeTempMails();

			return;
		} catch (SSLException e) {
			removeTempMails();

			return;
		} catch (Exception e) {
			reply("554 Internal server error (" + e.getMessage() + ")");
			Kirium.error("SmtpWorker#receive:", e);
			removeTempMails();

			return;
		} finally {
			if (msgbuf.length() != 0) msgbuf.append(Toolkit.LINE_SEP);
			transmit();
		}
	}

	private void procHelo(String domain)
	{
		if (domain == null) {
			reply("501 HELO requires domain name");

			return;
		}
		
		heloDomain = domain;
		
		StringBuilder buf = new StringBuilder(64);
		buf.append("250 ");
		buf.append(domainInfo.getName());
		buf.append(" Hello [" + clientIP + "], pleased to meet you");
		reply(buf.toString());
		buf = null;
		state = HELO;
	}

	private void procEhlo(String domain)
	{
		if (domain == null) {
			reply("501 EHLO requires domain name");
			return;
		}

		heloDomain = domain;
		reply("250-" + domainInfo.getName() + " Hello [" + clientIP + "], pleased to meet you");
		reply("250-AUTH PLAIN LOGIN CRAM-MD5");
		reply("250-EXPN");
		long maxSize = serverInfo.getMaxSize();
		maxSize *= 1000000L;
		reply("250-SIZE " + Long.toString(maxSize));
		reply("250-VERB");
		reply("250-ETRN");
		reply("250-TURN");
		reply("250-ATRN");
		if (serverInfo.isSTARTTLSEnabled()) reply("250-STARTTLS");
		reply("250-HELP");
		reply("250-VRFY");
		reply("250 NOOP");
		state = EHLO;
	}

	private void procAuth(String authType) throws SmtpException, SocketTimeoutException, IOException {
		if (state != EHLO) {
			reply("503 Not permitted during a transaction");

			return;
		}

		if (authType == null) {
			reply("501 AUTH requires auth type");

			return;
		}

		Base64Coder base64 = new Base64Coder();
		ByteArrayInputStream bin = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		if (authType.toUpperCase().startsWith("PLAIN")) {
			String[] tokens = authType.split(" ++");
			String encodedStr = null;

			if (tokens.length == 1) {
				reply("334");
				readCommand(false);

				if (command != null) {
					if (command.equals("*")) {
						reply("501 Reject AUTH");

						return;
					} else {
						encodedStr = command;
					}
				} else {
					encodedStr = null;
				}
			} else {
				encodedStr = tokens[1];
			}

			bin = new ByteArrayInputStream(encodedStr.getBytes());

			try {
				base64.decode(bin, bout);
			} catch (Base64Exception e) {
				reply("501 Failed base64 decode");

				return;
			}

			tokens = bout.toString().split("\u0000");
			bout.reset();

			if (tokens.length == 3) {
				String userid = userContext.completeUser(tokens[1]);
				String password = tokens[2];

				if (userContext.verify(userid, password, true)) authorized = true;
			}
		} else if (authType.toUpperCase().startsWith("LOGIN")) {
			String[] tokens = authType.split(" ++");
			String encodedStr = null;

			if (tokens.length == 1) {
				reply("334 VXNlcm5hbWU6");
				readCommand(false);

				if (command != null) {
					if (command.equals("*")) {
						reply("501 Rejected AUTH");

						return;
					} else {
						encodedStr = command;
					}
				} else {
					encodedStr = null;
				}
			} else {
				encodedStr = tokens[1];
			}

			bin = new ByteArrayInputStream(encodedStr.getBytes());

			try {
				base64.decode(bin, bout);
			} catch (Base64Exception e) {
				reply("501 Failed base64 decode");

				return;
			}

			String userid = bout.toString();
			bout.reset();
			reply("334 UGFzc3dvcmQ6");
			readCommand(false);

			String password = null;

			if (command != null) {
				if (command.equals("*")) {
					reply("501 Rejected AUTH");

					return;
				} else {
					bin = new ByteArrayInputStream(command.getBytes());

					try {
						base64.decode(bin, bout);
					} catch (Base64Exception e) {
						reply("501 Failed base64 decode");

						return;
					}

					password = bout.toString();
					bout.reset();
				}
			}

			if (userid != null && password != null) {
				userid = userContext.completeUser(userid);
				if (userContext.verify(userid, password, true)) authorized = true;
			}
		} else if (authType.equalsIgnoreCase("CRAM-MD5")) {
			String timeStamp = MailHeader.createMessageID();
			bin = new ByteArrayInputStream(timeStamp.getBytes());

			try {
				base64.encode(bin, bout);
			} catch (Base64Exception e) {
				reply("501 Failed base64 encode");

				return;
			}

			reply("334 " + bout.toString());
			bout.reset();
			readCommand(false);

			if (command != null) {
				if (command.equals("*")) {
					reply("501 Rejected AUTH");

					return;
				} else {
					bin = new ByteArrayInputStream(command.getBytes());

					try {
						base64.decode(bin, bout);
					} catch (Base64Exception e) {
						reply("501 Failed base64 decode");

						return;
					}

					String[] tokens = bout.toString().split(" ++");
					bout.reset();

					if (tokens.length == 2) {
						String userid = userContext.completeUser(tokens[0]);
						String clHash = tokens[1];
						UserInfo userInfo = userContext.getUserInfo(MailAddress.getAccount(userid), MailAddress.getDomain(userid));

						if (userInfo != null) {
							String password = passManager.unconv(userInfo.getPassword());
							String svHash = Password.hmacMD5(timeStamp, password);

							if (clHash.equals(svHash)) authorized = true;
						}
					}
				}
			}
		} else {
			reply("504 Unsupported auth type");

			return;
		}

		if (authorized) {
			reply("235 Authorized");
		} else {
			reply("535 Not authorized");

			if (serverInfo.isAutoBlock()) {
				config.getDenyHosts().put(clientIP, (new Date().getTime() + 600000L));
				throw new SmtpException("Registered deny host [" + clientIP + "]" + ", closing connection");
			}
		}
	}

	private void procMail(String sender) throws SmtpException {
		if (state != HELO && state != EHLO) {
			reply("503 You need HELO or EHLO before MAIL FROM");

			return;
		}

		if (sender == null) {
			reply("501 MAIL FROM requires sender");

			return;
		}

		String[] tokens = sender.split(" ++");

		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();

			if (tokens[i].startsWith("SIZE=")) {
				long size = Toolkit.atol(tokens[i].substring("SIZE=".length()), -1);

				if (size > serverInfo.getMaxSize() * 1000000) {
					reply("552 Too large size");

					return;
				}
			}
		}

		sender = MailAddress.purify(sender);

		if (!MailAddress.isValid(sender)) {
			if (serverInfo.isAcceptNullSender() && (sender == null || sender.length() == 0)) {
				sender = "<>";
			} else {
				reply("501 Invalid sender mail address");

				if (serverInfo.isAutoBlock()) {
					config.getDenyHosts().put(clientIP, (new Date().getTime() + 600000L));
					throw new SmtpException("Registered deny host [" + clientIP + "]" + ", closing connection");
				}

				return;
			}
		}

		isLocalSender = false;

		if (serverContext.isLocalDomain(sender)) {
			isLocalSender = userContext.exists(MailAddress.getAccount(sender), MailAddress.getDomain(sender));

			if (!isLocalSender) {
				reply("421 Who are you?");

				return;
			} else if (serverInfo.isSmtpAuth() && !serverInfo.isAuthHost(clientIP) && !authorized) {
				reply("530 You need AUTH");

				return;
			}
		}

		logger.buffer("Sender: " + sender, Level.DEBUG, msgbuf);
		logger.buffer("Local? " + isLocalSender, Level.DEBUG, msgbuf);
		this.sender = sender;
		reply("250 " + sender + "... Sender ok");
		state = MAIL;
	}

	private void procRcpt(String receiver) throws SmtpException {
		if (state != MAIL && state != RCPT) {
			reply("503 You need MAIL FROM before RCPT TO");

			return;
		}

		if (receiver == null) {
			reply("501 RCPT TO requires recipient");

			return;
		}

		if (!MailAddress.isValid(receiver)) {
			reply("501 Invalid recipient mail address");

			return;
		}

		receiver = MailAddress.purify(receiver);
		String sdomain = MailAddress.getDomain(sender);
		String rdomain = MailAddress.getDomain(receiver);
		isLocalRecipient = false;

		if (serverContext.isLocalDomain(receiver)) {
			String account = MailAddress.getAccount(receiver);
			boolean exists;

			if (account.toLowerCase().endsWith("-ml")) {
				exists = listContext.exists(account, rdomain);
			} else {
				exists = userContext.exists(account, rdomain);
			}

			if (!exists) {
				reply("553 " + account + " ...User unknown");

				return;
			} else {
				isLocalRecipient = true;
			}
		}

		logger.buffer("Receiver: " + receiver, Level.DEBUG, msgbuf);
		logger.buffer("Local? " + isLocalRecipient, Level.DEBUG, msgbuf);

		boolean isLocalOnly = false;

		if (isLocalSender && isLocalRecipient) {
			domainInfo = serverContext.getDomainInfo(rdomain);
		} else if (isLocalSender && !isLocalRecipient) {
			domainInfo = serverContext.getDomainInfo(sdomain);
			isLocalOnly = domainInfo.isLocalOnly();
		} else if (!isLocalSender && isLocalRecipient) {
			domainInfo = serverContext.getDomainInfo(rdomain);
			isLocalOnly = domainInfo.isLocalOnly();
		} else {
			logger.buffer("Relay mail from " + clientIP, Level.INFO, msgbuf);

			if (!serverInfo.isRelayHost(clientIP)) {
				reply("550 Relay is not permitted");

				if (serverInfo.isAutoBlock()) {
					config.getDenyHosts().put(clientIP, (new Date().getTime() + 3600000L));
					throw new SmtpException("Registered deny host [" + clientIP + "]" + ", closing connection");
				}

				return;
			} else {
				isLocalOnly = domainInfo.isLocalOnly();
			}
		}

		if (isLocalOnly) {
			boolean canOutbound = false;
			UserInfo userInfo = null;

			if (isLocalSender) {
				userInfo = userContext.getUserInfo(sender);
			} else if (isLocalRecipient) {
				userInfo = userContext.getUserInfo(receiver);
			}

			if (userInfo != null) canOutbound = userInfo.isOutbound();

			if (!canOutbound) {
				reply("551 Local only");

				return;
			}
		}

		if (recipients.size() >= serverInfo.getMaxCopyCount()) {
			reply("550 Too many recipients");

			return;
		}

		recipients.add(receiver);
		reply("250 " + receiver + "... Recipient ok");
		state = RCPT;
	}

	private void procData() throws DKIMException, IOException, SocketTimeoutException {
		if (state != RCPT) {
			reply("503 You need RCPT before DATA");

			return;
		}

		reply("354 Enter mail, end with \".\" on a line by itself", false);
		String line = null;
		StringBuilder buf = new StringBuilder(1024);

		while ((line = in.readLine()) != null) {
			if (line.length() == 0) break;
			buf.append(line);
			buf.append("\r\n");
		}

		MailHeader header = new MailHeader(buf.toString());
		buf.delete(0, buf.length());
		buf.append("from [" + clientIP + "]");
		buf.append("\r\n");
		buf.append("\tby ");
		buf.append(domainInfo.getName());
		buf.append(" with ESMTP id ");
		buf.append(MailHeader.createMessageID());
		buf.append(";");
		buf.append("\r\n");
		buf.append("\t");
		buf.append(MailHeader.createTraceDate());
		header.addHeader("Received", buf.toString());
		if (header.getHeader("Date") == null) header.setHeader("Date", MailHeader.createTraceDate());
		header.removeHeader("Bcc");
		header.setHeader("X-Status", "0");
		header.setHeader("X-Sender", sender);
		if (header.getHeader("Sender") == null) header.setHeader("Sender", sender);

		if (header.getHeader("From") == null) {
			reply("550 Not found essential header (From)");
			reqStop = true;

			return;
		}

		if (header.getHeader("Date") == null) {
			reply("550 Not found essential header (Date)");
			reqStop = true;

			return;
		}

		if (header.getHeader("Message-ID") == null) {
			reply("550 Not found essential header (Message-ID)");
			reqStop = true;

			return;
		}

		String action = "neutral";

		if (!isLocalSender && isLocalRecipient) {
			action = filterMail(header);

			if (!action.equals("allow")) {
				if (action.equals("deny")) {
					reply("550 Rejected mail by filtering policy");
					reqStop = true;

					return;
				} else if (action.equals("admin")) {
					String admin = serverInfo.getAdminMailAddr();
					logger.buffer("Forward to " + admin + " by filtering policy", Level.INFO, msgbuf);
					recipients.clear();
					recipients.add(admin);
				} else {
					if (serverInfo.isReverseLookup()) {
						String[] hostnames = resolver.getPTR(clientIP, primaryNs);

						if (hostnames == null || hostnames.length == 0) {
							reply("550 Not found PTR record");
							reqStop = true;

							return;
						}

						String lowerHeloDomain = null;							
						boolean b = false;
						lowerHeloDomain = heloDomain.toLowerCase();						
						logger.buffer("HELO domain:" + heloDomain, Level.DEBUG, msgbuf);
						
						for (int i = 0; i < hostnames.length; i++) {
							logger.buffer("PTR record:" + hostnames[i], Level.DEBUG, msgbuf);
							
							if (hostnames[i].toLowerCase().endsWith(lowerHeloDomain)) {
								b = true;
								break;
							}
						}

						if (!b) {
							reply("550 HELO domain is not correct");
							reqStop = true;
							
							return;
						} else {
							logger.buffer("HELO domain is correct", Level.INFO, msgbuf);
						}
						
						b = false;
						
						for (int i = 0; i < hostnames.length; i++) {
							String[] ipAddresses = resolver.getA(hostnames[i], primaryNs);

							if (ipAddresses == null || ipAddresses.length == 0) {
								continue;
							}

							logger.buffer("Client IP Address:" + clientIP, Level.DEBUG, msgbuf);
							
							for (int j = 0; j < ipAddresses.length; j++) {
								logger.buffer("A record:" + ipAddresses[j], Level.DEBUG, msgbuf);
								
								if (clientIP.equals(ipAddresses[j])) {
									b = true;
									break;
								}
							}
						}

						if (!b) {
							reply("550 Client address is not correct");
							reqStop = true;
							
							return;
						} else {
							logger.buffer("Client address is correct", Level.INFO, msgbuf);
						}
					}
				}
			}
		}

		boolean scheduling = false;

		if (isLocalSender && header.getHeader("X-Schedule") != null) {
			scheduling = true;
		}

		tempmails = new Mail[recipients.size()];
		int mailcount = tempmails.length;

		for (int i = 0; i < mailcount; i++) {
			header.setHeader("X-Receiver", recipients.get(i));
			tempmails[i] = new Mail(mailcount == 1 ? header : (MailHeader)header.clone(), (scheduling ? scheduleDir : queueDir));
		}

		byte[] b = null;

		while ((b = in.readLineBytes()) != null) {
			if (b.length == 1 && b[0] == '.') {
				if (tempmails[0].length() > serverInfo.getMaxSize() * 1000000) {
					reply("552 Too large size");
					removeTempMails();

					return;
				}

				for (int i = 0; i < tempmails.length; i++) tempmails[i].flush();

				if (serverInfo.isVsEnabled()) {
					int vsMaxProcess = serverInfo.getVsMaxProcess();

					while (true) {
						synchronized (lock) {
							if (vsCount >= vsMaxProcess) {
								try {
									lock.wait(1000);
								} catch (Throwable ignored) {
								}

								continue;
							}

							vsCount++;
						}

						try {
							VirusScanner vscanner = new VirusScanner(serverInfo);
							vscanner.setLogger(logger, msgbuf);
							logger.buffer("Virus scan start", Level.INFO, msgbuf);
							int scanTimeout = serverInfo.getSmtpTimeout();
							int r = vscanner.scan(tempmails[0].getPath(), scanTimeout * 1000);

							switch (r) {
								case 1:
									logger.buffer("Virus scan finish", Level.INFO, msgbuf);
									reply("550 Rejected mail by Virus Scanner");
									Kirium.getMailUtil().sendVSDetection(tempmails[0], domainInfo);
									removeTempMails();

									return;
								case -1:
									logger.buffer("May be miss configuration", Level.WARN, msgbuf);
									break;
								case 0:
									logger.buffer("Virus scan finish", Level.INFO, msgbuf);
									break;
								case 2:
									logger.buffer("Virus scan timed out", Level.WARN, msgbuf);
									break;
								default:
									logger.buffer("Virus scan error (" + r + ")", Level.WARN, msgbuf);
									break;
							}
						} catch (Exception e) {
							logger.buffer("Virus scan error", Level.WARN, msgbuf);
							Kirium.error("SmtpWorker#vscan:", e);
						} finally {
							synchronized (lock) {
								vsCount--;
							}
						}

						break;
					}
				}

				if (!isLocalSender && isLocalRecipient && action.equals("neutral")) {
					if (domainInfo.isDKIMEnabled()) {
						int r = verifyMail(tempmails);

						if (r <= 0) {
							switch (r) {
								case 0:
									reply("550 Unsigned messages not accepted");
									break;
								case -30:
									reply("550 Message signature incorrect (bh)");
									break;
								case -10:
									reply("550 Message signature incorrect (pattern)");
									break;
								case -20:
									reply("451 Unable to verify signature (pubkey)");
									break;
								default:
									reply("550 Message signature incorrect (bad sig)");
									break;
							}

							removeTempMails();

							return;
						}
					}
				}

				state = HELO;
				recipients.clear();

				for (int i = 0; i < tempmails.length; i++) fixmails.add(tempmails[i]);

				tempmails = null;
				reply("250 Message accepted delivery");

				return;
			} else {
				// A leading "." was doubled by the client (RFC 5321 4.5.2): store the line without it.
				if (b.length > 0 && b[0] == '.') b = Arrays.copyOfRange(b, 1, b.length);
				for (int i = 0; i < mailcount; i++) tempmails[i].println(b);
			}
		}
	}

	private void procQuit() throws IOException {
		StringBuilder buf = new StringBuilder(32);
		buf.append("221 ");
		buf.append(domainInfo.getName());
		buf.append(" closing connection");
		reply(buf.toString());
	}

	private void procNoop() throws IOException {
		reply("250 OK");
	}

	private void procRset() throws IOException {
		resetTransaction();
		reply("250 Reset state");
	}

	private void procVrfy() {
		reply("502 Not implemented VRFY");
	}

	private void procExpn() {
		reply("502 Not implemented EXPN");
	}

	private void procHelp(String cmd) {
		if (smtpHelpMessage == null) {
			smtpHelpMessage = new SmtpHelpMessage(serverInfo);
		}

		reply(smtpHelpMessage.getMessage(cmd), false);
	}

	private void procTurn() {
		reply("502 Not implemented TURN");
	}

	private void procVerb() {
		reply("502 Not implemented VERB");
	}

	private void procEtrn() {
		reply("502 Not implemented ETRN");
	}

	private void procAtrn() {
		reply("502 Not implemented ATRN");
	}

	private void procStartTLS() throws SSLException {
		if (isTLSActive) {
			reply("454 Not permitted when TLS active");

			return;
		}

		if (!serverInfo.isSTARTTLSEnabled()) {
			reply("454 Not allowed TLS negotiation");

			return;
		}

		reply("220 Begin TLS negotiation");

		try {
			Socket socket = request.getSocket();
			SSLSocketFactory sslsf = config.getSSLSocketFactory();
			SSLSocket sslSocket = (SSLSocket)sslsf.createSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), true);
			sslSocket.setUseClientMode(false);
			sslSocket.startHandshake();
			request.setSSLSocket(sslSocket);
			response.setSSLSocket(sslSocket);
			in = new SyntheticInputStream(request.getInputStream(), true);
			out = response.getWriter();
			isTLSActive = true;
		} catch (Throwable t) {
			logger.buffer("Failed TLS negotiation, " + t.getMessage(), Level.ERROR, msgbuf);
			logger.buffer("SmtpWorker#procStartTLS:", t, Level.DEBUG, msgbuf);
			throw new SSLException("");
		}
	}

	private void resetTransaction() {
		sender = null;
		recipients.clear();
		state = HELO;
	}

	private void readCommand() throws SmtpException, SocketTimeoutException {
		readCommand(true);
	}

	private void readCommand(boolean loggable) throws SmtpException, SocketTimeoutException {
		try {
			String line = in.readLine();

			if (line == null) {
				logger.buffer("Command is null", Level.DEBUG, msgbuf);
				throw new IOException("Command is null");
			}

			line = line.trim();

			// AUTH exchanges carry credentials, keep them out of the log
			if (!loggable) {
				logger.buffer("***", Level.INFO, msgbuf);
			} else if (line.regionMatches(true, 0, "AUTH ", 0, 5)) {
				String[] parts = line.split(" +", 3);
				logger.buffer(parts.length > 2 ? parts[0] + " " + parts[1] + " ***" : line, Level.INFO, msgbuf);
			} else {
				logger.buffer(line, Level.INFO, msgbuf);
			}

			int index = line.indexOf(":");

			if (index != -1) {
				if (index != line.length() - 1) {
					argument = line.substring(index + 1).trim();
				} else {
					argument = "";
				}

				line = line.substring(0, index);
				index = line.indexOf(" ");

				if (index != -1) line = line.substring(0, index);

				command = line.trim();
			} else {
				index = line.indexOf(" ");

				if (index != -1) {
					command = line.substring(0, index).trim();
					argument = line.substring(index).trim();
				} else {
					command = line;
				}
			}
		} catch (SocketException e) {
			throw new SmtpException("Session closed", e);
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			throw new SmtpException("Session closed", e);
		}
	}

	private void reply(String line) {
		reply(line, true);
	}

	private void reply(String line, boolean b) {
		if (b) logger.buffer(line, Level.INFO, msgbuf);
		out.print(line);
		out.print("\r\n");
		out.flush();
	}

	private void transmit() {
		for (int i = 0; i < fixmails.size(); i++) {
			Mail mail = (Mail)fixmails.get(i);

			if (listContext.isMLAddress(mail.getReceiver())) {
				try {
					if (listContext.command(mail)) {
						logger.buffer("Executed ML command", Level.INFO, msgbuf);
						mail.delete();

						continue;
					}
				} catch (NoPermissionException e) {
					logger.buffer(e.getMessage(), Level.WARN, msgbuf);
					mail.delete();

					continue;
				} catch (Exception e) {
					Kirium.error("SmtpWorker#transmit:", e);
					mail.delete();

					continue;
				}

				if (mail.isScheduled()) {
					try {
						mail.close();
					} catch (IOException e) {
						Kirium.error("SmtpWorker#transmit:", e);
					}
				} else {
					openList(mail);
				}
			} else if (serverInfo.isRealtime() && !mail.isScheduled()) {
				send(mail);
			} else {
				try {
					mail.close();
				} catch (IOException e) {
					Kirium.error("SmtpWorker#transmit:", e);
				}
			}
		}
	}

	private void openList(Mail mail) {
		try {
			listContext.openList(mail);
			logger.buffer("Extended ML mail", Level.INFO, msgbuf);
		} catch (NoPermissionException e) {
			logger.buffer(e.getMessage(), Level.WARN, msgbuf);
		} finally {
			mail.delete();
		}
	}

	private void removeTempMails() {
		if (tempmails != null) {
			for (int i = 0; i < tempmails.length; i++) {
				if (tempmails[i] != null) tempmails[i].delete();
			}
		}
	}

	private void send(Mail mail) {
		try {
			if (mail == null) return;

			if (!mail.exists()) {
				mail.delete();

				return;
			}

			MailHeader header = mail.getHeader();

			if (header == null) {
				mail.delete();

				return;
			}

			final String receiver = mail.getReceiver();

			if (receiver == null || receiver.length() == 0) {
				mail.delete();

				return;
			}

			String rdomain = MailAddress.getDomain(receiver);

			if (serverContext.isLocalDomain(receiver)) {
				domainInfo = serverContext.getDomainInfo(rdomain);

				if (listContext.isMLAddress(receiver)) {
					// A queued post (scheduled, or forwarded) goes to the list as transmit() sends it.
					openList(mail);

					return;
				}

				sendLocal(mail);

				return;
			}

			final String sender = mail.getSender();
			String sdomain = MailAddress.getDomain(sender);
			domainInfo = serverContext.getDomainInfo(sdomain);

			if (domainInfo == null) domainInfo = serverContext.getDefaultDomainInfo();

			final ArrayList<String> receivedList = (ArrayList<String>)header.getHeader("Received");

			if (receivedList != null) {
				final int hopCount = receivedList.size();

				if (hopCount > serverInfo.getMaxHop()) {
					Kirium.getMailUtil().sendBack(mail, "Too many hops (" + hopCount + ")", domainInfo);

					return;
				}
			}

			final String[] mxHosts;
			int mxPort = 25;

			if (serverInfo.isSmartEnabled()) {
				//転送が優先された場合
				String smartHost = serverInfo.getSmartHost();
				mxHosts = findSmartMX(smartHost);
				mxPort = serverInfo.getSmartPort();

				if (mxHosts == null || mxHosts.length == 0) {
					// 転送先サーバが不明
					logger.buffer("Not found smart host (" + smartHost + ")", Level.INFO, msgbuf);
					updateState(mail);

					return;
				}
			} else {
				// DNSの検索が優先された場合
				mxHosts = findMX(rdomain);

				if (mxHosts == null || mxHosts.length == 0) {
					if (rdomain == null) rdomain = "<>";
					logger.buffer("Not found MX @" + rdomain, Level.WARN, msgbuf);
					updateState(mail);

					return;
				}
			}

			if (domainInfo.isDKIMEnabled() && serverContext.exists(sdomain)) {
				String replyTo = (String)header.getHeader("Reply-To");
				String xStatus = (String)header.getHeader("X-Status");
				String dkimSign = (String)header.getHeader("DKIM-Signature");

				if (listContext.isMLAddress(replyTo) && Toolkit.atoi(xStatus, -1) == 0) {
					header.removeHeader("DKIM-Signature");
					signMail(mail);
				} else if (dkimSign == null) {
					signMail(mail);
				}
			}

			sendRemote(mail, mxHosts, mxPort);
		} catch (FileNotFoundException e) {
			mail.delete();
		} catch (Exception e) {
			Kirium.error("SmtpWorker#send:", e);
			updateState(mail);
		} finally {
			int buflen = msgbuf.length();

			if (buflen != 0) {
				if (buflen < DOUBLE_LINESEP_LEN) {
					msgbuf.append(Toolkit.LINE_SEP);
				} else {
					String s = msgbuf.substring((buflen - DOUBLE_LINESEP_LEN), buflen);
					if (!s.equals(DOUBLE_LINESEP)) msgbuf.append(Toolkit.LINE_SEP);
				}
			}
		}
	}

	private void sendLocal(Mail mail) throws IOException {
		final String sender = mail.getSender();
		final String receiver = mail.getReceiver();
		final String account = MailAddress.getAccount(receiver);
		final String domain = MailAddress.getDomain(receiver);
		final DomainInfo domainInfo = serverContext.getDomainInfo(domain);
		final UserInfo userInfo = userContext.getUserInfo(account, domain);

		if (userInfo == null) {
			logger.buffer("Not found user (" + receiver + ")", Level.WARN, msgbuf);
			updateState(mail);

			return;
		}

		long mailQuota = userInfo.getMailQuota() * 1000000;
		boolean isStorable = false;

		String state = mail.getStatus();

		if (state != null) {
			if (state.equals("B") || state.equals("S") || state.equals("W")) {
				isStorable = true;
			}
		}

		MailBox mailbox = new MailBox(serverInfo, userInfo);
		mailbox.lock();
		logger.buffer("Locked mailbox", Level.DEBUG, msgbuf);

		try {
			long size = 0;

			if (!isStorable && mailQuota > 0) size = mailbox.size();

			if (!isStorable && mailQuota >= 0 && (size + mail.length()) >= mailQuota) {
				String msg = receiver + "'s mailbox is full";
				logger.buffer(msg, Level.WARN, msgbuf);
				Kirium.getMailUtil().sendWarning(msg, domainInfo);
				updateState(mail);
			} else {
				mail.moveTo(mailbox);
				mail.close();
				mailbox.addSize(mail.length());
				logger.buffer("Delivered to " + receiver, Level.DEBUG, msgbuf);

				if (serverInfo.isMailArchiveEnabled()) {
					final int RECVMAIL = 0;
					final int SENDMAIL = 1;
					archive(receiver, mail, RECVMAIL);
					if (userContext.exists(sender)) archive(sender, mail, SENDMAIL);
				}

				if (!replyMessage(mail)) {
					logger.buffer("No auto response", Level.DEBUG, msgbuf);
				}

				if (!forward(mailbox, mail)) {
					logger.buffer("No forward", Level.DEBUG, msgbuf);
				}
			}
		} finally {
			mailbox.unlock();
			logger.buffer("Unlocked mailbox", Level.DEBUG, msgbuf);
		}
	}

	private void sendRemote(Mail mail, String[] mxHosts, int mxPort) throws IOException {
		String receiver = mail.getReceiver();
		String rdomain = MailAddress.getDomain(receiver);
		String mxhost = null;
		Socket socket = null;

		for (int i = 0; i < mxHosts.length; i++) {
			try {
				socket = new Socket(mxHosts[i], mxPort);

				if (socket != null) {
					mxhost = mxHosts[i];

					break;
				}
			} catch (Exception e) {
				StringBuilder buf = new StringBuilder();
				buf.append("Cannot connect to MX @");
				buf.append(rdomain);
				buf.append("(");
				buf.append(mxHosts[i]);
				buf.append(")");
				logger.buffer(buf.toString(), Level.INFO, msgbuf);
			}
		}

		if (socket == null) {
			StringBuilder buf = new StringBuilder();
			buf.append("Cannot connect to MX @");
			buf.append(rdomain);
			logger.buffer(buf.toString(), Level.WARN, msgbuf);
			updateState(mail);
		} else {
			SmtpClient smtpClient = null;

			try {
				socket.setSoTimeout(serverInfo.getSmtpTimeout() * 1000);
				smtpClient = new SmtpClient(socket);
				smtpClient.setLogger(logger, msgbuf);
				smtpClient.setServerContext(serverContext);

				if (serverInfo.isSmartEnabled() && serverInfo.isSmartAuthEnabled()) {
					String smartuser = serverInfo.getSmartUser();
					String smartpw = passManager.unconv(serverInfo.getSmartPassword());
					smtpClient.sendmail(mail, smartuser, smartpw);
				} else {
					smtpClient.sendmail(mail);
				}

				if (serverInfo.isMailArchiveEnabled()) {
					final String sender = mail.getSender();
					final int SENDMAIL = 1;
					archive(sender, mail, SENDMAIL);
				}

				mail.delete();
			} catch (SmtpException e) {
				updateState(mail);
			} catch (SocketException e) {
				StringBuilder buf = new StringBuilder();
				buf.append("Connection reset @");
				buf.append(rdomain);
				buf.append("(");
				buf.append(mxhost);
				buf.append(")");
				logger.buffer(buf.toString(), Level.WARN, msgbuf);
				updateState(mail);
			} catch (SocketTimeoutException e) {
				StringBuilder buf = new StringBuilder();
				buf.append("Connection timeout @");
				buf.append(rdomain);
				buf.append("(");
				buf.append(mxhost);
				buf.append(")");
				logger.buffer(buf.toString(), Level.WARN, msgbuf);
				updateState(mail);
			} catch (Exception e) {
				Kirium.error("SmtpWorker#sendRemote:", e);
				updateState(mail);
			}
		}
	}

	private void updateState(Mail mail) {
		String state = mail.getStatus();

		if (state == null) {
			logger.buffer("Removed stateless mail", Level.WARN, msgbuf);
			logger.buffer("From: " + mail.getSender(), Level.WARN, msgbuf);
			logger.buffer("To: " + mail.getReceiver(), Level.WARN, msgbuf);
			mail.delete();
		} else if (Character.isDigit(state.charAt(0))) {
			int count = Integer.parseInt(state);

			if (count >= serverInfo.getMaxRetryTime()) {
				Kirium.getMailUtil().sendBack(mail, "Retry over", domainInfo);
			} else {
				count++;
				mail.setStatus(Integer.toString(count));

				try {
					mail.saveChanges();
				} catch (FileNotFoundException e) {
					mail.delete();
				} catch (Exception e) {
					Kirium.error("SmtpWorker#updateState:", e);
				} finally {
					try {
						mail.close();
					} catch (IOException e) {
						logger.buffer("Failed close mail", Level.ERROR, msgbuf);
						Kirium.error("SmtpWorker#updateState:", e);
					}
				}
			}
		} else if (state.equals("B")) {
			Kirium.getMailUtil().sendUnknown(mail, domainInfo);
		} else if (state.equals("W")) {
			logger.buffer("Removed warning mail", Level.WARN, msgbuf);
			mail.delete();
		} else if (state.equals("S")) {
			mail.delete();
		} else {
			logger.buffer("Removed unknown mail", Level.WARN, msgbuf);
			logger.buffer("From: " + mail.getSender(), Level.WARN, msgbuf);
			logger.buffer("To: " + mail.getReceiver(), Level.WARN, msgbuf);
			mail.delete();
		}
	}

	private final boolean forward(MailBox mailbox, Mail mail) {
		final MailHeader header = mail.getHeader();
		String from = (String)header.getHeader("From");
		from = MailAddress.purify(from);
		String sender = mail.getSender();
		String senderAccount = MailAddress.getAccount(sender);

		if (senderAccount == null || senderAccount.equalsIgnoreCase("MAILER-DAEMON")) return false;

		String receiver = mail.getReceiver();
		String account = MailAddress.getAccount(receiver);
		String domain = MailAddress.getDomain(receiver);
		UserInfo userInfo = userContext.getUserInfo(account, domain);

		if (userInfo == null) return false;

		if (!userInfo.isForward()) return false;

		long maxForwardSize = userInfo.getMaxForwardSize() * 1000;
		long mailSize = mail.length();
		if (maxForwardSize >= 0 && mailSize > maxForwardSize) return false;

		final ArrayList<ForwardRule> forwardRuleList = userInfo.getForwardRuleList();
		if (forwardRuleList == null || forwardRuleList.size() == 0) return false;
		boolean isKeepForwardMail = false;
		if (userInfo.isKeepForwardMail()) isKeepForwardMail = true;
		boolean b = false;

		for (int i = 0; i < forwardRuleList.size(); i++) {
			ForwardRule rule = (ForwardRule)forwardRuleList.get(i);

			if (rule.impliesFrom(from)) {
				String forward = MailAddress.purify(rule.getForward());

				if (MailAddress.equals(forward, receiver)) {
					isKeepForwardMail = true;
				} else {
					header.setHeader("X-Sender", receiver);
					header.setHeader("X-Receiver", forward);
					if (serverContext.isLocalDomain(forward)) header.addHeader("Received", newLocalTrace());
					header.setHeader("X-Status", "0");

					try {
						Mail fwMail = mail.copy(header, queueDir);
						fwMail.close();
						b = true;
						logger.buffer("Forward to " + forward, Level.INFO, msgbuf);
					} catch (IOException e) {
						Kirium.error("SmtpWorker#forward:", e);
					}
				}
			}
		}

		if (b && !isKeepForwardMail) {
			long size = mail.length();

			if (mail.delete()) mailbox.subSize(size);
		}

		return b;
	}

	private final boolean replyMessage(Mail mail) {
		String sender = mail.getSender();
		String senderAccount = MailAddress.getAccount(sender);

		if (senderAccount == null || senderAccount.equalsIgnoreCase("MAILER-DAEMON")) return false;

		String receiver = mail.getReceiver();

		if (MailAddress.equals(sender, receiver)) return false;

		String account = MailAddress.getAccount(receiver);
		String domain = MailAddress.getDomain(receiver);
		UserInfo userInfo = userContext.getUserInfo(account, domain);

		if (userInfo == null) return false;

		if (!userInfo.isAutoReply()) return false;

		String[] lines = userInfo.getReplyMessage(false);

		if (lines == null) return false;

		ArrayList<String> traceList = (ArrayList<String>)mail.getHeader().getHeader("Received");
		MailHeader header = new MailHeader();
		header.setHeader("X-Sender", receiver);
		header.setHeader("From", receiver);
		header.setHeader("X-Receiver", sender);
		header.setHeader("To", sender);

		if (serverContext.isLocalDomain(sender)) {
			traceList.add(newLocalTrace());

			for (int i = 0; i < traceList.size(); i++) header.addHeader("Received", traceList.get(i));
		}

		header.setHeader("X-Status", "0");
		header.setHeader("Subject", lines[0]);
		header.setHeader("Date", MailHeader.createTraceDate());
		header.setHeader("Content-Type", "text/plain; charset=" + Kirium.MAILCHARSET);
		header.setHeader("MIME-Version", "1.0");
		Mail rmail = null;

		try {
			rmail = new Mail(header, queueDir);

			for (int i = 1; i < lines.length; i++) {
				rmail.println(lines[i].getBytes(Kirium.MAILCHARSET));
				rmail.println(Toolkit.NET_SEP_BYTES);
			}

			rmail.close();
			logger.buffer("Auto response to " + sender, Level.INFO, msgbuf);

			return true;
		} catch (Exception e) {
			Kirium.error("SmtpWorker#replyMessage:", e);
			if (rmail != null) rmail.delete();

			return false;
		}
	}

	private String[] findSmartMX(String smartHost) {
		String[] mxHosts = (String[])mxCacheMap.get(smartHost);

		if (mxHosts != null && mxHosts.length != 0) {
			logger.buffer("Use cached smartMX", Level.DEBUG, msgbuf);

			return mxHosts;
		}

		if (IPAddress.isValid(smartHost)) {
			mxHosts = new String[]{smartHost};
		} else {
			mxHosts = resolver.getA(smartHost, primaryNs);

			if (mxHosts == null) {
				if (IPAddress.isValid(secondlyNs)) mxHosts = resolver.getMX(smartHost, secondlyNs);
			}
		}

		if (mxHosts != null && mxHosts.length != 0) mxCacheMap.put(smartHost, mxHosts);

		return mxHosts;
	}

	private String[] findMX(String domain) {
		final String methodName = "findMX";
		logger.tracein(methodName);

		if (domain == null) {
			return new String[0];
		}

		logger.trace("findMX point 0");
		domain = domain.trim();
		Object obj = mxCacheMap.get(domain);

		if (obj != null) {
			logger.buffer("Use cached MX", Level.DEBUG, msgbuf);

			return (String[])obj;
		}

		ArrayList<String> mxIPList = new ArrayList<String>();
		String[] mxFQDNArray = null;
		String[] mxIPArray = null;
		String[] aIPArray = null;

		try {
			logger.trace("findMX point 1");
			if (primaryNs != null) {
				logger.trace("findMX point 2");
				mxFQDNArray = resolver.getMX(domain, primaryNs);
			}

			if (mxFQDNArray == null) {
				logger.trace("findMX point 3");
				if (IPAddress.isValid(secondlyNs)) mxFQDNArray = resolver.getMX(domain, secondlyNs);
			}

			if (mxFQDNArray != null) {
				for (int i = 0; i < mxFQDNArray.length; i++) {
					if (primaryNs != null) {
						logger.trace("findMX point 4");
						mxIPArray = resolver.getA(mxFQDNArray[i], primaryNs);
					}

					if (mxIPArray == null) {
						logger.trace("findMX point 5");
						if (IPAddress.isValid(secondlyNs)) mxIPArray = resolver.getA(mxFQDNArray[i], secondlyNs);
					}

					if (mxIPArray != null) {
						logger.trace("findMX point 6");
						for (int j = 0; j < mxIPArray.length; j++) mxIPList.add(mxIPArray[j]);

						break;
					}
				}
			}

			if (primaryNs != null) {
				logger.trace("findMX point 7");
				aIPArray = resolver.getA(domain, primaryNs);
			}

			if (aIPArray == null) {
				logger.trace("findMX point 8");
				if (IPAddress.isValid(secondlyNs)) aIPArray = resolver.getA(domain, secondlyNs);
			}

			if (aIPArray != null) {
				logger.trace("findMX point 9");
				for (int i = 0; i < aIPArray.length; i++) mxIPList.add(aIPArray[i]);
			}
		} catch (Exception e) {
			Kirium.error("SmtpWorker#findMX:", e);
		}

		logger.trace("findMX point 10");
		
		mxIPArray = Toolkit.toArray(mxIPList);

		logger.trace("findMX point 11");
		if (mxIPArray != null && mxIPArray.length > 0) {
			mxCacheMap.put(domain, mxIPArray);
			logger.buffer("Cached MX @" + domain, Level.DEBUG, msgbuf);
		}

		return mxIPArray;
	}

	private String newLocalTrace() {
		StringBuilder buf = new StringBuilder(128);

		try {
			buf.append("from localhost [");
			buf.append(InetAddress.getLocalHost().getHostAddress());
			buf.append("]\r\n\tby localhost with ESMTP id ");
			buf.append(MailHeader.createMessageID());
			buf.append(";\r\n\t");
			buf.append(MailHeader.createTraceDate());
		} catch (Exception e) {
			Kirium.error("SmtpWorker#newLocalTrace:", e);
		}

		return buf.toString();
	}

	private void archive(String user, Mail mail, int type) {
		try {
			final String domain = MailAddress.getDomain(user);
			final String account = MailAddress.getAccount(user);
			StringBuilder buf = new StringBuilder(256);
			buf.append(serverInfo.getMailDirectory(domain, account));
			buf.append(File.separator);
			buf.append("archive");
			Calendar now = Calendar.getInstance();
			buf.append(File.separator);
			buf.append(now.get(Calendar.YEAR));
			buf.append(File.separator);
			buf.append(now.get(Calendar.MONTH) + 1);
			File dateDir = new File(buf.toString());
			dateDir.mkdirs();
			File srcFile = new File(mail.getPath());
			File dstFile = new File(dateDir + File.separator + mail.getId() + ".mail");

			if (userContext.exists(account, domain)) {
				Toolkit.fcopy(srcFile, dstFile);
				buf.delete(0, buf.length());
				buf.append("Archived ");
				buf.append(type == RECVMAIL ? "receipt" : "send");
				buf.append(" mail (");
				buf.append(user);
				buf.append(")");
				logger.buffer(buf.toString(), Level.DEBUG, msgbuf);
			}
		} catch (Exception e) {
			StringBuilder buf = new StringBuilder(64);
			buf.append("Failed archive ");
			buf.append(type == RECVMAIL ? "receipt" : "send");
			buf.append(" mail (");
			buf.append(user);
			buf.append(")");
			logger.buffer(buf.toString(), Level.ERROR, msgbuf);
			Kirium.error("SmtpWorker#archive:", e);
		}
	}

	private String filterMail(MailHeader header) {
		final ArrayList<MessageRule> ruleList = serverInfo.getRuleList();
		MessageRule rule = null;
		String headerName = null;
		String[] keywords = null;
		String condition = null;
		String action = null;
		Pattern pattern = null;

		for (int i = 0; i < ruleList.size(); i++) {
			rule = ruleList.get(i);
			headerName = rule.getHeader();
			keywords = rule.getKeyword().split(",");
			condition = rule.getCondition();
			action = rule.getAction();
			pattern = rule.getPattern();
			Object value = header.getHeader(headerName);

			if ((condition.equals("exist") && value != null)
				|| (condition.equals("absent") && value == null)
				|| (condition.equals("include") && header.containsKeyword(headerName, keywords))
				|| (condition.equals("exclude") && !header.containsKeyword(headerName, keywords))
				|| (condition.equals("match") && header.matches(headerName, pattern))) {
				return action;
			}
		}

		return "neutral";
	}

	private int verifyMail(Mail[] mails) throws DKIMException, IOException {
		DKIM dkim = new DKIM(primaryNs);
		int r = dkim.verifyMail(mails[0]);
		final String sender = mails[0].getSender();
		final String sdomain = MailAddress.getDomain(sender);
		final String receiver = mails[0].getReceiver();
		final String rdomain = MailAddress.getDomain(receiver);

		StringBuilder buf = new StringBuilder();

		buf.append(rdomain);
		buf.append(" from=");
		buf.append(sdomain);
		buf.append("; dkim=");
		switch (r) {
			case 100 : {
				buf.append("pass (ok)");
				break;
			}
			case 99 : {
				buf.append("pass (test mode)");
				break;
			}
			case 0 : {
				buf.append("neutral (no sig)");
				break;
			}
			case -30 : {
				buf.append("fail (bh)");
				break;
			}
			case -10 : {
				buf.append("fail (pattern)");
				break;
			}
			case -20 : {
				buf.append("fail (pubkey)");
				break;
			}
			default : {
				buf.append("fail (bad sig)");
				break;
			}
		}

		if (r > 0) {
			final String value = buf.toString();
			MailHeader header = null;

			for (int i = 0; i < mails.length; i++) {
				header = mails[i].getHeader();
				header.setHeader("Authentication-Results", value);
				mails[i].saveChanges();
			}
		}

		return r;
	}

	private void signMail(Mail mail) throws DKIMException, FileNotFoundException {
		String sender = mail.getSender();
		String domain = MailAddress.getDomain(sender);
		String selector = null;
		String privateKey = null;
		DomainInfo domainInfo = serverContext.getDomainInfo(domain);

		if (domainInfo == null) {
			DomainInfo defaultDomainInfo = serverContext.getDefaultDomainInfo();
			domain = defaultDomainInfo.getName();
			selector = defaultDomainInfo.getSelector();
			privateKey = defaultDomainInfo.getPrivateKey();
		} else {
			UserInfo userInfo = userContext.getUserInfo(sender);

			if (userInfo != null) {
				selector = userInfo.getSelector();
				privateKey = userInfo.getPrivateKey();
				if (selector.length() == 0) selector = domainInfo.getSelector();
				if (privateKey.length() == 0) privateKey = domainInfo.getPrivateKey();
			} else {
				selector = domainInfo.getSelector();
				privateKey = domainInfo.getPrivateKey();
			}
		}

		DKIM dkim = new DKIM(primaryNs);
		SignPolicy p = new SignPolicy();
		p.setVersion("1");
		p.setAlgorithm("rsa-sha256");
		p.setDomain(domain);
		p.setSelector(selector);
		p.setPrivateKey(privateKey);
		p.setHeaderNames(SIG_HEADER_NAMES);
		p.setLength(0);
		dkim.signMail(mail, p);
	}
}
