package jp.co.bravabex.net;

/**
 * MACアドレスを処理する。
 * 
 */
public final class MACAddress
{
	private static final int MAC_ADDRESS_SIZE = 6;

	private MACAddress() {}

	/**
	 * 指定された文字列がMACアドレスとして有効かどうかを判定する。
	 * @param macAddress 検査対象のMACアドレス
	 * @return 有効ならtrue
	 */
	public static final boolean isValid(final String macAddress)
	{
		// An address is valid only if it converts to exactly six bytes.
		return toByteArray(macAddress) == null ? false : true;
	}
	
	/**
	 * MACアドレスのバイト配列をコロン区切りの文字列にして返す。
	 * @param b バイト配列
	 * @return コロン区切りのMACアドレス文字列
	 */
	public static final String toString(final byte[] b)
	{
		if (b == null || b.length != MAC_ADDRESS_SIZE)
		{
			return null;
		}
		
		StringBuilder buf = new StringBuilder(20);
		for (int i = 0; i < MAC_ADDRESS_SIZE; i++)
		{
			if (i != 0)
			{
				buf.append(":");
			}
			
			// Octets are printed in lowercase hex without zero padding, so 0x0A prints as "a".
			buf.append(Integer.toHexString(b[i] & 0xFF));
		}
		
		return buf.toString();
	}
	
	/**
	 * MACアドレスのバイト配列表現に変換する。
	 * コロンまたはハイフンで区切られた16進数形式のMACアドレスのみをサポート。
	 * @param macAddress MACアドレス
	 * @return バイト配列(6バイト)、不正な形式の場合null。
	 */
	public static final byte[] toByteArray(final String macAddress)
	{
		if (macAddress == null)
		{
			return null;
		}
		
		// Colons are turned into hyphens so that either separator, or a mix, splits into six
		// fields.
		String[] elements = macAddress.replace(':', '-').split("-");
		if (elements.length != 6)
		{
			return null;
		}
		
		byte[] b = new byte[6];
		for (int i = 0; i < b.length; i++)
		{
			// A field that is not hex makes Integer.parseInt throw NumberFormatException, so the
			// caller gets null.
			int n;
			try
			{
				n = Integer.parseInt(elements[i], 16);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			if (n < 0 || n > 255)
			{
				return null;
			}
			b[i] = (byte) n;
		}
		
		return b;
	}
}
