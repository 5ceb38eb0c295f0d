/*
 * Loads the admin tool's display strings from an XML resource on the classpath into public static
 * String fields. init picks a file named from Kirium.LANG_CODE, falls back to the base file, and
 * parses it with DOM. It gathers each child element of the document's first node into a
 * name-to-text map, using getAttribute for the key and getValue for the text. Each field is then
 * assigned by removing its own key from that map, so a field stays null when its key is absent.
 * The fields hold nothing until init has run, so it must be called before any of them is read; a
 * later successful call re-reads the file and reassigns every field.
 */
package jp.co.bravabex.kirium.admin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.MissingResourceException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.bravabex.kirium.Kirium;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * リソースクラスです。
 */
public class Label {
	/**
	 * Every public field below is written only by init. Each receives the text of the resource
	 * element whose name attribute spells the field's name exactly, case included. Until init
	 * runs, or when that element is missing, the field is null. A new field needs both a
	 * declaration here and its own map.remove line in init, or it never receives a value.
	 */
	public static String AD001;
	public static String AD002;
	public static String AD003;
	public static String AD004;
	public static String AD005;

	/**
	 * The order of these declarations has no effect on loading, because init looks up each key by
	 * name independently of where the element sits in the file.
	 */
	public static String APPLY;
	public static String CREATE;
	public static String ADD;
	public static String EDIT;
	public static String BATCH;
	public static String REMOVE;
	public static String CONFIRM_REMOVE;
	public static String RESET;
	public static String BACK;
	public static String DEFAULT;
	public static String DOMAIN;
	public static String IP_ADDR;
	public static String ENABLED;
	public static String PORT;
	public static String OTHER;
	public static String ALL;
	public static String USER;
	public static String PASSWORD;
	public static String ERROR;
	public static String YEAR;
	public static String MONTH;
	public static String DATE;
	public static String DAYOFWEEK;
	public static String HOUR;
	public static String MINUTES;
	public static String SECONDS;
	public static String SUNDAY;
	public static String MONDAY;
	public static String TUESDAY;
	public static String WEDNESDAY;
	public static String THURSDAY;
	public static String FRIDAY;
	public static String SATURDAY;
	public static String NAME;
	public static String SUBJECT;
	public static String BODY;
	public static String INVALID_ACCOUNT;
	public static String SPECIFY;
	public static String DAILY;
	public static String WEEKLY;
	public static String MONTHLY;
	public static String YEARLY;
	public static String PREV;
	public static String NEXT;
	public static String FROM;
	public static String TO;
	public static String FILE;
	public static String ASK;
	public static String BATCH_TIPS1;
	public static String BATCH_TIPS2;

	public static String LOGIN;
	public static String HOME;
	public static String CONFIG;
	public static String ACCOUNT;
	public static String CONTENTS;
	public static String ML;
	public static String SECURITY;
	public static String SPAM;
	public static String ARCHIVE;
	public static String LOG;
	public static String CLUSTER;
	public static String SERVICE;
	public static String MANUALDOCS;
	public static String LOGOUT;

	public static String VERSION;
	public static String PROCESSER;
	public static String USED_MEMORY;
	public static String FREE_MEMORY;
	public static String GAIN_MEMORY;
	public static String USEABLE_MEMORY;
	public static String ACTIVE_THREAD;
	public static String IDLE_THREAD;

	public static String ADMIN_MAILADDR;

	public static String LICENSE;
	public static String STANDARD;
	public static String TRIAL;
	public static String PERSONAL;
	public static String EXPIRES;
	public static String COPYRIGHT;

	public static String NOT_FOUND_KEYSTORE;
	public static String NOT_FOUND_TRUSTSTORE;
	public static String NOT_FOUND_DATAFOLDER;
	public static String UNDEFINED_DOMAIN;
	public static String INVALID_SSLINFO;
	public static String INVALID_NS;
	public static String INVALID_ADMIN_ADDR;
	public static String INVALID_HOME;
	public static String INVALID_DOMAIN;
	public static String APP_NAME;
	public static String LOCAL;
	public static String SMTP_HELO_DOMAIN;
	public static String SERVER;
	public static String ADMIN_TOOL;
	public static String DNS_SERVER;
	public static String PRIMARY;
	public static String SECONDLY;

	public static String HOME_URL;

	public static String DATAFOLDER;
	public static String INTERVAL;
	public static String REALTIME;

	public static String RETRY_COUNT;

	public static String KEYSTORE;
	public static String TRUSTSTORE;
	public static String MAX_SIZE;
	public static String MAX_HOP;
	public static String SESSION_TIMEOUT;
	public static String SESSION;
	public static String MAX_COPY;

	public static String POP3_ORDER;
	public static String POSITIVE;
	public static String REVERSE;
	
	public static String HTTP_BUFSIZE;
	public static String MAX_ARTICLE;
	public static String MAX_KEEPALIVE;
	public static String TIMEOUT;
	public static String BACKLOG;

	public static String MAX_THREAD;
	public static String MIN_THREAD;
	public static String MAX_IDLE;

	public static String OVER_ACCOUNT;
	public static String ADMIN_ACCOUNT;
	public static String MAIL_QUOTA;
	public static String FILE_QUOTA;
	public static String AUTO_FORWARD;
	public static String SEND_RESERVE;
	public static String AUTO_REPLY;
	public static String ML_COUNT;
	public static String INVALID_PW;
	public static String NOT_MATCH_PW;
	public static String INVALID_FWADDR;
	public static String CONFIRM_PW;
	public static String ADMIN_ACCOUNT_TIPS1;
	public static String ADMIN_ACCOUNT_TIPS2;

	public static String CGI_LEVEL;
	public static String LOW;
	public static String MIDDLE;
	public static String HIGH;
	public static String OUTBOUND;
	public static String ALLOW_OUTBOUND;
	public static String SENDER_ADDR;
	public static String FW_ADDR;
	public static String MAX_FWSIZE;
	public static String KEEP_FWMAIL;
	public static String MANAGE;
	public static String INVALID_DESTINATION;
	public static String NO_SUBJECT;
	public static String NO_BODY;
	public static String RESERVE_DATETIME;
	public static String DESTINATION;
	public static String RESERVE_LIST;

	public static String OVERFLOW;
	public static String UPLOAD;
	public static String UNUSEABLE;

	public static String NETWORK;
	public static String BASIC_AUTH;
	public static String FILE_PERMISSION_TIPS;
	public static String ADD_FILE;
	public static String CREATE_FOLDER;
	public static String PATH;
	public static String SIZE;
	public static String LAST_UPDATE;

	public static String PUBLIC;
	public static String PRIVATE;

	public static String INVALID_USER;

	public static String POST_ADDR;
	public static String MANAGER;
	public static String MEMBER_COUNT;
	public static String POST_COUNT;
	public static String POST_BROWSE;
	public static String SUBSCRIBE_UNSUBSCRIBE;
	public static String AUTO;
	public static String MANUAL;
	public static String INVALID_NAME;
	public static String NOT_SELECTED_MANAGER;
	public static String INVALID_MAILADDR;
	public static String POLICY;
	public static String ALLOW_OPEN_POST;
	public static String ALLOW_HTML_POST;
	public static String ALLOW_OPEN_BROWSE;
	public static String ALLOW_ATTACH_FILE;
	public static String REMOVE_RE;
	public static String ATTACH_NAME_NUMBER;
	public static String BEGIN_NUMBER;
	public static String REPLY_ADDR;
	public static String CONTRIBUTOR_ONLY;
	public static String DEFAULT_PERMISSION;
	public static String POST_SUBSCRIPTION;
	public static String POST;
	public static String SUBSCRIPTION;
	public static String MAIL_ADDR;
	public static String REFUSE_AUTOSUBSCRIBE;
	public static String MEMBER;
	public static String GRANT_PERMISSION;
	public static String ML_PERMISSION_TIPS;
	public static String PERMISSION;
	public static String NOT_FOUND_ML;
	public static String NOT_FOUND_MAIL;
	public static String POST_DATE;
	public static String SUBSCRIBE_SUBJECT;
	public static String SUBSCRIBE_BODY;
	public static String UNSUBSCRIBE_SUBJECT;
	public static String UNSUBSCRIBE_BODY;

	public static String INVALID_SMARTHOST;
	public static String USER_AUTH;
	public static String SMTPAUTH;
	public static String TRUSTHOST;
	public static String MEMO;
	public static String LOOPBACK;
	public static String WARNING_MAIL;
	public static String NULLSENDER;
	public static String ACCEPT_NULLSENDER;
	public static String SMARTHOST;
	public static String HOSTNAME;
	public static String SMARTHOST_SMTPAUTH;
	public static String RELAY_HOST;
	public static String AUTO_BLOCK;
	public static String DENY_HOST;

	public static String INVALID_SCANNER;
	public static String VIRUSSCAN;
	public static String SCANNER;
	public static String MAX_PROCESS;
	public static String DETECTION_MAIL;
	public static String DKIM;
	public static String SELECTOR;
	public static String PRIVATE_KEY;

	public static String RULE_PRIORITY_TIPS1;
	public static String GREETING;
	public static String GREETING_DELAY;
	public static String DNS_REVERSE_LOOKUP;
	public static String VERIFY_FQDN_IPADDR;
	public static String RULE_PRIORITY_TIPS2;

	public static String MSG_RULE;
	public static String HEADER;
	public static String KEYWORD;
	public static String CONDITIONS;
	public static String EXISTS_HEADER;
	public static String ABSENT_HEADER;
	public static String INCLUDE_KEYWORD;
	public static String EXCLUDE_KEYWORD;
	public static String MATCH_KEYWORD;
	public static String INVALID_REGEX;
	public static String ACTION;
	public static String ACTION_ALLOW;
	public static String ACTION_DENY;
	public static String ACTION_ADMIN;
	public static String PRIORITY;
	public static String UP;
	public static String DOWN;

	public static String ARCHIVING;
	public static String INDEXING;
	public static String REBUILD;

	public static String SEARCH;
	public static String SEND_DATE;
	public static String SELECT_TIPS1;
	public static String SELECT_TIPS2;
	public static String DOWNLOAD;
	public static String SCORE;

	public static String START_INDEXING;
	public static String NOT_FOUND_ACCOUNT;
	public static String CANCEL_INDEXING;
	public static String CANCEL_SEARCH;
	public static String NOFILE_INDEXONLY;
	public static String CANCEL_REMOVE;

	public static String LOG_ROTATION;
	public static String LOG_DAILY;
	public static String LOG_SIZE;
	public static String GENERATION;
	public static String LOG_LEVEL;
	public static String SHOW;

	public static String FAILOVER;
	public static String SERVER_STATUS;
	public static String CURRENT_SYSTEM;
	public static String STANDBY_SYSTEM;
	public static String KIRIUM_SERVICE;
	public static String ADAPTER;
	public static String VIRTUAL_IPADDR;
	public static String SUBNETMASK;
	public static String PEER_SERVER;
	public static String SYNC_SESSION;
	public static String HEARTBEAT;
	public static String RECV_TIMEOUT;
	public static String INVALID_PEER;
	public static String INVALID_VIRTUAL_IPADDR;
	public static String INVALID_SUBNET_MASK;

	public static String SERVICE_DESC;
	public static String REGISTER;
	public static String UNREGISTER;
	public static String CONFIRM_UNREGISTER;
	public static String WIN_SERVICE;
	public static String JVM_OPTION;
	public static String WIN_SERVICE_TIPS1;
	public static String WIN_SERVICE_TIPS2;

	public static String COMPLETE_MSG1;
	public static String COMPLETE_MSG2;
	public static String WARNING_MSG;
	public static String ERROR_MSG1;
	public static String ERROR_MSG2;
	public static String TIMEOUT_MSG1;
	/**
	 * init assigns this last field just before it clears the map. A line added for a new field
	 * must come before that clear, because a remove after it would always return null.
	 */
	public static String TIMEOUT_MSG2;

	/**
	 * リソースを初期化します。
	 */
	public synchronized static final void init() {
		// init is synchronized on the class, so concurrent callers load one after another rather
		// than interleaving their field writes; code that only reads the fields does not take this
		// lock. The leading slash makes getResource resolve from the classpath root instead of
		// relative to the package of Label. baseName names no file by itself, since the language
		// suffix and extension are appended below.
		final String baseName = "/jp/co/bravabex/kirium/admin/res/strings";
		// The language-specific file is tried first: with a language code of "en" the lookup is
		// /jp/co/bravabex/kirium/admin/res/strings_en.xml. Kirium.LANG_CODE is read at the moment
		// init runs, so its value at that time chooses the file.
		URL url = Label.class.getResource(baseName + "_" + Kirium.LANG_CODE + ".xml");
		if(url == null) {
			// Falls back to the suffix-less base file when none exists for the current language,
			// so a missing translation yields the default strings rather than an error.
			url = Label.class.getResource(baseName + ".xml");
		}
		if(url == null) {
			// Reached only when neither file exists. This unchecked exception leaves init before
			// any field is touched, and its message names the base file even though the language
			// file was looked for as well.
			throw new MissingResourceException("Cannot find " + baseName + ".xml", "", "");
		}
		// Stays null if opening or parsing fails. The check further down relies on this to leave
		// every field at the value it had before this call.
		Document document = null;
		try {
			final URLConnection connection = url.openConnection();
			if(connection != null) {
				// Turns off the connection's use of cached data, so each init reads the resource
				// itself instead of a copy kept from an earlier call.
				connection.setUseCaches(false);
				final InputStream in = connection.getInputStream();
				if(in != null) {
					final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					final DocumentBuilder builder = factory.newDocumentBuilder();
					// parse reads the whole stream into an in-memory DOM tree before it returns,
					// which is why the stream can be closed on the next line.
					document = builder.parse(in);
					in.close();
				}
			}
		}
		catch(Throwable t) {
			// Any failure while opening or parsing, such as malformed XML or an I/O error, is only
			// printed to standard error and swallowed. init then returns normally with document
			// still null, and no field changes.
			t.printStackTrace();
		}
		// XMLを読み込めたらフィールドを設定
		if(document != null) {
			// The document's first child is taken as the container of the entries, so each entry
			// must sit directly under it; deeper nesting is not searched.
			final Node resourcesNode = document.getFirstChild();
			final NodeList nodeList = resourcesNode.getChildNodes();
			// The capacity of 256 is only a sizing hint. The map grows as needed if the file holds
			// more entries.
			final HashMap<String, String> map = new HashMap<String, String>(256);
			// The child list also contains whitespace text and comment nodes between entries; the
			// element-type check below skips them.
			for(int i = 0;i < nodeList.getLength();i ++) {
				final Node node = nodeList.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					// An element without a name attribute gives a null key, which HashMap accepts.
					// No field ever removes that key, so its value is dropped by the final clear.
					// When two elements share a name, put overwrites the earlier one, so the later
					// element in the file wins.
					final String name = getAttribute(node, "name");
					// The value comes from the element's first child only. An empty element gives
					// null, so its field ends up null just as if the key were missing.
					final String value = getValue(node);
					map.put(name, value);
				}
			}
			// Each field takes its value with remove rather than get, so every key a field
			// consumes leaves the map. A key that is absent returns null and sets the field to
			// null, which overwrites any value left by an earlier successful init.
			AD001 = map.remove("AD001");
			AD002 = map.remove("AD002");
			AD003 = map.remove("AD003");
			AD004 = map.remove("AD004");
			AD005 = map.remove("AD005");
			APPLY = map.remove("APPLY");
			CREATE = map.remove("CREATE");
			ADD = map.remove("ADD");
			EDIT = map.remove("EDIT");
			BATCH = map.remove("BATCH");
			REMOVE = map.remove("REMOVE");
			CONFIRM_REMOVE = map.remove("CONFIRM_REMOVE");
			RESET = map.remove("RESET");
			BACK = map.remove("BACK");
			DEFAULT = map.remove("DEFAULT");
			DOMAIN = map.remove("DOMAIN");
			IP_ADDR = map.remove("IP_ADDR");
			ENABLED = map.remove("ENABLED");
			PORT = map.remove("PORT");
			OTHER = map.remove("OTHER");
			ALL = map.remove("ALL");
			USER = map.remove("USER");
			PASSWORD = map.remove("PASSWORD");
			ERROR = map.remove("ERROR");
			YEAR = map.remove("YEAR");
			MONTH = map.remove("MONTH");
			DATE = map.remove("DATE");
			DAYOFWEEK = map.remove("DAYOFWEEK");
			HOUR = map.remove("HOUR");
			MINUTES = map.remove("MINUTES");
			SECONDS = map.remove("SECONDS");
			SUNDAY = map.remove("SUNDAY");
			MONDAY = map.remove("MONDAY");
			TUESDAY = map.remove("TUESDAY");
			WEDNESDAY = map.remove("WEDNESDAY");
			THURSDAY = map.remove("THURSDAY");
			FRIDAY = map.remove("FRIDAY");
			SATURDAY = map.remove("SATURDAY");
			NAME = map.remove("NAME");
			SUBJECT = map.remove("SUBJECT");
			BODY = map.remove("BODY");
			INVALID_ACCOUNT = map.remove("INVALID_ACCOUNT");
			SPECIFY = map.remove("SPECIFY");
			DAILY = map.remove("DAILY");
			WEEKLY = map.remove("WEEKLY");
			MONTHLY = map.remove("MONTHLY");
			YEARLY = map.remove("YEARLY");
			PREV = map.remove("PREV");
			NEXT = map.remove("NEXT");
			FROM = map.remove("FROM");
			TO = map.remove("TO");
			FILE = map.remove("FILE");
			ASK = map.remove("ASK");
			BATCH_TIPS1 = map.remove("BATCH_TIPS1");
			BATCH_TIPS2 = map.remove("BATCH_TIPS2");
			LOGIN = map.remove("LOGIN");
			HOME = map.remove("HOME");
			CONFIG = map.remove("CONFIG");
			ACCOUNT = map.remove("ACCOUNT");
			CONTENTS = map.remove("CONTENTS");
			ML = map.remove("ML");
			SECURITY = map.remove("SECURITY");
			SPAM = map.remove("SPAM");
			ARCHIVE = map.remove("ARCHIVE");
			LOG = map.remove("LOG");
			CLUSTER = map.remove("CLUSTER");
			SERVICE = map.remove("SERVICE");
			MANUALDOCS = map.remove("MANUALDOCS");
			LOGOUT = map.remove("LOGOUT");
			VERSION = map.remove("VERSION");
			PROCESSER = map.remove("PROCESSER");
			USED_MEMORY = map.remove("USED_MEMORY");
			FREE_MEMORY = map.remove("FREE_MEMORY");
			GAIN_MEMORY = map.remove("GAIN_MEMORY");
			USEABLE_MEMORY = map.remove("USEABLE_MEMORY");
			ACTIVE_THREAD = map.remove("ACTIVE_THREAD");
			IDLE_THREAD = map.remove("IDLE_THREAD");
			ADMIN_MAILADDR = map.remove("ADMIN_MAILADDR");
			LICENSE = map.remove("LICENSE");
			STANDARD = map.remove("STANDARD");
			TRIAL = map.remove("TRIAL");
			PERSONAL = map.remove("PERSONAL");
			EXPIRES = map.remove("EXPIRES");
			COPYRIGHT = map.remove("COPYRIGHT");
			NOT_FOUND_KEYSTORE = map.remove("NOT_FOUND_KEYSTORE");
			NOT_FOUND_TRUSTSTORE = map.remove("NOT_FOUND_TRUSTSTORE");
			NOT_FOUND_DATAFOLDER = map.remove("NOT_FOUND_DATAFOLDER");
			UNDEFINED_DOMAIN = map.remove("UNDEFINED_DOMAIN");
			INVALID_SSLINFO = map.remove("INVALID_SSLINFO");
			INVALID_NS = map.remove("INVALID_NS");
			INVALID_ADMIN_ADDR = map.remove("INVALID_ADMIN_ADDR");
			INVALID_HOME = map.remove("INVALID_HOME");
			INVALID_DOMAIN = map.remove("INVALID_DOMAIN");
			APP_NAME = map.remove("APP_NAME");
			LOCAL = map.remove("LOCAL");
			SMTP_HELO_DOMAIN = map.remove("SMTP_HELO_DOMAIN");
			SERVER = map.remove("SERVER");
			ADMIN_TOOL = map.remove("ADMIN_TOOL");
			DNS_SERVER = map.remove("DNS_SERVER");
			PRIMARY = map.remove("PRIMARY");
			SECONDLY = map.remove("SECONDLY");
			HOME_URL = map.remove("HOME_URL");
			DATAFOLDER = map.remove("DATAFOLDER");
			INTERVAL = map.remove("INTERVAL");
			REALTIME = map.remove("REALTIME");
			RETRY_COUNT = map.remove("RETRY_COUNT");
			KEYSTORE = map.remove("KEYSTORE");
			TRUSTSTORE = map.remove("TRUSTSTORE");
			MAX_SIZE = map.remove("MAX_SIZE");
			MAX_HOP = map.remove("MAX_HOP");
			SESSION_TIMEOUT = map.remove("SESSION_TIMEOUT");
			SESSION = map.remove("SESSION");
			MAX_COPY = map.remove("MAX_COPY");
			POP3_ORDER = map.remove("POP3_ORDER");
			POSITIVE = map.remove("POSITIVE");
			REVERSE = map.remove("REVERSE");
			HTTP_BUFSIZE = map.remove("HTTP_BUFSIZE");
			MAX_ARTICLE = map.remove("MAX_ARTICLE");
			MAX_KEEPALIVE = map.remove("MAX_KEEPALIVE");
			TIMEOUT = map.remove("TIMEOUT");
			BACKLOG = map.remove("BACKLOG");
			MAX_THREAD = map.remove("MAX_THREAD");
			MIN_THREAD = map.remove("MIN_THREAD");
			MAX_IDLE = map.remove("MAX_IDLE");
			OVER_ACCOUNT = map.remove("OVER_ACCOUNT");
			ADMIN_ACCOUNT = map.remove("ADMIN_ACCOUNT");
			MAIL_QUOTA = map.remove("MAIL_QUOTA");
			FILE_QUOTA = map.remove("FILE_QUOTA");
			AUTO_FORWARD = map.remove("AUTO_FORWARD");
			SEND_RESERVE = map.remove("SEND_RESERVE");
			AUTO_REPLY = map.remove("AUTO_REPLY");
			ML_COUNT = map.remove("ML_COUNT");
			INVALID_PW = map.remove("INVALID_PW");
			NOT_MATCH_PW = map.remove("NOT_MATCH_PW");
			INVALID_FWADDR = map.remove("INVALID_FWADDR");
			CONFIRM_PW = map.remove("CONFIRM_PW");
			ADMIN_ACCOUNT_TIPS1 = map.remove("ADMIN_ACCOUNT_TIPS1");
			ADMIN_ACCOUNT_TIPS2 = map.remove("ADMIN_ACCOUNT_TIPS2");
			CGI_LEVEL = map.remove("CGI_LEVEL");
			LOW = map.remove("LOW");
			MIDDLE = map.remove("MIDDLE");
			HIGH = map.remove("HIGH");
			OUTBOUND = map.remove("OUTBOUND");
			ALLOW_OUTBOUND = map.remove("ALLOW_OUTBOUND");
			SENDER_ADDR = map.remove("SENDER_ADDR");
			FW_ADDR = map.remove("FW_ADDR");
			MAX_FWSIZE = map.remove("MAX_FWSIZE");
			KEEP_FWMAIL = map.remove("KEEP_FWMAIL");
			MANAGE = map.remove("MANAGE");
			INVALID_DESTINATION = map.remove("INVALID_DESTINATION");
			NO_SUBJECT = map.remove("NO_SUBJECT");
			NO_BODY = map.remove("NO_BODY");
			RESERVE_DATETIME = map.remove("RESERVE_DATETIME");
			DESTINATION = map.remove("DESTINATION");
			RESERVE_LIST = map.remove("RESERVE_LIST");
			OVERFLOW = map.remove("OVERFLOW");
			UPLOAD = map.remove("UPLOAD");
			UNUSEABLE = map.remove("UNUSEABLE");
			NETWORK = map.remove("NETWORK");
			BASIC_AUTH = map.remove("BASIC_AUTH");
			FILE_PERMISSION_TIPS = map.remove("FILE_PERMISSION_TIPS");
			ADD_FILE = map.remove("ADD_FILE");
			CREATE_FOLDER = map.remove("CREATE_FOLDER");
			PATH = map.remove("PATH");
			SIZE = map.remove("SIZE");
			LAST_UPDATE = map.remove("LAST_UPDATE");
			PUBLIC = map.remove("PUBLIC");
			PRIVATE = map.remove("PRIVATE");
			INVALID_USER = map.remove("INVALID_USER");
			POST_ADDR = map.remove("POST_ADDR");
			MANAGER = map.remove("MANAGER");
			MEMBER_COUNT = map.remove("MEMBER_COUNT");
			POST_COUNT = map.remove("POST_COUNT");
			POST_BROWSE = map.remove("POST_BROWSE");
			SUBSCRIBE_UNSUBSCRIBE = map.remove("SUBSCRIBE_UNSUBSCRIBE");
			AUTO = map.remove("AUTO");
			MANUAL = map.remove("MANUAL");
			INVALID_NAME = map.remove("INVALID_NAME");
			NOT_SELECTED_MANAGER = map.remove("NOT_SELECTED_MANAGER");
			INVALID_MAILADDR = map.remove("INVALID_MAILADDR");
			POLICY = map.remove("POLICY");
			ALLOW_OPEN_POST = map.remove("ALLOW_OPEN_POST");
			ALLOW_HTML_POST = map.remove("ALLOW_HTML_POST");
			ALLOW_OPEN_BROWSE = map.remove("ALLOW_OPEN_BROWSE");
			ALLOW_ATTACH_FILE = map.remove("ALLOW_ATTACH_FILE");
			REMOVE_RE = map.remove("REMOVE_RE");
			ATTACH_NAME_NUMBER = map.remove("ATTACH_NAME_NUMBER");
			BEGIN_NUMBER = map.remove("BEGIN_NUMBER");
			REPLY_ADDR = map.remove("REPLY_ADDR");
			CONTRIBUTOR_ONLY = map.remove("CONTRIBUTOR_ONLY");
			DEFAULT_PERMISSION = map.remove("DEFAULT_PERMISSION");
			POST_SUBSCRIPTION = map.remove("POST_SUBSCRIPTION");
			POST = map.remove("POST");
			SUBSCRIPTION = map.remove("SUBSCRIPTION");
			MAIL_ADDR = map.remove("MAIL_ADDR");
			REFUSE_AUTOSUBSCRIBE = map.remove("REFUSE_AUTOSUBSCRIBE");
			MEMBER = map.remove("MEMBER");
			GRANT_PERMISSION = map.remove("GRANT_PERMISSION");
			ML_PERMISSION_TIPS = map.remove("ML_PERMISSION_TIPS");
			PERMISSION = map.remove("PERMISSION");
			NOT_FOUND_ML = map.remove("NOT_FOUND_ML");
			NOT_FOUND_MAIL = map.remove("NOT_FOUND_MAIL");
			POST_DATE = map.remove("POST_DATE");
			SUBSCRIBE_SUBJECT = map.remove("SUBSCRIBE_SUBJECT");
			SUBSCRIBE_BODY = map.remove("SUBSCRIBE_BODY");
			UNSUBSCRIBE_SUBJECT = map.remove("UNSUBSCRIBE_SUBJECT");
			UNSUBSCRIBE_BODY = map.remove("UNSUBSCRIBE_BODY");
			INVALID_SMARTHOST = map.remove("INVALID_SMARTHOST");
			USER_AUTH = map.remove("USER_AUTH");
			SMTPAUTH = map.remove("SMTPAUTH");
			TRUSTHOST = map.remove("TRUSTHOST");
			MEMO = map.remove("MEMO");
			LOOPBACK = map.remove("LOOPBACK");
			WARNING_MAIL = map.remove("WARNING_MAIL");
			NULLSENDER = map.remove("NULLSENDER");
			ACCEPT_NULLSENDER = map.remove("ACCEPT_NULLSENDER");
			SMARTHOST = map.remove("SMARTHOST");
			HOSTNAME = map.remove("HOSTNAME");
			SMARTHOST_SMTPAUTH = map.remove("SMARTHOST_SMTPAUTH");
			RELAY_HOST = map.remove("RELAY_HOST");
			AUTO_BLOCK = map.remove("AUTO_BLOCK");
			DENY_HOST = map.remove("DENY_HOST");
			INVALID_SCANNER = map.remove("INVALID_SCANNER");
			VIRUSSCAN = map.remove("VIRUSSCAN");
			SCANNER = map.remove("SCANNER");
			MAX_PROCESS = map.remove("MAX_PROCESS");
			DETECTION_MAIL = map.remove("DETECTION_MAIL");
			DKIM = map.remove("DKIM");
			SELECTOR = map.remove("SELECTOR");
			PRIVATE_KEY = map.remove("PRIVATE_KEY");
			RULE_PRIORITY_TIPS1 = map.remove("RULE_PRIORITY_TIPS1");
			GREETING = map.remove("GREETING");
			GREETING_DELAY = map.remove("GREETING_DELAY");
			DNS_REVERSE_LOOKUP = map.remove("DNS_REVERSE_LOOKUP");
			VERIFY_FQDN_IPADDR = map.remove("VERIFY_FQDN_IPADDR");
			RULE_PRIORITY_TIPS2 = map.remove("RULE_PRIORITY_TIPS2");
			MSG_RULE = map.remove("MSG_RULE");
			HEADER = map.remove("HEADER");
			KEYWORD = map.remove("KEYWORD");
			CONDITIONS = map.remove("CONDITIONS");
			EXISTS_HEADER = map.remove("EXISTS_HEADER");
			ABSENT_HEADER = map.remove("ABSENT_HEADER");
			INCLUDE_KEYWORD = map.remove("INCLUDE_KEYWORD");
			EXCLUDE_KEYWORD = map.remove("EXCLUDE_KEYWORD");
			MATCH_KEYWORD = map.remove("MATCH_KEYWORD");
			INVALID_REGEX = map.remove("INVALID_REGEX");
			ACTION = map.remove("ACTION");
			ACTION_ALLOW = map.remove("ACTION_ALLOW");
			ACTION_DENY = map.remove("ACTION_DENY");
			ACTION_ADMIN = map.remove("ACTION_ADMIN");
			PRIORITY = map.remove("PRIORITY");
			UP = map.remove("UP");
			DOWN = map.remove("DOWN");
			ARCHIVING = map.remove("ARCHIVING");
			INDEXING = map.remove("INDEXING");
			REBUILD = map.remove("REBUILD");
			SEARCH = map.remove("SEARCH");
			SEND_DATE = map.remove("SEND_DATE");
			SELECT_TIPS1 = map.remove("SELECT_TIPS1");
			SELECT_TIPS2 = map.remove("SELECT_TIPS2");
			DOWNLOAD = map.remove("DOWNLOAD");
			SCORE = map.remove("SCORE");
			START_INDEXING = map.remove("START_INDEXING");
			NOT_FOUND_ACCOUNT = map.remove("NOT_FOUND_ACCOUNT");
			CANCEL_INDEXING = map.remove("CANCEL_INDEXING");
			CANCEL_SEARCH = map.remove("CANCEL_SEARCH");
			NOFILE_INDEXONLY = map.remove("NOFILE_INDEXONLY");
			CANCEL_REMOVE = map.remove("CANCEL_REMOVE");
			LOG_ROTATION = map.remove("LOG_ROTATION");
			LOG_DAILY = map.remove("LOG_DAILY");
			LOG_SIZE = map.remove("LOG_SIZE");
			GENERATION = map.remove("GENERATION");
			LOG_LEVEL = map.remove("LOG_LEVEL");
			SHOW = map.remove("SHOW");
			FAILOVER = map.remove("FAILOVER");
			SERVER_STATUS = map.remove("SERVER_STATUS");
			CURRENT_SYSTEM = map.remove("CURRENT_SYSTEM");
			STANDBY_SYSTEM = map.remove("STANDBY_SYSTEM");
			KIRIUM_SERVICE = map.remove("KIRIUM_SERVICE");
			ADAPTER = map.remove("ADAPTER");
			VIRTUAL_IPADDR = map.remove("VIRTUAL_IPADDR");
			SUBNETMASK = map.remove("SUBNETMASK");
			PEER_SERVER = map.remove("PEER_SERVER");
			SYNC_SESSION = map.remove("SYNC_SESSION");
			HEARTBEAT = map.remove("HEARTBEAT");
			RECV_TIMEOUT = map.remove("RECV_TIMEOUT");
			INVALID_PEER = map.remove("INVALID_PEER");
			INVALID_VIRTUAL_IPADDR = map.remove("INVALID_VIRTUAL_IPADDR");
			INVALID_SUBNET_MASK = map.remove("INVALID_SUBNET_MASK");
			SERVICE_DESC = map.remove("SERVICE_DESC");
			REGISTER = map.remove("REGISTER");
			UNREGISTER = map.remove("UNREGISTER");
			CONFIRM_UNREGISTER = map.remove("CONFIRM_UNREGISTER");
			WIN_SERVICE = map.remove("WIN_SERVICE");
			JVM_OPTION = map.remove("JVM_OPTION");
			WIN_SERVICE_TIPS1 = map.remove("WIN_SERVICE_TIPS1");
			WIN_SERVICE_TIPS2 = map.remove("WIN_SERVICE_TIPS2");
			COMPLETE_MSG1 = map.remove("COMPLETE_MSG1");
			COMPLETE_MSG2 = map.remove("COMPLETE_MSG2");
			WARNING_MSG = map.remove("WARNING_MSG");
			ERROR_MSG1 = map.remove("ERROR_MSG1");
			ERROR_MSG2 = map.remove("ERROR_MSG2");
			TIMEOUT_MSG1 = map.remove("TIMEOUT_MSG1");
			TIMEOUT_MSG2 = map.remove("TIMEOUT_MSG2");
			// Drops whatever no field consumed, such as unknown names or a null key, so no entry
			// from the file outlives this call.
			map.clear();
		}
	}

	/**
	 * 指定されたElementノードから値を取得します。
	 * @param node Elementノード
	 * @return 値
	 */
	private static final String getValue(Node node) {
		// A null node yields null instead of an exception.
		if(node == null) {
			return null;
		}
		// Only the first child is read. For <e>Save</e> the result is "Save". When the text is
		// split across several children, for example by a comment or a CDATA section, only the
		// first piece is returned. A first child that is an element returns null, because DOM
		// gives element nodes no node value.
		Node text = node.getFirstChild();
		if(text == null) {
			return null;
		}
		// The text is returned as stored, so whitespace and line breaks inside the element are
		// kept in the field that receives it.
		return text.getNodeValue();
	}

	/**
	 * 指定されたElementノードから属性値を取得します。
	 * @param node Elementノード
	 * @param name 属性名
	 * @return 属性値
	 */
	private static final String getAttribute(Node node, String name) {
		// Either argument being null yields null instead of a lookup.
		if(node == null || name == null) {
			return null;
		}
		// getAttributes returns null for node types that cannot carry attributes, such as text
		// nodes. init passes only element nodes, so there this check does not trigger.
		NamedNodeMap attrMap = node.getAttributes();
		if(attrMap == null) {
			return null;
		}
		// getNamedItem matches the exact attribute name and returns null when the element lacks
		// it, which becomes a null map key in init.
		Node attribute = attrMap.getNamedItem(name);
		if(attribute == null) {
			return null;
		}
		// For an attribute node, the node value is the attribute's text: name="APPLY" yields
		// "APPLY", which init uses as the map key for the APPLY field.
		return attribute.getNodeValue();
	}
}
