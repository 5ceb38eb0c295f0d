package jp.co.bravabex.net;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import jp.co.bravabex.util.pool.ThreadPool;

/**
 * 
 * サーバ設定情報を持つクラスはこのインターフェースを継承すること。
 * 
 */
public interface ServerConfig
{
	/**
	 * サーバの名称を取得する。
	 * @return サーバの名称
	 */
	public String getServerName();

	/**
	 * アクセス先のポートをセットする。
	 * @param port ポート番号
	 */
	public void setPort(int port);

	/**
	 * アクセス先のポートを取得する。
	 * @return アクセス先のポート番号
	 */
	public int getPort();

	/**
	 * Serverソケットのバックログ値をセットする。
	 * @param backlog backlog値
	 */
	public void setBacklog(int backlog);

	/**
	 * Serverソケットので登録されているバックログ値を取得する。
	 * @return バックログ値
	 */
	public int getBacklog();

	/**
	 * ソケット接続時のタイムアウト値をセットする。
	 * @param sec タイムアウト値(秒)
	 */
	public void setTimeout(int sec);

	/**
	 * ソケット接続時のタイムアウト値を取得する。
	 * @return タイムアウト値(秒)
	 */
	public int getTimeout();
	
	/**
	 * リクエストを処理するワーカーを取得する。
	 * @return リクエストを処理するワーカー
	 */
	public Workable getWorker();
	
	/**
	 * スレッドプールオブジェクトを取得する。
	 * @return スレッドプールオブジェクト
	 */
	public ThreadPool getThreadPool();
	
	/**
	 * SSL/TLS を利用する場合に真。
	 * @return SSL/TLS サーバかどうか
	 */
	public boolean isOverSSL();
	
	/**
	 * SSL/TLS のソケットファクトリを生成して返す。
	 * @return ソケットファクトリ
	 * @throws IOException ソケットファクトリの生成に失敗した場合
	 */
	public SSLSocketFactory getSSLSocketFactory() throws IOException;
	
	/**
	 * 接続を拒否するホストのリストを返す。
	 * @return 接続を拒否するホストのリスト
	 */
	public Map getDenyHosts();
}
