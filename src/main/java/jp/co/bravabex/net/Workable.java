package jp.co.bravabex.net;

import jp.co.bravabex.util.logging.Logger;

/**
 * Serverで自動生成されたスレッドの実行を行うインターフェイスです。
 */
public interface Workable extends Runnable {
	/**
	 * スレッドの初期化を行います。
	 * 
	 * @param request リクエストのデータ
	 * @param response レスポンスのデータ
	 */
	void init(ServerRequest request, ServerResponse response);
	/**
	 * スレッドの実行を行います。
	 * 
	 * @param request リクエストのデータ
	 * @param response レスポンスのデータ
	 */
	void work(ServerRequest request, ServerResponse response);
	/**
	 * サーバ設定情報を取得します。
	 * 
	 * @return サーバ設定情報
	 */
	ServerConfig getServerConfig();
	/**
	 * ロガーを設定します。
	 * 
	 * @param logger ロガー
	 */
	void setLogger(Logger logger);
	/**
	 * スレッド実行後のデータ解放を行います。
	 */
	void destroy();
}
