package jp.co.bravabex.security;

/**
 * 権限なし例外クラス。
 * 
 * 権限のないオペレーションが要求されたとき送出する。
 */
@SuppressWarnings("serial")
public class NoPermissionException extends Exception {
	/**
	 * コンストラクタ
	 * 
	 * @param msg 例外メッセージ
	 */
	public NoPermissionException(String msg) {
		// This is a checked exception, so callers must catch or declare it.
		super(msg);
	}
}
