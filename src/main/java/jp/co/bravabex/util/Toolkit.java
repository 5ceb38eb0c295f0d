/*
 * Static helpers that parse numbers and month names with defaults, copy and remove directory
 * trees, split strings and CSV lines, and make increasing numeric IDs. The only shared state is
 * lastID, which createID guards with the class lock.
 */
package jp.co.bravabex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * 文字列、数値、ファイル操作のユーティリティ
 *
 */
public final class Toolkit {
	/** ホストの改行文字 */
	public static final String LINE_SEP = System.getProperty("line.separator");
	/** ネットワークの改行 (CRLF) */
	public static final byte[] NET_SEP_BYTES = { '\r', '\n' };

	private static final String[] MONTHS = { "jan", "feb", "mar", "apr", "may", "jun",
			"jul", "aug", "sep", "oct", "nov", "dec" };
	private static long lastID = 0;

	private Toolkit() {
	}

	/**
	 * 文字列を整数に変換する。変換できない場合は def を返す。
	 */
	public static int atoi(String s, int def) {
		// trim on null throws, and the catch turns that into def too, so null gives def and " 42 "
		// gives 42.
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long atol(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * 月名 (Jan..Dec) を 0..11 に変換する。
	 */
	public static int mtoi(String mon, int def) {
		// Compares three-letter names, ignoring case and surrounding spaces: " JUN " gives 5,
		// while "June" gives def.
		if (mon != null) {
			for (int i = 0; i < MONTHS.length; i++) {
				if (MONTHS[i].equalsIgnoreCase(mon.trim())) {
					return i;
				}
			}
		}
		return def;
	}

	/**
	 * ディレクトリを作成する。既に存在する場合も true を返す。
	 */
	public static boolean mkdirs(File dir) {
		// Also true when the directory already exists; false when mkdirs fails, for example
		// because a file has that name.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * ディレクトリを中身ごと削除する。
	 */
	public static boolean rmdirs(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Failures on children are ignored; the result says only whether dir itself
					// was deleted, which fails if anything is left inside.
					rmdirs(f);
				} else {
					f.delete();
				}
			}
		}
		return dir.delete();
	}

	/**
	 * ファイルをコピーする。コピー元が存在しない場合は何もしない。
	 */
	public static void fcopy(File src, File dst) throws IOException {
		// A missing or non-file source does nothing and throws nothing; an existing destination is
		// overwritten.
		if (!src.isFile()) {
			return;
		}
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * ディレクトリを中身ごとコピーする。
	 */
	public static void dcopy(File srcDir, File dstDir) throws IOException {
		File[] files = srcDir.listFiles();
		// A source that cannot be listed copies nothing and does not create dstDir.
		if (files == null) {
			return;
		}
		mkdirs(dstDir);
		for (File f : files) {
			File d = new File(dstDir, f.getName());
			if (f.isDirectory()) {
				dcopy(f, d);
			} else {
				fcopy(f, d);
			}
		}
	}

	/**
	 * 最初の sep より前の文字列。sep が無い場合は s 全体。
	 */
	public static String frontstring(String s, String sep) {
		int i = s.indexOf(sep);
		// frontstring("123.mail", ".") gives "123".
		return i < 0 ? s : s.substring(0, i);
	}

	/**
	 * 最初の sep より後の文字列。sep が無い場合は空文字列。
	 */
	public static String backstring(String s, String sep) {
		int i = s.indexOf(sep);
		// backstring("daily 0930", " ") gives "0930".
		return i < 0 ? "" : s.substring(i + sep.length());
	}

	/**
	 * Map のキーをその順序で配列にする。
	 */
	public static String[] toArray(Map<?, ?> map) {
		return toArray(map.keySet());
	}

	public static String[] toArray(Collection<?> list) {
		String[] array = new String[list.size()];
		int i = 0;
		for (Object o : list) {
			// Each element must be a String, or the cast throws ClassCastException.
			array[i++] = (String) o;
		}
		return array;
	}

	/**
	 * 一意で増加する数字の ID を作成する。
	 */
	public static synchronized String createID() {
		// Scales the millisecond clock by 1000 and adds 1 when a call does not move past lastID.
		// Two calls in millisecond t give t*1000 and t*1000+1, and IDs keep rising even if the
		// clock steps back.
		long id = System.currentTimeMillis() * 1000;
		lastID = id > lastID ? id : lastID + 1;
		return Long.toString(lastID);
	}

	/**
	 * CSV の1行を分割する。"" で囲まれた値の中の , と "" を扱う。
	 */
	public static String[] splitCSV(String line) {
		ArrayList<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				// Inside quotes a doubled quote adds one literal quote; any other quote switches
				// quoted mode. So "a,""b""",c splits into a,"b" and c.
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					token.append(c);
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == ',' && !quoted) {
				tokens.add(token.toString());
				token.setLength(0);
			} else {
				token.append(c);
			}
		}
		// The last field is always added, so an empty line gives one empty field and a trailing
		// comma gives an empty last field.
		tokens.add(token.toString());
		return toArray(tokens);
	}

	public static boolean isAlpha(char c) {
		// ASCII letters only.
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}
}
