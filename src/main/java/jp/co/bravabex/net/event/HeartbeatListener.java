package jp.co.bravabex.net.event;

import java.util.EventListener;

/**
 * ハートビートイベントリスナ
 * 
 */
public interface HeartbeatListener extends EventListener {
	/**
	 * ハートビート切断イベントハンドラ
	 * 
	 * @param e 例外
	 */
	public void heartbeatError(Exception e);

	/**
	 * ハートビート停止イベントハンドラ
	 * 
	 */
	public void heartbeatStopped();
}
