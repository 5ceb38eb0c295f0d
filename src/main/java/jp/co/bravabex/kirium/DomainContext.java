/*
 * Keeps one process-wide registry of mail domains, plus a shared server description and password
 * helper, all in static fields so every instance sees the same data. The constructor taking a
 * configuration directory seeds the registry once with the reserved administrator entry and loads
 * or creates the key file; other instances are views that carry a permission level. Adding or
 * removing a domain also creates or deletes its mail, list and docs directories.
 */
package jp.co.bravabex.kirium;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.util.IgnoreCaseMap;
import jp.co.bravabex.util.License;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;

public class DomainContext {

	private static final ServerInfo serverInfo = new ServerInfo();

	/**
	 * Doubles as the run-once flag: while it is null, the next directory-based constructor
	 * performs the full startup.
	 */
	private static DomainInfo adminDomainInfo = null;
	private static final IgnoreCaseMap domainMap = new IgnoreCaseMap();

	/**
	 * -1 means the caller passed the global permission check, so the per-operation level checks
	 * are skipped; any other value is checked on each call.
	 */
	private int permLevel = -1;

	private static Password pw = null;

	protected DomainContext(File confDir) throws IOException {
		KiriumConfig.checkPermission();
		if (adminDomainInfo == null) {
			adminDomainInfo = new DomainInfo("administrator");
			addDomain(adminDomainInfo);

			pw = new Password();

			String material = null;
			String license = null;
			// The key file holds a single line: 32 characters of key material followed by the
			// license text.
			File keyFile = new File(confDir + File.separator + "kirium.key");
			if (keyFile.exists()) {
				final String keyline;
				try (BufferedReader in = new BufferedReader(new FileReader(keyFile))) {
					keyline = in.readLine();
				}
				// A line of 40 characters splits into 32 of material and 8 of license; a line of
				// 32 or fewer is taken whole as material, and the file is rewritten with a trial
				// license appended.
				if (keyline.length() > 32) {
					// license收録済みのキー
					material = keyline.substring(0, 32);
					license = keyline.substring(32);
				} else {
					// licenseの無いキー、license追記
					material = keyline;
					license = createFreeLicense();
					try (PrintWriter out = new PrintWriter(new FileWriter(keyFile))) {
						out.println(material + license);
						out.flush();
					}
				}
			} else {
				// 新規インストール
				material = Password.md5digest(new BigInteger(256, new SecureRandom()).toString(16));
				license = createFreeLicense();
				try (PrintWriter out = new PrintWriter(new FileWriter(keyFile))) {
					out.println(material + license);
					out.flush();
				}
			}

			pw.initKey(material);
			serverInfo.setLicense(license);

		}
	}
	
	/**
	 * Expiry is the current date plus 14 days in yyyyMMdd form, with Calendar carrying overflow
	 * into the next month or year; the generated license is lowercased.
	 */
	private String createFreeLicense() {
		// 試用版の有効期限：２週間
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 14);
		final SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		final String expires = f.format(c.getTime());
		String license = License.generate("KMS", "TRY", expires);
		license = license.toLowerCase();
		return license;
	}

	/**
	 * Only level -1 requires the global permission check, and in return it skips the level checks
	 * in the other methods.
	 */
	protected DomainContext(int level) {
		if (level == -1) {
			KiriumConfig.checkPermission();
		}
		permLevel = level;
	}

	protected ServerInfo getServerInfo() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("ServerInfo", "get", permLevel);
		}
		return serverInfo;
	}

	public final void addDomain(DomainInfo domainInfo) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Ddomain", "add", permLevel);
		}

		String domain = domainInfo.getName();
		// Directories are created under the same lock as the registration, so an add and a remove
		// of one name cannot interleave; an existing name is replaced. The administrator test here
		// is case-sensitive.
		synchronized (domainMap) {
			domainMap.put(domain, domainInfo);
			if (!domain.equals("administrator")) {
				// サーバのディレクトリにドメインのディレクトリを作成
				Toolkit.mkdirs(serverInfo.getMailDirectory(domain));
				Toolkit.mkdirs(serverInfo.getListDirectory(domain));

				final File docsDomainDir = serverInfo.getDocsDirectory(domain);
				Toolkit.mkdirs(docsDomainDir);
			}
		}

	}

	public final void removeDomain(String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Ddomain", "remove", permLevel);
		}

		// Lowercasing first protects the administrator entry in any letter case, and the
		// lowercased name is also used for the directory paths.
		domain = domain.toLowerCase();

		if (!domain.equals("administrator")) {
			synchronized (domainMap) {
				domainMap.remove(domain);
				// サーバのディレクトリからドメインのディレクトリを削除
				Toolkit.rmdirs(serverInfo.getMailDirectory(domain));
				Toolkit.rmdirs(serverInfo.getListDirectory(domain));
				Toolkit.rmdirs(serverInfo.getDocsDirectory(domain));
			}
		}

	}

	public final String[] listDomainNames() {
		return Toolkit.toArray(getDomainNameList());
	}

	public final ArrayList<String> getDomainNameList() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DdomainNameList", "get", permLevel);
		}

		ArrayList<String> domainNameList = null;
		synchronized (domainMap) {
			String[] domainNames = domainMap.keys();

			domainNameList = new ArrayList<String>();
			for (int i = 0; i < domainNames.length; i++) {
				if (!domainNames[i].equals("administrator")) {
					domainNameList.add(domainNames[i]);
				}
			}
		}

		return domainNameList;
	}

	public final DomainInfo getDomainInfo(String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DdomainInfo", "get", permLevel);
		}

		if (domain == null) {
			return null;
		}
		DomainInfo info = null;
		synchronized (domainMap) {
			info = (DomainInfo) domainMap.get(domain);
		}
		return info;
	}

	public final ArrayList<DomainInfo> getDomainInfoList() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DdomainInfoList", "get", permLevel);
		}

		String[] domainNames = listDomainNames();

		ArrayList<DomainInfo> domainInfoList = new ArrayList<DomainInfo>();

		synchronized (domainMap) {
			for (int i = 0; i < domainNames.length; i++) {
				domainInfoList.add((DomainInfo) domainMap.get(domainNames[i]));
			}
		}
		return domainInfoList;
	}

	public final void setDefaultDomain(String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DdefaultDomain", "set", permLevel);
		}

		// Clears the flag on every ordinary domain and sets it on the case-insensitive match,
		// leaving no default if nothing matches; a null name throws once the list is non-empty.
		ArrayList<DomainInfo> domainInfoList = getDomainInfoList();
		DomainInfo domainInfo = null;

		for (int i = 0; i < domainInfoList.size(); i++) {
			domainInfo = (DomainInfo) domainInfoList.get(i);
			domainInfo.setDefault(false);
			if (domain.equalsIgnoreCase(domainInfo.getName())) {
				domainInfo.setDefault(true);
			}
		}
	}

	public final DomainInfo getDefaultDomainInfo() {
		ArrayList<DomainInfo> domainInfoList = getDomainInfoList();
		DomainInfo domainInfo = null;

		for (int i = 0; i < domainInfoList.size(); i++) {
			domainInfo = (DomainInfo) domainInfoList.get(i);
			if (domainInfo.isDefault()) {
				return domainInfo;
			}
		}

		return null;
	}

	public boolean exists(String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Dexists", "is", permLevel);
		}

		synchronized (domainMap) {
			return domainMap.containsKey(domain);
		}
	}

	public final boolean isLocalDomain(String address) {
		// An address with no domain part counts as not local without touching the registry.
		String domain = MailAddress.getDomain(address);
		if (domain == null) {
			return false;
		}
		return exists(domain);
	}

	protected final IgnoreCaseMap getUserMap(String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DuserMap", "get", permLevel);
		}

		synchronized (domainMap) {
			DomainInfo domainInfo = (DomainInfo) domainMap.get(domain);
			if (domainInfo == null) {
				return null;
			}
			return domainInfo.getUserMap();
		}
	}

	public Password getPassword() {
		// Always requires the global check, whatever the level; returns null until the
		// directory-based constructor has run.
		KiriumConfig.checkPermission();

		return pw;
	}

	protected final IgnoreCaseMap getListMap(String domain) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DlistMap", "get", permLevel);
		}

		IgnoreCaseMap map = null;
		// A null name yields null, as does an unknown domain.
		if (domain != null) {
			synchronized (domainMap) {
				DomainInfo domainInfo = (DomainInfo) domainMap.get(domain);
				if (domainInfo != null) {
					map = domainInfo.getListMap();
				}
			}
		}
		return map;
	}

}
