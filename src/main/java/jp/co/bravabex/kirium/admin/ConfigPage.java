/*
 * Serves the administrator's general-settings screen. service first requires an existing session
 * holding an admin login user, then dispatches on the submit button that was pressed to apply,
 * addDomain, removeDomain or printPage. The domain list being edited lives in the session under
 * SS_DOMAINS: it is reloaded from the server context whenever the request has no hidden "first"
 * field, and addDomain and removeDomain change only that session list. apply reconciles the
 * server's domains with that list, copies the form into ServerInfo, rebinds the listeners, moves
 * the data folder if asked, starts or stops optional servers and then stores everything. printPage
 * renders the form, with its client-side checks, from ServerInfo and the session list.
 */
package jp.co.bravabex.kirium.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.bravabex.io.DataByteOutputStream;
import jp.co.bravabex.kirium.DomainInfo;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.servlet.ServletException;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.net.Server;
import jp.co.bravabex.util.Order;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.pool.ThreadPool;

/**
 * 共通設定を行うページです。<br><br>
 * 管理者としてログインしていない場合はタイムアウトページを表示します。<br>
 * 設定の適用に成功すると成功ページを表示します。
 */
public final class ConfigPage extends Page {
	/**
	 * Session key for the domain-name list being edited; the class-name prefix keeps it apart from
	 * other pages' session attributes. It is filled in service, edited by addDomain and
	 * removeDomain, read by apply to decide which domains to add or drop, and read by printPage to
	 * list the rows.
	 */
	private static final String SS_DOMAINS		= ConfigPage.class.getName() + "#domains";

	/**
	 * Form parameter names shared by printPage, which writes them as input names, and apply, which
	 * reads them back; renaming one side alone breaks the round trip. The "interval", "domain",
	 * "first" and "buttonN" parameters are written as literals instead.
	 */
	private static final String FM_SERVER_NAME			= "serverName";
	private static final String FM_NEW_DOMAIN			= "newDomain";
	private static final String FM_DEFAULT_DOMAIN		= "defaultDomain";
	private static final String FM_LOCALONLY			= "localOnly";
	private static final String FM_IS_SPECIFY			= "isSpecify";
	private static final String FM_HELO_DOMAIN			= "heloDomain";
	private static final String FM_SMTP_PORT			= "smtpPort";
	private static final String FM_KEYSTORE				= "keyStore";
	private static final String FM_KEYSTORE_PASSWORD	= "keyStorePassword";
	private static final String FM_TRUSTSTORE			= "trustStore";
	private static final String FM_TRUSTSTORE_PASSWORD	= "trustStorePassword";
	private static final String FM_SMTPS_PORT			= "smtpsPort";
	private static final String FM_SUBMISSION_PORT		= "submissionPort";
	private static final String FM_SUBMISSIONS_PORT		= "submissionsPort";
	private static final String FM_POP3_PORT			= "pop3Port";
	private static final String FM_POP3S_PORT			= "pop3sPort";
	private static final String FM_HTTP_PORT			= "httpPort";
	private static final String FM_HTTPS_PORT			= "httpsPort";
	private static final String FM_TOOL_PORT			= "toolPort";
	private static final String FM_TOOLS_PORT			= "toolsPort";
	private static final String FM_PRIMARY_NS			= "primaryNs";
	private static final String FM_SECONDLY_NS			= "secondlyNs";
	private static final String FM_DATA_DIRECTORY		= "dataDirectory";
	private static final String FM_ADMIN_ADDRESS		= "adminAddress";
	private static final String FM_HOME_URL				= "homeURL";
	private static final String FM_REALTIME				= "realtime";
	private static final String FM_MAX_RETRY			= "maxRetry";
	private static final String FM_MAX_SIZE				= "maxSize";
	private static final String FM_MAX_COPY				= "maxCopy";
	private static final String FM_MAX_FETCH			= "maxFetch";
	private static final String FM_MAX_HOP				= "maxHop";
	private static final String FM_MAX_KEEPALIVE		= "maxKeepALive";
	private static final String FM_POP3_LISTORDER		= "pop3ListOrder";
	private static final String FM_HTTP_BUFFERSIZE		= "httpBufferSize";
	private static final String FM_SMTP_TIMEOUT			= "smtpTimeout";
	private static final String FM_POP3_TIMEOUT			= "pop3Timeout";
	private static final String FM_HTTP_TIMEOUT			= "httpTimeout";
	private static final String FM_TOOL_TIMEOUT			= "toolTimeout";
	private static final String FM_SESSION_TIMEOUT		= "sessionTimeout";
	private static final String FM_SMTP_BACKLOG			= "smtpBacklog";
	private static final String FM_POP3_BACKLOG			= "pop3Backlog";
	private static final String FM_HTTP_BACKLOG			= "httpBacklog";
	private static final String FM_TOOL_BACKLOG			= "toolBacklog";
	private static final String FM_MAX_THREAD			= "maxThread";
	private static final String FM_MIN_THREAD			= "minThread";
	private static final String FM_MAX_IDLE				= "maxIdle";
	private static final String FM_SMTP_ENABLED			= "smtpEnabled";
	private static final String FM_SMTPS_ENABLED		= "smtpsEnabled";
	private static final String FM_STARTTLS_ENABLED		= "starttlsEnabled";
	private static final String FM_SUBMISSION_ENABLED	= "submissionEnabled";
	private static final String FM_SUBMISSION_OVERSSL	= "submissionOverSSL";
	private static final String FM_POP3_OVERSSL			= "pop3OverSSL";
	private static final String FM_STLS_ENABLED			= "stlsEnabled";
	private static final String FM_HTTP_ENABLED			= "httpEnabled";
	private static final String FM_HTTPS_ENABLED		= "httpsEnabled";
	private static final String FM_TOOL_OVERSSL			= "toolOverSSL";

	/**
	 * このサーブレットを初期化します。
	 */
	protected ConfigPage() {}

	/**
	 * リクエストを処理し、結果をクライアントへ送信します。
	 *
	 * @param request リクエスト
	 * @param response レスポンス
	 *
	 * @throws IOException 入出力エラーが発生した場合
	 * @throws ServletException 実行時エラーが発生した場合
	 */
	@Override
	public final void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The encoding must be set before the first getParameter call so that submitted values are
		// decoded in the page's own charset.
		request.setCharacterEncoding(Kirium.PAGECHARSET);
		// Passing false means no new session is created; a visitor without one gets the timeout
		// page instead of an empty settings form.
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		KiriumConfig config = request.getKiriumConfig();
		ServerContext serverContext = config.getServerContext();
		// The login user stored by the admin pages; a missing user and a non-admin user are both
		// treated as a timeout.
		UserInfo loginUserInfo = (UserInfo)session.getAttribute("jp.co.bravabex.kirium.admin.Page#loginUser");
		if (loginUserInfo == null || !loginUserInfo.isAdmin()) {
			timeoutPage.service(request, response);
			return;
		}

		// printPage always posts first=false, so only a fresh entry to the page (no such
		// parameter) reloads the session list from the server and discards unapplied additions or
		// removals.
		String first = request.getParameter("first");
		if (first == null) {
			session.setAttribute(SS_DOMAINS, serverContext.getDomainNameList());
		}

		// Only the first matching button is handled, checked in the order apply, add, remove; with
		// none of them the form is just shown again.
		if (request.getParameter("button0") != null) apply(request, response);
		else if (request.getParameter("button1") != null) addDomain(request, response);
		else if (request.getParameter("button2") != null) removeDomain(request, response);
		else printPage(request, response);
	}

	/**
	 * Applies every setting in a fixed order. Domains first, then server name, default domain,
	 * local-only flags, HELO, SSL stores, ports and rebinding, the data folder, the limits and
	 * timeouts, the thread pool and the enable flags, and store() only at the very end. Any
	 * exception is logged and answered with the error page; the early returns for a missing
	 * keystore, truststore or data folder skip everything after them, including store().
	 */
	private void apply(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// apply is reached only through service, which has already checked the session, but it
			// looks the session up again before using the domain list.
			HttpSession session = request.getSession(false);
			if (session == null) {
				timeoutPage.service(request, response);
				return;
			}
			KiriumConfig config = request.getKiriumConfig();
			ServerInfo serverInfo = config.getServerInfo();
			ServerContext serverContext = config.getServerContext();
			// The session list decides which domains exist after applying; a null list takes part
			// in both loops below as if it were empty.
			ArrayList<String> domainList = (ArrayList<String>)session.getAttribute(SS_DOMAINS);

			/* 廃止ドメインと新規ドメイン */
			ArrayList<DomainInfo> domainInfoList = serverContext.getDomainInfoList();
			DomainInfo domainInfo = null;
			String domain = null;
			boolean exists = false;
			// Drops every server domain that is not in the session list, compared without case.
			// Example: the server has "a.jp" and "b.jp" and the list holds "A.JP"; only b.jp is
			// removed. With a null list, exists stays false and every domain is removed.
			for (int i = 0; i < domainInfoList.size(); i++) {
				exists = false;
				domainInfo = domainInfoList.get(i);
				domain = domainInfo.getName();
				for (int j = 0; domainList != null && j < domainList.size(); j++) {
					if (domain.equalsIgnoreCase(domainList.get(j))) {
						exists = true;
						break;
					}
				}
				if (!exists) serverContext.removeDomain(domain);
			}
			// Adds each session domain the server does not have yet, as a new DomainInfo built
			// from the name alone.
			for (int i = 0; domainList != null && i < domainList.size(); i++) {
				domain = domainList.get(i);
				if (!serverContext.exists(domain)) {
					serverContext.addDomain(new DomainInfo(domain));
				}
			}

			/* サーバ名 */
			String serverName = request.getParameter(FM_SERVER_NAME);
			// A missing parameter leaves the current server name as it is; most later setters
			// receive the raw parameter without such a check.
			if (serverName != null) serverInfo.setServerName(serverName);

			/* デフォルトドメイン */
			String defaultDomain = request.getParameter(FM_DEFAULT_DOMAIN);
			// The submitted value is the name of the domain picked with the default-domain radio
			// button.
			if (defaultDomain != null) serverContext.setDefaultDomain(defaultDomain);

			/* ローカルドメイン */
			domainInfoList = serverContext.getDomainInfoList();
			// Browsers send only checked boxes, so every domain is cleared first and the checked
			// ones are set again below; without the reset an unchecked box could never turn
			// local-only off.
			for (int i = 0; i < domainInfoList.size(); i++) {
				domainInfo = domainInfoList.get(i);
				domainInfo.setLocalOnly(false);
			}
			// Each value is a domain name taken from a row of the session list, which the loops
			// above have just added to the server context.
			String[] domains = request.getParameterValues(FM_LOCALONLY);
			for (int i = 0; domains != null && i < domains.length; i++) {
				domainInfo = serverContext.getDomainInfo(domains[i]);
				domainInfo.setLocalOnly(true);
			}

			/* HELOドメイン */
			serverInfo.setSpecifyHeloDomain(request.getParameter(FM_IS_SPECIFY));
			// The checkbox submits "true" only when checked; otherwise the parameter is absent and
			// the setter receives null.
			serverInfo.setHeloDomain(request.getParameter(FM_HELO_DOMAIN));

			/* SSL情報 */
			boolean doResetSSLSF = false;
			/* キー */
			String keyStore = request.getParameter(FM_KEYSTORE);
			// An empty keystore path is accepted; a non-empty one must name an existing file, or
			// the error page is shown and nothing after this point is applied.
			if (!keyStore.equals("") && !new File(keyStore).exists()) {
				request.setAttribute("errorMessage", Label.NOT_FOUND_KEYSTORE);
				errorPage.service(request, response);
				return;
			}
			// A changed path marks the SSL socket factory for rebuilding, as does a newly typed
			// password below.
			if (!keyStore.equals(serverInfo.getKeyStore())) {
				doResetSSLSF = true;
			}
			serverInfo.setKeyStore(keyStore);
			String keyStorePass = request.getParameter(FM_KEYSTORE_PASSWORD);
			// printPage fills the password field with eight asterisks whenever a password is
			// stored, so receiving that mask means unchanged. Any other value, including an empty
			// one, replaces the stored password. Example: the admin edits only the path and leaves
			// the mask, so the password is kept and the reset is caused by the path change alone.
			if (!keyStorePass.equals("********")) {
				doResetSSLSF = true;
				serverInfo.setKeyStorePassword(keyStorePass);
			}
			/* 証明書 */
			String trustStore = request.getParameter(FM_TRUSTSTORE);
			// Same rule as the keystore: empty is accepted, a non-empty path must exist.
			if (!trustStore.equals("") && !new File(trustStore).exists()) {
				request.setAttribute("errorMessage", Label.NOT_FOUND_TRUSTSTORE);
				errorPage.service(request, response);
				return;
			}
			if (!trustStore.equals(serverInfo.getTrustStore())) {
				doResetSSLSF = true;
			}
			serverInfo.setTrustStore(trustStore);
			String trustStorePass = request.getParameter(FM_TRUSTSTORE_PASSWORD);
			if (!trustStorePass.equals("********")) {
				doResetSSLSF = true;
				serverInfo.setTrustStorePassword(trustStorePass);
			}
			// The factory is rebuilt at most once, and only after both stores and both passwords
			// have been set, so it sees the final values.
			if (doResetSSLSF) config.resetSSLSocketFactory();

			/* ポート */
			serverInfo.setSmtpPort(request.getParameter(FM_SMTP_PORT));
			// The ports are stored first; the rebind calls further down read them back from
			// ServerInfo.
			serverInfo.setSmtpsPort(request.getParameter(FM_SMTPS_PORT));
			serverInfo.setSubmissionPort(request.getParameter(FM_SUBMISSION_PORT));
			serverInfo.setSubmissionsPort(request.getParameter(FM_SUBMISSIONS_PORT));
			serverInfo.setPop3Port(request.getParameter(FM_POP3_PORT));
			serverInfo.setPop3sPort(request.getParameter(FM_POP3S_PORT));
			serverInfo.setHttpPort(request.getParameter(FM_HTTP_PORT));
			serverInfo.setHttpsPort(request.getParameter(FM_HTTPS_PORT));
			serverInfo.setToolPort(request.getParameter(FM_TOOL_PORT));
			serverInfo.setToolsPort(request.getParameter(FM_TOOLS_PORT));

			/* DNS */
			serverInfo.setPrimaryNS(request.getParameter(FM_PRIMARY_NS));
			// The parameter names keep the spelling used by the form field and the ServerInfo
			// setter.
			serverInfo.setSecondlyNS(request.getParameter(FM_SECONDLY_NS));

			/* サービス */
			serverInfo.setSubmissionOverSSL(request.getParameter(FM_SUBMISSION_OVERSSL));
			// Each value comes from a pair of radio buttons that submit "true" or "false".
			serverInfo.setPop3OverSSL(request.getParameter(FM_POP3_OVERSSL));
			serverInfo.setToolOverSSL(request.getParameter(FM_TOOL_OVERSSL));

			/* TLS */
			serverInfo.setSTARTTLSEnabled(request.getParameter(FM_STARTTLS_ENABLED));
			serverInfo.setSTLSEnabled(request.getParameter(FM_STLS_ENABLED));

			/* BACKLOG */
			serverInfo.setSmtpBacklog(request.getParameter(FM_SMTP_BACKLOG));
			serverInfo.setPop3Backlog(request.getParameter(FM_POP3_BACKLOG));
			// Backlogs are stored here, before the listeners are rebound below.
			serverInfo.setHttpBacklog(request.getParameter(FM_HTTP_BACKLOG));
			serverInfo.setToolBacklog(request.getParameter(FM_TOOL_BACKLOG));

			// The server objects are fetched once; the rebind calls and the later start and stop
			// calls use the same references.
			Server smtpServer = serverContext.getSmtpServer();
			Server smtpsServer = serverContext.getSmtpsServer();
			Server submissionServer = serverContext.getSubmissionServer();
			Server pop3Server = serverContext.getPop3Server();
			Server httpServer = serverContext.getHttpServer();
			Server httpsServer = serverContext.getHttpsServer();
			Server toolServer = serverContext.getToolServer();
			smtpServer.rebind(serverInfo.getSmtpPort());
			smtpsServer.rebind(serverInfo.getSmtpsPort());
			// Submission, POP3 and the tool server each listen on one of two ports, chosen by
			// their over-SSL flag. Example: with submission over SSL the listener is rebound to
			// the submissions port and the plain submission port is left unused.
			int port = serverInfo.isSubmissionOverSSL() ? serverInfo.getSubmissionsPort() : serverInfo.getSubmissionPort();
			submissionServer.rebind(port);
			port = serverInfo.isPop3OverSSL() ? serverInfo.getPop3sPort() : serverInfo.getPop3Port();
			pop3Server.rebind(port);
			httpServer.rebind(serverInfo.getHttpPort());
			httpsServer.rebind(serverInfo.getHttpsPort());
			port = serverInfo.isToolOverSSL() ? serverInfo.getToolsPort() : serverInfo.getToolPort();
			toolServer.rebind(port);

			/* データの親フォルダ */
			File srcDataDir = serverInfo.getDataDirectory();
			// The new folder is compared by absolute path, so a relative path naming the current
			// folder counts as unchanged and nothing is copied.
			File dstDataDir = new File(request.getParameter(FM_DATA_DIRECTORY));
			String srcDataDirStr = srcDataDir.getAbsolutePath();
			String dstDataDirStr = dstDataDir.getAbsolutePath();
			if (!srcDataDirStr.equals(dstDataDirStr)) {
				// The new folder is set before copying; a false result means it was not accepted,
				// and the error page is shown before any copy starts.
				boolean b = serverInfo.setDataDirectory(dstDataDirStr);
				if (!b) {
					request.setAttribute("errorMessage", Label.NOT_FOUND_DATAFOLDER);
					errorPage.service(request, response);
					return;
				}
				/* コピー */
				File srcMailDir = new File(srcDataDir + File.separator + "user");
				File srcQueueDir = new File(srcDataDir + File.separator + "queue");
				File srcListDir = new File(srcDataDir + File.separator + "list");
				File srcLogDir = new File(srcDataDir + File.separator + "log");
				File srcDocsDir = new File(srcDataDir + File.separator + "htdocs");
				File srcErrsDir = new File(srcDataDir + File.separator + "hterrs");
				File srcPluginDir = new File(srcDataDir + File.separator + "plugin");
				File dstMailDir = new File(dstDataDir + File.separator + "user");
				File dstQueueDir = new File(dstDataDir + File.separator + "queue");
				File dstListDir = new File(dstDataDir + File.separator + "list");
				File dstLogDir = new File(dstDataDir + File.separator + "log");
				File dstDocsDir = new File(dstDataDir + File.separator + "htdocs");
				File dstErrsDir = new File(dstDataDir + File.separator + "hterrs");
				File dstPluginDir = new File(dstDataDir + File.separator + "plugin");
				// Toolkit.dcopy is called once per subfolder, each with the matching source and
				// destination from the lists above.
				Toolkit.dcopy(srcMailDir, dstMailDir);
				Toolkit.dcopy(srcQueueDir, dstQueueDir);
				Toolkit.dcopy(srcListDir, dstListDir);
				Toolkit.dcopy(srcLogDir, dstLogDir);
				Toolkit.dcopy(srcDocsDir, dstDocsDir);
				Toolkit.dcopy(srcErrsDir, dstErrsDir);
				Toolkit.dcopy(srcPluginDir, dstPluginDir);
				/* ログ */
				Kirium.configLog();
			}

			/* 管理者アドレス */
			serverInfo.setAdminMailAddr(request.getParameter(FM_ADMIN_ADDRESS));
			/* homeURL */
			serverInfo.setHomeURL(request.getParameter(FM_HOME_URL));
			/* キューの再試行間隔 */
			serverInfo.setInterval(request.getParameter("interval"));
			/* リアルタイム送信 */
			serverInfo.setRealtime(request.getParameter(FM_REALTIME));
			/* 再試行回数 */
			serverInfo.setMaxRetryTime(request.getParameter(FM_MAX_RETRY));
			/* 最大サイズ */
			serverInfo.setMaxSize(request.getParameter(FM_MAX_SIZE));
			/* 最大コピー数 */
			serverInfo.setMaxCopyCount(request.getParameter(FM_MAX_COPY));
			/* 最大取得記事数 */
			serverInfo.setMaxFetchCount(request.getParameter(FM_MAX_FETCH));
			/* 最大Hop数 */
			serverInfo.setMaxHop(request.getParameter(FM_MAX_HOP));
			/* 最大KeepAliveの回数 */
			serverInfo.setMaxKeepAliveCount(request.getParameter(FM_MAX_KEEPALIVE));
			/* LISTした時の順番 */
			serverInfo.setPop3ListOrder(request.getParameter(FM_POP3_LISTORDER));
			/* HTTPのバッファサイズ */
			serverInfo.setHttpBufferSize(request.getParameter(FM_HTTP_BUFFERSIZE));
			/* タイムアウト時間 */
			serverInfo.setSmtpTimeout(request.getParameter(FM_SMTP_TIMEOUT));
			serverInfo.setPop3Timeout(request.getParameter(FM_POP3_TIMEOUT));
			serverInfo.setHttpTimeout(request.getParameter(FM_HTTP_TIMEOUT));
			serverInfo.setToolTimeout(request.getParameter(FM_TOOL_TIMEOUT));
			/* CGIのタイムアウトはHTTPと同じ */
			serverInfo.setCGITimeout(serverInfo.getHttpTimeout());
			serverInfo.setHttpSessionTimeout(request.getParameter(FM_SESSION_TIMEOUT));
			/* スレッド数 */
			int minThread = Toolkit.atoi(request.getParameter(FM_MIN_THREAD), -1);
			int maxThread = Toolkit.atoi(request.getParameter(FM_MAX_THREAD), -1);
			if (minThread > 0 && maxThread > 0) {
				if (maxThread >= minThread) {
					serverInfo.setMinPoolCount(minThread);
					serverInfo.setMaxPoolCount(maxThread);
				}
			}
			/* 最大待機時間 */
			serverInfo.setLifeTime(request.getParameter(FM_MAX_IDLE));

			// configure() runs after the pool counts and the lifetime have been set, so it sees
			// the new values.
			ThreadPool threadPool = config.getThreadPool();
			/* threadPoolの再設定 */
			threadPool.configure();

			/* enableの再設定 */
			boolean nowEnabled = serverInfo.isSmtpsServerEnabled();
			serverInfo.setSmtpsServerEnabled(request.getParameter(FM_SMTPS_ENABLED));
			boolean nextEnabled = serverInfo.isSmtpsServerEnabled();
			if (nowEnabled && !nextEnabled) smtpsServer.stop();
			else if (!nowEnabled && nextEnabled) smtpsServer.start();

			// Same comparison for the submission server, using the listener rebound above.
			nowEnabled = serverInfo.isSubmissionServerEnabled();
			serverInfo.setSubmissionServerEnabled(request.getParameter(FM_SUBMISSION_ENABLED));
			nextEnabled = serverInfo.isSubmissionServerEnabled();
			if (nowEnabled && !nextEnabled) submissionServer.stop();
			else if (!nowEnabled && nextEnabled) submissionServer.start();

			// Same comparison for the HTTP server.
			nowEnabled = serverInfo.isHttpServerEnabled();
			serverInfo.setHttpServerEnabled(request.getParameter(FM_HTTP_ENABLED));
			nextEnabled = serverInfo.isHttpServerEnabled();
			if (nowEnabled && !nextEnabled) httpServer.stop();
			else if (!nowEnabled && nextEnabled) httpServer.start();
			// Same comparison for the HTTPS server.
			nowEnabled = serverInfo.isHttpsServerEnabled();
			serverInfo.setHttpsServerEnabled(request.getParameter(FM_HTTPS_ENABLED));
			nextEnabled = serverInfo.isHttpsServerEnabled();
			if (nowEnabled && !nextEnabled) httpsServer.stop();
			else if (!nowEnabled && nextEnabled) httpsServer.start();

			/* 保存 */
			serverContext.store();
			// The success page is shown only after store() has returned without an exception.
			successPage.service(request, response);
		} catch (Exception e) {
			// Any failure in the steps above ends here; earlier steps are not rolled back.
			Kirium.error("ConfigPage#apply:", e);
			errorPage.service(request, response);
		}
	}

	/**
	 * Adds the typed domain to the session list only, without touching the server, and shows the
	 * form again. The server sees the change only when apply runs.
	 */
	private void addDomain(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String newDomain = request.getParameter(FM_NEW_DOMAIN);
		// The null test comes first so the later calls on newDomain cannot fail. A name without a
		// dot or made of blanks is ignored, and the form is shown again unchanged.
		if (newDomain == null ||
			newDomain.indexOf(".") == -1 ||
			newDomain.trim().length() == 0 ||
			newDomain.equalsIgnoreCase("administrator")) {
			printPage(request, response);
			return;
		}

		// Unlike service, this lookup comes after the name check, so an invalid name is answered
		// with the form whether or not a session exists.
		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		/* 重複を検証 */
		ArrayList<String> domainList = (ArrayList<String>)session.getAttribute(SS_DOMAINS);
		// Duplicates are matched without case: "Example.JP" is not added when "example.jp" is
		// already listed. Nothing is added when the session holds no list.
		boolean exists = false;
		for (int i = 0; domainList != null && i < domainList.size(); i++) {
			if (newDomain.equalsIgnoreCase(domainList.get(i))) {
				exists = true;
				break;
			}
		}
		if (!exists && domainList != null) domainList.add(newDomain);

		printPage(request, response);
	}

	/**
	 * Removes the selected domain from the session list only; the server keeps it until apply
	 * drops it.
	 */
	private void removeDomain(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// This is the row-selection radio in the domain table, not the default-domain radio.
		String domain = request.getParameter("domain");
		if (domain == null ||
			domain.indexOf(".") == -1 ||
			domain.trim().length() == 0) {
			printPage(request, response);
			return;
		}

		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		ArrayList<String> domainList = (ArrayList<String>)session.getAttribute(SS_DOMAINS);
		// Only the first case-insensitive match is removed; the break also stops the loop right
		// after the list is changed.
		for (int i = 0; domainList != null && i < domainList.size(); i++) {
			if (domain.equalsIgnoreCase(domainList.get(i))) {
				domainList.remove(i);
				break;
			}
		}

		printPage(request, response);
	}

	/**
	 * Builds the whole page in memory and then sends it with an exact Content-Length. Values come
	 * from ServerInfo and ServerContext, and the domain rows come from the session list, so
	 * unapplied additions and removals show up here.
	 */
	private void printPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Here the configuration is read from a request attribute, while service and apply call
		// request.getKiriumConfig().
		KiriumConfig config = (KiriumConfig)request.getAttribute("jp.co.bravabex.kirium.KiriumConfig");
		ServerContext serverContext = config.getServerContext();
		ServerInfo serverInfo = config.getServerInfo();

		HttpSession session = request.getSession(false);
		if (session == null) {
			timeoutPage.service(request, response);
			return;
		}

		ArrayList<String> domainList = (ArrayList<String>)session.getAttribute(SS_DOMAINS);
		// 12000 is the starting buffer size of the in-memory page; the page is written in full
		// before any byte goes to the client.
		DataByteOutputStream out = new DataByteOutputStream(12000);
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
		out.printnwl("<script type='text/javascript' src='js/toolkit.js'></script>");
		out.printnwl("<script language='JavaScript'>");
		out.printnwl("function check() {");
		out.printnwl("  with (document.form1) {");
		out.printnwl("    if (typeof(domain) == typeof(undefined)) {");
		out.printnwl("      alert('" + Label.UNDEFINED_DOMAIN + "');");
		out.printnwl("      return false;");
		out.printnwl("    }");
		out.printnwl("    if (smtpsEnabled.checked ||");
		out.printnwl("(submissionEnabled.checked && submissionOverSSL.checked) ||");
		out.printnwl("pop3OverSSL.checked ||");
		out.printnwl("httpsEnabled.checked ||");
		out.printnwl("toolOverSSL.checked ||");
		out.printnwl("starttlsEnabled.checked ||");
		out.printnwl("stlsEnabled.checked) {");
		out.printnwl("      var keyPass = trim(keyStorePassword.value);");
		out.printnwl("      var trustPass = trim(trustStorePassword.value);");
		out.printnwl("      if (trim(keyStore.value) == '' ||");
		out.printnwl("          keyPass == '' ||");
		// The eight-asterisk mask passes unchanged; any other value must satisfy isValidPassword.
		out.printnwl("          (keyPass != '********' && !isValidPassword(keyPass)) ||");
		out.printnwl("          trim(trustStore.value) == '' ||");
		out.printnwl("          trustPass == '' ||");
		out.printnwl("          (trustPass != '********' && !isValidPassword(trustPass))) {");
		out.printnwl("          alert('" + Label.INVALID_SSLINFO + "');");
		out.printnwl("          return false;");
		out.printnwl("      }");
		out.printnwl("keyStore.value = trim(fsreplace(keyStore.value));");
		out.printnwl("trustStore.value = trim(fsreplace(trustStore.value));");
		out.printnwl("    }");
		out.printnwl("    var pNs = trim(primaryNs.value);");
		out.printnwl("    var sNs = trim(secondlyNs.value);");
		out.printnwl("    if ((pNs.length == 0 || !isValidIPAddress(pNs)) ||");
		out.printnwl("        (sNs.length != 0 && !isValidIPAddress(sNs))) {");
		out.printnwl("      alert('" + Label.INVALID_NS + "');");
		out.printnwl("      return false;");
		out.printnwl("    }");
		out.printnwl("    if (!isValidMailAddress(adminAddress.value)) {");
		out.printnwl("      alert('" + Label.INVALID_ADMIN_ADDR + "');");
		out.printnwl("      return false;");
		out.printnwl("    }");
		out.printnwl("    var protocol = trim(homeURL.value);");
		out.printnwl("    if (protocol.length != 0) {");
		out.printnwl("      if (protocol.substr(0, 7) != 'http://') {");
		out.printnwl("        alert('" + Label.INVALID_HOME + "');");
		out.printnwl("        return false;");
		out.printnwl("      }");
		out.printnwl("    }");
		out.printnwl("dataDirectory.value = trim(fsreplace(dataDirectory.value));");
		out.printnwl("    return true;");
		out.printnwl("  }");
		out.printnwl("}");
		out.printnwl("function checkAddDomain() {");
		out.printnwl("  if (!isValidDomain(document.form1.newDomain.value)) {");
		out.printnwl("    alert('" + Label.INVALID_DOMAIN + "');");
		out.printnwl("    return false;");
		out.printnwl("  }");
		out.printnwl("  return true;");
		out.printnwl("}");
		// Removal is allowed only when a domain row is selected and the user confirms.
		out.printnwl("function confirmRemoveDomain(objRadio) {");
		out.printnwl("  if (isSelected(objRadio)) {");
		out.printnwl("    return confirm('" + Label.CONFIRM_REMOVE + "');");
		out.printnwl("  }");
		out.printnwl("  return false;");
		out.printnwl("}");
		out.printnwl("</script>");
		out.printnwl("</head>");
		out.printnwl("<body>");
		out.printnwl("<div class='container'>");
		out.printnwl("<form name='form1' method='POST' action='ConfigPage.class'>");
		out.printnwl("<input type='hidden' name='backTo' value='ConfigPage.class'>");
		// Posting first=false keeps service from reloading the session domain list, so additions
		// and removals survive until apply.
		out.printnwl("<input type='hidden' name='first' value='false'>");
		out.printnwl("<table>");
		/* 適用ボタン */
		out.printnwl("<tr class='silver'>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<input type='submit' name='button0' value='" + Label.APPLY + "' onClick='return check()'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr><td colspan='2'></td></tr>");
		/* サーバ名 */
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'><img class='icon' src='images/softname.gif'>" + Label.APP_NAME + "</td>");
		out.printnwl("<td><input type='text' size='45' maxLength='128' name='" + FM_SERVER_NAME + "' value='" + escapeHtml(serverInfo.getServerName()) + "'></td>");
		out.printnwl("</tr>");
		/* ドメイン */
		out.printnwl("<tr>");
		out.printnwl("<td class='top rh'><img class='icon' src='images/domain.gif'>" + Label.DOMAIN + "</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='45' maxLength='128' name='" + FM_NEW_DOMAIN + "' value=''>");
		out.printnwl("<input type='submit' name='button1' value='" + Label.ADD + "' onClick='return checkAddDomain()'>");
		out.printnwl("<input type='submit' name='button2' value='" + Label.REMOVE + "' onClick='return confirmRemoveDomain(document.form1.domain)'>");
		out.printnwl("<table>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='1%'>&nbsp;</th>");
		out.printnwl("<th width='1%'>" + Label.DEFAULT + "</th>");
		out.printnwl("<th width='1%'>" + Label.LOCAL + "</th>");
		out.printnwl("<th>" + Label.DOMAIN + "</th>");
		out.printnwl("</tr>");
		/* デフォルトドメインが一覧にない場合は先頭のドメインを選択状態にする */
		DomainInfo defaultDomainInfo = serverContext.getDefaultDomainInfo();
		if (defaultDomainInfo != null) {
			String domain = defaultDomainInfo.getName();
			boolean exists = false;
			for (int i = 0; domainList != null && i < domainList.size(); i++) {
				if (domain.equalsIgnoreCase(domainList.get(i))) {
					exists = true;
					break;
				}
			}
			if (!exists) defaultDomainInfo = null;
		}
		// One row per session domain; domainInfo is null for a domain added in the session but not
		// yet applied, so its default and local-only boxes start unchecked.
		for (int i = 0; domainList != null && i < domainList.size(); i++) {
			String domain = domainList.get(i);
			DomainInfo domainInfo = serverContext.getDomainInfo(domain);
			String htmlDomain = escapeHtml(domain);
			out.printnwl("<tr class='" + (i % 2 == 0 ? "even" : "odd") + "'>");
			out.print("<td align='center'>");
			out.print("<input type='radio' name='domain'");
			// The row-selection radio of the first row is always checked, so a removal always has
			// a target.
			if (i == 0) out.print(" checked");
			out.printnwl(" value='" + htmlDomain + "'></td>");
			out.print("<td align='center'>");
			out.print("<input type='radio' name='" + FM_DEFAULT_DOMAIN + "'");
			// With no usable default, the first row is marked. Example: list [a.jp, b.jp] with the
			// default removed gives a.jp's default radio the checked state.
			if (defaultDomainInfo == null) {
				if (i == 0) out.print(" checked");
			} else {
				if (domainInfo != null && domainInfo.isDefault()) out.print(" checked");
			}
			out.printnwl(" value='" + htmlDomain + "'></td>");
			out.print("<td align='center'>");
			out.print("<input type='checkbox' name='" + FM_LOCALONLY + "'");
			if (domainInfo != null && domainInfo.isLocalOnly()) out.print(" checked");
			out.printnwl(" value='" + htmlDomain + "'></td>");
			out.printnwl("<td>" + htmlDomain + "</td>");
		}
		// Closes the last table row; the rows above are not closed inside the loop.
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/* HELO */
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'><img class='icon' src='images/hello.gif'>" + Label.SMTP_HELO_DOMAIN + "</td>");
		out.printnwl("<td>");
		out.print("<input type='checkbox' ");
		// The checkbox sends "true" only when checked, which apply passes straight to
		// setSpecifyHeloDomain.
		if (serverInfo.isSpecifyHeloDomain()) out.print("checked ");
		out.printnwl("name='" + FM_IS_SPECIFY + "' id='isSpecify' value='true'>");
		out.printnwl("<label for='isSpecify'>" + Label.SPECIFY + "</label>");
		out.printnwl("<input type='text' size='40' maxLength='128' name='" + FM_HELO_DOMAIN + "' value='" + escapeHtml(serverInfo.getHeloDomain()) + "'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/* ポート */
		out.printnwl("<tr>");
		out.printnwl("<td class='top rh'><img class='icon' src='images/port.gif'>" + Label.PORT + "</td>");
		out.printnwl("<td>");
		out.printnwl("<table>");
		out.printnwl("<tr class='orange'>");
		out.printnwl("<th width='1%'>" + Label.SERVER + "</th>");
		out.printnwl("<th>" + Label.PORT + "</th>");
		out.printnwl("<th width='1%'>STARTTLS</th>");
		out.printnwl("</tr>");
		/* SMTP */
		out.printnwl("<tr class='even'>");
		out.printnwl("<td>SMTP</td>");
		out.printnwl("<td>");
		// The plain SMTP radio is always checked and apply never reads smtpEnabled, so the plain
		// SMTP server is not toggled from this page.
		out.printnwl("<input type='radio' checked name='" + FM_SMTP_ENABLED + "' value='true'>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_SMTP_PORT + "' value='" + serverInfo.getSmtpPort() + "'>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isSmtpsServerEnabled()) out.print("checked ");
		out.printnwl("name='" + FM_SMTPS_ENABLED + "' id='smtpsEnabled' value='true'>");
		out.printnwl("<label for='smtpsEnabled'>SSL</label>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_SMTPS_PORT + "' value='" + serverInfo.getSmtpsPort() + "'>");
		/* SUBMISSION */
		out.print("<input type='checkbox' ");
		if (serverInfo.isSubmissionServerEnabled()) out.print("checked ");
		out.printnwl("name='" + FM_SUBMISSION_ENABLED + "' id='submissionEnabled' value='true'>");
		out.printnwl("<label for='submissionEnabled'>Submission (</label>");
		// Two radios share the over-SSL name and send "false" or "true"; b decides which is
		// checked, and apply uses the same flag to choose the listener port.
		boolean b = serverInfo.isSubmissionOverSSL();
		out.print("<input type='radio' ");
		if (!b) out.print("checked ");
		out.printnwl("name='" + FM_SUBMISSION_OVERSSL + "' value='false'>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_SUBMISSION_PORT	 + "' value='" + serverInfo.getSubmissionPort() + "'>");
		out.print("<input type='radio' ");
		if (b) out.print("checked ");
		out.printnwl("name='" + FM_SUBMISSION_OVERSSL + "' id='submissionSSL' value='true'>");
		out.printnwl("<label for='submissionSSL'>SSL</label>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_SUBMISSIONS_PORT	+ "' value='" + serverInfo.getSubmissionsPort() + "'>");
		out.printnwl(")");
		out.printnwl("</td>");
		out.printnwl("<td align='center'>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isSTARTTLSEnabled()) out.print("checked ");
		out.printnwl("name='" + FM_STARTTLS_ENABLED + "' value='true'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/* POP3 */
		b = serverInfo.isPop3OverSSL();
		out.printnwl("<tr class='odd'>");
		out.printnwl("<td>POP3</td>");
		out.printnwl("<td>");
		out.print("<input type='radio' ");
		if (!b) out.print("checked ");
		out.printnwl("name='" + FM_POP3_OVERSSL + "' value='false'>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_POP3_PORT + "' value='" + serverInfo.getPop3Port() + "'>");
		out.print("<input type='radio' ");
		if (b) out.print("checked ");
		out.printnwl("name='" + FM_POP3_OVERSSL + "' id='POP3SSL' value='true'>");
		out.printnwl("<label for='POP3SSL'>SSL</label>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_POP3S_PORT + "' value='" + serverInfo.getPop3sPort() + "'>");
		out.printnwl("</td>");
		out.printnwl("<td align='center'>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isSTLSEnabled()) out.print("checked ");
		out.printnwl("name='" + FM_STLS_ENABLED + "' value='true'>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/* HTTP */
		out.printnwl("<tr class='even'>");
		out.printnwl("<td>HTTP</td>");
		out.printnwl("<td>");
		out.print("<input type='checkbox' ");
		if (serverInfo.isHttpServerEnabled()) out.print("checked ");
		out.printnwl("name='" + FM_HTTP_ENABLED + "' value='true'>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_HTTP_PORT + "' value='" + serverInfo.getHttpPort() + "'>");
		// The HTTPS box and its port field share this row with plain HTTP.
		out.printnwl("<input type='checkbox' ");
		if (serverInfo.isHttpsServerEnabled()) out.print("checked ");
		out.printnwl("name='" + FM_HTTPS_ENABLED + "' id='httpsEnabled' value='true'>");
		out.printnwl("<label for='httpsEnabled'>SSL</label>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_HTTPS_PORT + "' value='" + serverInfo.getHttpsPort() + "'>");
		out.printnwl("</td>");
		out.printnwl("<td></td>");
		out.printnwl("</tr>");
		/* TOOL */
		b = serverInfo.isToolOverSSL();
		out.printnwl("<tr class='odd'>");
		out.printnwl("<td>" + Label.ADMIN_TOOL + "</td>");
		out.printnwl("<td>");
		out.print("<input type='radio' ");
		if (!b) out.print("checked ");
		out.printnwl("name='" + FM_TOOL_OVERSSL + "' value='false'>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_TOOL_PORT + "' value='" + serverInfo.getToolPort() + "'>");
		out.print("<input type='radio' ");
		if (b) out.print("checked ");
		out.printnwl("name='" + FM_TOOL_OVERSSL + "' id='TOOLSSL' value='true'>");
		out.printnwl("<label for='TOOLSSL'>SSL</label>");
		out.printnwl("<input type='text' size='4' maxLength='5' name='" + FM_TOOLS_PORT + "' value='" + serverInfo.getToolsPort() + "'>");
		out.printnwl("</td>");
		out.printnwl("<td></td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/* DNS */
		out.printnwl("<tr>");
		out.printnwl("<td class='top'><img class='icon' src='images/dns.gif'>" + Label.DNS_SERVER + "</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='glass' style='width:1%'>");
		out.printnwl("<tr>");
		out.printnwl("<td>" + Label.PRIMARY + "</td>");
		out.printnwl("<td><input type='text' size='20' maxLength='15' name='" + FM_PRIMARY_NS + "' value='" + escapeHtml(serverInfo.getPrimaryNS()) + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td>" + Label.SECONDLY + "</td>");
		out.printnwl("<td><input type='text' size='20' maxLength='15' name='" + FM_SECONDLY_NS + "' value='" + escapeHtml(serverInfo.getSecondlyNS()) + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/* 管理者メールアドレス */
		out.printnwl("<tr>");
		out.printnwl("<td><img class='icon' src='images/admin.gif'>" + Label.ADMIN_MAILADDR + "</td>");
		out.printnwl("<td><input type='text' size='60' maxLength='128' name='" + FM_ADMIN_ADDRESS + "' value='" + escapeHtml(serverInfo.getAdminMailAddr()) + "'></td>");
		out.printnwl("</tr>");
		/* HOME URL */
		out.printnwl("<tr>");
		out.printnwl("<td><img class='icon' src='images/home.gif'>" + Label.HOME_URL + "</td>");
		out.printnwl("<td><input type='text' size='60' maxLength='256' name='" + FM_HOME_URL + "' value='" + escapeHtml(serverInfo.getHomeURL()) + "'></td>");
		out.printnwl("</tr>");
		/* データ親フォルダ */
		out.printnwl("<tr>");
		out.printnwl("<td><img class='icon' src='images/mailbox.gif'>" + Label.DATAFOLDER + "</td>");
		out.printnwl("<td><input type='text' size='60' maxLength='256' name='" + FM_DATA_DIRECTORY + "' value='" + escapeHtml(serverInfo.getDataDirectory()) + "'></td>");
		out.printnwl("</tr>");
		/* INTERVAL */
		out.printnwl("<tr>");
		out.printnwl("<td><img class='icon' src='images/interval.gif'>" + Label.INTERVAL + "</td>");
		out.printnwl("<td>");
		out.printnwl("<input type='text' size='3' maxLength='3' name='interval' value='" + serverInfo.getInterval() + "'>" + Label.MINUTES);
		out.print("<input type='checkbox' ");
		if (serverInfo.isRealtime()) out.print("checked ");
		out.printnwl("name='" + FM_REALTIME + "' id='realtime' value='true'>");
		out.printnwl("<label for='realtime'>" + Label.REALTIME + "</label>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/* 再試行回数 */
		out.printnwl("<tr>");
		out.printnwl("<td><img class='icon' src='images/retry.gif'>" + Label.RETRY_COUNT + "</td>");
		out.printnwl("<td><input type=text size='3' maxLength='1' name='" + FM_MAX_RETRY + "' value='" + serverInfo.getMaxRetryTime() + "'></td>");
		out.printnwl("</tr>");
		/* SSL */
		out.printnwl("<tr>");
		out.printnwl("<td class='top'><img class='icon' src='images/ssl.gif'>SSL</td>");
		out.printnwl("<td>");
		out.printnwl("<table class='glass' style='width:1%'>");
		out.printnwl("<tr>");
		out.printnwl("<td>" + Label.KEYSTORE + "</td>");
		out.printnwl("<td><input type='text' size='42' maxLength='256' name='" + FM_KEYSTORE + "' value='" + escapeHtml(serverInfo.getKeyStore()) + "'></td>");
		// A stored password is never written into the page; a non-empty one becomes the
		// eight-asterisk mask that apply reads as unchanged. An empty stored password stays empty,
		// and apply then sees a value other than the mask.
		String keyStorePass = serverInfo.getKeyStorePassword();
		if (keyStorePass.length() != 0) keyStorePass = "********";
		out.printnwl("<td>" + Label.PASSWORD + "</td>");
		out.printnwl("<td><input type='password' size='20' maxLength='15' name='" + FM_KEYSTORE_PASSWORD + "' value='" + keyStorePass + "' autocomplete='off'></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td>" + Label.TRUSTSTORE + "</td>");
		out.printnwl("<td><input type='text' size='42' maxLength='256' name='" + FM_TRUSTSTORE + "' value='" + escapeHtml(serverInfo.getTrustStore()) + "'></td>");
		// Same masking for the truststore password.
		String trustStorePass = serverInfo.getTrustStorePassword();
		if (trustStorePass.length() != 0) trustStorePass = "********";
		out.printnwl("<td>" + Label.PASSWORD + "</td>");
		out.printnwl("<td><input type='password' size='20' maxLength='15' name='" + FM_TRUSTSTORE_PASSWORD + "' value='" + trustStorePass + "' autocomplete='off'></td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		/* 制限 */
		out.printnwl("<tr>");
		out.printnwl("<td colspan='2'>");
		out.printnwl("<table class='detail'>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.MAX_SIZE + "</td>");
		out.printnwl("<td width='90'><input type='text' size='5' maxLength='4' name='" + FM_MAX_SIZE + "' value='" + serverInfo.getMaxSize() + "'> MB</td>");
		out.printnwl("<td width='150'>" + Label.MAX_HOP + "</td>");
		out.printnwl("<td width='90'><input type='text' size=5 maxLength=4 name='" + FM_MAX_HOP + "' value='" + serverInfo.getMaxHop() + "'></td>");
		out.printnwl("<td width='140'>" + Label.SESSION_TIMEOUT + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_SESSION_TIMEOUT	 + "' value='" + serverInfo.getHttpSessionTimeout() + "'>" + Label.MINUTES + "</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.MAX_COPY + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_MAX_COPY + "' value='" + serverInfo.getMaxCopyCount() + "'></td>");
		// The option whose Order constant equals the stored value is selected; if neither matches,
		// the browser shows the first option.
		String listOrder = serverInfo.getPop3ListOrder();
		out.printnwl("<td>" + Label.POP3_ORDER + "</td>");
		out.printnwl("<td>");
		out.printnwl("<select name='" + FM_POP3_LISTORDER + "'>");
		out.printnwl("<option " + (Order.ASC.equals(listOrder) ? "selected " : "") + "value='asc' >" + Label.POSITIVE + "</option>");
		out.printnwl("<option " + (Order.DESC.equals(listOrder) ? "selected " : "") + "value='desc'>" + Label.REVERSE + "</option>");
		out.printnwl("</select>");
		out.printnwl("</td>");
		out.printnwl("<td>" + Label.HTTP_BUFSIZE + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_HTTP_BUFFERSIZE	+ "' value='" + serverInfo.getHttpBufferSize() + "'> KB</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.MAX_ARTICLE + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_MAX_FETCH + "' value='" + serverInfo.getMaxFetchCount() + "'></td>");
		out.printnwl("<td>" + Label.MAX_KEEPALIVE + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_MAX_KEEPALIVE + "' value='" + serverInfo.getMaxKeepAliveCount() + "'></td>");
		out.printnwl("<td colspan='2'>&nbsp;</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr><td colspan='6'>&nbsp;</td></tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>SMTP " + Label.TIMEOUT + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_SMTP_TIMEOUT + "' value='" + serverInfo.getSmtpTimeout() + "'>" + Label.SECONDS + "</td>");
		out.printnwl("<td>SMTP " + Label.BACKLOG + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_SMTP_BACKLOG + "' value='" + serverInfo.getSmtpBacklog() + "'></td>");
		out.printnwl("<td>" + Label.MAX_THREAD + "</td>");
		// Maximum and minimum thread fields sit in separate rows; apply applies them only as a
		// pair.
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_MAX_THREAD + "' value='" + serverInfo.getMaxPoolCount() + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>POP3 " + Label.TIMEOUT + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_POP3_TIMEOUT	+ "' value='" + serverInfo.getPop3Timeout() + "'>" + Label.SECONDS + "</td>");
		out.printnwl("<td>POP3 " + Label.BACKLOG + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_POP3_BACKLOG + "' value='" + serverInfo.getPop3Backlog() + "'></td>");
		out.printnwl("<td>" + Label.MIN_THREAD + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_MIN_THREAD + "' value='" + serverInfo.getMinPoolCount() + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>HTTP " + Label.TIMEOUT + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_HTTP_TIMEOUT + "' value='" + serverInfo.getHttpTimeout() + "'>" + Label.SECONDS + "</td>");
		out.printnwl("<td>HTTP " + Label.BACKLOG + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_HTTP_BACKLOG + "' value='" + serverInfo.getHttpBacklog() + "'></td>");
		out.printnwl("<td>" + Label.MAX_IDLE + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_MAX_IDLE + "' value='" + serverInfo.getLifeTime() + "'>" + Label.MINUTES + "</td>");
		out.printnwl("</tr>");
		out.printnwl("<tr>");
		out.printnwl("<td class='rh'>" + Label.ADMIN_TOOL + " " + Label.TIMEOUT + "</td>");
		out.printnwl("<td><input type='text' size='5' maxLength='4' name='" + FM_TOOL_TIMEOUT + "' value='" + serverInfo.getToolTimeout() + "'>" + Label.SECONDS + "</td>");
		out.printnwl("<td>" + Label.ADMIN_TOOL + " " + Label.BACKLOG + "</td>");
		out.printnwl("<td colspan='3'><input type='text' size='5' maxLength='4' name='" + FM_TOOL_BACKLOG	+ "' value='" + serverInfo.getToolBacklog() + "'></td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</td>");
		out.printnwl("</tr>");
		out.printnwl("</table>");
		out.printnwl("</form>");
		out.printnwl("</div>");
		out.printnwl("</body>");
		out.printnwl("</html>");
		// The stream is flushed and closed before out.size() is read, so the length header matches
		// the bytes written below.
		out.flush();
		out.close();
		response.setContentType("text/html; charset=" + Kirium.PAGECHARSET);
		response.setContentLength(out.size());
		// The no-cache headers repeat the meta tags so that intermediaries also avoid caching the
		// page.
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
		// The body is written in one block and flushed; the response stream is not closed here.
		BufferedOutputStream bout = response.getOutputStream();
		bout.write(out.toByteArray(), 0, out.size());
		bout.flush();
	}

	/**
	 * Escapes a value for the single-quoted attributes and text cells of the page. String.valueOf
	 * turns null into the text "null". Each of & < > " ' becomes an entity; the quote cases matter
	 * because every attribute here is single-quoted. Example: "a'b<c" becomes "a&#39;b&lt;c". The
	 * builder starts at the input length and grows as entities are added.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
