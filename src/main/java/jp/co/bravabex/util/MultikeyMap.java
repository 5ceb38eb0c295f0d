package jp.co.bravabex.util;

import java.util.HashMap;

/**
 * 複数キーでアクセスするマップクラス
 * 
 */
public final class MultikeyMap {
	/** 内部マップ */
	private HashMap map = new HashMap();

	/**
	 * コンストラクタ
	 * 
	 */
	public MultikeyMap() {
	}

	/**
	 * キーに対応する値を追加する
	 * 
	 * @param keys キー
	 * @param value 値
	 * @return 以前キーに対応していた値
	 */
	public final Object put(String[] keys, Object value) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; keys != null && i < keys.length; i++) {
			// Each key is prefixed with its length and ':' so that different splits never collide:
			// {"ab","c"} gives "2:ab1:c" and {"a","bc"} gives "1:a2:bc". A null key is written as
			// "-1:null", and a null array and an empty array share the same entry. Key order
			// matters.
			buf.append(keys[i] == null ? -1 : keys[i].length()).append(':').append(keys[i]);
		}
		return map.put(buf.toString(), value);
	}

	/**
	 * キーに対応する値を取得する
	 * 
	 * @param keys キー
	 * @return 値
	 */
	public final Object get(String[] keys) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; keys != null && i < keys.length; i++) {
			buf.append(keys[i] == null ? -1 : keys[i].length()).append(':').append(keys[i]);
		}
		return map.get(buf.toString());
	}

	/**
	 * キーに対応する値を削除する
	 * 
	 * @param keys キー
	 * @return 値
	 */
	public final Object remove(String[] keys) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; keys != null && i < keys.length; i++) {
			buf.append(keys[i] == null ? -1 : keys[i].length()).append(':').append(keys[i]);
		}
		return map.remove(buf.toString());
	}
}
