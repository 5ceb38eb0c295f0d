/*
 * Loads every key=value line of an INI file once, in the constructor, into one flat map whose key
 * is the section and the key joined by a newline. getString looks up that combined key and returns
 * an empty string when it is absent.
 */
package jp.co.bravabex.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * INI 形式 ([section] と key=value) の設定ファイル
 *
 */
public class IniFile {
	private final Map<String, String> values = new HashMap<String, String>();

	public IniFile(File file) {
		try {
			String section = "";
			for (String line : Files.readAllLines(file.toPath())) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
				} else if (line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
					int i = line.indexOf('=');
					// Keys before any [section] line go under the empty section. A key repeated in
					// one section keeps the last value. A line whose '=' is at index 0 is skipped.
					values.put(section + "\n" + line.substring(0, i).trim(), line.substring(i + 1).trim());
				}
			}
		} catch (IOException e) {
			// 読めないファイルは空として扱う
		}
	}

	/**
	 * 値。ファイル、セクション、キーが無い場合は空文字列。
	 */
	public String getString(String section, String key) {
		String value = values.get(section + "\n" + key);
		return value == null ? "" : value;
	}
}
