/*
 * Static helpers that read system properties to sort the OS by name prefix and to report the JVM
 * data model.
 */
package jp.co.bravabex.util;

/**
 * 実行中の OS の情報
 *
 */
public final class OSInfo {
	/** OS の種類 */
	public enum OSName {
		WINDOWS, LINUX, OTHER
	}

	private OSInfo() {
	}

	public static OSName getName() {
		String name = System.getProperty("os.name");
		// Any os.name not starting with Windows or Linux gives OTHER.
		if (name.startsWith("Windows")) {
			return OSName.WINDOWS;
		} else if (name.startsWith("Linux")) {
			return OSName.LINUX;
		}
		return OSName.OTHER;
	}

	/**
	 * JVM のビット数 (32 または 64)
	 */
	public static String getBit() {
		// Any value other than "64", including a missing property, is reported as "32".
		return "64".equals(System.getProperty("sun.arch.data.model")) ? "64" : "32";
	}
}
