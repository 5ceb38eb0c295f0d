/*
 * TimerTask that, when it fires, marks the timeout and destroys the process; isTimeouted tells
 * afterwards whether that happened.
 */
package jp.co.bravabex.util;

import java.util.TimerTask;

/**
 * 時間切れでプロセスを終了させるタスク
 *
 */
public class TimeoutTask extends TimerTask {
	private final Process process;
	/**
	 * volatile because the timer thread sets it and another thread reads it.
	 */
	private volatile boolean timeouted = false;

	public TimeoutTask(Process process) {
		this.process = process;
	}

	public void run() {
		timeouted = true;
		process.destroy();
	}

	public boolean isTimeouted() {
		return timeouted;
	}
}
