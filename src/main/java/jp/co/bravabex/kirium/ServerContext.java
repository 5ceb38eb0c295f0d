/*
 * Loads the mail server's settings from kirium.conf into a ServerInfo and DomainInfo records, and
 * store writes the same XML tree back. An instance built from a configuration directory is the
 * full context: it also holds the listener objects, the interface helper, heartbeat, MIME map and
 * plugins. It can add or drop a failover virtual address, probe whether another host answers for
 * it, and send a stop request to a tool port. An instance built from another context and a level
 * is a proxy: its guarded methods check that level through KiriumConfig and then call the wrapped
 * context.
 */
package jp.co.bravabex.kirium;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.kirium.http.MimeTypeMap;
import jp.co.bravabex.net.AdapterInfo;
import jp.co.bravabex.net.Heartbeat;
import jp.co.bravabex.net.IFConfiguration;
import jp.co.bravabex.net.IFConfigurationException;
import jp.co.bravabex.net.IPAddress;
import jp.co.bravabex.net.RawSocket;
import jp.co.bravabex.net.Server;
import jp.co.bravabex.util.GUIProcess;
import jp.co.bravabex.util.OSInfo;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.XMLDocument;
import jp.co.bravabex.util.logging.Rotation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The class is also its own file filter: accept(File, String) picks log files for listLogfiles,
 * and accept(File) picks plugin XML files in the constructor. permLevel decides the mode. -1 means
 * this object holds the real state; any other value means each guarded call is checked and then
 * forwarded to serverContext.
 */
public final class ServerContext extends DomainContext implements FilenameFilter, FileFilter{
	/**
	 * Paths of the native interface and raw-socket libraries. They are set only on Windows and
	 * Linux; on other systems they stay empty, and IFConfiguration and RawSocket are then given an
	 * empty path.
	 */
	private String ifconfigLibPath = "";
	private String rawsockLibPath = "";
	/**
	 * Location of kirium.conf, kept so that store writes to the file the constructor read. Only
	 * the directory constructor sets it; a proxy never uses it because its store forwards.
	 */
	private File confFile;
	/**
	 * Listener slots. Each setter stops the server already held before replacing it, so at most
	 * one instance per protocol stays referenced here.
	 */
	private Server smtpServer = null;
	private Server smtpsServer = null;
	private Server submissionServer = null;
	private Server pop3Server = null;
	private Server httpServer = null;
	private Server httpsServer = null;
	private Server toolServer = null;

	/**
	 * Element and attribute names of kirium.conf. The constructor matches them while reading and
	 * store emits them while writing, so changing one alters both the accepted and the produced
	 * file format.
	 */
	private static final String KIRIUM = "kirium";
	private static final String SERVER = "server";
	private static final String DOMAINS = "domains";
	private static final String DOMAIN = "domain";
	private static final String NAME = "name";
	private static final String HOME_URL = "homeURL";
	private static final String LOCALONLY = "local";
	private static final String DEFAULT = "default";
	private static final String SPECIFY_HELODOMAIN = "specifyHeloDomain";
	private static final String HELODOMAIN = "heloDomain";
	private static final String SMTP = "smtp";
	private static final String SMTPS = "smtps";
	private static final String SUBMISSION = "submission";
	private static final String POP3 = "pop3";
	private static final String HTTP = "http";
	private static final String HTTPS = "https";
	private static final String TOOL = "tool";
	private static final String PORT = "port";
	private static final String SSLPORT = "sslport";
	private static final String SSL = "ssl";
	private static final String STARTTLS = "starttls";
	private static final String STLS = "stls";
	private static final String BACKLOG = "backlog";
	private static final String TIMEOUT = "timeout";
	private static final String BUFFERSIZE = "bufferSize";
	private static final String MINTHREAD = "minThread";
	private static final String MAXTHREAD = "maxThread";
	private static final String MAXIDLETIME = "maxIdleTime";
	private static final String MAXRETRY = "maxRetry";
	private static final String MAXCOPY = "maxCopy";
	private static final String MAXFETCH = "maxFetch";
	private static final String MAXSIZE = "maxSize";
	private static final String MAXHOP = "maxHop";
	private static final String REALTIME = "realtime";
	private static final String INTERVAL = "interval";
	private static final String MAXKEEPALIVE = "maxKeepAlive";
	private static final String SSTIMEOUT = "ssTimeout";
	private static final String LISTORDER = "listOrder";
	private static final String FILTERCHAR = "filterChar";
	private static final String KEYSTORE = "keyStore";
	private static final String KEYSTORE_PASSWORD = "keyStorePassword";
	private static final String TRUSTSTORE = "trustStore";
	private static final String TRUSTSTORE_PASSWORD = "trustStorePassword";
	private static final String LIST = "list";
	private static final String FOLDER = "folder";
	private static final String CGITIMEOUT = "cgiTimeout";
	private static final String NAMESERVERS = "nameServers";
	private static final String PRIMARY = "primary";
	private static final String SECONDLY = "secondly";
	private static final String DATA = "data";
	private static final String ADMIN = "admin";
	private static final String MAIL = "mail";
	private static final String SECURITY = "security";
	private static final String SMTPAUTH = "smtpAuth";
	private static final String TIME    = "time";
	private static final String ENABLED = "enabled";
	private static final String AUTHHOSTS = "authHosts";
	private static final String WARNINGMAIL = "warningMail";
	private static final String NULLSENDER  = "nullSender";
	private static final String SMARTHOST   = "smartHost";
	private static final String AUTH   = "auth";
	private static final String USER   = "user";
	private static final String AUTOBLOCK = "autoBlock";
	private static final String DENYHOSTS = "denyHosts";
	private static final String HOST = "host";
	private static final String IP = "ip";
	private static final String NOTE = "note";
	private static final String RELAYHOSTS = "relayHosts";
	private static final String SPAM = "spam";
	private static final String VIRUS_SCAN = "virusScan";
	private static final String COMMAND = "command";
	private static final String MAXPROCESS = "maxProcess";
	private static final String DETECTIONMAIL = "detectionMail";
	private static final String SENDER_AUTH = "senderAuth";
	private static final String DKIM = "dkim";
	private static final String SELECTOR = "selector";
	private static final String PRIVATEKEY = "privateKey";
	private static final String DELAY = "delay";
	private static final String DELAYTIME = "delaytime";
	private static final String REVERSELOOKUP = "reverseLookup";
	private static final String RULE = "rule";
	private static final String PRIORITY = "priority";
	private static final String HEADER = "header";
	private static final String KEYWORD = "keyword";
	private static final String CONDITION = "condition";
	private static final String ACTION = "action";
	private static final String ARCHIVE_MAIL = "archiveMail";
	private static final String INDEXING = "indexing";
	private static final String DATE = "date";
	private static final String DAYOFWEEK = "dayOfWeek";
	private static final String HOUR = "hour";
	private static final String LOG = "log";
	private static final String LEVEL = "level";
	private static final String ROTATION = "rotation";
	private static final String SIZE = "size";
	private static final String BACKUP = "backup";
	private static final String FAILOVER = "failover";
	private static final String INTERFACE = "interface";
	private static final String VIRTUALIP = "virtualIP";
	private static final String SUBNETMASK = "subnetMask";
	private static final String SESSION = "session";
	private static final String HEARTBEAT = "heartbeat";
	private static final String SERVICE = "service";
	private static final String JVMOPTIONS = "jvmOptions";
	private static final String PASSWORD = "password";

	/**
	 * Settings object shared with DomainContext. The constructor takes it from super.getServerInfo
	 * and then fills it from the file, so settings whose elements are absent from the file stay as
	 * the superclass supplied them. It stays null in a proxy.
	 */
	private ServerInfo serverInfo = null;
	/**
	 * Stays null when its constructor throws UnsupportedOperationException. addVirtualAddr and
	 * removeVirtualAddr then do nothing, and getServerType returns 0.
	 */
	private IFConfiguration ifconfig = null;
	/**
	 * Created from serverInfo after parsing, so it is built with the heartbeat settings read from
	 * the failover element.
	 */
	private Heartbeat heartbeat = null;
	/**
	 * Used by getContentType. It stays null if kirium.mime cannot be loaded, and getContentType
	 * then falls back to application/octet-stream.
	 */
	private MimeTypeMap mimeTypeMap = null;
	/**
	 * Plugins built from the XML files in the plugin directory. It stays null when that directory
	 * does not exist, and it is never set in a proxy.
	 */
	private Plugin[] plugins = null;
	/**
	 * The wrapped context that a proxy forwards to; null in the full context.
	 */
	private ServerContext serverContext = null;
	/**
	 * -1 marks the full context. The two-argument constructor sets it to the given level, and each
	 * guarded method passes it to KiriumConfig.checkLevelPermission before forwarding.
	 */
	private int permLevel = -1;

	/**
	 * super(confDir) runs first and the permission check runs before anything else here. Native
	 * library paths are chosen before IFConfiguration is built, and data directories are created
	 * only after the file is parsed. Parsing returns early when the root element is not kirium;
	 * that skips directory creation and the heartbeat, interface helper, MIME map and plugin
	 * setup, leaving those fields null.
	 */
	public ServerContext(File confDir)
	        throws IOException, ParserConfigurationException, SecurityException,
	            TransformerConfigurationException {
		super(confDir);
		// If this check throws, nothing is read and no field below is set.
		KiriumConfig.checkPermission();

		serverInfo = super.getServerInfo();

		// Only Windows initializes GUIProcess; on systems other than Windows and Linux both
		// library paths keep their empty default.
		if (OSInfo.getName() == OSInfo.OSName.WINDOWS) {
			File libDir = Kirium.getLibDir();
			this.ifconfigLibPath = libDir + File.separator + "ifconfig.dll";
			this.rawsockLibPath  = libDir + File.separator + "rawsocket.dll";
			GUIProcess.initialize(libDir + File.separator + "guiprocess.dll");
		} else if (OSInfo.getName() == OSInfo.OSName.LINUX) {
			File libDir = Kirium.getLibDir();
			this.ifconfigLibPath = libDir + File.separator + "ifconfig.so";
			this.rawsockLibPath  = libDir + File.separator + "rawsocket.so";
		}

		confFile = new File(confDir + File.separator + "kirium.conf");
		XMLDocument xml = new XMLDocument();
		Document doc = xml.read(confFile);
		// When read returns null, parsing is skipped, but directories, heartbeat, interface
		// helper, MIME map and plugins are still set up from the superclass state.
		if (doc != null) {
			Node rootNode = doc.getFirstChild();
			String name = rootNode.getNodeName();
			// Any other root name prints an error and returns from the constructor, so none of the
			// setup after parsing runs.
			if (!name.equals(KIRIUM)) {
				System.err.println("#ERROR: kirium.conf is invalid");
				return;
			}

			NodeList nodeList = rootNode.getChildNodes();
			// Only element children are looked at, so whitespace text between elements is ignored.
			// Top-level elements may come in any order, and a repeated element runs its setters
			// again in document order.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					name = node.getNodeName();
					// Attributes are handed to ServerInfo as strings; turning them into numbers or
					// files, and handling absent attributes, is left to the setters.
					if (name.equals(SERVER)) {
						serverInfo.setServerName(xml.getAttribute(node, NAME));
						serverInfo.setMaxPoolCount(xml.getAttribute(node,MAXTHREAD));
						serverInfo.setMinPoolCount(xml.getAttribute(node,MINTHREAD));
						serverInfo.setLifeTime(xml.getAttribute(node,MAXIDLETIME));
						serverInfo.setDataDirectory(xml.getAttribute(node,DATA));
						serverInfo.setHomeURL(xml.getAttribute(node,HOME_URL));

						NodeList subNodeList = node.getChildNodes();
						for (int j = 0; j < subNodeList.getLength(); j++) {
							Node subNode = subNodeList.item(j);
							if (subNode.getNodeType() == Node.ELEMENT_NODE) {
								name = subNode.getNodeName();
								// Per-domain flags are merged into the DomainInfo that super
								// already holds for that name, so fields not kept in kirium.conf
								// survive. A new record is created only for an unknown name, and a
								// domain element whose name attribute is null is skipped.
								if (name.equals(DOMAINS)) {
									NodeList childNodeList = subNode.getChildNodes();
									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node childNode = childNodeList.item(k);
										if (childNode.getNodeType() == Node.ELEMENT_NODE &&
										        childNode.getNodeName().equals(DOMAIN)) {
											String domain = xml.getAttribute(childNode, NAME);
											if (domain != null) {
												DomainInfo domainInfo = super.getDomainInfo(domain);
												if (domainInfo == null)
													domainInfo = new DomainInfo(domain);
												domainInfo.setLocalOnly(xml.getAttribute(childNode,LOCALONLY));
												domainInfo.setDefault(xml.getAttribute(childNode,DEFAULT));
												addDomain(domainInfo);
											}
										}
									}
								} else if (name.equals(SMTP)) {
									// Each protocol element maps its attributes one to one onto
									// ServerInfo setters, and store writes the same attributes
									// back. Adding a setting therefore needs a read here and a
									// matching write in store.
									serverInfo.setSpecifyHeloDomain (xml.getAttribute(subNode,SPECIFY_HELODOMAIN));
									serverInfo.setSTARTTLSEnabled   (xml.getAttribute(subNode,STARTTLS));
									serverInfo.setHeloDomain
									        (xml.getAttribute(subNode, HELODOMAIN));
									serverInfo.setSmtpPort(xml.getAttribute(subNode, PORT));
									serverInfo.setSmtpBacklog(xml.getAttribute(subNode,BACKLOG));
									serverInfo.setSmtpTimeout(xml.getAttribute(subNode,TIMEOUT));
									serverInfo.setMaxRetryTime(xml.getAttribute(subNode,MAXRETRY));
									serverInfo.setMaxCopyCount(xml.getAttribute(subNode,MAXCOPY));
									serverInfo.setMaxFetchCount(xml.getAttribute(subNode,MAXFETCH));
									serverInfo.setMaxSize(xml.getAttribute(subNode,MAXSIZE));
									serverInfo.setMaxHop(xml.getAttribute(subNode,MAXHOP));
									serverInfo.setRealtime(xml.getAttribute(subNode,REALTIME));
									serverInfo.setInterval(xml.getAttribute(subNode,INTERVAL));
									serverInfo.setDelayGreeting(xml.getAttribute(subNode,DELAY));
									serverInfo.setGreetingDelayTime(xml.getAttribute(subNode,DELAYTIME));
									serverInfo.setReverseLookup(xml.getAttribute(subNode,REVERSELOOKUP));
								} else if (name.equals(SMTPS)) {
									serverInfo.setSmtpsPort(xml.getAttribute(subNode,PORT));
									serverInfo.setSmtpsServerEnabled(xml.getAttribute(subNode,ENABLED));
								} else if (name.equals(SUBMISSION)) {
									serverInfo.setSubmissionOverSSL(xml.getAttribute(subNode,SSL));
									serverInfo.setSubmissionPort(xml.getAttribute(subNode,PORT));
									serverInfo.setSubmissionsPort(xml.getAttribute(subNode,SSLPORT));
									serverInfo.setSubmissionServerEnabled(xml.getAttribute(subNode,ENABLED));
								} else if (name.equals(POP3)) {
									serverInfo.setPop3Port(xml.getAttribute(subNode,PORT));
									serverInfo.setPop3sPort(xml.getAttribute(subNode,SSLPORT));
									serverInfo.setPop3OverSSL(xml.getAttribute(subNode,SSL));
									serverInfo.setSTLSEnabled(xml.getAttribute(subNode,STLS));
									serverInfo.setPop3Backlog(xml.getAttribute(subNode,BACKLOG));
									serverInfo.setPop3Timeout(xml.getAttribute(subNode,TIMEOUT));
									serverInfo.setPop3ListOrder(xml.getAttribute(subNode,LISTORDER));
								} else if (name.equals(HTTP)) {
									serverInfo.setHttpPort(xml.getAttribute(subNode,PORT));
									serverInfo.setHttpBacklog(xml.getAttribute(subNode,BACKLOG));
									serverInfo.setHttpTimeout(xml.getAttribute(subNode,TIMEOUT));
									serverInfo.setMaxKeepAliveCount(xml.getAttribute(subNode,MAXKEEPALIVE));
									serverInfo.setHttpSessionTimeout(xml.getAttribute(subNode,SSTIMEOUT));
									serverInfo.setHttpServerEnabled(xml.getAttribute(subNode,ENABLED));
									serverInfo.setHttpBufferSize(xml.getAttribute(subNode,BUFFERSIZE));
									serverInfo.setCGITimeout(xml.getAttribute(subNode,CGITIMEOUT));
								} else if (name.equals(HTTPS)) {
									serverInfo.setHttpsPort(xml.getAttribute(subNode,PORT));
									serverInfo.setHttpsServerEnabled(xml.getAttribute(subNode,ENABLED));
								} else if (name.equals(TOOL)) {
									serverInfo.setToolPort(xml.getAttribute(subNode,PORT));
									serverInfo.setToolsPort(xml.getAttribute(subNode,SSLPORT));
									serverInfo.setToolOverSSL(xml.getAttribute(subNode,SSL));
									serverInfo.setToolBacklog(xml.getAttribute(subNode,BACKLOG));
									serverInfo.setToolTimeout(xml.getAttribute(subNode,TIMEOUT));
								} else if (name.equals(NAMESERVERS)) {
									NodeList childNodeList = subNode.getChildNodes();
									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node childNode = childNodeList.item(k);
										if (childNode.getNodeType() == Node.ELEMENT_NODE) {
											name = childNode.getNodeName();
											if (name.equals(PRIMARY)) {
												serverInfo.setPrimaryNS(xml.getAttribute(childNode,IP));
											} else if (name.equals(SECONDLY)) {
												serverInfo.setSecondlyNS(xml.getAttribute(childNode,IP));
											}
										}
									}
								} else if (name.equals(ADMIN)) {
									serverInfo.setAdminMailAddr(xml.getAttribute(subNode,MAIL));
								} else if (name.equals(FILTERCHAR)) {
									serverInfo.setUserFilterChar(xml.getAttribute(subNode,USER));
									serverInfo.setListFilterChar(xml.getAttribute(subNode,LIST));
									serverInfo.setFolderFilterChar(xml.getAttribute(subNode,FOLDER));
								} else if (name.equals(SSL)) {
									serverInfo.setKeyStore(xml.getAttribute(subNode,KEYSTORE));
									Password pw = super.getPassword();
									String password = xml.getAttribute(subNode,KEYSTORE_PASSWORD);
									// An empty or null password leaves the setting untouched
									// instead of setting an empty one.
									if (password != null && !password.equals("")) {
										password = pw.unconv(password);
										serverInfo.setKeyStorePassword(password);
									}
									serverInfo.setTrustStore(xml.getAttribute(subNode,TRUSTSTORE));
									password = xml.getAttribute(subNode,TRUSTSTORE_PASSWORD);
									if (password != null && !password.equals("")) {
										password = pw.unconv(password);
										serverInfo.setTrustStorePassword(password);
									}
								}
							}
						}
					} else if (name.equals(SECURITY)) {
						NodeList subNodeList = node.getChildNodes();
						for (int j = 0; j < subNodeList.getLength(); j++) {
							Node subNode = subNodeList.item(j);
							if (subNode.getNodeType() == Node.ELEMENT_NODE) {
								name = subNode.getNodeName();
								// Security settings live in their own top-level element, not under
								// server.
								if (name.equals(SMTPAUTH)) {
									serverInfo.setSmtpAuth(xml.getAttribute(subNode,ENABLED));
								} else if (name.equals(AUTHHOSTS)) {
									TreeMap<String, String> authHostRangeMap = new TreeMap<String, String>();
									NodeList childNodeList = subNode.getChildNodes();
									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node childNode = childNodeList.item(k);
										if (childNode.getNodeType() == Node.ELEMENT_NODE &&
										        childNode.getNodeName().equals(HOST))
											authHostRangeMap.put(xml.getAttribute(childNode,IP),
											                     xml.getAttribute(childNode,NOTE));
									}
									serverInfo.setAuthHostRangeMap(authHostRangeMap);
								} else if (name.equals(WARNINGMAIL)) {
									serverInfo.setNeedWarningMail(xml.getAttribute(subNode,ENABLED));
								} else if (name.equals(NULLSENDER)) {
									serverInfo.setAcceptNullSender(xml.getAttribute(subNode,ENABLED));
								} else if (name.equals(SMARTHOST)) {
									serverInfo.setSmartEnabled(xml.getAttribute(subNode,ENABLED));
									serverInfo.setSmartHost(xml.getAttribute(subNode,HOST));
									serverInfo.setSmartPort(xml.getAttribute(subNode,PORT));
									serverInfo.setSmartAuthEnabled(xml.getAttribute(subNode,AUTH));
									serverInfo.setSmartUser(xml.getAttribute(subNode,USER));
									// The smart-host password is set exactly as read, without
									// pw.unconv, and store writes it back as held.
									serverInfo.setSmartPassword(xml.getAttribute(subNode,PASSWORD));
								} else if (name.equals(AUTOBLOCK)) {
									serverInfo.setAutoBlock(xml.getAttribute(subNode,ENABLED));
								} else if (name.equals(DENYHOSTS)) {
									TreeMap<String, String> denyHostRangeMap = new TreeMap<String, String>();
									NodeList childNodeList = subNode.getChildNodes();
									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node childNode = childNodeList.item(k);
										if (childNode.getNodeType() == Node.ELEMENT_NODE &&
										        childNode.getNodeName().equals(HOST))
											denyHostRangeMap.put(xml.getAttribute(childNode,IP),
											                     xml.getAttribute(childNode,NOTE));
									}
									serverInfo.setDenyHostRangeMap(denyHostRangeMap);
								} else if (name.equals(RELAYHOSTS)) {
									TreeMap<String, String> relayHostRangeMap = new TreeMap<String, String>();
									NodeList childNodeList = subNode.getChildNodes();
									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node childNode = childNodeList.item(k);
										if (childNode.getNodeType() == Node.ELEMENT_NODE &&
										        childNode.getNodeName().equals(HOST))
											relayHostRangeMap.put(xml.getAttribute(childNode,IP),
											                      xml.getAttribute(childNode,NOTE));
									}
									serverInfo.setRelayHostRangeMap(relayHostRangeMap);
								}
							}
						}
					} else if (name.equals(SPAM)) {
						// One list collects every accepted rule under spam; a new list is started
						// for each spam element.
						ArrayList<MessageRule> ruleList = new ArrayList<MessageRule>();
						String header = null;
						String keyword = null;
						String condition = null;
						String action = null;

						NodeList subNodeList = node.getChildNodes();
						for (int j = 0; j < subNodeList.getLength(); j++) {
							Node subNode = subNodeList.item(j);
							if (subNode.getNodeType() == Node.ELEMENT_NODE) {
								name = subNode.getNodeName();
								// The enabled flag is an attribute, while command and maxProcess
								// are read as element text through getValue.
								if (name.equals(VIRUS_SCAN)) {
									serverInfo.setVsEnabled(xml.getAttribute(subNode, ENABLED));

									NodeList childNodeList = subNode.getChildNodes();
									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node childNode = childNodeList.item(k);
										if (childNode.getNodeType() == Node.ELEMENT_NODE) {
											name = childNode.getNodeName();
											if (name.equals(COMMAND))
												serverInfo.setVsCommand(xml.getValue(childNode));
											else if (name.equals(MAXPROCESS))
												serverInfo.setVsMaxProcess(xml.getValue(childNode));
											else if (name.equals(DETECTIONMAIL))
												serverInfo.setNeedVsDetectionMail(xml.getAttribute(childNode, ENABLED));
										}
									}
								} else if (name.equals(SENDER_AUTH)) {
									NodeList childNodeList = subNode.getChildNodes();
									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node childNode = childNodeList.item(k);
										if (childNode.getNodeType() == Node.ELEMENT_NODE) {
											name = childNode.getNodeName();
											// DKIM settings go into the same DomainInfo records as
											// the domain list under server. A domain named only
											// here is created and added through addDomain as well.
											if (name.equals(DKIM)) {
												NodeList grandChildNodeList = childNode.getChildNodes();
												for (int l = 0; l < grandChildNodeList.getLength(); l++) {
													Node grandChildNode = grandChildNodeList.item(l);
													if (grandChildNode.getNodeType() == Node.ELEMENT_NODE) {
														name = grandChildNode.getNodeName();
														if (name.equals(DOMAINS)) {
															NodeList greatChildNodeList = grandChildNode.getChildNodes();
															for (int m = 0; m < greatChildNodeList.getLength(); m++) {
																Node greatChildNode = greatChildNodeList.item(m);
																if (greatChildNode.getNodeType() == Node.ELEMENT_NODE &&
																        greatChildNode.getNodeName().equals(DOMAIN)) {
																	String domain = xml.getAttribute(greatChildNode, NAME);
																	if (domain != null) {
																		DomainInfo domainInfo = super.getDomainInfo(domain);
																		if (domainInfo == null)
																			domainInfo = new DomainInfo(domain);
																		domainInfo.setDKIMEnabled(xml.getAttribute(greatChildNode, ENABLED));
																		domainInfo.setSelector(xml.getAttribute(greatChildNode, SELECTOR));
																		domainInfo.setPrivateKey(xml.getAttribute(greatChildNode, PRIVATEKEY));
																		addDomain(domainInfo);
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								} else if (name.equals(RULE)) {
									// Cleared for each rule so that a child element absent from
									// this rule cannot inherit a value from the previous one.
									header = null;
									keyword = null;
									condition = null;
									action = null;
									NodeList childNodeList = subNode.getChildNodes();
									for (int k = 0; k < childNodeList.getLength(); k++) {
										Node childNode = childNodeList.item(k);
										if (childNode.getNodeType() == Node.ELEMENT_NODE) {
											name = childNode.getNodeName();
											if (name.equals(HEADER))
												header =xml.getValue(childNode);
											else if (name.equals(KEYWORD))
												keyword =xml.getValue(childNode);
											else if (name.equals(CONDITION))
												condition =xml.getValue(childNode);
											else if (name.equals(ACTION))
												action =xml.getValue(childNode);
										}
									}
									// header, condition and action are required; a rule lacking
									// any of them is dropped without a message, while keyword is
									// optional except below.
									if ((header != null) &&
									        (condition != null) &&
									        (action != null)) {
										// continue jumps to the next child of spam, so setRuleList
										// is also skipped for this element. For example, a rule
										// with header Subject, condition include and no keyword is
										// dropped; if it is the only rule, setRuleList is never
										// called.
										if ((condition.equals("include") || condition.equals("exclude") || condition.equals("match")) &&
										        keyword == null) {
											// these conditions need a keyword; skip the rule
											continue;
										}
										ruleList.add(new MessageRule(header, keyword, condition, action));
									}
									// Called after each rule element with the same list object, so
									// after the loop ServerInfo holds the complete list. If spam
									// has no rule element, or every rule is skipped by the check
									// above, ServerInfo keeps its previous rule list.
									serverInfo.setRuleList(ruleList);
								}
							}
						}
					} else if(name.equals(LOG)){
						serverInfo.setLogLevel(xml.getAttribute(node,LEVEL));
						// rotation is converted through Rotation.toRotation before being set;
						// level, size and backup are passed as strings.
						serverInfo.setLogRotation(Rotation.toRotation(xml.getAttribute(node,ROTATION)));
						serverInfo.setMaxLogSize(xml.getAttribute(node,SIZE));
						serverInfo.setMaxLogBackup(xml.getAttribute(node,BACKUP));
					} else if (name.equals(FAILOVER)) {
						serverInfo.setPeerHostAddr(xml.getAttribute(node,IP));
						serverInfo.setFailoverEnabled(xml.getAttribute(node,ENABLED));

						// service, session and heartbeat children are told apart by name, and
						// other children are ignored. The heartbeat values set here reach the
						// Heartbeat built after parsing through serverInfo.
						NodeList subNodeList = node.getChildNodes();
						for (int j = 0; j < subNodeList.getLength(); j++) {
							Node subNode = subNodeList.item(j);
							if (subNode.getNodeType() == Node.ELEMENT_NODE &&
							        subNode.getNodeName().equals(SERVICE)) {
								serverInfo.setVirtualInterface(xml.getAttribute(subNode,INTERFACE));
								serverInfo.setVirtualAddr(xml.getAttribute(subNode,VIRTUALIP));
								serverInfo.setVirtualSubnetMask(xml.getAttribute(subNode,SUBNETMASK));
							} else
								if (subNode.getNodeType() == Node.ELEMENT_NODE &&
							        subNode.getNodeName().equals(SESSION)) {
									serverInfo.setSyncLocalAddr(xml.getAttribute(subNode,IP));
									serverInfo.setSyncPort(xml.getAttribute(subNode,PORT));
								} else
									if (subNode.getNodeType() == Node.ELEMENT_NODE &&
							        subNode.getNodeName().equals(HEARTBEAT)) {
										serverInfo.setHbLocalAddr(xml.getAttribute(subNode,IP));
										serverInfo.setHbPort(xml.getAttribute(subNode,PORT));
										serverInfo.setHbInterval(xml.getAttribute(subNode,INTERVAL));
										serverInfo.setHbTimeout(xml.getAttribute(subNode,TIMEOUT));
									}
						}
					} else if (name.equals(ARCHIVE_MAIL)) {
						NodeList subNodeList = node.getChildNodes();
						for (int j = 0; j < subNodeList.getLength(); j++) {
							Node subNode = subNodeList.item(j);
							if (subNode.getNodeType() == Node.ELEMENT_NODE) {
								String subName = subNode.getNodeName();
								// Only the indexing child is read; it carries the archive switch
								// and the hour for indexing.
								if (subName.equals(INDEXING)) {
									serverInfo.setMailArchiveEnabled(xml.getAttribute(subNode,ENABLED));
									serverInfo.setIndexingHour(xml.getAttribute(subNode,HOUR));
								}
							}
						}
					} else if (name.equals(SERVICE)) {
						// A top-level service element carries only the JVM options; the service
						// element inside failover is handled in the failover branch.
						serverInfo.setJVMOptions(xml.getAttribute(node,JVMOPTIONS));
					}
				}
			}
		}

		// Runs after parsing so that directory settings read from the file, such as the data
		// attribute, are in effect first.
		Toolkit.mkdirs(serverInfo.getMailDirectory());
		Toolkit.mkdirs(serverInfo.getQueueDirectory());
		Toolkit.mkdirs(serverInfo.getScheduleDirectory());
		Toolkit.mkdirs(serverInfo.getListDirectory());
		Toolkit.mkdirs(serverInfo.getLogDirectory());
		Toolkit.mkdirs(serverInfo.getDocsDirectory());
		Toolkit.mkdirs(serverInfo.getErrsDirectory());

		heartbeat = new Heartbeat(serverInfo);

		// Only UnsupportedOperationException is caught; it leaves ifconfig null instead of failing
		// construction.
		try {
			ifconfig = new IFConfiguration(ifconfigLibPath);
		} catch (UnsupportedOperationException e) {}

		// A null check under this object's monitor; a load failure prints the message and leaves
		// the map null.
		synchronized(ServerContext.this) {
			if (mimeTypeMap == null) {
				File mimeTypeFile = new File(confDir + File.separator + "kirium.mime");
				try{
					mimeTypeMap = new MimeTypeMap(mimeTypeFile);
				}catch(Exception e){
					System.err.println("#ERROR: kirium.mime is invalid (" + e.getMessage() + ")");
				}
			}
		}

		// Only names ending in .xml in any letter case pass accept(File). A file whose Plugin
		// construction throws is reported and skipped, so the array holds only plugins that were
		// built.
		File pluginDir = serverInfo.getPluginDirectory();
		if(pluginDir.exists()){
			File[] files = pluginDir.listFiles((FileFilter)this);
			ArrayList<Plugin> pluginList = new ArrayList<Plugin>();
			for(int i = 0; i < files.length; i++){
				try{
					pluginList.add(new Plugin(files[i]));
				}catch(Exception e){
					System.err.println("#ERROR: plugin is invalid (" + e.getMessage() + ")");
				}
			}
			// The array is sized from the list so toArray fills it. An existing directory with no
			// valid plugin yields an empty array, not null.
			plugins = new Plugin[pluginList.size()];
			plugins = (Plugin[])pluginList.toArray(plugins);
		}
	}

	/**
	 * Builds a proxy with no file, settings or servers of its own. The given context is kept by
	 * reference, so changes made through the proxy act on it directly.
	 */
	public ServerContext(ServerContext serverContext, int level){
		super(level);
		this.serverContext = serverContext;
		permLevel = level;
	}

	/**
	 * Rebuilds the whole file from the in-memory state rather than editing the parsed tree, so
	 * anything the constructor does not read is not written back. Top-level elements are written
	 * in the order server, security, spam, archiveMail, log, failover, service; the constructor
	 * accepts any order. Synchronized so that two stores on the same context do not interleave
	 * their backup and write steps.
	 */
	public final synchronized void store()
		throws IOException, ParserConfigurationException, TransformerException{
		// A proxy checks its level for Sstore and then stores the wrapped context, which
		// synchronizes on that context.
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("Sstore", "do", permLevel);
			serverContext.store();
		} else {
			XMLDocument xml = new XMLDocument();
			Document doc = xml.newDocument();
			Element rootNode = doc.createElement(KIRIUM);
			Element serverNode = doc.createElement(SERVER);
			serverNode.setAttribute(NAME, serverInfo.getServerName());
			serverNode.setAttribute(MINTHREAD,
			                        Integer.toString(serverInfo.getMinPoolCount()));
			serverNode.setAttribute(MAXTHREAD,
			                        Integer.toString(serverInfo.getMaxPoolCount()));
			serverNode.setAttribute(MAXIDLETIME,
			                        Integer.toString(serverInfo.getLifeTime()));
			serverNode.setAttribute(DATA,
			                        serverInfo.getDataDirectory().getAbsolutePath());
			serverNode.setAttribute(HOME_URL, serverInfo.getHomeURL());

			Element domainsNode = doc.createElement(DOMAINS);
			// The same list is used again under spam for DKIM, so both sections name the same
			// domains in the same order.
			ArrayList<DomainInfo> domainInfoList = getDomainInfoList();
			for (int i = 0; i < domainInfoList.size(); i++) {
				Element domainNode = doc.createElement(DOMAIN);
				DomainInfo domainInfo = (DomainInfo) domainInfoList.get(i);
				domainNode.setAttribute(NAME, domainInfo.getName());
				domainNode.setAttribute(LOCALONLY, Boolean.toString(domainInfo.isLocalOnly()));
				domainNode.setAttribute(DEFAULT, Boolean.toString(domainInfo.isDefault()));
				domainsNode.appendChild(domainNode);
			}
			serverNode.appendChild(domainsNode);

			Element smtpNode = doc.createElement(SMTP);
			smtpNode.setAttribute(SPECIFY_HELODOMAIN,
			                      Boolean.toString(serverInfo.isSpecifyHeloDomain()));
			smtpNode.setAttribute(STARTTLS,   Boolean.toString(serverInfo.isSTARTTLSEnabled()));
			smtpNode.setAttribute(HELODOMAIN, serverInfo.getHeloDomain());
			smtpNode.setAttribute(PORT,       Integer.toString(serverInfo.getSmtpPort()));
			smtpNode.setAttribute(BACKLOG,       Integer.toString(serverInfo.getSmtpBacklog()));
			smtpNode.setAttribute(TIMEOUT,       Integer.toString(serverInfo.getSmtpTimeout()));
			smtpNode.setAttribute(MAXRETRY,       Integer.toString(serverInfo.getMaxRetryTime()));
			smtpNode.setAttribute(MAXCOPY,       Integer.toString(serverInfo.getMaxCopyCount()));
			smtpNode.setAttribute(MAXFETCH,       Integer.toString(serverInfo.getMaxFetchCount()));
			smtpNode.setAttribute(MAXSIZE,       Integer.toString(serverInfo.getMaxSize()));
			smtpNode.setAttribute(MAXHOP,       Integer.toString(serverInfo.getMaxHop()));
			smtpNode.setAttribute(REALTIME,       Boolean.toString(serverInfo.isRealtime()));
			smtpNode.setAttribute(INTERVAL,       Long.toString(serverInfo.getInterval()));
			smtpNode.setAttribute(DELAY,       Boolean.toString(serverInfo.isDelayGreeting()));
			smtpNode.setAttribute(DELAYTIME,       Integer.toString(serverInfo.getGreetingDelayTime()));
			smtpNode.setAttribute(REVERSELOOKUP,       Boolean.toString(serverInfo.isReverseLookup()));

			serverNode.appendChild(smtpNode);

			Element smtpsNode = doc.createElement(SMTPS);
			smtpsNode.setAttribute(PORT,    Integer.toString(serverInfo.getSmtpsPort()));
			smtpsNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isSmtpsServerEnabled()));
			serverNode.appendChild(smtpsNode);

			Element submissionNode = doc.createElement(SUBMISSION);
			submissionNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isSubmissionServerEnabled()));
			submissionNode.setAttribute(PORT,    Integer.toString(serverInfo.getSubmissionPort()));
			submissionNode.setAttribute(SSLPORT,    Integer.toString(serverInfo.getSubmissionsPort()));
			submissionNode.setAttribute(SSL,     Boolean.toString(serverInfo.isSubmissionOverSSL()));
			serverNode.appendChild(submissionNode);

			Element pop3Node = doc.createElement(POP3);
			pop3Node.setAttribute(PORT,    Integer.toString(serverInfo.getPop3Port()));
			pop3Node.setAttribute(SSLPORT, Integer.toString(serverInfo.getPop3sPort()));
			pop3Node.setAttribute(SSL,     Boolean.toString(serverInfo.isPop3OverSSL()));
			pop3Node.setAttribute(STLS,    Boolean.toString(serverInfo.isSTLSEnabled()));
			pop3Node.setAttribute(BACKLOG, Integer.toString(serverInfo.getPop3Backlog()));
			pop3Node.setAttribute(TIMEOUT, Integer.toString(serverInfo.getPop3Timeout()));
			pop3Node.setAttribute(LISTORDER, serverInfo.getPop3ListOrder());
			serverNode.appendChild(pop3Node);

			Element httpNode = doc.createElement(HTTP);
			httpNode.setAttribute(PORT, Integer.toString(serverInfo.getHttpPort()));
			httpNode.setAttribute(BACKLOG, Integer.toString(serverInfo.getHttpBacklog()));
			httpNode.setAttribute(TIMEOUT, Integer.toString(serverInfo.getHttpTimeout()));
			httpNode.setAttribute(MAXKEEPALIVE, Integer.toString(serverInfo.getMaxKeepAliveCount()));
			httpNode.setAttribute(SSTIMEOUT, Integer.toString(serverInfo.getHttpSessionTimeout()));
			httpNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isHttpServerEnabled()));
			httpNode.setAttribute(BUFFERSIZE, Integer.toString(serverInfo.getHttpBufferSize()));
			httpNode.setAttribute(CGITIMEOUT, Integer.toString(serverInfo.getCGITimeout()));
			serverNode.appendChild(httpNode);

			Element httpsNode = doc.createElement(HTTPS);
			httpsNode.setAttribute(PORT, Integer.toString(serverInfo.getHttpsPort()));
			httpsNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isHttpsServerEnabled()));
			serverNode.appendChild(httpsNode);

			Element toolNode = doc.createElement(TOOL);
			toolNode.setAttribute(PORT, Integer.toString(serverInfo.getToolPort()));
			toolNode.setAttribute(SSLPORT, Integer.toString(serverInfo.getToolsPort()));
			toolNode.setAttribute(SSL, Boolean.toString(serverInfo.isToolOverSSL()));
			toolNode.setAttribute(BACKLOG, Integer.toString(serverInfo.getToolBacklog()));
			toolNode.setAttribute(TIMEOUT, Integer.toString(serverInfo.getToolTimeout()));
			serverNode.appendChild(toolNode);

			Element nameServersNode = doc.createElement(NAMESERVERS);
			// A null name server is written as an empty ip attribute, so both the primary and
			// secondly elements are always present.
			String primaryNs = serverInfo.getPrimaryNS();
			if(primaryNs == null)
				primaryNs = "";
			String secondlyNs = serverInfo.getSecondlyNS();
			if(secondlyNs == null)
				secondlyNs = "";
			Element primaryNode = doc.createElement(PRIMARY);
			Element secondlyNode = doc.createElement(SECONDLY);
			primaryNode.setAttribute(IP, primaryNs);
			secondlyNode.setAttribute(IP, secondlyNs);
			nameServersNode.appendChild(primaryNode);
			nameServersNode.appendChild(secondlyNode);
			serverNode.appendChild(nameServersNode);

			Element adminNode = doc.createElement(ADMIN);
			adminNode.setAttribute(MAIL, serverInfo.getAdminMailAddr());
			serverNode.appendChild(adminNode);

			Element filterCharNode = doc.createElement(FILTERCHAR);
			filterCharNode.setAttribute(USER, serverInfo.getUserFilterChar());
			filterCharNode.setAttribute(LIST, serverInfo.getListFilterChar());
			filterCharNode.setAttribute(FOLDER, serverInfo.getFolderFilterChar());
			serverNode.appendChild(filterCharNode);

			// Non-empty passwords go through pw.conv before being written. An empty string is
			// written as it is, and the constructor skips it when reading.
			Element sslNode = doc.createElement(SSL);
			sslNode.setAttribute(KEYSTORE, serverInfo.getKeyStore());
			Password pw = super.getPassword();
			String password = serverInfo.getKeyStorePassword();
			if (!password.equals(""))
				password = pw.conv(password);
			sslNode.setAttribute(KEYSTORE_PASSWORD, password);
			sslNode.setAttribute(TRUSTSTORE, serverInfo.getTrustStore());
			password = serverInfo.getTrustStorePassword();
			if (!password.equals(""))
				password = pw.conv(password);
			sslNode.setAttribute(TRUSTSTORE_PASSWORD, password);
			serverNode.appendChild(sslNode);

			rootNode.appendChild(serverNode);

			Element securityNode = doc.createElement(SECURITY);
			Element smtpAuthNode = doc.createElement(SMTPAUTH);
			smtpAuthNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isSmtpAuth()));
			securityNode.appendChild(smtpAuthNode);

			// The strings Toolkit.toArray returns are used both as ip values and as keys to look
			// up each note in the same map; each one becomes one host element.
			TreeMap<String, String> authHostRangeMap = serverInfo.getAuthHostRangeMap();
			Element authHostsNode = doc.createElement(AUTHHOSTS);
			String[] hostRangeArray = Toolkit.toArray(authHostRangeMap);
			for (int i = 0; i < hostRangeArray.length; i++) {
				Element hostNode = doc.createElement(HOST);
				hostNode.setAttribute(IP, hostRangeArray[i]);
				hostNode.setAttribute(NOTE, authHostRangeMap.get(hostRangeArray[i]));
				authHostsNode.appendChild(hostNode);
			}
			securityNode.appendChild(authHostsNode);

			Element warningMailNode = doc.createElement(WARNINGMAIL);
			warningMailNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isNeedWarningMail()));
			securityNode.appendChild(warningMailNode);

			Element nullSenderNode = doc.createElement(NULLSENDER);
			nullSenderNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isAcceptNullSender()));
			securityNode.appendChild(nullSenderNode);

			Element smartHostNode = doc.createElement(SMARTHOST);
			smartHostNode.setAttribute(HOST, serverInfo.getSmartHost());
			smartHostNode.setAttribute(PORT, Integer.toString(serverInfo.getSmartPort()));
			smartHostNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isSmartEnabled()));
			smartHostNode.setAttribute(AUTH, Boolean.toString(serverInfo.isSmartAuthEnabled()));
			smartHostNode.setAttribute(USER, serverInfo.getSmartUser());
			// Written as held, matching the constructor, which sets it without pw.unconv.
			smartHostNode.setAttribute(PASSWORD, serverInfo.getSmartPassword());

			securityNode.appendChild(smartHostNode);

			Element autoDenyNode = doc.createElement(AUTOBLOCK);
			autoDenyNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isAutoBlock()));
			securityNode.appendChild(autoDenyNode);

			TreeMap<String, String> denyHostRangeMap = serverInfo.getDenyHostRangeMap();
			Element denyHostsNode = doc.createElement(DENYHOSTS);
			hostRangeArray = Toolkit.toArray(denyHostRangeMap);
			for (int i = 0; i < hostRangeArray.length; i++) {
				Element hostNode = doc.createElement(HOST);
				hostNode.setAttribute(IP, hostRangeArray[i]);
				hostNode.setAttribute(NOTE, denyHostRangeMap.get(hostRangeArray[i]));
				denyHostsNode.appendChild(hostNode);
			}
			securityNode.appendChild(denyHostsNode);

			TreeMap<String, String> relayHostRangeMap = serverInfo.getRelayHostRangeMap();
			Element relayHostsNode = doc.createElement(RELAYHOSTS);
			hostRangeArray = Toolkit.toArray(relayHostRangeMap);
			for (int i = 0; i < hostRangeArray.length; i++) {
				Element hostNode = doc.createElement(HOST);
				hostNode.setAttribute(IP, hostRangeArray[i]);
				hostNode.setAttribute(NOTE, relayHostRangeMap.get(hostRangeArray[i]));
				relayHostsNode.appendChild(hostNode);
			}
			securityNode.appendChild(relayHostsNode);
			rootNode.appendChild(securityNode);


			// virusScan and senderAuth are written before the rule elements inside spam; the
			// constructor accepts them in any order.
			ArrayList<MessageRule> ruleList = serverInfo.getRuleList();
			Element spamNode = doc.createElement(SPAM);
			Element virusScanNode = doc.createElement(VIRUS_SCAN);
			virusScanNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isVsEnabled()));
			Element commandNode = doc.createElement(COMMAND);
			Text commandText = doc.createTextNode(serverInfo.getVsCommand());
			commandNode.appendChild(commandText);
			virusScanNode.appendChild(commandNode);
			Element maxProcessNode = doc.createElement(MAXPROCESS);
			Text maxProcessText = doc.createTextNode(Integer.toString(serverInfo.getVsMaxProcess()));
			maxProcessNode.appendChild(maxProcessText);
			virusScanNode.appendChild(maxProcessNode);

			Element detectionMailNode = doc.createElement(DETECTIONMAIL);
			detectionMailNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isNeedVsDetectionMail()));
			virusScanNode.appendChild(detectionMailNode);

			spamNode.appendChild(virusScanNode);

			Element senderAuthNode = doc.createElement(SENDER_AUTH);
			Element dkimNode = doc.createElement(DKIM);
			Element dkimDomainsNode = doc.createElement(DOMAINS);
			for (int i = 0; i < domainInfoList.size(); i++) {
				Element domainNode = doc.createElement(DOMAIN);
				DomainInfo domainInfo = (DomainInfo) domainInfoList.get(i);
				domainNode.setAttribute(NAME, domainInfo.getName());
				domainNode.setAttribute(ENABLED, Boolean.toString(domainInfo.isDKIMEnabled()));
				domainNode.setAttribute(SELECTOR, domainInfo.getSelector());
				domainNode.setAttribute(PRIVATEKEY, domainInfo.getPrivateKey());
				dkimDomainsNode.appendChild(domainNode);
			}
			dkimNode.appendChild(dkimDomainsNode);
			senderAuthNode.appendChild(dkimNode);
			spamNode.appendChild(senderAuthNode);

			// Each rule also gets a priority element, which the constructor does not read back;
			// MessageRule is rebuilt from header, keyword, condition and action only.
			MessageRule rule = null;
			for (int i = 0; i < ruleList.size(); i++) {
				rule = (MessageRule) ruleList.get(i);
				Element ruleNode = doc.createElement(RULE);

				Element priorityNode = doc.createElement(PRIORITY);
				Text priorityText = doc.createTextNode(Integer.toString(rule.getPriority()));
				priorityNode.appendChild(priorityText);
				ruleNode.appendChild(priorityNode);

				Element headerNode = doc.createElement(HEADER);
				Text headerText = doc.createTextNode(rule.getHeader());
				headerNode.appendChild(headerText);
				ruleNode.appendChild(headerNode);

				Element keywordNode = doc.createElement(KEYWORD);
				Text keywordText = doc.createTextNode(rule.getKeyword());
				keywordNode.appendChild(keywordText);
				ruleNode.appendChild(keywordNode);

				Element conditionNode = doc.createElement(CONDITION);
				Text conditionText = doc.createTextNode(rule.getCondition());
				conditionNode.appendChild(conditionText);
				ruleNode.appendChild(conditionNode);

				Element actionNode = doc.createElement(ACTION);
				Text actionText = doc.createTextNode(rule.getAction());
				actionNode.appendChild(actionText);
				ruleNode.appendChild(actionNode);
				spamNode.appendChild(ruleNode);
			}
			rootNode.appendChild(spamNode);

			Element archiveMailNode = doc.createElement(ARCHIVE_MAIL);
			Element indexingNode = doc.createElement(INDEXING);
			indexingNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isMailArchiveEnabled()));
			indexingNode.setAttribute(HOUR,    Integer.toString(serverInfo.getIndexingHour()));
			archiveMailNode.appendChild(indexingNode);
			rootNode.appendChild(archiveMailNode);

			Element logNode = doc.createElement(LOG);
			// Level and rotation are written through toString; the constructor converts rotation
			// back with Rotation.toRotation.
			logNode.setAttribute(LEVEL, serverInfo.getLogLevel().toString());
			logNode.setAttribute(ROTATION, serverInfo.getLogRotation().toString());
			logNode.setAttribute(SIZE, Integer.toString(serverInfo.getMaxLogSize()));
			logNode.setAttribute(BACKUP, Integer.toString(serverInfo.getMaxLogBackup()));
			rootNode.appendChild(logNode);

			// Addresses are written through the String getters of ServerInfo, and the constructor
			// passes the same attributes as strings to the setters.
			Element failoverNode = doc.createElement(FAILOVER);
			failoverNode.setAttribute(IP, serverInfo.getPeerHostAddrString());
			failoverNode.setAttribute(ENABLED, Boolean.toString(serverInfo.isFailoverEnabled()));
			Element kserviceNode = doc.createElement(SERVICE);
			kserviceNode.setAttribute(INTERFACE, serverInfo.getVirtualInterface());
			kserviceNode.setAttribute(VIRTUALIP, serverInfo.getVirtualAddr());
			kserviceNode.setAttribute(SUBNETMASK, serverInfo.getVirtualSubnetMask());
			failoverNode.appendChild(kserviceNode);
			Element sessionNode = doc.createElement(SESSION);
			sessionNode.setAttribute(IP, serverInfo.getSyncLocalAddrString());
			sessionNode.setAttribute(PORT, Integer.toString(serverInfo.getSyncPort()));
			failoverNode.appendChild(sessionNode);
			Element heartbeatNode = doc.createElement(HEARTBEAT);
			heartbeatNode.setAttribute(IP, serverInfo.getHbLocalAddrString());
			heartbeatNode.setAttribute(PORT, Integer.toString(serverInfo.getHbPort()));
			heartbeatNode.setAttribute(INTERVAL, Integer.toString(serverInfo.getHbInterval()));
			heartbeatNode.setAttribute(TIMEOUT, Integer.toString(serverInfo.getHbTimeout()));
			failoverNode.appendChild(heartbeatNode);
			rootNode.appendChild(failoverNode);

			Element serviceNode = doc.createElement(SERVICE);
			serviceNode.setAttribute(JVMOPTIONS, serverInfo.getJVMOptions());
			rootNode.appendChild(serviceNode);

			doc.appendChild(rootNode);

			// The current file is first copied to kirium.conf~. On success the copy is deleted. On
			// an IOException from write, the copy is put back over the file and deleted before the
			// exception is rethrown. A TransformerException is not caught here, so it leaves the
			// copy in place.
			File backFile = new File(confFile + "~");
			Toolkit.fcopy(confFile, backFile);
			try {
				xml.write(confFile, doc, Kirium.PAGECHARSET);
				backFile.delete();
			} catch (IOException e) {
				Toolkit.fcopy(backFile, confFile);
				backFile.delete();
				throw e;
			}
		}
	}

	/**
	 * The full context returns its helper, which may be null; a proxy checks SifConfiguration
	 * first.
	 */
	public final IFConfiguration getIFConfiguration(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SifConfiguration", "get", permLevel);
			return serverContext.getIFConfiguration();
		}
		return ifconfig;
	}

	/**
	 * Calls removeAllIPAddress, resolves the interface name, adds the virtual address from the
	 * failover settings, then sends an ARP for it. Failures of the add and of the ARP are logged
	 * and swallowed; only IFConfigurationException from removal or adapter listing reaches the
	 * caller. Nothing happens when ifconfig is null.
	 */
	public final void addVirtualAddr() throws IFConfigurationException {
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SvirtualAddr", "add", permLevel);
			serverContext.addVirtualAddr();
		}else{
			if(ifconfig != null){
				ifconfig.removeAllIPAddress();
				String vhostAddr   = serverInfo.getVirtualAddr();
				String vsubnetMask = serverInfo.getVirtualSubnetMask();
				String vif = serverInfo.getVirtualInterface();
				// On Linux, a name without a colon gets the first free alias number. With eth0 and
				// existing adapters eth0:1 and eth0:2, both of those match and raise the number,
				// then eth0:3 matches nothing and the loop breaks. A name with a colon, or any
				// name on Windows, is used unchanged.
				if(OSInfo.getName() == OSInfo.OSName.LINUX && vif.indexOf(":") == -1){
					ArrayList<AdapterInfo> adapterInfoList = ifconfig.listAdapterInfo();
					AdapterInfo adapterInfo = null;
					int aliasNumber = 1;
					final String baseIf = vif;
aliasLoop:			while(aliasNumber < Integer.MAX_VALUE){
						vif = baseIf + ":" + aliasNumber;
						for(int i = 0; i < adapterInfoList.size(); i++ ){
							adapterInfo = adapterInfoList.get(i);
							if(vif.equals(adapterInfo.getName())){
								aliasNumber += 1;
								continue aliasLoop;
							}
						}
						break;
					}
				}
				try {
					ifconfig.addIPAddress(vif, vhostAddr, vsubnetMask);
				} catch (Exception e) {
					Kirium.error("ServerContext#addVirtualAddr:", e);
				}
				// A new RawSocket is created on each call, and the virtual address is passed as
				// both arguments of sendARP.
				try {
					RawSocket rawSocket = new RawSocket(rawsockLibPath);
					rawSocket.sendARP(vhostAddr, vhostAddr);
				} catch (Exception e) {
					Kirium.error("ServerContext#addVirtualAddr:", e);
				}
			}
		}
	}

	/**
	 * Does nothing when ifconfig is null; otherwise calls removeAllIPAddress after the permission
	 * check a proxy makes.
	 */
	public final void removeVirtualAddr() throws IFConfigurationException {
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SvirtualAddr", "remove", permLevel);
			serverContext.removeVirtualAddr();
		}else{
			if(ifconfig != null){
				ifconfig.removeAllIPAddress();
			}
		}
	}

	// Returns 1 when another host answers ARP for the virtual address, otherwise 0.
	public final int getServerType() throws IFConfigurationException, UnknownHostException {
		// Returns 0 without sending anything when failover is disabled or ifconfig is null. It
		// also returns 0 when this host already holds the virtual address, when no reply arrives,
		// or when the ARP send throws.
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SserverType", "get", permLevel);
			return serverContext.getServerType();
		}else{
			if(serverInfo.isFailoverEnabled() == true && ifconfig != null){
				String vhostAddr        = serverInfo.getVirtualAddr();
				String vsubnetMask      = serverInfo.getVirtualSubnetMask();
				String vnetworkAddr     = IPAddress.getNetworkAddress(vhostAddr, vsubnetMask);
				ArrayList<AdapterInfo> adapterInfoList = ifconfig.listAdapterInfo();
				AdapterInfo adapterInfo = null;
				// An exact match of both address and mask on any local adapter returns 0 before
				// any ARP is sent; the same address under a different mask does not count.
				for(int i = 0; i < adapterInfoList.size(); i++){
					adapterInfo = adapterInfoList.get(i);
					String[] ipAddrMask = null;
					for(int j = 0; j < adapterInfo.countIPAddresses(); j++){
						ipAddrMask = adapterInfo.getIPAddress(j);
						if(ipAddrMask[0].equals(vhostAddr) && ipAddrMask[1].equals(vsubnetMask)){
							return 0;
						}
					}
				}
				RawSocket rawSocket = new RawSocket(rawsockLibPath);
				String localhost = "";
// Picks the ARP source address: the first non-loopback local address whose network address,
// computed with its own mask, equals that of the virtual address. If none matches, localhost keeps
// the last address the loops visited, or stays empty when no adapter lists an address.
adapterLoop:	for(int i = 0; i < adapterInfoList.size(); i++){
					adapterInfo = adapterInfoList.get(i);
					for(int j = 0; j < adapterInfo.countIPAddresses(); j++){
						String[] ipAddrMask = adapterInfo.getIPAddress(j);
						localhost = ipAddrMask[0];
						String subnetMask = ipAddrMask[1];
						String networkAddr = IPAddress.getNetworkAddress(localhost,subnetMask); 
						if(!localhost.equals("127.0.0.1") && (vnetworkAddr != null && vnetworkAddr.equals(networkAddr)) == true){
							break adapterLoop;
						}
					}
				}
				// A null MAC address gives 0 and any returned value gives 1; an exception is
				// logged and also gives 0.
				try {
					String macAddr = rawSocket.sendARP(localhost, vhostAddr);
					if(macAddr == null){
						return 0;
					}else{
						return 1;
					}
				} catch (Exception e) {
					Kirium.error("ServerContext#getServerType:", e);
					return 0;
				} 
			}else{
				return 0;
			}
		}
	}

	/**
	 * Sends a single STOP line to the tool listener on host, over TLS when tool SSL is enabled.
	 * Each failure, including a refused connection, is logged instead of thrown, and writer and
	 * socket are closed in every case.
	 */
	public final void sendStop(String host){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("Sstop", "send", permLevel);
			serverContext.sendStop(host);
		}else{
			PrintWriter writer = null;
			Socket socket = null;
			try {
				// The TLS path trusts only certificates in the configured JKS trust store, opened
				// with its password. Each setup step wraps its failure in an IOException naming
				// that step, and the outer catch logs it.
				if(serverInfo.isToolOverSSL()){
					String trustStore = serverInfo.getTrustStore();
					String password   = serverInfo.getTrustStorePassword();

					KeyStore trust_store = null;
					try{
						trust_store = KeyStore.getInstance("JKS");
						char[] trust_pass = password.toCharArray();
						// The trust store path and password are read from ServerInfo on every
						// call, so changed settings apply to the next stop request.
						FileInputStream fin = new FileInputStream(trustStore);
						trust_store.load(fin, trust_pass);
						fin.close();
					}catch(Throwable t){
						IOException e = new IOException("Failed load trust store(" + trustStore + ")");
						e.initCause(t);
						throw e;
					}

					TrustManagerFactory tmf = null;
					try {
						tmf = TrustManagerFactory.getInstance("SunX509");
						tmf.init(trust_store);
					}catch(Throwable t){
						IOException e = new IOException("Failed init trust manager factory");
						e.initCause(t);
						throw e;
					}

					SSLContext context = null;
					try {
						context = SSLContext.getInstance("TLS");
						// No key managers are given, so no client certificate is offered; passing
						// null as the random source lets JSSE use its default.
						context.init(null, tmf.getTrustManagers(), null);
					}catch(Throwable t){
						IOException e = new IOException("Failed init ssl context");
						e.initCause(t);
						throw e;
					}

					SSLSocketFactory sslsf = context.getSocketFactory();
					// createSocket connects without a connect timeout here; toolTimeout, in
					// seconds, is applied only as a read timeout, so a value of 30 becomes 30000
					// ms.
					socket = (SSLSocket)sslsf.createSocket(host, serverInfo.getToolsPort());
					socket.setSoTimeout(serverInfo.getToolTimeout()*1000);
					((SSLSocket)socket).startHandshake();
				}else{
					// The plain path uses the non-SSL tool port and applies toolTimeout times 1000
					// as the connect timeout.
					socket = new Socket();
					socket.connect(new InetSocketAddress(host,serverInfo.getToolPort()),serverInfo.getToolTimeout()*1000);
				}
				writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
				// println ends the line with the local platform's line separator; flush pushes it
				// out before the socket is closed.
				writer.println("STOP /stop HTTP/1.0");
				writer.flush();
			} catch (Throwable t) {
				Kirium.error("Cannot stop Kirium Mail Server (" + t.getMessage() + ")");
			}finally{
				// Close errors are ignored so that they cannot mask the outcome already logged.
				try{
					if(writer != null) writer.close();
					if(socket != null) socket.close();
				}catch(Throwable e){}
			}
		}
	}

	/**
	 * The full context asks the MIME map for the file's type; without a map, every file is
	 * application/octet-stream.
	 */
	public final String getContentType(File file){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("ScontentType", "get", permLevel);
			return serverContext.getContentType(file);
		}else{
			if(mimeTypeMap != null)
				return mimeTypeMap.getContentType(file);
			else
				return "application/octet-stream";
		}
	}

	/**
	 * Unlike the other accessors, this one neither checks a permission nor forwards, so a proxy
	 * returns its own plugins field, which it never sets and which stays null.
	 */
	public Plugin[] getPlugins(){
		return plugins;
	}

	/**
	 * Returns the log directory's matching files in the order of File.compareTo on their paths.
	 * The result is null when listFiles returns null, as when the directory does not exist.
	 */
	public final File[] listLogfiles(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("Slogfiles", "list", permLevel);
			return serverContext.listLogfiles();
		}else{
			// accept(File, String) keeps any name containing .log anywhere, so smtp.log.1 is
			// listed as well as smtp.log.
			File[] logFiles = serverInfo.getLogDirectory().listFiles((FilenameFilter)this);
			if (logFiles != null) Arrays.sort(logFiles);
			return logFiles;
		}
	}

	/**
	 * Stops the server already held before storing the new one; passing null stops and clears the
	 * slot. Passing the instance already held stops it and keeps that stopped instance. The other
	 * server setters follow the same pattern under their own permission names.
	 */
	public final void setSmtpServer(Server server){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SsmtpServer", "set", permLevel);
			serverContext.setSmtpServer(server);
		}else{
			if(smtpServer != null){
				smtpServer.stop();
				smtpServer = null;
			}
			smtpServer = server;
		}
	}

	/**
	 * Returns the held instance or null; a proxy returns the wrapped context's instance after its
	 * check.
	 */
	public final Server getSmtpServer(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SsmtpServer", "get", permLevel);
			return serverContext.getSmtpServer();
		}else{
			return smtpServer;
		}
	}

	/**
	 * Same replacement rule as setSmtpServer, for the SMTPS slot.
	 */
	public final void setSmtpsServer(Server server){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SsmtpsServer", "set", permLevel);
			serverContext.setSmtpsServer(server);
		}else{
			if(smtpsServer != null){
				smtpsServer.stop();
				smtpsServer = null;
			}
			smtpsServer = server;
		}
	}

	public final Server getSmtpsServer(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SsmtpsServer", "get", permLevel);
			return serverContext.getSmtpsServer();
		}else{
			return smtpsServer;
		}
	}

	/**
	 * Same replacement rule as setSmtpServer, for the submission slot.
	 */
	public final void setSubmissionServer(Server server){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SsubmissionServer", "set", permLevel);
			serverContext.setSubmissionServer(server);
		}else{
			if(submissionServer != null){
				submissionServer.stop();
				submissionServer = null;
			}
			submissionServer = server;
		}
	}

	public final Server getSubmissionServer(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("SsubmissionServer", "get", permLevel);
			return serverContext.getSubmissionServer();
		}else{
			return submissionServer;
		}
	}

	/**
	 * Same replacement rule as setSmtpServer, for the POP3 slot.
	 */
	public final void setPop3Server(Server server){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("Spop3Server", "set", permLevel);
			serverContext.setPop3Server(server);
		}else{
			if(pop3Server != null){
				pop3Server.stop();
				pop3Server = null;
			}
			pop3Server = server;
		}
	}

	public final Server getPop3Server(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("Spop3Server", "get", permLevel);
			return serverContext.getPop3Server();
		}else{
			return pop3Server;
		}
	}

	/**
	 * Same replacement rule as setSmtpServer, for the HTTP slot.
	 */
	public final void setHttpServer(Server server){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("ShttpServer", "set", permLevel);
			serverContext.setHttpServer(server);
		}else{
			if(httpServer != null){
				httpServer.stop();
				httpServer = null;
			}
			httpServer = server;
		}
	}

	public final Server getHttpServer(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("ShttpServer", "get", permLevel);
			return serverContext.getHttpServer();
		}else{
			return httpServer;
		}
	}

	/**
	 * Same replacement rule as setSmtpServer, for the HTTPS slot.
	 */
	public final void setHttpsServer(Server server){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("ShttpsServer", "set", permLevel);
			serverContext.setHttpsServer(server);
		}else{
			if(httpsServer != null){
				httpsServer.stop();
				httpsServer = null;
			}
			httpsServer = server;
		}
	}

	public final Server getHttpsServer(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("ShttpsServer", "get", permLevel);
			return serverContext.getHttpsServer();
		}else{
			return httpsServer;
		}
	}

	/**
	 * Same replacement rule as setSmtpServer, for the tool listener slot.
	 */
	public final void setToolServer(Server server){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("StoolServer", "set", permLevel);
			serverContext.setToolServer(server);
		}else{
			if(toolServer != null){
				toolServer.stop();
				toolServer = null;
			}
			toolServer = server;
		}
	}

	public final Server getToolServer(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("StoolServer", "get", permLevel);
			return serverContext.getToolServer();
		}else{
			return toolServer;
		}
	}

	/**
	 * A proxy does not hand out the wrapped ServerInfo itself but a new ServerInfo built from it
	 * and the proxy's level. The full context returns its own object, whose state is what store
	 * writes.
	 */
	@Override
	public final ServerInfo getServerInfo(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("ServerInfo", "get", permLevel);
			return new ServerInfo(serverContext.getServerInfo(),permLevel);
		}else{
			return serverInfo;
		}
	}

	/**
	 * Returns the heartbeat the constructor created; it is null if the constructor returned early
	 * on an invalid root element.
	 */
	public final Heartbeat getHeartbeat(){
		if(permLevel != -1){
			KiriumConfig.checkLevelPermission("Sheartbeat", "get", permLevel);
			return serverContext.getHeartbeat();
		}else{
			return heartbeat;
		}
	}

	/**
	 * Matches .log as a case-sensitive substring, not only as a suffix, so kirium.log.2 and a.logx
	 * both pass.
	 */
	@Override
	public final boolean accept(File dir, String name){
		return name.indexOf(".log") != -1;
	}

	/**
	 * Lower-cases the name before testing, so plugin.XML and plugin.xml both pass. Only the name
	 * is checked, so a directory named x.xml passes too.
	 */
	@Override
	public final boolean accept(File file){
		return file.getName().toLowerCase().endsWith(".xml");
	}
}
