/*
 * Static helpers for dotted-decimal IPv4 strings: validation, matching against lists of exact,
 * wildcard or ranged patterns, octet reversal, conversion to and from four-byte arrays, and
 * network-address masking. contains relies on isValid to screen both the tested address and each
 * pattern. For ranges, it relies on toNumericalString and compare to turn addresses into
 * fixed-width twelve-digit strings, whose order matches numeric order.
 */
package jp.co.bravabex.net;

import jp.co.bravabex.util.Toolkit;

/**
 * IPアドレスを処理するユーティリティクラス。
 * 
 */
public final class IPAddress
{
	private IPAddress() {}

	/**
	 * 指定された文字列がIPアドレスとして有効かどうかを判定する。
	 * 範囲指定は可。
	 * @param ip 検査対象のIPアドレス
	 * @return 有効ならtrue
	 */
	public static final boolean isValid(final String ip)
	{
		if (ip == null || ip.equals("0.0.0.0"))
		{
			return false;
		}
		
		String[] numbers = null;
		// A plain address needs exactly four dot-separated fields, each 0..255; "-1", the default
		// handed to atoi, sits below 0, so it fails the same range test.
		if (ip.indexOf("*") == -1 && ip.indexOf("-") == -1)
		{
			numbers = ip.split("\\.");
			if (numbers.length != 4)
			{
				return false;
			}
			
			for (int i = 0; i < numbers.length; i++)
			{
				int n = Toolkit.atoi(numbers[i], -1);
				if (n < 0 || n > 255)
				{
					return false;
				}
			}
		}
		else
		{
			String[] ipArray = ip.split("-");
			for (int i = 0; i < ipArray.length; i++)
			{
				numbers = ipArray[i].split("\\.");
				if (numbers.length > 4)
				{
					return false;
				}

				for (int j = 0; j < numbers.length; j++)
				{
					if (!numbers[j].equals("*"))
					{
						int n = Toolkit.atoi(numbers[j], -1);
						if (n < 0 || n > 255)
						{
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * IPアドレスが指定されたアドレス配列にマッチするかを調べる。
	 * 範囲指定は可。"192.168.0.*", "192.168.0.1-192.168.0.3"
	 * @param ip 検証対象IPアドレス
	 * @param ipArray 検証元IPアドレス配列
	 * @return 配列の中にマッチするものが有れば true。
	 */
	public static final boolean contains(final String ip, final String[] ipArray)
	{
		// Patterns that fail isValid are skipped rather than ending the search; the first matching
		// pattern wins.
		if (!isValid(ip) || ipArray == null || ipArray.length == 0)
		{
			return false;
		}
		
		int indexA = -1;
		int indexH = -1;
		for (int i = 0; i < ipArray.length; i++)
		{
			if (!isValid(ipArray[i]))
			{
				continue;
			}
			indexA = ipArray[i].indexOf("*");
			indexH = ipArray[i].indexOf("-");
			
			if (indexA == -1 && indexH == -1)
			{
				// 範囲指定無し
				if (ip.equals(ipArray[i]))
				{
					return true;
				}
			}
			else if (indexA != -1 && indexH == -1)
			{
				// * だけの範囲指定
				if (ip.startsWith(ipArray[i].substring(0, indexA)))
				{
					return true;
				}
			}
			else
			{
				// - による範囲指定
				long smallIP = 0;
				long largeIP = 0;
				String leftIP = ipArray[i].substring(0, indexH);
				String rightIP = ipArray[i].substring(indexH + 1);
				
				// Anything from "*" on is cut from each side, so "10.0.1.*" becomes "10.0.1." and
				// its missing fourth field is filled with padding below.
				indexA = leftIP.indexOf("*");
				if (indexA != -1)
				{
					leftIP = leftIP.substring(0, indexA);
				}
				indexA = rightIP.indexOf("*");
				if (indexA != -1)
				{
					rightIP = rightIP.substring(0, indexA);
				}
				long testIP = Long.parseLong(toNumericalString(ip, "000"));
				
				// The bounds are swapped when written high-to-low. The upper bound pads missing
				// fields with 255 and the lower with 000, so "10.0.1.*" as upper gives
				// 010000001255.
				if (compare(leftIP, rightIP) > 0)
				{
					largeIP = Long.parseLong(toNumericalString(leftIP, "255"));
					smallIP = Long.parseLong(toNumericalString(rightIP, "000"));
				}
				else
				{
					smallIP = Long.parseLong(toNumericalString(leftIP, "000"));
					largeIP = Long.parseLong(toNumericalString(rightIP, "255"));
				}
				
				if (smallIP <= testIP && testIP <= largeIP)
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * 指定されたIPアドレスを逆順にする。
	 * (192.168.0.1 → 1.0.168.192)
	 * @param ip 逆順にするIPアドレス
	 * @return 逆順にされた文字列、不正なIPアドレスの場合null
	 */
	public static final String reverse(final String ip)
	{
		if (!isValid(ip))
		{
			return null;
		}

		String[] numbers = ip.split("\\.");
		StringBuilder buf = new StringBuilder();
		for (int i = numbers.length - 1; i >= 0; i--)
		{
			buf.append(numbers[i]);
			
			if (i != 0)
			{
				buf.append(".");
			}
		}

		return buf.toString();
	}
	
	/**
	 * IPアドレスのバイト配列をドット区切りの文字列にして返す。
	 * @param b バイト配列
	 * @return ドット区切りのIPアドレス文字列、不正な配列の場合null
	 */
	public static final String toString(final byte[] b)
	{
		if (b == null || b.length != 4)
		{
			return null;
		}
		
		StringBuilder buf = new StringBuilder(16);
		for (int i = 0; i < b.length; i++)
		{
			if (i != 0)
			{
				buf.append(".");
			}
			
			// Masking with 0xFF turns a signed byte back into 0..255, e.g. (byte)-64 prints as
			// 192.
			buf.append(Integer.toString(b[i] & 0xFF));
		}
		
		return buf.toString();
	}
	
	/**
	 * IPアドレスのバイト配列表現に変換する。
	 * ドットで区切られた10進数形式のIPアドレスのみをサポート。
	 * @param ip IPアドレス
	 * @return バイト配列(4バイト)、不正な形式の場合null。
	 */
	public static final byte[] toByteArray(final String ip)
	{
		if (ip == null)
		{
			return null;
		}
		
		String[] elements = ip.split("\\.");
		if (elements.length != 4)
		{
			return null;
		}
		
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++)
		{
			int n = Toolkit.atoi(elements[i], -1);
			if (n < 0 || n > 255)
			{
				return null;
			}
			// Values above 127 are stored as negative bytes; toString(byte[]) undoes this.
			b[i] = (byte) n;
		}
		
		return b;
	}
	
	/**
	 * ネットワークアドレスを取得する。
	 * @param ip IPアドレス
	 * @param mask サブネットマスク
	 * @return ネットワークアドレス、不正な場合はnull
	 */
	public static final String getNetworkAddress(final String ip, final String mask)
	{
		try {
			String[] iOctets = ip.split("\\.");
			String[] mOctets = mask.split("\\.");
			String networkAddr = "";
			for (int i=0; i<4; i++) {
				if (i != 0) {
					networkAddr += ".";
				}
				networkAddr += Integer.toString(Integer.parseInt(iOctets[i]) & Integer.parseInt(mOctets[i]));
			}
			return networkAddr;
		}
		catch (Exception ignore)
		{
			return null;
		}
	}
	
	private static final String toNumericalString(String ip, String padding)
	{
		String[] tokens = {padding, padding, padding, padding};
		String[] splits = ip.split("\\.");
		
		for (int i = 0; i < splits.length && i < tokens.length; i++)
		{
			tokens[i] = splits[i];
		}
		
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < tokens.length; i++)
		{
			switch (tokens[i].length())
			{
			case 0:
				buf.append(padding);
				break;
			case 1:
				buf.append("00");
				buf.append(tokens[i]);
				break;
			case 2:
				buf.append("0");
				buf.append(tokens[i]);
				break;
			default:
				buf.append(tokens[i]);
				break;
			}
		}

		return buf.toString();
	}
	
	/**
	 * Both sides are padded with 000 to equal-length digit strings, so String.compareTo gives the
	 * numeric order of the addresses.
	 */
	private static final int compare(String ip1, String ip2)
	{
		ip1 = toNumericalString(ip1, "000");
		ip2 = toNumericalString(ip2, "000");
		
		return ip1.compareTo(ip2);
	}
}
