/*
 * Loads a native library from the given path, only on Windows or Linux, and forwards ARP requests
 * to its native methods, either as packet objects or as sender and target address strings.
 */
package jp.co.bravabex.net;

import java.io.IOException;

import jp.co.bravabex.util.OSInfo;

/**
 * パケットのソケット。<br />
 * 送受信はネイティブライブラリ経由で行う。
 * 
 */
public final class RawSocket
{
	public RawSocket(String libpath)
	throws SecurityException, UnsatisfiedLinkError, UnsupportedOperationException {
		OSInfo.OSName name = OSInfo.getName();
		if (name != OSInfo.OSName.WINDOWS
		&& name != OSInfo.OSName.LINUX) {
			throw new UnsupportedOperationException("Unsupported operating system");
		}
		
		// Any other OS throws before loading; load failures surface as the declared errors.
		System.load(libpath);
	}
	
	/**
	 * ARP パケットの送受信を行う。
	 * @param packet 送信するパケット
	 * @return 受信したパケット
	 * @throws IOException 送受信に失敗した場合
	 * @throws UnsatisfiedLinkError ネイティブメソッドが見つからない場合
	 */
	public final ARPPacket sendARP(ARPPacket packet) throws IOException, UnsatisfiedLinkError {
		return SendARP(packet);
	}
	
	private native ARPPacket SendARP(ARPPacket packet) throws IOException;
	
	public final String sendARP(String senderIPAddress, String targetIPAddress) throws IOException {
		return SendARP(senderIPAddress, targetIPAddress);
	}
	
	private native String SendARP(String senderIPAddress, String targetIPAddress) throws IOException;
}
