/*
 * Holds LevelPermission objects keyed by permission name, and answers implies() by finding the
 * entry stored under the checked permission's exact name and passing the check to it. add() fixes
 * the concrete class from the first permission stored and rejects any other class. It also refuses
 * additions once the collection is read-only.
 */
package jp.co.bravabex.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * パーミッションコレクションクラス
 * 
 */
final class LevelPermissionCollection extends PermissionCollection {
	/** パーミッションマップ */
	private transient HashMap perms;

	/** クラス */
	private Class permClass;

	/**
	 * コンストラクタ
	 * 
	 */
	public LevelPermissionCollection() {
		perms = new HashMap(256);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void add(Permission permission) {
		// Only LevelPermission instances may be stored; any other Permission type is rejected
		// before the read-only check runs.
		if (!(permission instanceof LevelPermission)) {
			throw new IllegalArgumentException("Invalid permission: "
					+ permission);
		}
		if (isReadOnly()) {
			throw new SecurityException(
					"Attempt to add a Permission to a readonly PermissionCollection");
		}
		LevelPermission p = (LevelPermission) permission;

		// 追加される Permission を検証し、PermissionCollection に格納可能かどうかを確認します。
		if (perms.size() == 0) {
			// 1 件目
			permClass = p.getClass();
		} else if (p.getClass() != permClass) {
			throw new IllegalArgumentException("Invalid permission: "
					+ permission);
		}
		// Entries are keyed by name, so adding a second permission with the same name replaces the
		// first.
		perms.put(p.getName(), permission);
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean implies(Permission permission) {
		if (!(permission instanceof LevelPermission)) {
			return false;
		}
		LevelPermission p = (LevelPermission) permission;

		// 同じ名前で登録された Permission に判定を委ねます。
		String path = p.getName();
		Permission x = (Permission) perms.get(path);
		if (x != null) {
			// Only the entry with an identical name is consulted; no other stored entry is ever
			// checked.
			return x.implies(permission);
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final Enumeration elements() {
		return Collections.enumeration(perms.values());
	}
}
