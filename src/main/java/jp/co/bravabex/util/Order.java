/*
 * Fixed set of two sort orders, ASC and DESC. equals also accepts a String that matches the name
 * in any case, such as "Desc".
 */
package jp.co.bravabex.util;

import java.io.Serializable;

/**
 * 並び順を表すエニュメレーションクラス
 *
 */
@SuppressWarnings("serial")
public class Order implements Serializable {
	/** 昇順 */
	public static final Order ASC = new Order("asc");
	/** 降順 */
	public static final Order DESC = new Order("desc");

	private String order;

	private Order(String order) {
		this.order = order;
	}

	public String toString() {
		return order;
	}

	/**
	 * Order のほか、同じ名前の String (大文字小文字を区別しない) とも等しい。
	 */
	public boolean equals(Object o) {
		if (o instanceof Order) {
			return order.equals(((Order) o).order);
		}
		return o instanceof String && order.equalsIgnoreCase((String) o);
	}

	/**
	 * Hashes the lowercase name, matching equals between Order values.
	 */
	public int hashCode() {
		return order.hashCode();
	}

	/**
	 * String 型から Order に変換する。不明な値は ASC。
	 */
	public static Order toOrder(String order) {
		// Null or any string other than "desc" in some case gives ASC: "DESC" gives DESC, and
		// "down" gives ASC.
		return DESC.equals(order) ? DESC : ASC;
	}
}
