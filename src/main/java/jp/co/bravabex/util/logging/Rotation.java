/*
 * Fixed set of rotation modes compared by int value. Logger checks SIZE, WEEKLY and MONTHLY, and
 * treats anything else as daily.
 */
package jp.co.bravabex.util.logging;

import java.io.Serializable;

/**
 * ログのローテーションを表すエニュメレーションクラス
 *
 */
@SuppressWarnings("serial")
public class Rotation implements Serializable {
	int rotation;

	public static final Rotation DAILY = new Rotation(0);
	public static final Rotation WEEKLY = new Rotation(1);
	public static final Rotation MONTHLY = new Rotation(2);
	public static final Rotation SIZE = new Rotation(3);

	private Rotation(int rotation) {
		this.rotation = rotation;
	}

	public String toString() {
		switch (rotation) {
		case 0:
			return "daily";
		case 1:
			return "weekly";
		case 2:
			return "monthly";
		}
		return "size";
	}

	/**
	 * Value equality, so deserialized copies still match the constants Logger compares with
	 * equals.
	 */
	public boolean equals(Object o) {
		return o instanceof Rotation && rotation == ((Rotation) o).rotation;
	}

	public int hashCode() {
		return rotation;
	}

	/**
	 * String 型から変換する。不明な値は null。
	 */
	public static Rotation toRotation(String rotation) {
		// Matched case-insensitively against toString. Null or unknown text returns null, which
		// Logger.rotate handles as daily.
		Rotation[] rotations = { DAILY, WEEKLY, MONTHLY, SIZE };
		for (Rotation r : rotations) {
			if (r.toString().equalsIgnoreCase(rotation)) {
				return r;
			}
		}
		return null;
	}
}
