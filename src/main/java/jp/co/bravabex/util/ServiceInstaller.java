/*
 * Registers and removes a Windows service through two native methods whose library initialize
 * loads from a path; the public methods only pass their arguments on.
 */
package jp.co.bravabex.util;

/**
 * Windows サービスの登録と削除。処理は installer.dll が行う (Windows 専用で、ここでは作れない)。
 *
 */
public class ServiceInstaller {

	/**
	 * ネイティブライブラリを読み込む。
	 */
	public static void initialize(String libpath) {
		// Refuses before loading on any other OS, so the native methods stay unlinked there.
		if (OSInfo.getName() != OSInfo.OSName.WINDOWS) {
			throw new UnsupportedOperationException("Unsupported operating system");
		}
		System.load(libpath);
	}

	public boolean regist(String serviceName, String description, String executePath,
			String appName, String jarFilePath) {
		return Regist(serviceName, description, executePath, appName, jarFilePath);
	}

	public boolean unregist(String serviceName, String appName) {
		return Unregist(serviceName, appName);
	}

	private native boolean Regist(String serviceName, String description, String executePath,
			String appName, String jarFilePath);

	private native boolean Unregist(String serviceName, String appName);
}
