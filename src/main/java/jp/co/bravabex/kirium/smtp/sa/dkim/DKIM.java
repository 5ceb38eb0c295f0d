/*
 * Signs and verifies DKIM signatures on a Mail. signMail hashes the canonicalized, optionally
 * length-limited body into bh=. It then builds the signed data from the canonicalized listed
 * header fields followed by the new DKIM-Signature field with an empty b=, signs that with the
 * policy's RSA key and adds the completed field to the header. verifyMail parses the first
 * DKIM-Signature field and fetches the key record by DNS TXT through this object's resolver and
 * name server. It applies the key flags and the g= pattern, checks the body hash, then rebuilds
 * the same data with the b= value removed and checks the signature. Both paths read the body
 * through the mail's readLine.
 */
package jp.co.bravabex.kirium.smtp.sa.dkim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.net.dns.DNSResolver;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.coder.Base64Coder;
import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;

/**
 * DKIM処理ユティリティクラス。<br>
 * 
 * このクラスはDomainKeys Identified Mail (DKIM) Signatures (RFC4871)
 * に対応しています。
 * 
 */

public final class DKIM implements Loggable {
	/**
	 * 処理結果を示すクラスフィールド。<br>
	 * 
	 * RESULT_PASS 検証成功。<br>
	 * RESULT_PASSTEST 公開鍵がテストモード(t=y)。<br>
	 * RESULT_NEUTRAL 署名なし。<br>
	 * RESULT_PATTERNFAIL 使用者制限(g)に不一致。<br>
	 * RESULT_PUBKEYFAIL 公開鍵なし。<br>
	 * RESULT_BHFAIL 本文ハッシュ不一致。<br>
	 * RESULT_FAIL 署名検証失敗。<br>
	 * 
	 */
	public static final int RESULT_PASS = 100;
	public static final int RESULT_PASSTEST = 99;
	/**
	 * verifyMail returns one of these codes: positive means the signature verified, zero means no
	 * DKIM-Signature field, and a negative code names the check that stopped it.
	 */
	public static final int RESULT_NEUTRAL = 0;
	public static final int RESULT_PATTERNFAIL = -10;
	public static final int RESULT_PUBKEYFAIL = -20;
	public static final int RESULT_BHFAIL = -30;
	public static final int RESULT_FAIL = -99;

	/**
	 * 各定数定義。
	 * 
	 */
	private static final String HASH_SHA1 = "SHA-1";
	private static final String HASH_SHA256 = "SHA-256";
	private static final String SIGN_RSA = "RSA";
	private static final String SHA1_WITH_RSA = "SHA1withRSA";
	private static final String SHA256_WITH_RSA = "SHA256withRSA";

	/**
	 * 正規化アルゴリズム定義。<br>
	 * 
	 * <pre>
	 * {@link #getCanonedHeader}および{@link #getLimitedBody}の引数として用います。
	 * {@link jp.co.bravabex.kirium.smtp.sa.dkim.Canonicalizer}の詳細を参照してください。
	 * </pre>
	 * 
	 * CANONICALIZE_SIMPLE simple method。<br>
	 * CANONICALIZE_RELAXED relaxed method。<br>
	 * 
	 */
	private static final int CANONICALIZE_SIMPLE = 0;
	/**
	 * These must keep the same values as SignPolicy.CANONTYPE_SIMPLE and CANONTYPE_RELAXED,
	 * because types read from a SignPolicy are compared against them.
	 */
	private static final int CANONICALIZE_RELAXED = 1;

	/**
	 * Name server passed to every TXT lookup in getPublicKeyMap.
	 */
	private String mNS = null;
	/**
	 * DNSResolverオブジェクト。<br>
	 * 
	 * <pre>
	 * 公開鍵取得のためのDNSサーバへの問い合わせを行います。
	 * </pre>
	 */
	private DNSResolver resolver = new DNSResolver();

	/**
	 * Loggerオブジェクト。
	 * <p>
	 * このクラスのメソッドから任意のロギングサービスを提供します。
	 */
	private Logger logger = null;

	private final String CRLF = "\r\n";

	/**
	 * コンストラクタ。<br>
	 * 
	 * @param ns
	 *            ネームサーバ
	 */
	public DKIM(String ns) {
		this.mNS = ns;
	}

	/**
	 * 指定されたメールに署名を加えます。
	 * 
	 * @param mail
	 * @param policy
	 * @throws DKIMException
	 */
	public final void signMail(Mail mail, SignPolicy policy)
			throws DKIMException {
		try {
			MailHeader header = mail.getHeader();

			String sigVersion = policy.getVersion();
			// A length of -1, the SignPolicy default, signs the whole body and leaves out the l=
			// tag; 0 signs an empty body.
			long lLength = policy.getLength();
			String[] headerNames = policy.getHeaderNames();
			int headerCanonType = policy.getHeaderCanonType();
			int bodyCanonType = policy.getBodyCanonType();

			String hashName = null;
			String signName = null;
			String signAlgorithmName = null;
			// Any algorithm type other than RSA-SHA1 is handled as RSA-SHA256.
			if (policy.getAlgorithmType() == SignPolicy.ALGORITHMTYPE_RSA_SHA1) {
				hashName = HASH_SHA1;
				signName = SIGN_RSA;
				signAlgorithmName = SHA1_WITH_RSA;
			} else {
				hashName = HASH_SHA256;
				signName = SIGN_RSA;
				signAlgorithmName = SHA256_WITH_RSA;
			}

			// メール本文取得
			byte[] limitedBody = getLimitedBody(mail, lLength, bodyCanonType);

			// body hash計算
			MessageDigest md = MessageDigest.getInstance(hashName);
			Base64Coder coder = new Base64Coder();
			// bh= is the Base64 digest of exactly the bytes getLimitedBody returned, so the signer
			// and the verifier must agree on the canonicalization and the length.
			String bh = coder.encode(md.digest(limitedBody));

			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			byte[] canonedHeader = getCanonedHeader(header, headerNames,
					headerCanonType);
			bout.write(canonedHeader);

			// バージョン0.1未満では本文も署名対象に含める
			if (Float.parseFloat(sigVersion) < 0.1) {
				bout.write(CRLF.getBytes());
				bout.write(limitedBody);
				bout.write(CRLF.getBytes());
			}

			StringBuilder buf = new StringBuilder();
			buf.append("v=" + sigVersion + "; ");
			buf.append("a=" + policy.getAlgorithmName() + "; ");
			buf.append("c=" + policy.getCanonName() + "; ");
			buf.append("d=" + policy.getDomain() + "; ");
			buf.append("s=" + policy.getSelector() + "; ");
			// unix time
			buf.append("t=" + (System.currentTimeMillis() / 1000) + "; ");
			buf.append("bh=" + bh + "; ");
			buf.append("h=" + policy.joinHeaderNames() + "; ");
			if (lLength >= 0)
				buf.append("l=" + policy.getLength() + "; ");
			// b= stays empty while this field, without a trailing CRLF, is canonicalized and
			// signed last; verifyMail rebuilds the same form by stripping the b= value.
			buf.append("b=");

			String dkimSignHeaderField = "DKIM-Signature: " + buf.toString();

			Canonicalizer czer = new Canonicalizer();

			String canonedSignHeaderField = null;
			if (headerCanonType == CANONICALIZE_SIMPLE)
				canonedSignHeaderField = czer.simpleHeader(dkimSignHeaderField);
			else
				canonedSignHeaderField = czer.relaxHeader(dkimSignHeaderField);

			bout.write(canonedSignHeaderField.getBytes());

			byte[] material = bout.toByteArray();

			String strPrivateKey = policy.getPrivateKey();
			// The private key string is Base64 of a PKCS#8 encoded RSA key.
			byte[] b = coder.decode(strPrivateKey);

			KeyFactory kf = KeyFactory.getInstance(signName);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(b);
			PrivateKey privateKey = kf.generatePrivate(keySpec);

			Signature s = Signature.getInstance(signAlgorithmName);
			s.initSign(privateKey);
			s.update(material);

			byte[] sign = s.sign();

			ByteArrayInputStream bin = new ByteArrayInputStream(sign);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			coder.encode(bin, out);
			String signData = new String(out.toByteArray());

			dkimSignHeaderField += signData;

			// The header is changed only here, after signing has succeeded, so an exception in any
			// earlier step leaves it as it was.
			header.setHeaderField(dkimSignHeaderField);
			mail.saveChanges();

		} catch (Exception e) {
			// Every exception, including checked JCA ones, reaches the caller as a DKIMException
			// with the original as its cause.
			throw new DKIMException(e);
		}

	}

	/**
	 * 指定されたメールが正当なDKIM署名済みメールかを
	 * RFC4871 に準拠して検証します。
	 * <p>
	 * 
	 * @param mail
	 *            検証対象のメール。
	 * @return int 検証結果 (RESULT_* のいずれか)
	 * @throws DKIMException
	 */
	public final int verifyMail(Mail mail) throws DKIMException {
		try {
			MailHeader header = mail.getHeader();

			// MailHeaderインスタンスから"DKIM-Signature"フィールドを取得
			Object sigObj = header.getHeaderField("DKIM-Signature");
			// The field may come back as a String or an ArrayList; only the first list entry is
			// verified, and an empty list counts as no signature.
			if (sigObj instanceof ArrayList)
				sigObj = ((ArrayList) sigObj).isEmpty() ? null
						: ((ArrayList) sigObj).get(0);
			String dkimSignHeaderField = (String) sigObj;
			if (logger != null)
				logger.debug(dkimSignHeaderField);

			if (dkimSignHeaderField == null)
				return RESULT_NEUTRAL;

			HashMap sigMap = getSignatureMap(dkimSignHeaderField);

			SignPolicy policy = new SignPolicy();
			// 初期設定
			String value = (String) sigMap.get("v");
			// A missing v= is stored as "0.1", so the body hash is checked; a non-numeric v=
			// throws.
			policy.setVersion(value);
			float sigVersion = Float.parseFloat(policy.getVersion());

			String hashName = null;
			String signName = null;
			String signAlgorithmName = null;
			value = (String) sigMap.get("a");
			policy.setAlgorithm(value);
			if (policy.getAlgorithmType() == SignPolicy.ALGORITHMTYPE_RSA_SHA1) {
				hashName = HASH_SHA1;
				signName = SIGN_RSA;
				signAlgorithmName = SHA1_WITH_RSA;
			} else {
				hashName = HASH_SHA256;
				signName = SIGN_RSA;
				signAlgorithmName = SHA256_WITH_RSA;
			}

			// 必須タグ検査
			String signData = (String) sigMap.get("b");
			// DKIMExceptions thrown inside this try are caught below and wrapped again, so their
			// message ends up in the cause.
			if (signData == null)
				throw new DKIMException("Not found signature");
			String sigBodyHash = (String) sigMap.get("bh");
			// A missing bh= becomes empty, which for version 0.1 and above ends in RESULT_BHFAIL
			// rather than an exception.
			if (sigBodyHash == null)
				sigBodyHash = "";

			int headerCanonType = CANONICALIZE_SIMPLE;
			int bodyCanonType = CANONICALIZE_SIMPLE;
			// DKIM-Signature ヘッダに必須な値の確認・データ取得


			value = (String) sigMap.get("c");
			// 正規化アルゴリズム
			if (value != null) {
				// 正規化アルゴリズム名に対応するタイプをSignPolicyへ格納
				policy.setCanonName(value);
				// Without c= both sides stay simple; a single name such as "relaxed" sets only the
				// header side and leaves the body simple.
				headerCanonType = policy.getHeaderCanonType();
				bodyCanonType = policy.getBodyCanonType();
			}

			String domain = null;
			String selector = null;
			String hHeaderName = null;
			domain = (String) sigMap.get("d");
			if (domain == null)
				throw new DKIMException("Not found domain");
			selector = (String) sigMap.get("s");
			if (selector == null)
				throw new DKIMException("Not found selector");
			hHeaderName = (String) sigMap.get("h");
			if (hHeaderName == null)
				throw new DKIMException("Not found signed header names");

			// The names are trimmed in getCanonedHeader, and their order decides the order of the
			// header bytes.
			String[] headerNames = hHeaderName.split(":");
			long lLength = -1;
			// 本文長制限
			value = (String) sigMap.get("l");
			if (value != null)
				try {
					lLength = Long.parseLong(value);
				} catch (Exception e) {
					throw new DKIMException("Invalid body length count ("
							+ value + ")");
				}

			// 省略値設定 & 確認
			String iAddress = (String) sigMap.get("i");
			// Without i= the identity is "@" plus the domain, which gives an empty local part; a
			// value with no '@' is used whole as the local part.
			if (iAddress == null)
				iAddress = "@" + domain;
			// 署名主体のローカル部取得
			int index = iAddress.indexOf("@");
			String iAddrLocalPart = iAddress;
			if (index != -1)
				iAddrLocalPart = iAddress.substring(0, index);

			value = (String) sigMap.get("q");
			policy.setQueryName(value);
			// setQueryName accepts only dns, dnstxt, dnsdkk or no value, ignoring case, and throws
			// for anything else.
			int queryType = policy.getQueryType();

			// DKIM-Signature ヘッダで読み取った情報から DNS TXT パラメタ情報読み取り
			HashMap pubKeyMap = getPublicKeyMap(selector, domain, queryType);
			// DNSクエリタグ
			String dkkVersion = (String) pubKeyMap.get("v");
			if (dkkVersion == null)
				dkkVersion = "DKIM1";
			if (!dkkVersion.equalsIgnoreCase("DKIM1")) {
				throw new DKIMException("Unsupported version (" + dkkVersion + ")");
			}

			// フラグ
			String t = (String) pubKeyMap.get("t");
			boolean testMode = false;
			if (t != null) {
				// t= holds comma-separated flags; y only turns a passing result into
				// RESULT_PASSTEST and never changes a failure.
				String[] flags = t.split(",");
				for (int i = 0; i < flags.length; i++) {
					if (flags[i].trim().equals("y")) {
						testMode = true;
						break;
					}
				}
			}

			// 使用者制限
			String gPattern = null;
			gPattern = (String) pubKeyMap.get("g");
			if (gPattern == null)
				gPattern = "*";
			// The g= pattern is applied to the local part of i=; a missing g= means "*", which
			// accepts any local part, even an empty one.
			if (!match(iAddrLocalPart, gPattern))
				return RESULT_PATTERNFAIL;

			// 公開鍵取得
			String pubKeyData = (String) pubKeyMap.get("p");
			// 公開鍵なし
			if (pubKeyData == null)
				return RESULT_PUBKEYFAIL;

			// メール本文取得
			byte[] limitedBody = getLimitedBody(mail, lLength, bodyCanonType);

			// 本文ハッシュの検査
			Base64Coder coder = new Base64Coder();
			MessageDigest md;
			// The body hash is compared only from version 0.1 on; older signatures sign the body
			// directly below.
			if (sigVersion >= 0.1) {
				md = MessageDigest.getInstance(hashName);
				String bh = coder.encode(md.digest(limitedBody));
				if (!sigBodyHash.equals(bh))
					return RESULT_BHFAIL;
			}

			// メッセージ署名の計算対象データの構築
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			// メッセージヘッダ署名
			byte[] canonedHeader = getCanonedHeader(header, headerNames,
					headerCanonType);
			bout.write(canonedHeader);

			// バージョン0.1未満では本文も署名対象に含める
			if (sigVersion < 0.1) {
				bout.write(CRLF.getBytes());
				bout.write(limitedBody);
				bout.write(CRLF.getBytes());
			}

			String h = dkimSignHeaderField;

			// b= タグの値を除去
			index = dkimSignHeaderField.indexOf("b=");
			if (index != -1) {
				h = dkimSignHeaderField.substring(0, index + "b=".length());
				// b= 以降のタグを連結
				int latterIndex = dkimSignHeaderField.indexOf(";", index);
				if (latterIndex != -1)
					h += dkimSignHeaderField.substring(latterIndex);
			}

			Canonicalizer czer = new Canonicalizer();
			// The field is canonicalized as a header without an added CRLF, matching how signMail
			// treats its own field.
			if (headerCanonType == CANONICALIZE_SIMPLE)
				h = czer.simpleHeader(h);
			else
				h = czer.relaxHeader(h);

			bout.write(h.getBytes());

			byte[] material = bout.toByteArray();

			// 鍵の生成
			KeyFactory kf = KeyFactory.getInstance(signName);

			// p= is Base64 of an X.509 SubjectPublicKeyInfo, and b= is the Base64 signature.
			byte[] b = coder.decode(pubKeyData);
			PublicKey pubKey = kf.generatePublic(new X509EncodedKeySpec(b));

			// 署名の検証
			byte[] signBytes = coder.decode(signData);
			Signature s = Signature.getInstance(signAlgorithmName);
			s.initVerify(pubKey);
			s.update(material);

			// A bad signature gives RESULT_FAIL even when the key is in test mode.
			if (!s.verify(signBytes))
				return RESULT_FAIL;
			if (testMode)
				return RESULT_PASSTEST;
			return RESULT_PASS;
		} catch (Exception e) {
			throw new DKIMException(e);
		}

	}

	/**
	 * Loggable#setLogger(Logger) を実装。
	 * <p>
	 * この実装メソッドを通して、このクラスでのログを記録するための
	 * Loggerオブジェクトを設定します。
	 * 
	 * @param logger
	 *            Loggerオブジェクト
	 */
	@Override
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * 
	 * スペックに沿って文字列の一致検査を行います。
	 * 
	 * @param s
	 * @param pattern
	 * @return
	 */
	private static boolean match(String s, String pattern) {
		if (s == null && pattern == null)
			return true;
		else if (s != null && pattern == null)
			return false;
		else if (s == null && pattern != null)
			return false;

		if (pattern.equals("*"))
			return true;

		// ワイルドカードなし
		int index = pattern.indexOf("*");
		// Without '*' the local part must equal the pattern exactly. Otherwise each '*' becomes
		// ".*" and String.matches must cover the whole string, so "user*" accepts "user1" but not
		// "xuser1". Other regex characters in the pattern keep their regex meaning.
		if (index == -1)
			return s.equals(pattern);

		// * を正規表現 .* に変換
		pattern = pattern.replaceAll("\\*", "\\.\\*");

		return s.matches(pattern);

	}

	/**
	 * 
	 * 正規化された、署名対象のヘッダ文字列を取得します。
	 * 
	 * @param header
	 *            署名対象メッセージメール
	 * @param headerNames
	 *            署名対象とするヘッダフィールド名
	 * @param canonType
	 *            正規化アルゴリズムタイプ
	 * @return
	 * @throws IOException
	 */
	private byte[] getCanonedHeader(MailHeader header, String[] headerNames,
			int canonType) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		int counter = 0;
		Object obj = null;
		String headerField = null;
		ArrayList list = null;
		// Counts how many fields of each name, keyed in lowercase, were already taken, so a name
		// listed twice selects a different instance each time.
		HashMap counters = new HashMap();
		Canonicalizer czer = new Canonicalizer();
		for (int i = 0; i < headerNames.length; i++) {
			obj = header.getHeaderField(headerNames[i].trim());
			if (obj == null)
				continue;

			String key = headerNames[i].trim().toLowerCase();
			Integer used = (Integer) counters.get(key);
			counter = (used == null) ? 0 : used.intValue();
			counters.put(key, Integer.valueOf(counter + 1));

			if (obj instanceof String) {
				// A single-valued field is used for its first listing only, and later listings of
				// that name are skipped.
				if (counter > 0)
					continue;
				headerField = (String) obj;
			} else if (obj instanceof ArrayList) {
				list = (ArrayList) obj;

				if (list.size() == 0 || counter >= list.size())
					continue;

				// Instances are taken from the end of the list backwards. With Received fields
				// [r0, r1] and h=received:received, r1 is signed first, then r0, and a third
				// listing would be skipped.
				headerField = (String) list.get(list.size() - 1 - counter);
			}

			// The CRLF is added before canonicalizing, so relaxHeader keeps it at the end of each
			// field.
			headerField += CRLF;
			if (canonType == CANONICALIZE_SIMPLE)
				headerField = czer.simpleHeader(headerField);
			else
				headerField = czer.relaxHeader(headerField);

			// getBytes uses the platform default charset, here and for every other string turned
			// into signed bytes.
			bout.write(headerField.getBytes());
		}

		return bout.toByteArray();
	}

	/**
	 * 
	 * 正規化された、長さを指定された、メールの本文テキストを取得します。
	 * 
	 * @param mail
	 * @param lLength
	 * @param canonType
	 * @return
	 * @throws IOException
	 */
	private byte[] getLimitedBody(Mail mail, long lLength, int canonType)
			throws IOException {

		// body length 0
		if (lLength == 0)
			return new byte[0];

		// ヘッダ部を読み飛ばす
		String line = null;
		// Header lines are consumed up to and including the first empty line, so the body starts
		// with the next readLine.
		while ((line = mail.readLine()) != null && line.length() != 0)
			;

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] bytes = null;
		long length = 0;
		long remaining = lLength;
		Canonicalizer czer = new Canonicalizer();
		while ((line = mail.readLine()) != null) {
			// Because of this CRLF the canonicalizer adds none. A null result is a blank line held
			// back, so trailing blank lines never reach the output.
			line += CRLF;
			if (canonType == CANONICALIZE_SIMPLE) {
				line = czer.simpleBody(line);
				if (line == null)
					continue;
			} else {
				line = czer.relaxBody(line);
				if (line == null)
					continue;

			}
			bytes = line.getBytes();

			if (lLength == -1) {
				bout.write(bytes);
				continue;
			}

			// When l= is set, output stops after lLength bytes. Example: l=5 with lines "ab\r\n"
			// and "cd\r\n" writes 4 bytes, leaves 1, then writes only "c".
			length = bytes.length;
			// lLength だけ取り出すかどうか
			if (length >= remaining) {
				bout.write(bytes, 0, (int) remaining);
				break;
			}
			bout.write(bytes);
			remaining -= length;
		}

		return bout.toByteArray();
	}

	/**
	 * 
	 * 生の署名ヘッダから、
	 * key=value;を解析しHashMapへ入れる。
	 * 
	 * @param sig
	 * @return
	 */
	public final HashMap getSignatureMap(String sig) {
		return parseRecord(Toolkit.backstring(sig, ":"));
	}

	/**
	 * 
	 * DNSからの取得されるレコード文字列から、 key=value;を解析しHashMapへ入れる。
	 * 
	 * @param selecter
	 * @param domain
	 * @param queryType
	 * @return
	 */
	private HashMap getPublicKeyMap(String selecter, String domain,
			int queryType) {
		if (domain == null || selecter == null)
			return new HashMap();
		// An empty selector adds no dot, so the query becomes "_domainkey." plus the domain.
		if (selecter.length() != 0)
			selecter += ".";
		String queryString = selecter + "_domainkey." + domain;

		String[] r = null;
		r = resolver.getTXT(queryString, mNS);

		if (r == null || r.length == 0)
			return new HashMap();

		// Only the first TXT string returned is parsed.
		return parseRecord(r[0]);
	}

	private HashMap parseRecord(String r) {
		HashMap tagMap = new HashMap();
		if (r == null)
			return tagMap;

		// Folded lines are rejoined by trimming each CRLF-separated piece and concatenating the
		// pieces, which also removes the whitespace around the folds inside long Base64 values.
		String[] tokens = r.split(CRLF);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < tokens.length; i++)
			buf.append(tokens[i].trim());

		r = buf.toString();
		// Tags are split on ';', names are lowercased and values trimmed, and a repeated tag keeps
		// its last value.
		tokens = r.split(";");

		String name = null;
		String value = null;
		for (int i = 0; i < tokens.length; i++) {
			name = Toolkit.frontstring(tokens[i], "=").trim();
			value = Toolkit.backstring(tokens[i], "=").trim();

			// タグ名と値のペア
			tagMap.put(name.toLowerCase(), value);
		}

		return tagMap;

	}

}
