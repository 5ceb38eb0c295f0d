/*
 * Models one DNS message: a header, a single question, and the answer, authority and additional
 * record lists. The byte-array constructor parses a received reply in wire order. The header comes
 * first because its three counts size the record arrays, then the question, then each section's
 * records from the same stream. toByteArray writes only the header and question, which is what an
 * outgoing query carries.
 */
package jp.co.bravabex.net.dns;

import java.io.IOException;

import jp.co.bravabex.io.DataByteInputStream;
import jp.co.bravabex.io.DataByteOutputStream;

/**
 * DNSClientにおけるDNSMessageです。
 */
public final class DNSMessage {
	/**
	 * 問合せ
	 */
	public static final int QUERY = 0;
	/**
	 * 応答
	 */
	public static final int RESPONSE = 1;
	/**
	 * 繰り返し問い合わせ
	 */
	public static final int REPEAT = 0;
	/**
	 * 反復的
	 */
	public static final int REFLEX = 1;

	/**
	 * エラーなし
	 */
	public static final byte NO_ERROR = 0;
	/**
	 * フォーマットエラー
	 */
	public static final byte FORMAT_ERROR = 1;
	/**
	 * サーバ障害
	 */
	public static final byte SERVER_FAILURE = 2;
	/**
	 * 名前エラー
	 */
	public static final byte NAME_ERROR = 3;
	/**
	 * 未サポート
	 */
	public static final byte NOT_IMPLEMENT = 4;
	/**
	 * 拒否
	 */
	public static final byte REFUSED = 5;

	/**
	 * IPアドレス
	 */
	public static final int TYPE_A = 1;
	/**
	 * ドメインネームサーバ名
	 */
	public static final int TYPE_NS = 2;
	/**
	 * 正式ホスト名(別名レコード)
	 */
	public static final int TYPE_CNAME = 5;
	/**
	 * オーソリティ情報開始
	 */
	public static final int TYPE_SOA = 6;
	/**
	 * サービス記述
	 */
	public static final int TYPE_WKS = 11;
	/**
	 * ドメイン名の一部とアドレスの一部の関連付け
	 */
	public static final int TYPE_PTR = 12;
	/**
	 * ホストのCPU、OS
	 */
	public static final int TYPE_HINFO = 13;
	/**
	 * メールエクスチェンジ情報
	 */
	public static final int TYPE_MX = 15;
	/**
	 * テキストデータ
	 */
	public static final int TYPE_TXT = 16;
	/**
	 * IPv6 アドレス
	 */
	public static final int TYPE_A6 = 38;

	/**
	 * DNSヘッダ
	 */
	private DNSHeader myHeader = null;
	/**
	 * DNS質問
	 */
	private DNSQuestion myQuestion = null;
	/**
	 * 回答フィールドRR
	 */
	private DNSRecord[] myAnswers = null;
	/**
	 * 権威フィールドRR
	 */
	private DNSRecord[] myAuthorities = null;
	/**
	 * 追加フィールドRR
	 */
	private DNSRecord[] myAddInfos = null;

	/**
	 * コンストラクタです。
	 */
	public DNSMessage() {
	}

	/**
	 * コンストラクタです。
	 * 
	 * @param recvMsg 受信データ
	 * @throws IOException
	 */
	public DNSMessage(byte[] recvMsg) throws IOException {
		// The stream moves forward through the bytes, and the whole array also goes to the
		// question and record parsers because compressed names point back to absolute offsets in
		// it.
		DataByteInputStream in = new DataByteInputStream(recvMsg);

		myHeader = new DNSHeader(in);

		myQuestion = new DNSQuestion(in, recvMsg);

		// Each count is an unsigned 16-bit value, from 0 to 65535.
		int ancount = myHeader.getANCOUNT();
		int nscount = myHeader.getNSCOUNT();
		int arcount = myHeader.getARCOUNT();

		// A zero count leaves the array null rather than empty. For example, ANCOUNT 2, NSCOUNT 0
		// and ARCOUNT 1 give a two-element answer array, null authorities and a one-element
		// additional array, so callers must null-check the getters.
		if (ancount != 0) {
			myAnswers = new DNSRecord[ancount];
		}
		if (nscount != 0) {
			myAuthorities = new DNSRecord[nscount];
		}
		if (arcount != 0) {
			myAddInfos = new DNSRecord[arcount];
		}

		// The sections must be read in this order, because each record starts where the previous
		// one ended on the shared stream.
		for (int i = 0; i < ancount; i++) {
			myAnswers[i] = new DNSRecord(in, recvMsg);
		}
		for (int i = 0; i < nscount; i++) {
			myAuthorities[i] = new DNSRecord(in, recvMsg);
		}
		for (int i = 0; i < arcount; i++) {
			myAddInfos[i] = new DNSRecord(in, recvMsg);
		}
		in.close();
	}

	/**
	 * DNSHeaderを設定します。
	 * 
	 * @param header DNSHeader
	 */
	public final void setHeader(DNSHeader header) {
		myHeader = header;
	}

	/**
	 * DNSHeaderを取得します。
	 * 
	 * @return DNSHeader
	 */
	public final DNSHeader getHeader() {
		return myHeader;
	}

	/**
	 * DNSQuestionを設定します。
	 * 
	 * @param question DNSQuestion
	 */
	public final void setQuestion(DNSQuestion question) {
		myQuestion = question;
	}

	/**
	 * DNSQuestionを取得します。
	 * 
	 * @return DNSQuestion
	 */
	public final DNSQuestion getQuestion() {
		return myQuestion;
	}

	/**
	 * 回答フィールドRRを取得します
	 * 
	 * @return RR回答フィールド
	 */
	public final DNSRecord[] getAnswers() {
		return myAnswers;
	}

	/**
	 * 権威フィールドRRを取得します。
	 * 
	 * @return RR権威フィールド
	 */
	public final DNSRecord[] getAuthorities() {
		return myAuthorities;
	}

	/**
	 * 追加レコードRRを取得します。
	 * 
	 * @return RR追加レコード
	 */
	public final DNSRecord[] getAddInfos() {
		return myAddInfos;
	}

	/**
	 * このDNSMessageオブジェクトのデータを出力に書き込みます。
	 * 
	 * @throws IOException
	 */
	public final byte[] toByteArray() throws IOException {
		// On any exception the trace is printed and null is returned, so callers must check the
		// result.
		DataByteOutputStream out = null;
		try {
			out = new DataByteOutputStream();
			// Any record arrays are not serialized; the output holds only the header bytes
			// followed by the question.
			myHeader.writeTo(out);
			myQuestion.writeTo(out);
			return out.toByteArray();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			out.close();
		}
	}
}
