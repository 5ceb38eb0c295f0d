package jp.co.bravabex.util;

/**
 * GUIProcess でプロセスを起動する時の情報 (Windows)。フィールドは guiprocess.dll の Exec が読む。
 *
 */
public class StartupInfo {
	/**
	 * Defaults to true: the window is shown unless setShowWindow(false) is called.
	 */
	private boolean showWindow = true;

	public void setShowWindow(boolean showWindow) {
		this.showWindow = showWindow;
	}
}
