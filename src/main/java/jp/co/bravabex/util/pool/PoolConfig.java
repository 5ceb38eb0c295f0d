package jp.co.bravabex.util.pool;

/**
 * ThreadPool的な動作を実現したPoolのコンフィグ情報
 */
public interface PoolConfig {

	/**
	 * スレッドの最大数を設定する
	 * @param maxCount スレッドの最大数
	 */
	void setMaxCount(int maxCount);
	
	/**
	 * スレッドの最大数を取得する
	 * @return スレッドの最大数
	 */
	int getMaxCount();
	
	/**
	 * スレッドの最小数を設定する
	 * @param minCount スレッドの最小数
	 */
	void setMinCount(int minCount);
	
	/**
	 * スレッドの最小数を取得する
	 * @return スレッドの最小数
	 */
	int getMinCount();
	
	/**
	 * スレッドの寿命を設定する
	 * @param lifeTime スレッドの寿命
	 */
	void setLifeTime(long lifeTime);
	
	/**
	 * スレッドの寿命を取得する
	 * @return スレッドの寿命
	 */
	long getLifeTime();
}
