package jp.co.bravabex.util;

import java.util.Collection;
import java.util.TreeMap;

/**
 * 大文字/小文字の区別をしないマップクラス
 * 
 */
public final class IgnoreCaseMap extends TreeMap {
	/**
	 * マップに指定されたキーに対応する値が含まれているか判定する
	 * 
	 * @param key キー
	 * @return 含まれている場合は<code>true</code>
	 * @throws NullPointerException NULLポインタ例外
	 */
	public final boolean containsKey(String key) {
		synchronized (this) {
			// Every entry is stored under the lowercased key as a two-element array holding the
			// original key and the value. These overloads take String, so calls through a Map or
			// Object reference reach TreeMap's own methods, which neither lowercase nor unwrap.
			return super.containsKey(key.toLowerCase());
		}
	}

	/**
	 * マップに値を追加する
	 * 
	 * @param key キー
	 * @param value 値
	 * @throws NullPointerException NULLポインタ例外
	 */
	public final void put(String key, Object value) {
		synchronized (this) {
			String lowerKey = key.toLowerCase();
			// Putting again with different case reuses the array and overwrites the stored
			// spelling, so keys() returns the latest spelling.
			Object[] values = (Object[]) super.get(lowerKey);
			if (values == null) {
				values = new Object[2];
			}
			values[0] = key;
			values[1] = value;
			super.put(lowerKey, values);
		}
	}

	/**
	 * マップに指定されたキーに対応する値を取得する
	 * 
	 * @param key キー
	 * @return 値
	 * @throws NullPointerException NULLポインタ例外
	 */
	public final Object get(String key) {
		Object[] values = null;
		synchronized (this) {
			values = (Object[]) super.get(key.toLowerCase());
		}
		if (values != null && values.length == 2) {
			return values[1];
		}
		return null;
	}

	/**
	 * マップに登録されている全てのキーを取得する
	 * 
	 * @return キー配列
	 * @throws NullPointerException NULLポインタ例外
	 */
	public final String[] keys() {
		Object[] objects = null;
		synchronized (this) {
			// Values come back in lowercase-key order, so keys() is sorted case-insensitively but
			// returns the original spellings.
			Collection c = super.values();
			objects = new Object[c.size()];
			objects = ((Object[]) c.toArray(objects));
		}
		String[] keys = new String[objects.length];
		for (int i = 0; i < objects.length; i++) {
			keys[i] = (String) ((Object[]) objects[i])[0];
		}
		return keys;
	}

	/**
	 * マップから、指定されたキーとそれに対応する値を削除する
	 * 
	 * @param key キー
	 * @return 以前このキーと対応していたエントリ（元のキーと値の配列）、存在しなかった場合は <tt>null</tt>
	 * @throws NullPointerException NULLポインタ例外
	 */
	public final Object remove(String key) {
		synchronized (this) {
			// This returns the stored two-element array, not the bare value that get returns.
			return super.remove(key.toLowerCase());
		}
	}
}
