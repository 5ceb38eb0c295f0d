/*
 * Loads mail accounts from the kirium.user XML file in the configuration directory into per-domain
 * maps inherited from DomainContext, and writes them back out with store. A built-in administrator
 * account is always added first. An instance built from a configuration directory holds the data
 * and has permLevel -1. An instance built from another UserContext and a level holds no data. Its
 * public operations run KiriumConfig.checkLevelPermission with that level and then forward to the
 * wrapped instance. Adding or removing a non-admin user also creates or deletes that user's mail
 * and docs directories through ServerInfo.
 */
package jp.co.bravabex.kirium;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.util.IgnoreCaseMap;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/******************************************************************************/

/**
 * メールアカウントに関するクラス。このクラスが扱うメールアカウントは
 * e-mail@domainという形式のものであり、"administrator"だけは例外的にドメイン
 * のないアカウントとして扱う。
 * <p>
 * 実際にはkirium.userファイルからアカウントを読み取る。
 * <p>
 * このクラスがSecurityExceptionを投げるのは、このクラスを使うスレッドに
 * ユーザ操作に対する十分な権限がない場合である。
 */

public final class UserContext
	extends DomainContext
{
/******************************************************************************/

/** 管理者アカウント */

	public static final String ADMINISTRATOR = "administrator";

/** 迷惑メール用アカウント */

	public static final String SPAM = "spam";

/** プラグイン用アカウント */

	public static final String PLUGIN = "plugin";

/** MAILER-DAEMONアカウント */

	public static final String MAILER_DAEMON = "MAILER-DAEMON";

/** デフォルトのメールアカウントの使用可能なすべてのサイズ */

	public static final int DEFAULT_MAILQUOTA
		= 3;

/** デフォルトのファイルアカウントの使用可能な全てのサイズ */

	public static final int DEFAULT_FILEQUOTA
		= 0;

/** デフォルトの最大転送サイズ */

	public static final int DEFAULT_MAX_FORWARDSIZE
		= 10000;

/******************************************************************************/
/* String */

	private static final String KIRIUM = "kirium";
	/**
	 * These names are both the elements and attributes the constructor reads and the ones store
	 * writes, so changing one changes the file format and stops existing kirium.user files from
	 * loading that field.
	 */
	private static final String USER = "user";
	private static final String ACCOUNT = "account";
	private static final String DOMAIN = "domain";
	private static final String NAME = "name";
	private static final String PASSWORD = "password";
	private static final String AUTH = "auth";
	private static final String LEVEL = "level";
	private static final String EXECUTE = "execute";
	private static final String QUOTA = "quota";
	private static final String MAIL = "mail";
	private static final String FILE = "file";
	private static final String OUTBOUND = "outbound";
	private static final String FORWARD = "forward";
	private static final String ENABLED = "enabled";
	private static final String COUNT = "count";
	private static final String KEEP = "keep";
	private static final String TASK = "task";
	private static final String REPLY = "reply";
	private static final String SIZE = "size";
	private static final String MAXSIZE = "maxSize";
	private static final String DKIM = "dkim";
	private static final String SELECTOR = "selector";
	private static final String PRIVATEKEY = "privateKey";
	private static final String LASTINDEXEDTIME = "lastIndexedTime";

/******************************************************************************/

	private Password pw;
	/**
	 * Set only by the file-reading constructor; store writes this file and uses it plus "~" as a
	 * temporary backup.
	 */
	private File xmlFile;
	private ServerInfo serverInfo;

	/**
	 * Wrapped instance that every call is forwarded to; null in the data-holding instance.
	 */
	private UserContext userContext;
	/**
	 * -1 marks the data-holding instance; any other value makes each operation check permission at
	 * this level and then delegate to userContext.
	 */
	private int permLevel = -1;

/******************************************************************************/

/**
 * {Kirium.CONFDIR}/kirium.userを読み込んでユーザコンテクストを初期化する。
 *
 * @param	confDir	設定ディレクトリ
 * @throws	IOException
 * @throws	ParserConfigurationException
 * @throws	SecurityException
 * @throws	TransformerConfigurationException
 */

	public UserContext(File confDir)
		throws IOException, ParserConfigurationException, SecurityException,
			       TransformerConfigurationException
	{
		// The parent loads the domain data first; the password converter and server info used
		// below are taken from it.
		super(confDir);

		// アクセス権のチェック

		KiriumConfig.checkPermission();

		// Password converter used to encode the administrator's password below and, in verify, to
		// decode stored passwords for plain-text comparison.
		pw = super.getPassword();
		serverInfo = super.getServerInfo();

		// These are declared once, outside the loop, and reset to null at the start of each user
		// element, so a missing child element leaves its value null.
		String account = null, domain = null, password = null;
		String userName = null, mailQuota = null, fileQuota = null;
		String execute = null, userLevel = null, outboundEnabled = null;
		String forwardEnabled = null, forwardCount = null;
		String isKeepForwardMail = null, maxForwardSize = null, taskCount = null;
		String replyEnabled = null, replySize = null;
		String selector = null, privateKey = null, lastIndexedTime = null;

		// 管理者ユーザーの追加

		UserInfo adminInfo = new UserInfo(ADMINISTRATOR,
					ADMINISTRATOR, pw.conv(ADMINISTRATOR), serverInfo);
		// The administrator is registered before the file is read, so it exists even when the file
		// is missing or has the wrong root; its stored password is pw.conv of the name itself.
		addUser(adminInfo);

		// The path is fixed as <confDir>/kirium.user; store later writes to the same path.
		xmlFile = new File(confDir + File.separator + "kirium.user");

		XMLDocument xml = new XMLDocument();
		Document document = xml.read(xmlFile);
		// An unreadable file leaves only the administrator and returns early, which also skips the
		// CGI grant at the end of the constructor.
		if (document == null) {
			return;
		}
		// The first child of the document is taken as the root and must be named "kirium";
		// otherwise an error is logged and no users are loaded.
		Node rootNode = document.getFirstChild();
		String name = rootNode.getNodeName();
		if (!name.equals(KIRIUM)) {
			Kirium.error("UserContext#UserContext: kirium.user is invalid");
			return;
		}

		// Only element children named "user" become accounts; whitespace text nodes and other
		// elements are passed over by the type and name checks.
		NodeList userNodeList = rootNode.getChildNodes();
		for (int i = 0; i < userNodeList.getLength(); ++i) {
			Node userNode = userNodeList.item(i);
			if (userNode.getNodeType() == Node.ELEMENT_NODE) {
				name = userNode.getNodeName();
				if (name.equals(USER)) {
					// Clearing every field per user keeps a value from a previous entry from
					// leaking into an entry that omits that element.
					account = domain = password = userName = mailQuota = fileQuota = null;
					execute = userLevel = outboundEnabled = forwardEnabled = forwardCount = null;
					isKeepForwardMail = maxForwardSize = taskCount = replyEnabled = replySize = null;
					selector = privateKey = lastIndexedTime = null;
					NodeList nodeList = userNode.getChildNodes();
					// Within one user, a repeated element overwrites the earlier value and unknown
					// element names are ignored.
					for (int j = 0; j < nodeList.getLength(); ++j) {
						Node node = nodeList.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							name = node.getNodeName();
							if (name.equals(ACCOUNT)) {
								account = xml.getValue(node);
							} else if (name.equals(DOMAIN)) {
								domain = xml.getValue(node);
							} else if (name.equals(PASSWORD)) {
								password = xml.getValue(node);
							} else if (name.equals(NAME)) {
								userName = xml.getValue(node);
							} else if (name.equals(AUTH)) {
								// account, domain, password, name and lastIndexedTime are read as
								// element text, while auth, quota, outbound, forward, task, reply
								// and dkim carry their values as attributes.
								execute = xml.getAttribute(node, EXECUTE);
								userLevel = xml.getAttribute(node, LEVEL);
							} else if (name.equals(QUOTA)) {
								mailQuota = xml.getAttribute(node, MAIL);
								fileQuota = xml.getAttribute(node, FILE);
							} else if (name.equals(OUTBOUND)) {
								outboundEnabled = xml.getAttribute(node, ENABLED);
							} else if (name.equals(FORWARD)) {
								forwardEnabled = xml.getAttribute(node, ENABLED);
								forwardCount = xml.getAttribute(node, COUNT);
								isKeepForwardMail = xml.getAttribute(node, KEEP);
								maxForwardSize = xml.getAttribute(node, MAXSIZE);
							} else if (name.equals(TASK)) {
								taskCount = xml.getAttribute(node, COUNT);
							} else if (name.equals(REPLY)) {
								replyEnabled = xml.getAttribute(node, ENABLED);
								replySize = xml.getAttribute(node, SIZE);
							} else if (name.equals(DKIM)) {
								selector = xml.getAttribute(node, SELECTOR);
								privateKey = xml.getAttribute(node, PRIVATEKEY);
							} else if (name.equals(LASTINDEXEDTIME)) {
								lastIndexedTime = xml.getValue(node);
							}
						}
					}
					// An entry missing any of account, domain or password is dropped silently;
					// every other field may stay null and is handed as is to the String setters.
					if (account == null || domain == null || password == null) {
						continue;
					}

					// The password is stored exactly as it appears in the file, with no pw.conv,
					// so the file must hold the converted form that verify compares against or
					// decodes.
					UserInfo userInfo = new UserInfo(account, domain, password, serverInfo);

					// ユーザ名を設定

					userInfo.setName(userName);
					// CGIの実行権限を設定
					userInfo.setCGIExecutable(execute);
					userInfo.setLevel(userLevel);
					// 容量制限を設定
					userInfo.setMailQuota(mailQuota);
					userInfo.setFileQuota(fileQuota);
					// アウトバウンド設定を設定
					userInfo.setOutbound(outboundEnabled);
					// 転送設定を設定
					userInfo.setForward(forwardEnabled);
					userInfo.setMaxForwardSize(maxForwardSize);
					userInfo.setForwardCount(forwardCount);
					userInfo.setKeepForwardMail(isKeepForwardMail);

					// タスク設定
					userInfo.setTaskCount(taskCount);

					// 自動応答設定
					userInfo.setAutoReply(replyEnabled);
					userInfo.setReplyMessageSize(replySize);

					// DKIM設定
					userInfo.setSelector(selector);
					userInfo.setPrivateKey(privateKey);

					// メール最終インデックス時間
					userInfo.setLastIndexedTimeMillis(lastIndexedTime);

					// permLevel is -1 here, so this takes the direct path: a map insert plus
					// directory creation for non-admin users.
					addUser(userInfo);
				}
			}
		}

		// CGI実行権は必ず付ける

		adminInfo.setCGIExecutable(true);
	}

/******************************************************************************/

/**
 * ユーザコンテクストを格納する。
 *
 * @param	userContext	ユーザコンテクスト
 * @param	level		レベル
 */

	public UserContext(UserContext userContext, int level) {
		// A delegating wrapper: no file is read and all data stays in the passed instance.
		super(level);
		this.userContext = userContext;
		this.permLevel = level;
	}

/******************************************************************************/

/**
 * kirium.userにXML形式でユーザ情報を保存する。
 *
 * @throws	IOException
 * @throws	ParserConfigurationException
 * @throws	TransformerException
 */

	public final synchronized void store()
		throws IOException, ParserConfigurationException, TransformerException
	{
		// アクセス権のチェック

		if (permLevel != -1) {
			// The permission check happens before forwarding, so a failed check throws
			// SecurityException and nothing is written.
			KiriumConfig.checkLevelPermission("Ustore", "do", permLevel);
			userContext.store();
			return;
		}

		// 書き出し

		XMLDocument xml = new XMLDocument();
		Document document = xml.newDocument();
		Element rootNode = document.createElement(KIRIUM);

		// "administrator" is appended so the account kept under that domain name is written along
		// with the real domains.
		ArrayList<String> domainNameList = getDomainNameList();
		domainNameList.add(ADMINISTRATOR);

		for (int i = 0; i < domainNameList.size(); ++i) {
			String domain = domainNameList.get(i);
			String[] accounts = listAccounts(domain);
			for (int j = 0; j < accounts.length; ++j) {
				UserInfo userInfo = getUserInfo(accounts[j], domain);
				Element userNode = document.createElement(USER);
				Element accountNode = document.createElement(ACCOUNT);
				Text accountText = document.createTextNode(accounts[j]);
				accountNode.appendChild(accountText);
				userNode.appendChild(accountNode);

				Element domainNode = document.createElement(DOMAIN);
				Text domainText = document.createTextNode(domain);
				domainNode.appendChild(domainText);
				userNode.appendChild(domainNode);

				// A null password or name is written as an empty string, so on reload the password
				// element is present and the entry is not dropped.
				String password = userInfo.getPassword();
				if (password == null) {
					password = "";
				}
				Element passwordNode = document.createElement(PASSWORD);
				Text passwordText = document.createTextNode(password);
				passwordNode.appendChild(passwordText);
				userNode.appendChild(passwordNode);

				String name = userInfo.getName();
				if (name == null) {
					name = "";
				}
				Element nameNode = document.createElement(NAME);
				Text nameText = document.createTextNode(name);
				nameNode.appendChild(nameText);
				userNode.appendChild(nameNode);

				// CGI実行権の保存

				boolean isCGIExecutable = userInfo.isCGIExecutable();
				Element authNode = document.createElement(AUTH);
				// Booleans and numbers are written with toString into the same attributes the
				// constructor reads back, for example execute="true" level="3".
				authNode.setAttribute(EXECUTE, Boolean.toString(isCGIExecutable));
				int userLevel = userInfo.getLevel();
				authNode.setAttribute(LEVEL, Integer.toString(userLevel));
				userNode.appendChild(authNode);

				// 容量制限の保存

				int mailQuota = userInfo.getMailQuota();
				int fileQuota = userInfo.getFileQuota();
				Element quotaNode = document.createElement(QUOTA);
				quotaNode.setAttribute(MAIL, Integer.toString(mailQuota));
				quotaNode.setAttribute(FILE, Integer.toString(fileQuota));
				userNode.appendChild(quotaNode);

				// アウトバウンド設定の保存

				boolean isOutbound = userInfo.isOutbound();
				Element outboundNode = document.createElement(OUTBOUND);
				outboundNode.setAttribute(ENABLED, Boolean.toString(isOutbound));
				userNode.appendChild(outboundNode);

				// 転送設定の保存

				boolean isForward = userInfo.isForward();
				int forwardCount = userInfo.getForwardCount();
				int maxForwardSize = userInfo.getMaxForwardSize();
				boolean isKeepForwardMail = userInfo.isKeepForwardMail();
				Element forwardNode = document.createElement(FORWARD);
				forwardNode.setAttribute(ENABLED, Boolean.toString(isForward));
				forwardNode.setAttribute(COUNT, Integer.toString(forwardCount));
				forwardNode.setAttribute(MAXSIZE, Integer.toString(maxForwardSize));
				forwardNode.setAttribute(KEEP, Boolean.toString(isKeepForwardMail));
				userNode.appendChild(forwardNode);

				// タスク設定の保存

				int taskCount = userInfo.getTaskCount();
				Element taskNode = document.createElement(TASK);
				taskNode.setAttribute(COUNT, Integer.toString(taskCount));
				userNode.appendChild(taskNode);

				// 自動応答設定の保存

				boolean isReply = userInfo.isAutoReply();
				long replySize = userInfo.getReplyMessageSize();
				Element replyNode = document.createElement(REPLY);
				replyNode.setAttribute(ENABLED, Boolean.toString(isReply));
				replyNode.setAttribute(SIZE, Long.toString(replySize));
				userNode.appendChild(replyNode);

				// DKIM設定の保存

				String selector = userInfo.getSelector();
				String privateKey = userInfo.getPrivateKey();
				Element dkimNode = document.createElement(DKIM);
				dkimNode.setAttribute(SELECTOR, selector);
				dkimNode.setAttribute(PRIVATEKEY, privateKey);
				userNode.appendChild(dkimNode);

				// メール最終インデックス時間の保存

				long lastIndexedTimeMillis = userInfo.lastIndexedTimeMillis();
				Element lastIndexedTimeNode = document.createElement(LASTINDEXEDTIME);
				Text lastIndexedTimeText = document.createTextNode(Long.toString(lastIndexedTimeMillis));
				lastIndexedTimeNode.appendChild(lastIndexedTimeText);
				userNode.appendChild(lastIndexedTimeNode);

				rootNode.appendChild(userNode);
			}
		}
		document.appendChild(rootNode);

		// Save sequence: kirium.user is copied to kirium.user~ and the new document is written.
		// The backup is deleted on success. On IOException the backup is copied back over the
		// file, deleted, and the exception is rethrown. Any other exception from the write leaves
		// kirium.user~ in place.
		File backFile = new File(xmlFile + "~");
		Toolkit.fcopy(xmlFile, backFile);
		try {
			xml.write(xmlFile, document, Kirium.PAGECHARSET);
			backFile.delete();
		} catch (IOException e) {
			Toolkit.fcopy(backFile, xmlFile);
			backFile.delete();
			throw e;
		}
	}
/******************************************************************************/

/**
 * ユーザ情報を追加する。
 *
 * @param	userInfo	ユーザ情報
 * @throws	SecurityException	アクセス権限がない。
 */

	public final void addUser(UserInfo userInfo) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Uuser", "add", permLevel);
			userContext.addUser(userInfo);
		} else {
			String account = userInfo.getAccount();
			String domain = userInfo.getDomain();
			// If the domain has no map, the user is ignored without error and no directories are
			// made.
			IgnoreCaseMap userMap = getUserMap(domain);
			if (userMap != null) {
				// put under the account key replaces any entry already stored for that key in this
				// domain.
				userMap.put(account, userInfo);
				if (!userInfo.isAdmin()) {
					// For example, with mail directory D this creates D/archive/index; the
					// administrator gets neither this nor a docs directory.
					File dirs = new File(
							serverInfo.getMailDirectory(domain, account)
							+ File.separator + "archive" + File.separator + "index");
					Toolkit.mkdirs(dirs);
					Toolkit.mkdirs(serverInfo.getDocsDirectory(domain, account));
				}
			}
		}
	}

/******************************************************************************/

/**
 * ユーザ情報を削除する。ディレクトリも一緒に削除する。
 *
 * @param	userInfo	ユーザ情報
 * @throws	IOException	ファイルやディレクトリの削除に失敗した。
 * @throws	SecurityException	アクセス権限がない。
 */

	public final void removeUser(UserInfo userInfo)
		throws IOException
	{
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Uuser", "remove", permLevel);
			userContext.removeUser(userInfo);
		} else {
			// A null user or the administrator is ignored, so the administrator cannot be removed
			// this way.
			if (userInfo == null || userInfo.isAdmin()) {
				return;
			}

			String account = userInfo.getAccount();
			String domain = userInfo.getDomain();
			IgnoreCaseMap userMap = getUserMap(domain);
			if (userMap != null) {
				// The map entry is removed before the directories are deleted, so if rmdirs throws
				// IOException the user is already gone from memory.
				userMap.remove(account);
				if (!userInfo.isAdmin()) {
					Toolkit.rmdirs(serverInfo.getMailDirectory(domain, account));
					Toolkit.rmdirs(serverInfo.getDocsDirectory(domain, account));
				}
			}
		}
	}

/******************************************************************************/

/**
 * ユーザ情報を返す。対応するユーザがない場合はnullを返す。
 *
 * @param	user	ユーザ
 * @return	ユーザ情報
 * @throws	SecurityException	アクセス権限がない。
 */

	public final UserInfo getUserInfo(String user) {
		// The address is split by MailAddress, and the two-argument overload performs the
		// permission check, so this method needs none of its own.
		return getUserInfo(MailAddress.getAccount(user), MailAddress.getDomain(user));
	}

/******************************************************************************/

/**
 * ユーザ情報を返す。対応するユーザがない場合はnullを返す。
 *
 * @param	account	アカウント
 * @param	domain	ドメイン
 * @return	ユーザ情報
 * @throws	SecurityException	アクセス権限がない。
 */

	public final UserInfo getUserInfo(String account, String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("UuserInfo", "get", permLevel);
			return userContext.getUserInfo(account, domain);
		} else if (account == null || domain == null) {
			return null;
		} else {
			// An unknown domain has no map and yields null, the same as an unknown account.
			IgnoreCaseMap userMap = getUserMap(domain);
			if (userMap == null) {
				return null;
			}
			return (UserInfo)userMap.get(account);
		}
	}

/******************************************************************************/

/**
 * ドメインが持つユーザ数を返す。
 *
 * @param	domain	ドメイン
 * @return	カウント数
 * @throws	SecurityException	アクセス権限がない。
 */

	public final int getUserCount(String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Ucount", "get", permLevel);
			return userContext.getUserCount(domain);
		} else {
			// A null domain or a domain with no map counts as zero users.
			if (domain == null) {
				return 0;
			} else {
				IgnoreCaseMap userMap = getUserMap(domain);
				if (userMap == null) {
					return 0;
				}
				return userMap.size();
			}
		}
	}

/******************************************************************************/

/**
 * ドメインに属するアカウントを一覧にして返す。ドメインがnullの場合は空の配列
 * が返り、対応するドメインがない場合はnullが返る。
 *
 * @param	domain	ドメイン
 * @return	アカウント一覧
 * @throws	SecurityException	アクセス権限がない。
 */

	public final String[] listAccounts(String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Uaccounts", "list", permLevel);
			return userContext.listAccounts(domain);
		} else if (domain == null) {
			// Callers must handle both outcomes: a null domain gives an empty array, but an
			// unknown domain gives null.
			return new String[0];
		} else {
			IgnoreCaseMap userMap = getUserMap(domain);
			if (userMap == null) {
				return null;
			}
			return userMap.keys();
		}
	}

/******************************************************************************/

/**
 * ユーザ名からユーザを検索し、見つかればtrue、なければfalseを返す。
 *
 * @param	user	ユーザ
 * @return	ユーザが見つかったかどうか
 */

	@Override
	public final boolean exists(String user) {
		// Like getUserInfo(String), this relies on the two-argument overload for the permission
		// check.
		return exists(MailAddress.getAccount(user), MailAddress.getDomain(user));
	}

/******************************************************************************/

/**
 * アカウント名とドメイン名からユーザを検索し、見つかればtrue、なければfalse
 * を返す。
 *
 * @param	account	アカウント
 * @param	domain	ドメイン
 * @return	ユーザが見つかったかないか
 * @throws	SecurityException	アクセス権限がない。
 */

	public final boolean exists(String account, String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Uexists", "is", permLevel);
			return userContext.exists(account, domain);
		} else if (account == null || domain == null) {
			return false;
		} else {
			IgnoreCaseMap userMap = getUserMap(domain);
			if (userMap == null) {
				return false;
			}
			return userMap.containsKey(account);
		}
	}

/******************************************************************************/

/**
 * ユーザとパスワードが合うか確認する。平文または暗号化されたパスワードと
 * ユーザが持つ情報が一致した場合はtrueを返す。ただし、登録されているアカウ
 * ントではない場合は、falseを返す。
 *
 * @param	user	ユーザ
 * @param	password	パスワード
 * @param	plain	平文か暗号文か
 * @return	一致すればtrue
 * @throws	IOException
 * @throws	SecurityException	アクセス権限がない。
 */

	public final boolean verify(String user, String password, boolean plain)
		throws IOException
	{
		// When plain is true, the given password is compared with pw.unconv of the stored value.
		// When it is false, it must equal the stored converted string exactly. A missing user or a
		// null argument gives false.
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Uverify", "do", permLevel);
			return userContext.verify(user, password, plain);
		} else if (user == null || password == null) {
			return false;
		} else if (plain) {
			// On this instance permLevel is -1, so this lookup goes straight to the maps without a
			// second permission check.
			UserInfo userInfo = getUserInfo(user);
			if (userInfo == null) {
				return false;
			}
			return password.equals(pw.unconv(userInfo.getPassword()));
		} else {
			UserInfo userInfo = getUserInfo(user);
			if (userInfo == null) {
				return false;
			}
			return password.equals(userInfo.getPassword());
		}
	}

/******************************************************************************/

/**
 * ユーザ名が文字列"e-mail@domain"でない場合は、"e-mail@domain"の文字列を生成
 * し、ユーザ名に関する前処理をする。
 *
 * @param	user	ユーザ
 * @return	補完したユーザ名
 * @throws	SecurityException	アクセス権限がない。
 */

	public final String completeUser(String user) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("UcompleteUser", "do", permLevel);
			return userContext.completeUser(user);
		} else if (user != null && user.indexOf("@") == -1
				     && user.indexOf(":") == -1)
		{
			if (user.equalsIgnoreCase(ADMINISTRATOR)) {
				return user + "@" + ADMINISTRATOR;
			} else {
				DomainInfo domainInfo = super.getDefaultDomainInfo();
				if (domainInfo != null) {
					return user + "@" + domainInfo.getName();
				}
			}
		}
		return user;
	}

/******************************************************************************/
}

/******************************************************************************/
