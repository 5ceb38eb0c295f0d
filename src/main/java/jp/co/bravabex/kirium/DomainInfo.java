/*
 * Holds one domain's settings and its user and list maps, and doubles as a permission wrapper. An
 * instance built from a name stores the values itself; one built from another instance and a level
 * other than -1 checks that level on every accessor and then forwards the call to the wrapped
 * instance, so reads and writes reach the shared original while the wrapper's own fields stay at
 * their defaults.
 */
package jp.co.bravabex.kirium;

import java.io.Serializable;

import jp.co.bravabex.util.IgnoreCaseMap;

public final class DomainInfo implements Serializable {

	/**
	 * Created with the instance and never replaced, so callers that obtain a map change the
	 * domain's live data.
	 */
	private final IgnoreCaseMap userMap = new IgnoreCaseMap();
	private final IgnoreCaseMap listMap = new IgnoreCaseMap();

	private String domain;
	private boolean isLocalOnly = false;
	private boolean isDefault = false;
	private boolean isDKIMEnabled = false;
	/**
	 * Empty strings until set; since the setters ignore null, a plain instance never returns null
	 * for these.
	 */
	private String selector = "", privateKey = "";

	// 権限付きラッパーの場合の委譲先と権限レベル（-1 は委譲なし）
	private DomainInfo domainInfo = null;
	private int permLevel = -1;

	/**
	 * Rejects null or blank names; the name is kept as given, without trimming or lowercasing.
	 */
	public DomainInfo(String domain) throws IllegalArgumentException {
		if (domain == null || domain.trim().length() == 0) {
			throw new IllegalArgumentException("Invalid domain name (" + domain + ")");
		}
		this.domain = domain;
	}

	/**
	 * No checks here: a null delegate fails on the first accessor call, and a level of -1 makes
	 * the instance answer from its own default fields, with a null name.
	 */
	public DomainInfo(DomainInfo domainInfo, int permLevel) {
		this.domainInfo = domainInfo;
		this.permLevel = permLevel;
	}

	public final String getName() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Dname", "get", permLevel);
			return domainInfo.getName();
		}
		return domain;
	}

	public final IgnoreCaseMap getUserMap() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DuserMap", "get", permLevel);
			return domainInfo.getUserMap();
		}
		return userMap;
	}

	public final IgnoreCaseMap getListMap() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DlistMap", "get", permLevel);
			return domainInfo.getListMap();
		}
		return listMap;
	}

	public final void setLocalOnly(boolean isLocalOnly) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DlocalOnly", "set", permLevel);
			domainInfo.setLocalOnly(isLocalOnly);
			return;
		}
		this.isLocalOnly = isLocalOnly;
	}

	/**
	 * Only "true" in any letter case sets the flag; null or any other text clears it. The other
	 * string setters follow the same rule.
	 */
	public final void setLocalOnly(String isLocalOnly) {
		setLocalOnly(Boolean.valueOf(isLocalOnly).booleanValue());
	}

	public final boolean isLocalOnly() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DlocalOnly", "is", permLevel);
			return domainInfo.isLocalOnly();
		}
		return isLocalOnly;
	}

	public final void setDefault(boolean isDefault) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Ddefault", "set", permLevel);
			domainInfo.setDefault(isDefault);
			return;
		}
		this.isDefault = isDefault;
	}

	public final void setDefault(String isDefault) {
		setDefault(Boolean.valueOf(isDefault).booleanValue());
	}

	public final boolean isDefault() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Ddefault", "is", permLevel);
			return domainInfo.isDefault();
		}
		return isDefault;
	}

	public final void setDKIMEnabled(boolean isDKIMEnabled) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DdkimEnabled", "set", permLevel);
			domainInfo.setDKIMEnabled(isDKIMEnabled);
			return;
		}
		this.isDKIMEnabled = isDKIMEnabled;
	}

	public final void setDKIMEnabled(String isDKIMEnabled) {
		setDKIMEnabled(Boolean.valueOf(isDKIMEnabled).booleanValue());
	}

	public final boolean isDKIMEnabled() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DdkimEnabled", "is", permLevel);
			return domainInfo.isDKIMEnabled();
		}
		return isDKIMEnabled;
	}

	public final void setSelector(String selector) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Dselector", "set", permLevel);
			domainInfo.setSelector(selector);
			return;
		}

		// A null value leaves the current one unchanged; otherwise surrounding whitespace is
		// stripped. The private key setter behaves the same way.
		if (selector != null) {
			this.selector = selector.trim();
		}
	}

	public final String getSelector() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("Dselector", "get", permLevel);
			return domainInfo.getSelector();
		}
		return selector;
	}

	public final void setPrivateKey(String privateKey) {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DprivateKey", "set", permLevel);
			domainInfo.setPrivateKey(privateKey);
			return;
		}

		if (privateKey != null) {
			this.privateKey = privateKey.trim();
		}
	}

	public final String getPrivateKey() {
		if (permLevel != -1) {
			KiriumConfig.checkLevelPermission("DprivateKey", "get", permLevel);
			return domainInfo.getPrivateKey();
		}
		return privateKey;
	}
}
