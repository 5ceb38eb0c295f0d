/*
 * Holds the question section of a DNS message: a dotted name, a query type and a class. The
 * parsing constructor reads length-prefixed labels from the stream. On a compression pointer, it
 * resolves the rest of the name from the saved message bytes through openName. writeTo goes the
 * other way: it splits the name on dots, writes each part, then a zero byte, the type and the
 * class.
 */
package jp.co.bravabex.net.dns;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import jp.co.bravabex.io.DataByteInputStream;
import jp.co.bravabex.io.DataByteOutputStream;

/**
 * DNSClientにおけるDNSQuestionです。
 */
public final class DNSQuestion {
	/**
	 * The top two bits of a label length byte select its kind: 00 marks a plain label and 11 a
	 * pointer to an earlier offset in the message.
	 */
	private static final int LABEL_MASK = 0xC0;
	private static final int LABEL_NORMAL = 0x00;
	private static final int LABEL_COMPRESSION = 0xC0;
	/**
	 * QNAME:可変
	 */
	private String myQNAME = "";
	/**
	 * QTYPE:16bit
	 */
	private int myQTYPE = 0;
	/**
	 * QCLASS:16bit
	 */
	private static int myQCLASS = 1;

	private byte[] recvMsg = null;

	/**
	 * コンストラクタです。
	 */
	public DNSQuestion() {
	}

	/**
	 * コンストラクタです。
	 * 
	 * @param in 受信しデータを読み込む入力ストリーム
	 * @param recvMsg 受信データ
	 */
	public DNSQuestion(DataByteInputStream in, byte[] recvMsg) throws IOException {
		// 圧縮されたものはオフセット値が格納されるので、計算された結果を格納する変数
		int index = 0;
		// QNAME読み込みがそれぞれのフラグによって正しく行えているかを確認する変数
		int count = 0;
		// labelごとにバイトを読み込んだ時の文字を数える変数
		int length = 0;
		// 先頭が 11 だったらオフセット、0だったらラベル長(問い合わせアドレス長)
		this.recvMsg = recvMsg;

		// ラベル長が0になるまでループ
		labels: while ((length = in.readUnsignedByte()) != 0) {
			// For example, the bytes 3 a b c 2 j p 0 take the plain branch twice, building
			// "abc.jp.", which is trimmed to "abc.jp" after the loop.
			switch (length & LABEL_MASK) {
			// 通常の問い合わせ文字列(www.nifty.comだったらwww,nifty,comと1文字ずつ)
			case LABEL_NORMAL:
				byte[] b = new byte[length];
				in.read(b);
				myQNAME += new String(b, "UTF-8");
				myQNAME += ".";
				break;
			// 圧縮した場合、先頭が11のパターン
			case LABEL_COMPRESSION:
				// オフセットは合計で2Byte、1バイト読み込んでるので
				// もう一個バイト読み込む
				int pointer = in.readUnsignedByte();
				// コンストラクタはもう存在しないデータを再帰的に呼び出すので
				// 変換結果をそのまま加える
				myQNAME += openName(recvMsg, pointer);
				// A pointer ends the name, so the loop is left without reading a terminating zero
				// byte, and the stream then sits at QTYPE.
				break labels;
			default:
				break;
			}
		}
		// QNAMEの最後に.がついたままなのでtrim
		myQNAME = myQNAME.substring(0, myQNAME.length() - 1);
		myQTYPE = in.readShort();
		myQCLASS = in.readShort();
	}

	/**
	 * QNAMEを設定します。
	 * 
	 * @param qname QNAME
	 */
	public final void setQNAME(String qname) {
		myQNAME = qname;
	}

	/**
	 * QNAMEを取得します。
	 * 
	 * @return QNAME
	 */
	public final String getQNAME() {
		return myQNAME;
	}

	/**
	 * Follows labels from an absolute message offset, appending each with a trailing dot and
	 * jumping on pointers. It returns what it has built so far when a length runs past the array
	 * or an unknown label kind appears.
	 */
	private String openName(byte[] byteMsg, int pointer) throws UnsupportedEncodingException {
		int length = 0;
		String value = "";
		// 圧縮ポインタは前に現れた名前を指すため、参照先は現在の名前の開始位置より前に限る
		int start = pointer;
		while (pointer >= 0 && pointer < byteMsg.length && (length = byteMsg[pointer]) != 0) {
			switch (length & LABEL_MASK) {
			case LABEL_NORMAL:
				// Stops rather than read past the array when a label claims more bytes than
				// remain.
				if (pointer + 1 + length > byteMsg.length) {
					return value;
				}
				value += new String(byteMsg, pointer + 1, length, "UTF-8");
				value += ".";
				pointer = pointer + length + 1;
				break;
			case LABEL_COMPRESSION:
				if (pointer + 1 >= byteMsg.length) {
					return value;
				}
				int next = byteMsg[pointer + 1] & 0xff;
				// Each jump must land strictly below the previous start. With start 40, a pointer
				// to 12 is followed and start becomes 12, and a later pointer to 12 or above
				// stops, so pointer loops end.
				if (next >= start) {
					return value;
				}
				start = next;
				pointer = next;
				byteMsg = recvMsg;
				break;
			default:
				return value;
			}
		}
		return value;
	}

	/**
	 * QTYPEを設定します。
	 * 
	 * @param qtype QTYPE
	 */
	public final void setQTYPE(int qtype) {
		myQTYPE = qtype;
	}

	/**
	 * QTYPEを取得します。
	 * 
	 * @return QTYPE
	 */
	public final int getQTYPE() {
		return myQTYPE;
	}

	/**
	 * このDNSQuestionオブジェクトのデータを出力に書き込みます。
	 * 
	 * @param out 書き込むデータを出力するDataByteOutputStream
	 */
	public final void writeTo(DataByteOutputStream out) throws IOException {
		// Each dot-separated part is written with writeString, and the zero byte after the loop
		// ends the name.
		String[] parts = myQNAME.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			out.writeString(parts[i]);
		}
		out.writeByte(0);
		out.writeShort(myQTYPE);
		out.writeShort(myQCLASS);
		out.flush();
	}
}
