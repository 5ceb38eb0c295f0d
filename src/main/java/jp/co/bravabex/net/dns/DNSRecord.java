/*
 * Parses one resource record from a received DNS message: owner name, type, class, TTL and the raw
 * RDATA bytes, in stream order. Names may be compressed, so openName resolves pointers against the
 * whole message kept in recvMsg. getRDATA rebuilds text from the raw bytes by type on each call.
 * It gives a dotted address for A, a resolved name for NS and PTR, "preference,name" for MX, and
 * concatenated strings for TXT. Other types return the last text built, initially empty.
 */
package jp.co.bravabex.net.dns;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.co.bravabex.io.DataByteInputStream;

/**
 * DNSClientにおけるResourceRecordです。
 */
public final class DNSRecord {
	private static final int LABEL_MASK = 0xC0;
	private static final int LABEL_COMPRESSION = 0xC0;
	/**
	 * NAME:可変
	 */
	private String myNAME = "";
	/**
	 * TYPE:16bit
	 */
	private short myTYPE = 0;
	/**
	 * CLASS:16bit
	 */
	private short myCLASS = 0;
	/**
	 * TTL:32bit
	 */
	private int myTTL = 0;
	/**
	 * RDLENGTH:16bit
	 */
	private short myRDLENGTH = 0;
	/**
	 * RDATA:可変
	 */
	private String myRDATA = "";
	/**
	 * RDATAを一時的に保持するためのバッファです。
	 */
	private byte[] tempRDATA = null;

	private byte[] recvMsg = null;

	/**
	 * コンストラクタです。
	 * 
	 * @param in 受信データ
	 * @param recvMsg 受信データ全体
	 * @throws IOException
	 */
	public DNSRecord(DataByteInputStream in, byte[] recvMsg) throws IOException {
		// labelごとにバイトを読み込んだ時の文字を数える変数
		int length = 0;
		this.recvMsg = recvMsg;

		while ((length = in.readUnsignedByte()) != 0) {
			if ((length & LABEL_MASK) == LABEL_COMPRESSION) {
				int nextByte = in.readUnsignedByte();
				// The pointer is 14 bits, with the low 6 bits of the marker byte as its high part;
				// for example, bytes 0xC0 0x0C give offset 12.
				int offset = ((length & 0x3f) << 8) + (nextByte);
				myNAME += openName(recvMsg, offset);
				// A pointer always ends the name, so no terminating zero byte follows it in the
				// stream.
				break;
			}
			byte[] b = new byte[length];
			in.read(b);
			myNAME += new String(b, "UTF-8");
			myNAME += ".";
		}
		// A root name, whose first byte is 0, stays empty here.
		if (myNAME.endsWith(".")) {
			myNAME = myNAME.substring(0, myNAME.length() - 1);
		}

		myTYPE = in.readShort();
		myCLASS = in.readShort();
		myTTL = in.readInt();
		myRDLENGTH = in.readShort();
		// RDATA is kept raw and decoded later by getRDATA; consuming RDLENGTH bytes here leaves
		// the stream at the next record.
		tempRDATA = new byte[myRDLENGTH];
		in.read(tempRDATA, 0, tempRDATA.length);
	}

	/**
	 * NAME:可変を取得する
	 * 
	 * @return NAME
	 */
	public final String getNAME() {
		return myNAME;
	}

	/**
	 * Offsets in a standalone RDATA copy are local, but pointers are absolute in the whole
	 * message. The first pointer from RDATA may therefore target anywhere below the message
	 * length, and walking continues in recvMsg after any jump.
	 */
	private String openName(byte[] byteMsg, int pointer) throws UnsupportedEncodingException {
		int length = 0;
		String value = "";
		// 圧縮ポインタは前に現れた名前を指すため、参照先は現在の名前の開始位置より前に限る
		int start = (byteMsg == recvMsg) ? pointer : recvMsg.length;
		while (pointer >= 0 && pointer < byteMsg.length) {
			length = byteMsg[pointer] & 0xff;
			if (length == 0) {
				break;
			}
			if ((length & LABEL_MASK) == LABEL_COMPRESSION) {
				if (pointer + 1 >= byteMsg.length) {
					break;
				}
				int nextByte = ((int) byteMsg[pointer + 1]) & 0xff;
				int offset = ((length & 0x3f) << 8) + nextByte;
				// Each jump must go strictly below the previous start, so repeated or forward
				// pointers end the walk instead of looping.
				if (offset >= start) {
					break;
				}
				start = offset;
				pointer = offset;
				byteMsg = recvMsg;
				continue;
			}
			length = byteMsg[pointer] & 0xff;
			if (pointer + 1 + length > byteMsg.length) {
				break;
			}
			value += new String(byteMsg, pointer + 1, length, "UTF-8");
			value += ".";
			pointer = pointer + length + 1;
		}
		// Trailing dot removed, so "abc.jp." is returned as "abc.jp".
		if (value.endsWith(".")) {
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * TYPE:16bitを取得します
	 * 
	 * @return TYPE
	 */
	public final short getTYPE() {
		return myTYPE;
	}

	/**
	 * CLASS:16bitを取得します
	 * 
	 * @return CLASS
	 */
	public final short getCLASS() {
		return myCLASS;
	}

	/**
	 * TTL:32bitを取得します
	 * 
	 * @return TTL
	 */
	public final int getTTL() {
		return myTTL;
	}

	/**
	 * RDLENGTH:16bitを取得します
	 * 
	 * @return RDATAのデータ長
	 */
	public final short getRDLENGTH() {
		return myRDLENGTH;
	}

	/**
	 * RDATA:可変を取得します
	 * 
	 * @return RDATA
	 */
	public final String getRDATA() throws UnsupportedEncodingException {
		switch (myTYPE) {
		// TYPE_A(IP)の場合
		case 1:
			myRDATA = "";
			for (int i = 0; i < tempRDATA.length; i++) {
				myRDATA += Integer.toString(tempRDATA[i] & 0xff);
				if (i != (tempRDATA.length - 1)) {
					myRDATA += ".";
				}
			}
			break;
		// TYPE_NSの場合
		case 2:
			myRDATA = openName(tempRDATA, 0);
			break;
		// TYPE_PTRの場合
		case 12:
			myRDATA = openName(tempRDATA, 0);
			break;
		// MX record
		case 15:
			// The first two bytes are a big-endian preference; 0x00 0x0A gives "10," and the name
			// is then resolved from offset 2 of the RDATA copy.
			int p1 = tempRDATA[0] & 0xff;
			int p2 = tempRDATA[1] & 0xff;
			short shtPriority = (short)((p1 << 8) + p2);
			String strPriority = new Integer(shtPriority).toString();
			myRDATA = strPriority + ",";
			myRDATA += openName(tempRDATA, 2);
			break;
		case 16:
			// A TXT record is one or more character-strings, each led by its length; a long DKIM
			// key is split over several of them.
			myRDATA = "";
			// Each step skips a length byte plus that many characters; bytes 3 a b c 2 d e give
			// "abcde", joined without a separator and decoded with the platform default charset.
			for (int i = 0; i < tempRDATA.length; i += 1 + (tempRDATA[i] & 0xff)) {
				myRDATA += new String(tempRDATA, i + 1, tempRDATA[i] & 0xff);
			}
			break;
		default:
			break;
		}
		return myRDATA;
	}
}
