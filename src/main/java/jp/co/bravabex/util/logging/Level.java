/*
 * Fixed set of log levels ordered by int value, from OFF 0 up to TRACE 5. Logger writes a message
 * when its value is nonzero and at most the configured one.
 */
package jp.co.bravabex.util.logging;

import java.io.Serializable;

/**
 * ログレベルを表すエニュメレーションクラス
 *
 */
@SuppressWarnings("serial")
public class Level implements Serializable {
	int level;

	public static final Level OFF = new Level(0);
	public static final Level ERROR = new Level(1);
	public static final Level WARN = new Level(2);
	public static final Level INFO = new Level(3);
	public static final Level DEBUG = new Level(4);
	public static final Level TRACE = new Level(5);

	private Level(int level) {
		this.level = level;
	}

	public String toString() {
		switch (level) {
		case 1:
			return "ERROR";
		case 2:
			return "WARN";
		case 3:
			return "INFO";
		case 4:
			return "DEBUG";
		case 5:
			return "TRACE";
		}
		return "OFF";
	}

	/**
	 * Compares by value, so a deserialized copy equals its constant even though it is a different
	 * object.
	 */
	public boolean equals(Object o) {
		return o instanceof Level && level == ((Level) o).level;
	}

	public int hashCode() {
		return level;
	}

	/**
	 * String 型からレベルに変換する。不明な値は INFO。
	 */
	public static Level toLevel(String level) {
		// Matched case-insensitively; a null name also falls through to INFO.
		Level[] levels = { OFF, ERROR, WARN, INFO, DEBUG, TRACE };
		for (Level l : levels) {
			if (l.toString().equalsIgnoreCase(level)) {
				return l;
			}
		}
		return INFO;
	}
}
