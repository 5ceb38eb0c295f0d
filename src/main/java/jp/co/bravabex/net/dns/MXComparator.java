/*
 * Orders MX entries by ascending preference and then by exchanger name, giving getMX its sorted
 * set.
 */
package jp.co.bravabex.net.dns;

import java.util.Comparator;

/**
 * 
 * MXPropertyをソートする比較クラス
 * 
 */
class MXComparator implements Comparator {

	/**
	 * 比較するメソッド
	 * @param obj1 比較されるオブジェクト
	 * @param obj2 比較するオブジェクト
	 * @return 比較結果
	 */
	@Override
	public final int compare(final Object obj1, final Object obj2) {
		final MXProperty mx1 = (MXProperty) obj1;
		final MXProperty mx2 = (MXProperty) obj2;

		if (mx1.preference < mx2.preference) {
			return -1;
		} else if (mx1.preference == mx2.preference) {
			// Equal preferences fall back to comparing names, so the result is 0 only for
			// identical entries.
			return mx1.exchanger.compareTo(mx2.exchanger);
		} else {
			return 1;
		}
	}
}
