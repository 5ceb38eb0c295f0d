package jp.co.bravabex.kirium.smtp.sa.dkim;

/**
 * {@link DKIM}独自の例外を定義するクラス。<br>
 * 
 * <pre>
 * {@link DKIM}クラスのメソッドが投げうる例外を定義します。
 * </pre>
 * 
 */
public final class DKIMException extends Exception {
	/**
	 * {@link Exception}の初期化メソッドを呼び出します。
	 * 
	 */
	public DKIMException() {
		super();
	}

	/**
	 * スーパークラスのメソッド {@link Exception#Exception(String)}呼び出し。<br>
	 * エラー情報の文字列を伴う例外インスタンスを生成します。
	 * 
	 * @param msg
	 *            例外時に表示するエラメッセージ文字列
	 */
	public DKIMException(String msg) {
		super(msg);
	}

	/**
	 * スーパークラスのメソッド {@link Exception#Exception(Throwable)}呼び出し。
	 * 
	 * @param cause
	 *            例外の原因となるThrowable オブジェクト。
	 */
	public DKIMException(Throwable cause) {
		// signMail and verifyMail wrap every exception with this constructor, including their own
		// DKIMExceptions, so the detail message is found on getCause().
		super(cause);
	}
}
