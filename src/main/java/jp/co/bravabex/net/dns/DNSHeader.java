package jp.co.bravabex.net.dns;

import java.io.IOException;

import jp.co.bravabex.io.DataByteInputStream;
import jp.co.bravabex.io.DataByteOutputStream;

/**
 * DNSClientにおけるDNSHeaderです。
 */
public final class DNSHeader {
	/**
	 * ID:16bit
	 */
	private int myID = 0;
	/**
	 * QR:1bit
	 */
	private int myQR = 0;
	/**
	 * OPCode:4bit
	 */
	private int myOPCODE = 0;
	/**
	 * AA:1bit
	 */
	private int myAA = 0;
	/**
	 * TC:1bit
	 */
	private int myTC = 0;
	/**
	 * RD:1bit
	 */
	private int myRD = 1;
	/**
	 * RA:1bit
	 */
	private int myRA = 0;
	/**
	 * Z:3bit(予約)
	 */
	private int myZ = 0;
	/**
	 * RCODE:4bit
	 */
	private int myRCODE = 0;
	/**
	 * QDCOUNT:16bit
	 */
	private int myQDCOUNT = 1;
	/**
	 * ANCOUNT:16bit
	 */
	private int myANCOUNT = 0;
	/**
	 * NSCOUNT:16bit
	 */
	private int myNSCOUNT = 0;
	/**
	 * ARCOUNT:16bit
	 */
	private int myARCOUNT = 0;

	/**
	 * コンストラクタです。
	 */
	public DNSHeader() {
	}
	
	/**
	 * コンストラクタです。
	 * 
	 * @param in 受信しデータを読み込む入力ストリーム
	 */
	public DNSHeader(DataByteInputStream in) throws IOException {
		// Reads the fixed 12-byte header in wire order: ID, two flag bytes, then the four 16-bit
		// counts.
		myID = in.readUnsignedShort();
		// The first flag byte holds QR (bit 7), OPCODE (bits 6-3), AA, TC and RD (bit 0). The
		// second holds RA (bit 7), Z and RCODE (bits 3-0). For example, 0x81 0x80 gives QR=1,
		// OPCODE=0, RD=1, RA=1, RCODE=0.
		short frontFlags = (short) in.readUnsignedByte();
		short backFlags = (short) in.readUnsignedByte();
		// 先頭ビットのQRフラグをマスクにより取得する。
		myQR = ((frontFlags >>> 7) & 0x1);
		// OPCODEフラグをマスクにより取得する
		myOPCODE = ((frontFlags >>> 3) & 0xf);
		// AAフラグをマスクにより取得する
		myAA = ((frontFlags >>> 2) & 0x1);
		// TCフラグをマスクにより取得する
		myTC = ((frontFlags >>> 1) & 0x1);
		// RDフラグをマスクにより取得する
		myRD = (frontFlags & 0x1);

		// RAフラグをマスクにより取得する
		myRA = ((backFlags >>> 7) & 0x1);
		// Zは常に0とする
		myZ = 0;
		// RCODEフラグをマスクにより取得する
		myRCODE = (backFlags & 0xf);

		myQDCOUNT = in.readUnsignedShort();
		myANCOUNT = in.readUnsignedShort();
		myNSCOUNT = in.readUnsignedShort();
		myARCOUNT = in.readUnsignedShort();
	}

	/**
	 * ID:16bitを設定します。
	 * 
	 * @param id
	 */
	public final void setID(int id) {
		myID = id;
	}

	/**
	 * ID:16bitを取得します。
	 * 
	 * @return id
	 */
	public final int getID() {
		return myID;
	}

	/**
	 * QR:1bitを設定します。
	 * 
	 * @param qr QR:1bit
	 */
	public final void setQR(int qr) {
		myQR = qr;
	}

	/**
	 * QR:1bitを取得します。
	 * 
	 * @return QR:1bit
	 */
	public final int getQR() {
		return myQR;
	}

	/**
	 * AA:1bitを取得します。
	 * 
	 * @return AA:1bit
	 */
	public final int getAA() {
		return myAA;
	}

	/**
	 * TC:1bitを取得します。
	 * 
	 * @return TC:1bit
	 */
	public final int getTC() {
		return myTC;
	}

	/**
	 * RD:1bitを設定します。
	 * 
	 * @param rd RD:1bit
	 */
	public final void setRD(int rd) {
		myRD = rd;
	}

	/**
	 * RD:1bitを取得します。
	 * 
	 * @return RD:1bit
	 */
	public final int getRD() {
		return myRD;
	}

	/**
	 * RA:1bitを取得します。
	 * 
	 * @return RA:1bit
	 */
	public final int getRA() {
		return myRA;
	}

	/**
	 * RCODE:4bitを取得します。
	 * 
	 * @return RCODE:4bit
	 */
	public final int getRCODE() {
		return myRCODE;
	}

	/**
	 * ANCOUNT:16bitを取得します。
	 * 
	 * @return ANCOUNT:16bit
	 */
	public final int getANCOUNT() {
		return myANCOUNT;
	}

	/**
	 * NSCOUNT:16bitを取得します。
	 * 
	 * @return NSCOUNT:16bit
	 */
	public final int getNSCOUNT() {
		return myNSCOUNT;
	}

	/**
	 * ARCOUNT:16bitを取得します。
	 * 
	 * @return ARCOUNT:16bit
	 */
	public final int getARCOUNT() {
		return myARCOUNT;
	}

	/**
	 * このDNSHeaderオブジェクトのデータを出力に書き込みます。
	 * 
	 * @param out 書き込むデータを出力するDataByteOutputStream
	 */
	public final void writeTo(DataByteOutputStream out) throws IOException {
		out.writeShort(myID);
		// Only QR, OPCODE and RD are encoded; AA, TC, RA, Z and RCODE are always written as 0.
		// With the defaults (QR=0, OPCODE=0, RD=1) the flags are 0x01 0x00, a recursive query. The
		// count fields default to QDCOUNT=1 and the others 0.
		short frontFlags = (short) 0;
		short backFlags = (short) 0;
		frontFlags |= (myQR << 7);
		frontFlags |= (myOPCODE << 3);
		frontFlags |= myRD;
		out.writeByte(frontFlags);
		out.writeByte(backFlags);
		out.writeShort(myQDCOUNT);
		out.writeShort(myANCOUNT);
		out.writeShort(myNSCOUNT);
		out.writeShort(myARCOUNT);
		out.flush();
	}
}
