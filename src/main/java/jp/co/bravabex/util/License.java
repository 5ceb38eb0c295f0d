/*
 * Builds and reads 40-character license keys that bind an application name, a license type and a
 * yyyyMMdd expiry date. generate() picks an 8-digit hex salt and shifts each padded character's
 * position in the ASCII table by the salt digit at the same position. It then interleaves the salt
 * and the encoded fields in groups of five. getType() and getExpires() pick those columns back out
 * by index modulo 5 and reverse the shift. isEnabled() compares the recovered date with today.
 */
package jp.co.bravabex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * ライセンスクラス
 * 
 */
public final class License {
	/** ＡＳＣＩＩ */
	private static final String ASCII = "8CMP6IWH2Z9TSV1U5FXBYQ4L7DGRO3EN0JKA";

	/**
	 * ライセンスを生成する
	 * 
	 * @param appName アプリ名
	 * @param type ライセンスタイプ
	 * @param expires 有効期限
	 * @return ライセンス
	 */
	public static String generate(String appName, String type, String expires) {
		if (appName == null) {
			throw new IllegalArgumentException("appName is null");
		}
		appName = appName.toUpperCase();
		// After upper-casing, the name must start with a letter, and the next check limits it to 1
		// to 8 letters or digits, so it fits the 8-slot field.
		if (!appName.matches("^[A-Z].*+")) {
			throw new IllegalArgumentException("Invalid appName");
		}
		if (!appName.matches("[A-Z0-9]{1,8}")) {
			throw new IllegalArgumentException("Invalid appName");
		}
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}
		type = type.toUpperCase();
		if (!type.matches("^[A-Z].*+")) {
			throw new IllegalArgumentException("Invalid type");
		}
		if (!type.matches("[A-Z0-9]{1,8}")) {
			throw new IllegalArgumentException("Invalid type");
		}
		if (expires == null) {
			throw new IllegalArgumentException("expires is null");
		}
		// The date needs a four-digit year, a month from 01 to 12 and a day from 01 to 31; the day
		// is not checked against the month.
		if (!expires.matches("[0-9]{4}([0][1-9]|[1][0-2])([0][1-9]|[1-2][0-9]|[3][0-1])")) {
			throw new IllegalArgumentException("Invalid expires");
		}

		StringBuilder buf = new StringBuilder();
		// 10進数として解釈できない16進文字列が得られるまで繰り返す
		String random;
		// toHexString gives at most 8 hex digits, and any decimal-digit string that short parses,
		// so the loop ends only once the salt holds a letter from a to f.
		while (true) {
			random = Integer.toHexString(new Random().nextInt());
			try {
				Integer.parseInt(random);
			} catch (Throwable t) {
				break;
			}
		}
		random = random.toUpperCase();
		if (random.length() > 8) {
			random = random.substring(0, 8);
		} else {
			// Shorter salts are left-padded with '0' to exactly 8 digits, so "1A2B" becomes
			// "00001A2B".
			buf.append(random);
			while (buf.length() < 8) {
				buf.insert(0, '0');
			}
			random = buf.toString();
			buf.delete(0, buf.length());
		}

		buf.append(appName);
		// The name is left-padded with '0' to 8 characters, so "APP" becomes "00000APP".
		while (buf.length() < 8) {
			buf.insert(0, '0');
		}
		appName = buf.toString();
		buf.delete(0, buf.length());
		for (int i = 0; i < appName.length(); i++) {
			int number = toNumber(appName.charAt(i));
			int adjust = Integer.parseInt(random.substring(i, i + 1), 16);
			int index = number + adjust;
			// Subtracting the table length once wraps the sum back into range; position 30 plus
			// salt digit 9 gives 39, stored as position 3.
			if (index >= ASCII.length()) {
				index -= ASCII.length();
			}
			buf.append(ASCII.charAt(index));
		}
		String appval = buf.toString();
		buf.delete(0, buf.length());

		buf.append(type);
		while (buf.length() < 8) {
			buf.insert(0, '0');
		}
		type = buf.toString();
		buf.delete(0, buf.length());
		for (int i = 0; i < type.length(); i++) {
			int number = toNumber(type.charAt(i));
			int adjust = Integer.parseInt(random.substring(i, i + 1), 16);
			int index = number + adjust;
			if (index >= ASCII.length()) {
				index -= ASCII.length();
			}
			buf.append(ASCII.charAt(index));
		}
		String userval = buf.toString();
		buf.delete(0, buf.length());

		// A date digit plus its salt digit is at most 9 + 15 = 24, so no wrap is needed.
		for (int i = 0; i < expires.length(); i++) {
			int number = Integer.parseInt(expires.substring(i, i + 1));
			int adjust = Integer.parseInt(random.substring(i, i + 1), 16);
			buf.append(ASCII.charAt(number + adjust));
		}
		String addval = buf.toString();
		buf.delete(0, buf.length());

		// Digit minus salt digit plus 16 stays between 1 and 25, so this second copy needs no wrap
		// either, and getExpires can cross-check the two copies.
		for (int i = 0; i < expires.length(); i++) {
			int number = Integer.parseInt(expires.substring(i, i + 1));
			int adjust = Integer.parseInt(random.substring(i, i + 1), 16);
			buf.append(ASCII.charAt(number - adjust + 16));
		}
		String decval = buf.toString();
		buf.delete(0, buf.length());

		// The output is 8 groups of five characters (salt, name, type, added date, subtracted
		// date), so column i % 5 identifies the field.
		for (int i = 0; i < 8; i++) {
			buf.append(random.charAt(i));
			buf.append(appval.charAt(i));
			buf.append(userval.charAt(i));
			buf.append(addval.charAt(i));
			buf.append(decval.charAt(i));
		}
		return buf.toString();
	}

	/**
	 * ライセンスからライセンスタイプを取得する
	 * 
	 * @param appName アプリ名
	 * @param license ライセンス
	 * @return ライセンスタイプ
	 */
	public static String getType(String appName, String license) {
		if (appName == null || license == null) {
			return null;
		}
		if (license.length() != 40) {
			return null;
		}
		appName = appName.toUpperCase();
		license = license.toUpperCase();
		String[] tokens = new String[5];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = license.substring(i * 8, (i + 1) * 8);
		}

		String random = "";
		String typeval = "";
		for (int i = 0; i < license.length(); i++) {
			// Column 0 holds the salt and column 2 the encoded type; the other columns are ignored
			// here.
			switch (i % 5) {
			case 0:
				random += license.charAt(i);
				break;
			case 2:
				typeval += license.charAt(i);
				break;
			default:
				break;
			}
		}

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < typeval.length(); i++) {
			int number = toNumber(typeval.charAt(i));
			// A character outside the table ends decoding early, giving a shorter type.
			if (number < 0) {
				break;
			}
			int adjust = Integer.parseInt(random.substring(i, i + 1), 16);
			// Reverses the shift from generate(), adding the table length back when the difference
			// is negative.
			int index = number - adjust;
			if (index < 0) {
				index += ASCII.length();
			}
			buf.append(ASCII.charAt(index));
		}
		String type = buf.toString();
		buf.delete(0, buf.length());
		// Strips the '0' padding added by generate(), so "0000GOLD" becomes "GOLD"; types always
		// start with a letter, so no real character is lost.
		while (type.startsWith("0")) {
			type = type.substring(1);
		}
		return type;
	}

	/**
	 * ライセンスから有効期限を取得する
	 * 
	 * @param appName appName アプリ名
	 * @param license ライセンス
	 * @return 有効期限
	 */
	public static String getExpires(String appName, String license) {
		if (appName == null || license == null) {
			return null;
		}
		if (license.length() != 40) {
			return null;
		}
		appName = appName.toUpperCase();
		license = license.toUpperCase();

		String random = "";
		String appval = "";
		String addval = "";
		String decval = "";
		for (int i = 0; i < license.length(); i++) {
			switch (i % 5) {
			case 0:
				random += license.charAt(i);
				break;
			case 1:
				appval += license.charAt(i);
				break;
			case 3:
				addval += license.charAt(i);
				break;
			case 4:
				decval += license.charAt(i);
				break;
			default:
				break;
			}
		}

		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < appval.length(); i++) {
			int number = toNumber(appval.charAt(i));
			if (number < 0) {
				break;
			}
			int adjust = Integer.parseInt(random.substring(i, i + 1), 16);
			int index = number - adjust;
			if (index < 0) {
				index += ASCII.length();
			}
			buf.append(ASCII.charAt(index));
		}
		String appName0 = buf.toString();
		buf.delete(0, buf.length());
		while (appName0.startsWith("0")) {
			appName0 = appName0.substring(1);
		}
		// The decoded name only has to begin with the upper-cased given name; otherwise null is
		// returned.
		if (!appName0.startsWith(appName)) {
			return null;
		}

		for (int i = 0; i < addval.length(); i++) {
			int number = toNumber(addval.charAt(i));
			if (number < 0) {
				break;
			}
			// Each digit is appended as a decimal number; table position 13 with salt digit B (11)
			// yields 2.
			buf.append(number - Integer.parseInt(random.substring(i, i + 1), 16));
		}
		String expires0 = buf.toString();
		buf.delete(0, buf.length());
		for (int i = 0; i < decval.length(); i++) {
			int number = toNumber(decval.charAt(i));
			if (number < 0) {
				break;
			}
			// Reverses the second encoding: position 7 with salt digit 11 gives 7 + 11 - 16 = 2,
			// matching the first copy.
			buf.append(number
					+ Integer.parseInt(random.substring(i, i + 1), 16) - 16);
		}
		String expires1 = buf.toString();
		// The two date copies must agree, otherwise null is returned.
		if (!expires0.equals(expires1)) {
			return null;
		}
		return expires0;
	}

	/**
	 * ライセンス期限内か
	 * 
	 * @param appName アプリ名
	 * @param license ライセンス
	 * @return 期限内はtrue
	 */
	public static boolean isEnabled(String appName, String license) {
		return isEnabled(getExpires(appName, license));
	}

	/**
	 * ライセンス期限内か
	 * 
	 * @param expires 有効期限
	 * @return 期限内はtrue
	 */
	public static boolean isEnabled(String expires) {
		if (expires == null) {
			return false;
		}
		// Malformed or null dates count as not enabled instead of throwing.
		if (!expires.matches("[0-9]{4}+([0][1-9]|[1][0-2])([0][1-9]|[1-2][0-9]|[3][0-1])")) {
			return false;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		String now = f.format(new Date());
		// Fixed-width yyyyMMdd strings sort in date order, so string comparison works, and the
		// expiry day itself still counts as enabled.
		if (expires.compareTo(now) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 文字を変換表内の位置に変換する
	 * 
	 * @param c 文字
	 * @return 数値（見つからない場合は-1）
	 */
	private static int toNumber(char c) {
		// A linear search returns the first matching position, or -1 when the character is absent.
		for (int i = 0; i < ASCII.length(); i++) {
			if (c == ASCII.charAt(i)) {
				return i;
			}
		}
		return -1;
	}
}
