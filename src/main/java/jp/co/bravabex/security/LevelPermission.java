/*
 * Models a path-based access right as a java.security.Permission whose name may end in a dot and a
 * mode string of 0/1 digits, one digit per level. The constructor strips that suffix off the name,
 * keeps it as the mode, and turns the actions text into a bit mask. implies reads the level of the
 * permission being checked, looks at the mode digit for that level, and grants only when the digit
 * is 1 and the paths match; level 0 skips the digit test. The level starts at the lowest value and
 * setLevel can change it once.
 */
package jp.co.bravabex.security;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * 権限拡張クラス。ＡＣＬをサポートするため、Ｊａｖａ標準権限機能を拡張する。
 * <p>
 * Level1 > Level2 > Level3となる。
 * </p>
 * 
 */
@SuppressWarnings("serial")
public final class LevelPermission extends Permission {
	/** 権限：なし */
	private static final int ACTION_NONE = 0;
	/** 権限：取得 */
	private static final int ACTION_GET = 1 << 0;
	/** 権限：設定 */
	private static final int ACTION_SET = 1 << 1;
	/** 権限：生成 */
	private static final int ACTION_NEW = 1 << 2;
	/** 権限：追加 */
	private static final int ACTION_ADD = 1 << 3;
	/** 権限：削除 */
	private static final int ACTION_REMOVE = 1 << 4;
	/** 権限：問合せ */
	private static final int ACTION_IS = 1 << 5;
	/** 権限：実行 */
	private static final int ACTION_DO = 1 << 6;
	/** 権限：計数 */
	private static final int ACTION_COUNT = 1 << 7;
	/** 権限：列挙 */
	private static final int ACTION_LIST = 1 << 8;
	/** 権限：開く */
	private static final int ACTION_OPEN = 1 << 9;
	/** 権限：書く */
	private static final int ACTION_WRITE = 1 << 10;
	/** 権限：読込 */
	private static final int ACTION_READ = 1 << 11;
	/** 権限：閉じる */
	private static final int ACTION_CLOSE = 1 << 12;
	/** 権限：送信 */
	private static final int ACTION_SEND = 1 << 13;
	/** 権限：受信 */
	private static final int ACTION_RECEIVE = 1 << 14;
	/** 権限：全て */
	private static final int ACTION_ALL = ACTION_RECEIVE;

	/** 権限：権限レベル（レベル０） */
	public static final int LEVEL_ADMIN = 0;
	/** 権限：権限レベル（レベル１） */
	public static final int LEVEL_HIGH = 1;
	/** 権限：権限レベル（レベル２） */
	public static final int LEVEL_MIDDLE = 2;
	/** 権限：権限レベル（レベル３） */
	public static final int LEVEL_LOW = 3;

	/** パーミッション */
	private transient int mask;

	/** パス */
	private transient String path;

	/** モードパーミッション */
	private transient String mode = "000";

	/** 権限レベル */
	private transient int level;

	/** レベル変更済みか */
	private boolean isLevelCommited;

	/**
	 * コンストラクタ
	 * <p>
	 * デフォルトでは、アクセスはレベル３であること。
	 * </p>
	 * 
	 * @param name パス
	 * @param actions アクション
	 */
	public LevelPermission(String name, String actions) {
		// purify must run inside the super call, and initPath splits at the same last dot, so
		// getName() and path hold the same text; for example "/docs/a.110" gives the name and path
		// "/docs/a" and the mode "110".
		super(purify(name));
		initPath(name);
		initMask(actions);
		// The level starts at LEVEL_LOW. isLevelCommited is still false here, so one later
		// setLevel call can replace it.
		level = LEVEL_LOW;
	}

	/**
	 * パス内のモード権限を除去する
	 * 
	 * @param name パス
	 * @return モード権限を除去されたパス
	 */
	private static String purify(String name) {
		if (name == null) {
			throw new NullPointerException("Name is null");
		}
		// The split is at the last dot only, so "a.b.110" keeps "a.b" as the name.
		int index = name.lastIndexOf(".");
		if (index != -1) {
			name = name.substring(0, index);
		}
		// A name such as ".110" is empty once the suffix is cut off, and it is rejected with the
		// same exception type as null.
		if (name.length() == 0) {
			throw new NullPointerException("Name is empty");
		}
		return name;
	}

	/**
	 * パス名を初期化する
	 * 
	 * @param name パス
	 */
	private void initPath(String name) {
		int index = name.lastIndexOf(".");
		if (index != -1) {
			// With no dot, mode keeps its default "000". No digit is then 1, so implies grants
			// only to LEVEL_ADMIN.
			mode = name.substring(index + 1);
			name = name.substring(0, index);
		}
		path = name;
	}

	/**
	 * アクションを初期化する
	 * 
	 * @param actions アクション
	 */
	private void initMask(String actions) {
		if (actions == null) {
			throw new NullPointerException("Actions is null");
		}
		// This local shadows the field, and the field is set only after the mask passes the empty
		// check below.
		int mask = ACTION_NONE;
		// Each test looks for the keyword anywhere in the text, so order and separators do not
		// matter; for example "get,read" gives GET|READ = 1|2048 = 2049.
		if (actions.indexOf("get") != -1) {
			mask |= ACTION_GET;
		}
		if (actions.indexOf("set") != -1) {
			mask |= ACTION_SET;
		}
		if (actions.indexOf("new") != -1) {
			mask |= ACTION_NEW;
		}
		if (actions.indexOf("add") != -1) {
			mask |= ACTION_ADD;
		}
		if (actions.indexOf("remove") != -1) {
			mask |= ACTION_REMOVE;
		}
		if (actions.indexOf("is") != -1) {
			mask |= ACTION_IS;
		}
		if (actions.indexOf("do") != -1) {
			mask |= ACTION_DO;
		}
		if (actions.indexOf("count") != -1) {
			mask |= ACTION_COUNT;
		}
		if (actions.indexOf("list") != -1) {
			mask |= ACTION_LIST;
		}
		if (actions.indexOf("open") != -1) {
			mask |= ACTION_OPEN;
		}
		if (actions.indexOf("write") != -1) {
			mask |= ACTION_WRITE;
		}
		if (actions.indexOf("read") != -1) {
			mask |= ACTION_READ;
		}
		if (actions.indexOf("close") != -1) {
			mask |= ACTION_CLOSE;
		}
		if (actions.indexOf("send") != -1) {
			mask |= ACTION_SEND;
		}
		if (actions.indexOf("receive") != -1) {
			mask |= ACTION_RECEIVE;
		}
		// Text with no known keyword, including an empty string, is rejected.
		if (mask == ACTION_NONE) {
			throw new IllegalArgumentException("Invalid actions");
		}
		this.mask = mask;
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean implies(Permission p) {
		if (p == null || p.getClass() != getClass()) {
			return false;
		}
		LevelPermission that = (LevelPermission) p;

		// The level of the permission being checked, not this one, picks which digit of this mode
		// is read.
		int userLevel = that.getLevel();
		// If the mode has fewer digits than the level number, the digit for that level does not
		// exist, so access is denied.
		if (mode.length() < userLevel) {
			return false;
		}
		// For example, with mode "110", level 2 reads "11", which ends in 1 and is allowed; level
		// 3 reads "110", which ends in 0 and is denied.
		String resourceMode = mode.substring(0, userLevel);

		// レベル０（管理者）はモードによらず許可
		if (userLevel != LEVEL_ADMIN && !resourceMode.endsWith("1")) {
			return false;
		}
		// Only the paths are compared; the action masks take no part in implies.
		return this.path.equals(that.path);
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		LevelPermission p = (LevelPermission) obj;
		// Equal names at different levels are not equal. hashCode uses the name alone, which still
		// gives equal objects equal hashes.
		return (getName().equals(p.getName()) && getLevel() == p.getLevel());
	}

	/**
	 * {@inheritDoc}
	 */
	public final int hashCode() {
		return getName().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public final String getActions() {
		// The actions text is rebuilt in fixed bit order, whatever the input order was, with a
		// comma only between entries.
		StringBuilder buf = new StringBuilder();
		boolean comma = false;
		if ((mask & ACTION_GET) == ACTION_GET) {
			buf.append("get");
			comma = true;
		}
		if ((mask & ACTION_SET) == ACTION_SET) {
			if (comma) {
				buf.append(',');
			}
			buf.append("set");
			comma = true;
		}
		if ((mask & ACTION_NEW) == ACTION_NEW) {
			if (comma) {
				buf.append(',');
			}
			buf.append("new");
			comma = true;
		}
		if ((mask & ACTION_ADD) == ACTION_ADD) {
			if (comma) {
				buf.append(',');
			}
			buf.append("add");
			comma = true;
		}
		if ((mask & ACTION_REMOVE) == ACTION_REMOVE) {
			if (comma) {
				buf.append(',');
			}
			buf.append("remove");
			comma = true;
		}
		if ((mask & ACTION_IS) == ACTION_IS) {
			if (comma) {
				buf.append(',');
			}
			buf.append("is");
			comma = true;
		}
		if ((mask & ACTION_DO) == ACTION_DO) {
			if (comma) {
				buf.append(',');
			}
			buf.append("do");
			comma = true;
		}
		if ((mask & ACTION_COUNT) == ACTION_COUNT) {
			if (comma) {
				buf.append(',');
			}
			buf.append("count");
			comma = true;
		}
		if ((mask & ACTION_LIST) == ACTION_LIST) {
			if (comma) {
				buf.append(',');
			}
			buf.append("list");
			comma = true;
		}
		if ((mask & ACTION_OPEN) == ACTION_OPEN) {
			if (comma) {
				buf.append(',');
			}
			buf.append("open");
			comma = true;
		}
		if ((mask & ACTION_WRITE) == ACTION_WRITE) {
			if (comma) {
				buf.append(',');
			}
			buf.append("write");
			comma = true;
		}
		if ((mask & ACTION_READ) == ACTION_READ) {
			if (comma) {
				buf.append(',');
			}
			buf.append("read");
			comma = true;
		}
		if ((mask & ACTION_CLOSE) == ACTION_CLOSE) {
			if (comma) {
				buf.append(',');
			}
			buf.append("close");
			comma = true;
		}
		if ((mask & ACTION_SEND) == ACTION_SEND) {
			if (comma) {
				buf.append(',');
			}
			buf.append("send");
			comma = true;
		}
		if ((mask & ACTION_RECEIVE) == ACTION_RECEIVE) {
			if (comma) {
				buf.append(',');
			}
			buf.append("receive");
			comma = true;
		}
		return buf.toString();
	}

	/**
	 * レベルを設定する
	 * <p>
	 * レベルは確定後は変更しない。
	 * </p>
	 * 
	 * @param level レベル
	 */
	public final void setLevel(int level) {
		switch (level) {
		case LEVEL_ADMIN:
		case LEVEL_HIGH:
		case LEVEL_MIDDLE:
		case LEVEL_LOW:
			// The first valid call fixes the level, and later valid calls are ignored without
			// error. An out-of-range value still throws, even after the level is fixed.
			if (!isLevelCommited) {
				this.level = level;
				isLevelCommited = true;
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid level");
		}
	}

	/**
	 * レベルを取得する
	 * 
	 * @return レベル
	 */
	public final int getLevel() {
		return level;
	}

	/**
	 * {@inheritDoc}
	 */
	public final PermissionCollection newPermissionCollection() {
		// Permissions of this class are grouped in their own collection type.
		return new LevelPermissionCollection();
	}
}
