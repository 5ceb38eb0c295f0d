/*
 * Serves HTTP connections: each work call checks the client address, then reads requests from one
 * socket in a loop while keep-alive holds. It checks the Host and domain, then sends GET and POST
 * to a static file, a servlet class or a CGI process. Before dispatch, checkAccessible walks the
 * directories from the domain downward looking for .deny and .htpasswd files. Servlet class
 * loaders and cached instances live in static synchronized maps shared by all workers and keyed by
 * directory, and are rebuilt when a class file's modification time or the permission level
 * changes. Error and redirect responses always carry Connection: Close, which ends the keep-alive
 * loop.
 */
package jp.co.bravabex.kirium.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.SocketPermission;
import java.net.URL;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyPermission;

import jp.co.bravabex.io.LinesFile;
import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.kirium.http.cgi.CGI;
import jp.co.bravabex.kirium.servlet.Servlet;
import jp.co.bravabex.kirium.servlet.ServletClassLoader;
import jp.co.bravabex.kirium.servlet.ServletConfig;
import jp.co.bravabex.kirium.servlet.ServletInfo;
import jp.co.bravabex.kirium.servlet.http.HttpServletRequest;
import jp.co.bravabex.kirium.servlet.http.HttpServletResponse;
import jp.co.bravabex.net.GenericWorker;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.net.ServerResponse;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.util.coder.Base64Coder;
import jp.co.bravabex.util.logging.Logger;

/**
 * HTTPリクエストを処理するワーカースレッドです。
 */
public class HttpWorker extends GenericWorker implements ServletConfig {
	
	/**
	 * Client address taken at the start of work, used in deny checks and every access log line.
	 */
	protected String ip;
	
	/**
	 * URI of the request being handled; reset to null between keep-alive requests and used in
	 * error messages and the Basic realm.
	 */
	protected String requestURI;
	
	/** Request data */
	protected SyntheticInputStream in = null;
	
	/** Response data */
	protected BufferedOutputStream out;
	
	/** HTTP prootocol(request) */
	protected HttpServletRequest httpRequest;
	
	/** HTTP prootocol(response) */
	protected HttpServletResponse httpResponse = null;
	
	/** Connection is isKeepAlive or not */
	protected boolean isKeepAlive = true;
	
	/** HTTP prootocol(domain) */
	protected String domain = null;
	
	/** HttpServerConfig */
	protected HttpServerConfig config;
	
	/** ServerContext*/
	protected ServerContext serverContext;
	
	/** ServerInfo */
	protected ServerInfo serverInfo;
	
	/** HTTP prootocol(version) */
	protected String version = "HTTP/1.0";
	
	/**
	 * Looked up by user name and domain to decide servlet permission level and whether scripts may
	 * run.
	 */
	private UserContext userContext;
	
	/** Logger objest */
	protected Logger logger;
	
	/**
	 * FilePermission action strings shared by the permission sets built below.
	 */
	private static final String RW = "read,write";
	private static final String RWD = "read,write,delete";
	/**
	 * In FilePermission syntax a trailing "-" covers every file and directory below the path,
	 * recursively.
	 */
	private static final String BELOW = File.separator + "-";
	/**
	 * Shared by all workers; synchronizedMap makes single get/put/remove calls atomic, but the
	 * get-then-put sequences in invokeServlet are separate calls.
	 */
	private static final Map<String,ServletClassLoader> loaderMap
		= Collections.synchronizedMap(new HashMap<String,ServletClassLoader>());
	/**
	 * Directory path to (class name to cached ServletInfo); each inner HashMap is only read or
	 * changed inside synchronized(servletMap) in invokeServlet, apart from its creation.
	 */
	private static final Map<String,HashMap<String,ServletInfo>> userServletMap
		= Collections.synchronizedMap(new HashMap<String,HashMap<String,ServletInfo>>());
	/**
	 * Built once at class load from the config directory and java.io.tmpdir, then added to level-1
	 * servlet permission sets.
	 */
	private static final FilePermission listFilePermission;
	private static final FilePermission listTempPermission;
	private static final FilePermission tmpdirFilePermission;
	private static final FilePermission tmpdirSelfFilePermission;
	private static final PropertyPermission allPropertyPermission;
	private static final SocketPermission allSocketPermission;
	static {
		// kirium.list files & kirium.list~ file
		String filename = Kirium.getConfDir() + File.separator + "kirium.list";
		// The mailing list file gets read/write, while its "~" sibling at 112 also gets delete.
		listFilePermission = new FilePermission(filename, RW);
		listTempPermission = new FilePermission(filename + "~", RWD);
		// 一時ディレクトリとその配下
		String tmpdir = System.getProperty("java.io.tmpdir");
		// A trailing separator is needed so "-" becomes a child wildcard, e.g. "/tmp" becomes
		// "/tmp/" and then "/tmp/-".
		if (!tmpdir.endsWith(File.separator)) {
			tmpdir += File.separator;
		}
		tmpdirFilePermission = new FilePermission(tmpdir + "-", RWD);
		tmpdirSelfFilePermission = new FilePermission(tmpdir, RWD);
		// 全システムプロパティの読み込み・全ソケット
		allPropertyPermission = new PropertyPermission("*", "read");
		// "*:1-" is any host on any port from 1 upward, for accepting, connecting and listening.
		allSocketPermission = new SocketPermission("*:1-", "accept,connect,listen");
	}
	
	/**
	 * Returns a fresh worker with default field values; init must run before work, because work
	 * reads serverInfo, logger and the contexts that init fills.
	 */
	public Workable newInstance() {
		return new HttpWorker();
	}
	
	/**
	 * Restores isKeepAlive to true and pulls the logger and contexts from the superclass; the cast
	 * fails with ClassCastException if the server config is not an HttpServerConfig.
	 */
	public void init() {
		isKeepAlive = true;
		logger = super.getLogger();
		config = (HttpServerConfig)(super.getServerConfig());
		serverContext = config.getServerContext();
		userContext = config.getUserContext();
		serverInfo = serverContext.getServerInfo();
	}
	
	public void log(String msg) {
		logger.info(msg);
	}
	
	/**
	 * Handles one connection: the loop reads request after request from the same stream until a
	 * request fails a check, the keep-alive limit is reached or the client does not ask to keep
	 * the connection.
	 */
	public void work(ServerRequest request, ServerResponse response) {
		try {
			// Check IP adderss
			ip = request.getRemoteAddr().getHostAddress();
			// A denied host gets no response at all; the finally block still closes the streams
			// and frees request and response.
			if (serverInfo.isDenyHost(ip)) {
				String msg = "Rejected connection [" + ip + "]";
				logger.info(msg);
				return;
			}
			// Set IO
			in = new SyntheticInputStream(request.getInputStream(),true);
			out = response.getOutputStream();
			//
			int keepAliveCount = 0;
			// Caps requests per connection; with a value of 1 or less the loop ends after the
			// first request.
			int maxKeepAliveCount = serverInfo.getMaxKeepAliveCount();
			//
			for (;;) {
				// HttpServletRequest
				httpRequest = new HttpServletRequest(in, request);
				String method = httpRequest.getMethod();
				if (method==null) {
					return;
				} else {
					requestURI = httpRequest.getRequestURI();
				}
				// HTTP1.1 処理
				version = httpRequest.getVersion();
				// HTTP/1.1 requests without a Host header get 400 and the connection ends.
				if (version.equalsIgnoreCase("HTTP/1.1")
						&& httpRequest.getHeader("Host")==null) {
					badRequest(ip + " - Require hostname");
					return;
				}
				// Check domain
				domain = httpRequest.getDomain();
				// The domain must map to a configured domain; otherwise 400, because path
				// resolution and checkAccessible depend on it.
				if (domain==null) {
					badRequest(ip + " - Require hostname");
					return;
				} else if (serverContext.getDomainInfo(domain)==null) {
					badRequest(ip + " - Unknown hostname");
					return;
				}
				//
				if (method.equalsIgnoreCase("GET")) {
					doGet();
				} else if (method.equalsIgnoreCase("POST")) {
					doPost();
				} else if (method.equalsIgnoreCase("HEAD")) {
					doHead();
				} else {
					notImplemented(method);
				}
				// KeepAlive処理
				keepAliveCount++;
				// For example, with a maximum of 5 the fifth request forces isKeepAlive false
				// whatever the headers say.
				if (keepAliveCount >= maxKeepAliveCount) {
					isKeepAlive = false;
				} else {
					// Reads headers of both the response just produced and the request, so it must
					// run before the per-request fields are cleared below.
					isKeepAlive = isKeepAlive();
				}
				// ---------------------------------------------
				logger.debug("Keep-Alive: " + isKeepAlive);
				// ---------------------------------------------
				if (!isKeepAlive) {
					break;
				}
				// リクエスト毎の情報クリア
				httpRequest = null;
				httpResponse = null;
				requestURI = null;
				domain = null;
			}
		} catch (HttpException he) {
			badRequest("- "+he.getMessage());
		} catch (InterruptedIOException iioe) {}
		  catch (IOException ioe) {}
		  catch (NullPointerException npe) {}
		  catch (Exception e) {
			internalServerError(requestURI, e);
			Kirium.error("HttpWorker#work:", e);
		} finally {
			// Streams are closed even if sendError or movedPermanently already closed them; the
			// second close's IOException is ignored.
			if (in!=null) {
				try {in.close();} catch (IOException ioe) {}
			}
			if (out!=null) {
				try {out.close();} catch (IOException ioe) {}
			}
			if (request!=null) {
				request.free();
			}
			if (response!=null) {
				response.free();
			}
		}
	}
	
	
	
	/**
	 * KeepAliveの場合は true，それ以外は false を返します。
	 */
	protected final boolean isKeepAlive() {
		//　Responseが存在している場合はレスポンスヘッダのConnectionを示す
		if (httpResponse!=null) {
			// A servlet or response that set Connection: Close wins over anything the client asked
			// for.
			String conn = httpResponse.getHeader("Connection");
			if (conn!=null && conn.equalsIgnoreCase("Close")) {
				return false;
			}
		}
		String connection = httpRequest.getHeader("Connection");
		// HTTP/1.1 is persistent unless the client sends Close.
		if (version.equalsIgnoreCase("HTTP/1.1")) {
			// ConnectionがCloseならばfalse，そうでなければtrue
			if (connection!=null && connection.equalsIgnoreCase("Close")) {
				return false;
			}
			return true;
		} else {	// HTTP/1.0
			// ConnectionがnullならばCloseだからfalse
			// クライアントがConnectionを送らなければ、サーバーもCloseとすべき
			if (connection==null) {
				// HTTP/1.0 is persistent only when the client sends Keep-Alive explicitly.
				return false;
			}
			// 改めてCloseが来てるばあい
			if (connection.equalsIgnoreCase("Close")) {
				return false;
			}
			// 改めてKeep-Aliveの場合
			if (connection.equalsIgnoreCase("Keep-Alive")) {
				return true;
			}
		}
		// Reached for HTTP/1.0 with any other Connection value, such as "Upgrade", which counts as
		// not keep-alive.
		return false;
	}
	
	/**
	 * protocol POST
	 */
	protected void doPost() {doGet();}
	
	/**
	 * protocol GET
	 */
	protected void doGet() {
		// Decides between directory redirect, access check, servlet, CGI and plain file, in that
		// order; the access check runs before any code executes.
		String realpath = httpRequest.getRealPath();
		if (requestURI.endsWith("/")) {
			// ----------------------------------------------
			// ディレクトリ指定の場合はデフォルトファイルを返す
			// ----------------------------------------------
			realpath += serverInfo.getDefaultFileName();
		} else if (new File(realpath).isDirectory()) {
			// ----------------------------------------------
			// 実際に /lp/ではなく /lp と書かれた場合
			// ----------------------------------------------
			movedPermanently(requestURI);
			return;
		}
		// Only 401 and 403 stop here; 200 falls through to dispatch.
		int sc = checkAccessible(realpath);
		if (sc == 401) {
			sendError(401, "Authorization Required");
			return;
		} else if (sc == 403) {
			notPermited(requestURI);
			return;
		}
		// -----------------------------
		logger.debug("RealPath: " + realpath);
		// -----------------------------
		if (realpath.endsWith(".class")) {
			String userName = httpRequest.getUserName();
			UserInfo userInfo = userContext.getUserInfo(userName, domain);
			// No UserInfo gives level 1; a user allowed to execute gets their own level; a known
			// user without that right keeps -1, which skips the servlet and serves the .class file
			// as plain content.
			int permLevel = -1;
			if (userInfo==null) {
				permLevel = 1;
			} else {
				if (userInfo.isCGIExecutable()) {
					permLevel = userInfo.getLevel();
				}
			}
			// -----------------------------
			logger.debug("UserName: " + userName);
			logger.debug("PermLevel: " + permLevel);
			// -----------------------------
			if ((permLevel==1
				|| permLevel==2
				|| permLevel==3)
				&& invokeServlet(realpath, permLevel)) {
				return;
			}
		} else if (realpath.endsWith(".cgi")
			|| realpath.endsWith(".pl")
			|| realpath.endsWith(".php")
			|| realpath.endsWith(".exe")) {
			// --------------------------------------------------------
			String userName = httpRequest.getUserName();
			UserInfo userInfo = userContext.getUserInfo(userName, domain);
			// --------------------------------------------------------
			if (userInfo==null || userInfo.isCGIExecutable()) {
				KiriumConfig secureConfig = new KiriumConfig(config, 3);
				httpRequest.setKiriumConfig(secureConfig);
				invokeCGI(realpath);
				return;
			}
		}
		sendFile(realpath);
	}

	/**
	 * protocol HEAD
	 */
	protected void doHead() {notAllowed("HEAD");}
	
	
	/**
	 * Returns true when a response was produced through the servlet path, including a failed init;
	 * false means sendFile should run.
	 */
	private boolean invokeServlet(String realpath, int permLevel) {
		final String methodName = "invokeServlet";
		String dirPath = null; 
		String className = null;
		try {
			logger.tracein(methodName);
			// For example "/docs/app/Hello.class" gives className "Hello" and dirPath "/docs/app/"
			// including the trailing separator.
			int classIndex = realpath.lastIndexOf(".class");
			int dirIndex = realpath.lastIndexOf(File.separatorChar)+1;
			className = realpath.substring(dirIndex, classIndex);
			dirPath = realpath.substring(0,dirIndex);
			// Account name
			String userName = httpRequest.getUserName();
			// for Security
			CodeSource cs = new CodeSource((URL)null,(Certificate[])null); 
			Permissions permissions = new Permissions();
			// ----------------------------------
			// ../log/kirium.log の読み書き許可
			// ----------------------------------
			permissions.add(new FilePermission(
				serverInfo.getLogDirectory() + File.separator + serverInfo.getHttpLogFileName(), 
				RW));
			// Level 1 gets the domain docs tree, tmpdir, list, queue and mail directories, all
			// properties and all sockets; level 2 only the user's own docs tree; level 3 or other
			// values keep just the log file permission.
			switch(permLevel) {
			case 1:
				// ----------------------------------------------------------------
				// ../domain/xxxx/docs/- の全てのディレクトリ・ファイルの読み書き削除
				// xxxx - Server admin account name
				// ----------------------------------------------------------------
				permissions.add(new FilePermission(serverInfo.getDocsDirectory(domain)+BELOW,RWD));
				// -----------------------------------------------------------------------------
				// System.getProperty("java.io.tmpdir") の下にある全ての
				// ディレクトリ・ファイルの読み書き削除(tmp) -> Fileをつかって一時的に作業る
				// -----------------------------------------------------------------------------
				permissions.add(tmpdirSelfFilePermission);
				permissions.add(tmpdirFilePermission);
				// -------------------------------------------------------------------------------
				// ../conf/domain/xxxx/list/- の全てのディレクトリ・ファイルの読み書き削除（メーリングリスト）
				// xxxx - Server admin account
				// -------------------------------------------------------------------------------
				permissions.add(new FilePermission(serverInfo.getListDirectory()+BELOW,RWD));
				permissions.add(listFilePermission);
				permissions.add(listTempPermission);
				// ------------------------------------------------------------
				// ../domain/xxxx/queue のディレクトリ・ファイルの読み書き(メール送信queue)
				// ------------------------------------------------------------
				permissions.add(new FilePermission(serverInfo.getQueueDirectory()+BELOW,RW));
				// ----------------------------------------------------------
				// ../domain/xxxx/mail のディレクトリ・ファイルの読み書き(受信メール)
				// ----------------------------------------------------------
				permissions.add(new FilePermission(serverInfo.getMailDirectory()+BELOW,RW));
				permissions.add(allPropertyPermission);
				permissions.add(allSocketPermission);
				break;
			case 2:
				// --------------------------------------------------------------------------
				// ../domain/xxxx/docs/- の全てのディレクトリ・ファイルの読み書き削除(公開dir)
				// xxxx - Login account name
				// --------------------------------------------------------------------------
				permissions.add(new FilePermission(serverInfo.getDocsDirectory(domain,userName)+BELOW,RWD));
				break;
			default:
				break;
			} // switch
			// Null class loader and principals: the permissions are fixed to exactly this set.
			ProtectionDomain pdomain = new ProtectionDomain(cs,permissions,null,null);
			// ServletクラスをServletMapから取り出す
			String key = dirPath;
			HashMap<String,ServletInfo> servletMap = userServletMap.get(key);
			if (servletMap==null) {
				servletMap = new HashMap<String,ServletInfo>();
				userServletMap.put(key, servletMap);
			}
			ServletClassLoader loader = loaderMap.get(key);
			if (loader==null) {
				// ------------------------------------
				logger.debug("Initialized ServletClassLoader");
				// ------------------------------------
				loader = new ServletClassLoader(dirPath, permLevel, pdomain);
				loaderMap.put(key, loader);
			}
			// File.lastModified returns 0 for a missing file, which still works as a cache key
			// comparison.
			long lastModified = new File(realpath).lastModified();
			boolean load = true;
			boolean unload = false;
			Servlet servlet = null;
			ServletInfo servletInfo = null;
			// Locking the directory's map serializes load, unload and init for all classes in that
			// directory.
			synchronized(servletMap) {
				// A cached instance is reused only if the loader level matches and the class file
				// time is unchanged; for example a level-1 request after a level-2 load forces an
				// unload.
				if (permLevel==loader.getPermissionLevel()) {
					servletInfo = servletMap.get(className);
					if (servletInfo!=null) {
						if (servletInfo.getLastModified()==lastModified) {
							load = false;
							servlet = servletInfo.getInstance();
						} else {
							unload = true;
						}
					}
				} else {
					unload = true;
				}
				// Unloading replaces the directory's loader and destroys every cached servlet of
				// that directory, since their classes belong to the discarded loader.
				if (unload) {
					Object oldLoader = loaderMap.remove(key);
					oldLoader = null;
					// ------------------------------------
					logger.debug("Released ServletClassLoader");
					// ------------------------------------
					loader = new ServletClassLoader(dirPath, permLevel, pdomain);
					// ------------------------------------
					logger.debug("Initialized ServletClassLoader");
					// ------------------------------------
					loaderMap.put(key, loader);
					Collection<ServletInfo> cl = servletMap.values();
					ServletInfo[] garbages = (ServletInfo[])cl.toArray(new ServletInfo[0]);
					servletMap.clear();
					// Servletクラス クリア
					for(int i = 0; i < garbages.length; i++) {
						Servlet s = garbages[i].getInstance();
						if (s!=null) {
							invokeDestroy(s);
							//プール文を解放
							garbages[i] = null;
						}
					}
				}
				if (load) {
					// -----------------------
					logger.debug("Dir: " + dirPath);
					logger.debug("Class: " + className);
					// -----------------------
					Class c = loader.loadClass(className);
					// -----------------------------------------------
					logger.debug("Load " + className + " class");
					// -----------------------------------------------
					if (!loader.isServlet(c)) {
						logger.traceout(methodName);
						return false;
					}
					// Requires an accessible no-argument constructor; failures reach the generic
					// catch and give 500.
					servlet = (Servlet)c.newInstance();
					servletInfo = new ServletInfo();
					servletInfo.setInstance(servlet);
					servletInfo.setLastModified(lastModified);
					// Cached before init so the entry exists for the same lock holder; it is
					// removed again when init answers.
					servletMap.put(className, servletInfo);
					//
					invokeInit(servlet);
					// init で応答済み（失敗）の場合はキャッシュせず終了する
					if (httpResponse!=null) {
						servletMap.remove(className);
						logger.traceout(methodName);
						return true;
					}
				}
			}
			// -------------------------------------------------
			KiriumConfig secureConfig = new KiriumConfig(config, permLevel);
			httpRequest.setKiriumConfig(secureConfig);
			// -------------------------------------------------
			invokeService(servlet);
			// ----------------------
			logger.debug("Servlet: true");
			// ----------------------
			logger.traceout(methodName);
			return true;
		} catch (ClassFormatError e) {
			// 不正なクラスファイルは無視する
		} catch (NoClassDefFoundError ncdfe) {
			logger.warn("Failed load "+className+", caused by ClassDefNotFound: "+ncdfe.getMessage());
			notFound(requestURI);
		} catch (ClassNotFoundException cnfe) {
			logger.warn("Failed load "+className+", caused by ClassNotFound: "+cnfe.getMessage());
			notFound(requestURI);
		} catch (Exception e) {
			internalServerError(requestURI, e);
			Kirium.error("HttpWorker#invokeServlet:", e);
		}
		// ----------------------
		logger.debug("Servlet: false");
		// ----------------------
		logger.traceout(methodName);
		return false;
	}
	
	/**
	 * Calls the public init(ServletConfig) by reflection with this worker as the config; any
	 * failure replies 500, which invokeServlet detects through httpResponse.
	 */
	protected void invokeInit(Servlet servlet) {
		final String methodName = "invokeInit";
		try {
			logger.tracein(methodName);
			Class c = servlet.getClass();
			java.lang.reflect.Method m = c.getMethod("init", new Class[]{ServletConfig.class});
			Object[] args = new Object[]{this};
			m.invoke(servlet,args);
		} catch (Exception e) {
			internalServerError(requestURI, e);
			Kirium.error("HttpWorker#invokeInit:", e);
		}
		logger.traceout(methodName);
	}

	protected void invokeService(Servlet servlet) {
		final String methodName = "invokeService";
		try {
			logger.tracein(methodName);
			// HTTP/1.0 clients need explicit Keep-Alive headers with timeout and max, while
			// HTTP/1.1 is persistent by default and needs none unless closing.
			httpResponse = new HttpServletResponse(out, httpRequest);
			httpResponse.setHeader("Server",serverInfo.getServerName());
			if (isKeepAlive) {
				if (httpRequest.getVersion().equalsIgnoreCase("HTTP/1.0")) {
					httpResponse.setHeader("Keep-Alive",
						"timeout="+serverInfo.getHttpTimeout()+
						" max="+serverInfo.getMaxKeepAliveCount());
					httpResponse.setHeader("Connection","Keep-Alive");
				}
			} else {
				httpResponse.setHeader("Connection","Close");
			}
			Class c = servlet.getClass();
			Class[] paramTypes = {HttpServletRequest.class,HttpServletResponse.class};
			java.lang.reflect.Method m = c.getMethod("service", paramTypes);
			Object[] args = {httpRequest,httpResponse};
			// Calls the public service(request, response) by reflection; the access log records
			// 200 regardless of the status the servlet set.
			m.invoke(servlet,args);
			// ----------------------------------------------
			logger.info(ip+" - "+version+" 200 OK "+requestURI);
			// ----------------------------------------------
		} catch (NoClassDefFoundError ncdfe) {
			// Servletが参照するクラスが見つからない場合
			notFound(requestURI); // 404
		} catch (Exception e) {
			internalServerError(requestURI, e); // 500
			Kirium.error("HttpWorker#invokeService:", e);
		}
		logger.traceout(methodName);
	}
	
	/**
	 * Calls a public no-argument destroy by reflection; failures are reported through
	 * internalServerError on the current request's response.
	 */
	protected void invokeDestroy(Servlet servlet) {
		try {
			Class c = servlet.getClass();
			java.lang.reflect.Method m = c.getMethod("destroy",(Class[])null);
			m.invoke(servlet,(Object[])null);
		} catch (Exception e) {
			internalServerError(requestURI, e);
			Kirium.error("HttpWorker#invokeDestroy:", e);
		}
	}
	
	/**
	 * Builds the command line and runs it through CGI with the headers prepared here; a missing
	 * script gives 404 and any exception gives 500.
	 */
	private void invokeCGI(String realpath) {
		final String methodName = "invokeCGI";
		try {
			logger.tracein(methodName);
			File file = new File(realpath);
			if (file.exists()) {
				boolean executable = false;
				String exepath = null;
				// .exe files run directly, while other scripts need an interpreter from their
				// first line.
				if (realpath.toLowerCase().endsWith(".exe")) {
					executable = true;
					exepath = realpath;
				} else {
					// 先頭行の #! からインタプリタを決める（無ければ perl）
					BufferedReader r = new BufferedReader(new FileReader(file));
					try {
						exepath = r.readLine();
					} finally {
						r.close();
					}
					if (exepath==null) {
						exepath = "perl";
					} else {
						exepath = exepath.trim();
						if (!exepath.startsWith("#!")) {
							exepath = "perl";
						} else {
							// For example "#!/usr/bin/perl -w" gives "/usr/bin/perl -w"; an empty
							// first line, no "#!" or nothing after it all fall back to "perl".
							exepath = exepath.substring(exepath.indexOf("#!")+2).trim();
							if (exepath.length() == 0) {
								exepath = "perl";
							}
						}
					}
				}
				httpResponse = new HttpServletResponse(out, httpRequest);
				httpResponse.setHeader("Server",serverInfo.getServerName());
				if (isKeepAlive) {
					if (httpRequest.getVersion().equalsIgnoreCase("HTTP/1.0")) {
						httpResponse.setHeader("Keep-Alive","timeout="+serverInfo.getHttpTimeout()+" max="+serverInfo.getMaxKeepAliveCount());
						httpResponse.setHeader("Connection","Keep-Alive");
					}
				} else {
					httpResponse.setHeader("Connection","Close");
				}
				CGI cgi = new CGI(httpRequest,httpResponse);
				String[] cmdarray = null;
				// Splits on runs of spaces, e.g. "/usr/bin/perl -w" gives ["/usr/bin/perl", "-w"],
				// and the script path is then appended as the last argument.
				String[] cmdoptions = exepath.split(" ++");
				if (executable) {
					cmdarray = cmdoptions;
				} else {
					cmdarray = new String[cmdoptions.length+1];
					System.arraycopy(cmdoptions,0,cmdarray,0,cmdoptions.length);
					cmdarray[cmdoptions.length] = realpath;
				}
				// The configured timeout is multiplied by 1000 before being passed, e.g. 30
				// becomes 30000.
				cgi.exec(cmdarray,serverInfo.getCGITimeout()*1000);
				// ---------------------------------------------------
				cmdarray = null;
				// ----------------------------------------------
				logger.info(ip+" - "+version+" 200 OK "+requestURI);
				// ----------------------------------------------
			} else {
				notFound(requestURI);
			}
		} catch (Exception e) {
			internalServerError(requestURI, e);
		}
		logger.traceout(methodName);
	}

	protected void sendFile(String realpath) {
		final String methodName = "sendFile";
		try {
			logger.tracein(methodName);
			File file = new File(realpath);
			// Names beginning with "." (such as .htpasswd and .deny) are hidden behind 404 like
			// missing files.
			if (file.getName().startsWith(".") || !file.exists()) {
				notFound(requestURI);
				logger.traceout(methodName);
				return;
			}
			long fileLength = file.length();
			httpResponse = new HttpServletResponse(out, httpRequest);
			httpResponse.setStatus(200, "OK");
			// ------------------------------
			httpResponse.setDateHeader("Last-Modified", file.lastModified());
			httpResponse.setContentLength((int)fileLength);
			httpResponse.setHeader("Server", serverInfo.getServerName());
			httpResponse.setContentType(serverContext.getContentType(file));
			if (isKeepAlive) {
				if (httpRequest.getVersion().equalsIgnoreCase("HTTP/1.0")) {
					httpResponse.setHeader("Keep-Alive","timeout="+serverInfo.getHttpTimeout()+" max="+serverInfo.getMaxKeepAliveCount());
					httpResponse.setHeader("Connection", "Keep-Alive");
				}
			} else {
				httpResponse.setHeader("Connection", "Close");
			}
			// ----------------
			// ヘッダをフラッシュしてから本文を送信する
			// ----------------
			httpResponse.flushBuffer();
			// Sending response
			if (fileLength!=0) {
				BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
				// The configured buffer size is multiplied by 1000 bytes, e.g. 8 gives 8000 bytes
				// per read.
				byte[] buff = new byte[serverInfo.getHttpBufferSize()*1000];
				//
				int length = 0;
				while((length=bin.read(buff,0,buff.length))!=-1) {
					out.write(buff,0,length);
				}
				bin.close();
				out.flush();
			}
			// ----------------------------------------------
			logger.info(ip+" - "+version+" 200 OK "+requestURI);
			// ----------------------------------------------
		} catch (SocketException se) {
			// 送信中にクライアントが接続を切った場合は無視する
		} catch (Exception e) {
			// ---------------------------
			internalServerError(requestURI, e);
			// ---------------------------
		}
		logger.traceout(methodName);
	}
	
	/**
	 * Reuses a response already created for this request, so a status set earlier is overwritten.
	 */
	protected void sendError(int sc, String msg) {
		if (httpResponse==null) {
			httpResponse = new HttpServletResponse(out, httpRequest);
		}
		httpResponse.setStatus(sc, msg);
		// ------------------
		httpResponse.setHeader("Server", serverInfo.getServerName());
		// Always closes: isKeepAlive() sees this header and the work loop ends after any error.
		httpResponse.setHeader("Connection", "Close");
		if (sc==401) {
			// The 401 challenge uses the request URI as the Basic realm.
			httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"" + requestURI+"\"");
		}
		try {
			logger.info(ip+" - "+version+" "+sc+" "+msg);
			// A custom page is looked up by status code, e.g. 404.html in the errs directory, read
			// as UTF-8 and copied line by line.
			File file = new File(serverInfo.getErrsDirectory()+File.separator+sc+".html");
			if (file.exists()) {
				String charset = "UTF-8";
				httpResponse.setContentType("text/html; charset=" + charset);
				httpResponse.setHeader("Pragma", "no-cache");
				httpResponse.setHeader("Cache-Control", "no-cache");
				// A past Expires date together with the no-cache headers keeps error pages out of
				// caches.
				httpResponse.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
				PrintWriter w = httpResponse.getWriter();
				BufferedReader r = new BufferedReader(new InputStreamReader
						(new FileInputStream(file), charset));
				String line;
				while((line=r.readLine())!=null) {
					w.println(line);
				}
				r.close();
				w.flush();
				w.close();
			} else {
				// Without a custom page only the headers are sent and the stream is closed.
				httpResponse.flushBuffer();
				out.flush();
				out.close();
			}
		} catch (SocketException se) {
			// 送信中にクライアントが接続を切った場合は無視する
		} catch (Exception e) {
			Kirium.error("HttpWorker#sendError:", e);
		}
	}
	
	/**
	 * Message formats, e.g. notFound("/a") logs "Not Found /a" and notAllowed("HEAD") gives "HEAD
	 * Not Allowed".
	 */
	protected void badRequest(String message) {sendError(400,"Bad Request"+" "+message);}
	protected void notPermited(String uri) {sendError(403,"Forbidden"+" "+uri);}
	protected void notFound(String uri) {sendError(404,"Not Found"+" "+uri);}
	protected void notAllowed(String method) {sendError(405,method+" Not Allowed");}
	protected void notImplemented(String method) {sendError(501,"Not Implemented"+" "+method);}
	protected void internalServerError(String uri, Exception e) {
		// リフレクション経由の例外は原因を記録する
		Throwable t;
		// Reflective calls wrap the servlet's own exception, so the cause is logged instead of the
		// wrapper.
		if (e instanceof InvocationTargetException) {
			t = e.getCause();
		} else {
			t = e;
		}
		Kirium.error("HttpWorker#internalServerError:", t);
		sendError(500,"Internal Server Error"+" "+uri);
	}
	
	protected void movedPermanently(String uri) {
		StringBuilder buf = new StringBuilder(64);
	    // Location: http://xxxxx
		String protocol = httpRequest.getProtocol(); // http:// or https://
		buf.append(protocol).append(httpRequest.getServerName());
		int port = httpRequest.getServerPort();
		if (protocol.equalsIgnoreCase("http://")&&port!=80
			|| protocol.equalsIgnoreCase("https://")&&port!=443) {
			buf.append(":").append(port);
		}
		buf.append(uri).append("/");
		httpResponse = new HttpServletResponse(out, httpRequest);
		httpResponse.setStatus(301, "Moved Permanently");
		// ------------------
		httpResponse.setHeader("Connection", "Close");
		httpResponse.setHeader("Location", buf.toString());
		httpResponse.setHeader("Server", serverInfo.getServerName());
		httpResponse.setDateHeader("Date", System.currentTimeMillis());
		try {
			logger.info(ip+" - "+version+" 301 Moved Permanently");
			// Headers only, then the stream is closed, matching Connection: Close.
			httpResponse.flushBuffer();
			out.flush();
			out.close();
		} catch (SocketException se) {
			// 送信中にクライアントが接続を切った場合は無視する
		} catch (Exception e) {
			Kirium.error("HttpWorker#movedPermanently:", e);
		}
	}
	
	/**
	 * 
	 * @param realpath
	 * @return 
	 * - 200 (OK)
	 * - 401 (Unauthorized)
	 * - 403 (Forbidden)
	 */
	private int checkAccessible(String realpath) {
		StringBuilder buf = new StringBuilder(64);
		int beginIndex = 0;
		// The realpath must contain the domain in lower case; if it does not, access is refused
		// with 403.
		int endIndex = realpath.indexOf(domain.toLowerCase());
		if (endIndex == -1) {
			return 403;
		}
		// ドメインより前のパス
		buf.append(realpath.substring(beginIndex, endIndex));
		beginIndex = endIndex;
		Base64Coder coder = null;
		// Checks each directory from the domain directory downward; for example the domain
		// directory, then docs/, then each further subdirectory, until the last segment (the file
		// name) returns 200.
		for (;;) {
			endIndex = realpath.indexOf(File.separator, beginIndex);
			if (endIndex == -1) {
				// ----------------------------------------
				return 200;
				// ----------------------------------------
			}
			// 次のディレクトリまでのパス
			buf.append(realpath.substring(beginIndex, endIndex+1));
			// A .deny file in any directory on the way returns 403 at once.
			if (new File(buf.toString() + ".deny").exists()) {
				return 403;
			}
			File pwfile = new File(buf.toString() + ".htpasswd");
			// The first directory with a .htpasswd decides: a match returns 200 at once, so
			// directories deeper than this one are not checked.
			if (pwfile.exists()) {
				try {
					String auth = httpRequest.getHeader("Authorization");
					if (auth == null) {
						return 401;
					}
					// The header must be exactly a "Basic" scheme and one token after splitting on
					// runs of spaces.
					String[] tokens = auth.split(" ++");
					if (tokens.length != 2 || !tokens[0].equalsIgnoreCase("Basic")) {
						return 401;
					}
					if (coder==null) {
						coder = new Base64Coder();
					}
					String userPassword = new String(coder.decode(tokens[1]));
					// The decoded credentials split at the first colon, e.g. "user1:" gives user
					// "user1" with an empty password.
					int index = userPassword.indexOf(":");
					if (index == -1) {
						return 401;
					}
					String user = userPassword.substring(0,index);
					String password = "";
					if (index != userPassword.length()-1) {
						password = userPassword.substring(index+1);
					}
					// Each line is "name:base64password"; a line ending in ":" means an empty
					// password, and lines without a colon are skipped.
					String[] lines = new LinesFile(pwfile).load();
					for (int i=0; i<lines.length; i++) {
						index = lines[i].indexOf(":");
						if (index!=-1) {
							String tmpUser = lines[i].substring(0,index);
							String tmpPassword = "";
							if (!lines[i].endsWith(":")) {
								tmpPassword = new String(coder.decode(lines[i].substring(index+1)));
							}
							if (user.equals(tmpUser) && password.equals(tmpPassword)) {
								return 200;
							}
						}
					}
				} catch (Exception e) {}
				// No matching line, or any exception while decoding or reading, gives 401.
				return 401;
			}
			beginIndex = endIndex + 1;
		}
	}
	
}
