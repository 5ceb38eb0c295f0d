package jp.co.bravabex.kirium.smtp.sa.dkim;

/**
 * 
 * DKIMの実装スペックに従っているかを判断する必要がある署名ヘッダタグを
 * DKIM#getSignatureMap(String)
 * によるマップ形式から取得し検証可能な形式に読み替える機能をもつクラスです。
 * 
 * 
 */

public final class SignPolicy {
	/**
	 * DKIM-Signature ヘッダタグ aの情報定義。<br>
	 * 
	 * <pre>
	 *          署名値に対してRSA暗号化を実行する
	 * 
	 * </pre>
	 * 
	 * ALGORITHMNAME_RSA_SHA1 署名アルゴリズム名。<br>
	 * ALGORITHMTYPE_RSA_SHA1 署名アルゴリズムタイプ。<br>
	 * ALGORITHMNAME_RSA_SHA256 同。<br>
	 * ALGORITHMTYPE_RSA_SHA256 同。<br>
	 * 
	 */
	public static final String ALGORITHMNAME_RSA_SHA1 = "rsa-sha1";
	public static final String ALGORITHMNAME_RSA_SHA256 = "rsa-sha256";
	/**
	 * DKIM uses SHA-1 only for RSA_SHA1. Any other type signs with SHA-256.
	 */
	public static final int ALGORITHMTYPE_RSA_SHA1 = 0;
	public static final int ALGORITHMTYPE_RSA_SHA256 = 1;

	/**
	 * DKIM-Signature ヘッダタグ qの情報定義。<br>
	 * 
	 * <pre>
	 *          公開鍵を取得するためのDNSの検索方法を表します。
	 * 
	 * </pre>
	 * 
	 * QUERYNAME_DNSTXT クエリ名。<br>
	 * QUERYTYPE_DNSTXT クエリタイプ。<br>
	 * QUERYNAME_DNSDKK 同。<br>
	 * QUERYTYPE_DNSDKK 同。<br>
	 * 
	 */
	public static final String QUERYNAME_DNSTXT = "dnstxt";
	public static final String QUERYNAME_DNSDKK = "dnsdkk";
	public static final int QUERYTYPE_DNSTXT = 0;
	/**
	 * Query types are chosen in setQueryName.
	 */
	public static final int QUERYTYPE_DNSDKK = 1;

	/**
	 * DKIM-Signature ヘッダタグ cの情報定義。<br>
	 * 
	 * <pre>
	 *          canonicalize:正規化アルゴリズムセットの指定
	 * 
	 * </pre>
	 * 
	 * CANONNAME_SIMPLE 正規化アルゴリズム名(デフォルト)。<br>
	 * CANONTYPE_SIMPLE 正規化アルゴリズムタイプ(デフォルト)。<br>
	 * CANONNAME_RELAXED 正規化アルゴリズム名。<br>
	 * CANONTYPE_RELAXED 正規化アルゴリズムタイプ。<br>
	 * 
	 */
	public static final String CANONNAME_SIMPLE = "simple";
	public static final String CANONNAME_RELAXED = "relaxed";
	/**
	 * DKIM compares these with its CANONICALIZE_* constants, so the values 0 and 1 must stay in
	 * step.
	 */
	public static final int CANONTYPE_SIMPLE = 0;
	public static final int CANONTYPE_RELAXED = 1;

	/**
	 * DKIM-Signature ヘッダタグ vから得たDKIMのバージョン。
	 */
	private String version = "0.4";

	/**
	 * DKIM-Signature ヘッダタグ aから得たRSA暗号化アルゴリズムタイプ。
	 * 
	 * <pre>
	 *          必須タグ
	 * </pre>
	 */
	private String algorithmName = "rsa-sha1";
	/**
	 * The name and type always change together in setAlgorithm.
	 */
	private int algorithmType = ALGORITHMTYPE_RSA_SHA1;

	/**
	 * DKIM-Signature ヘッダタグ qから得た
	 * DKIMDNSクエリ名およびそれらに対応するクエリID。
	 */
	private String queryName = "dnstxt";
	private int queryType = QUERYTYPE_DNSTXT;

	/**
	 * DKIM-Signature ヘッダタグ cから得た
	 * 正規化アルゴリズム名およびそれらに対応する正規化メソッドID(ヘッダ側・ボディ側)。
	 */
	private String headerCanonName = "simple";
	private String bodyCanonName = "simple";
	private int headerCanonType = CANONTYPE_SIMPLE;
	private int bodyCanonType = CANONTYPE_SIMPLE;

	/**
	 * DKIM-Signature ヘッダタグ sから得たセレクタ。
	 */
	private String selector = null;
	/**
	 * DKIM-Signature ヘッダタグ hから得た署名対象ヘッダ項目名リスト。
	 */
	private String[] headerNames = null;
	/**
	 * DKIM-Signature ヘッダタグ lから得た署名対象のボディバイト数制限。
	 */
	private long lLength = -1;

	/**
	 * 署名ドメイン。<br>
	 * <pre>
	 * DKIM-Signature ヘッダタグ d に対応します。
	 * </pre>
	 */
	private String domain = null;
	private String privateKey = null;

	/**
	 * DKIMのバージョン番号セッター。<br>
	 * バージョンを指定します。
	 * 
	 * @param v
	 *            想定する署名ヘッダバージョン
	 * @throws DKIMException
	 */
	public final void setVersion(String v) throws DKIMException {
		if (v == null) {
			// A signature without v= is treated as 0.1. This differs from the field default "0.4"
			// used when setVersion is never called.
			version = "0.1";
		} else {

			try {
				// The string is only checked to see that it parses. The original text is kept and
				// later written as v= unchanged.
				Float.parseFloat(v);
				version = v;
			} catch (Exception e) {
				throw new DKIMException("Invalid version (" + v + ")");
			}

		}
	}

	/**
	 * DKIMのバージョン番号ゲッター。<br>
	 * 現在指定されているバージョン文字列を返します。
	 * 
	 * @return バージョン
	 */
	public final String getVersion() {
		return version;
	}

	/**
	 * DKIM生成時暗号化アルゴリズムセッター。<br>
	 * 引数 algorithm で指定された名前に対応する暗号化アルゴリズムをセットします。
	 * 
	 * @param algorithm
	 *            暗号化アルゴリズム名
	 * @throws DKIMException
	 */
	public final void setAlgorithm(String algorithm) throws DKIMException {
		// Matching ignores case, but the stored name is always the lowercase constant.
		if (algorithm.equalsIgnoreCase("rsa-sha1")) {
			algorithmName = ALGORITHMNAME_RSA_SHA1;
			algorithmType = ALGORITHMTYPE_RSA_SHA1;
		} else if (algorithm.equalsIgnoreCase("rsa-sha256")) {
			algorithmName = ALGORITHMNAME_RSA_SHA256;
			algorithmType = ALGORITHMTYPE_RSA_SHA256;
		} else {
			throw new DKIMException("Unsupported algorithm (" + algorithm
					+ ")");
		}
	}

	/**
	 * DKIM生成時暗号化アルゴリズム名ゲッター。<br>
	 * {@link #setAlgorithm(String)}
	 * で設定された暗号化アルゴリズムに対応するヘッダフィールドタグ値文字列を返します。 省略された場合は
	 * "rsa-sha1"が使用されます。
	 * 
	 * @return ALGORITHMNAME_*
	 */
	public final String getAlgorithmName() {
		return algorithmName;
	}

	/**
	 * 指定しているアルゴリズムのタイプ取得ゲッター。<br>
	 * 
	 * @return ALGORITHMTYPE_*
	 */
	public final int getAlgorithmType() {
		return algorithmType;
	}

	/**
	 * DKIM生成時DNSクエリ名セッター。<br>
	 * 引数 query で指定された名前に対応するDNSクエリ方式をセットします。
	 * 
	 * @param query
	 *            DNSクエリ方式名
	 * @throws DKIMException
	 */
	public final void setQueryName(String query) throws DKIMException {

		// null, "dnstxt" and "dns" all select dnstxt. Anything else except "dnsdkk" throws.
		if (query == null || query.equalsIgnoreCase("dnstxt")
				|| query.equalsIgnoreCase("dns")) {
			queryName = QUERYNAME_DNSTXT;
			queryType = QUERYTYPE_DNSTXT;
		} else if (query.equalsIgnoreCase("dnsdkk")) {
			queryName = QUERYNAME_DNSDKK;
			queryType = QUERYTYPE_DNSDKK;
		} else {
			throw new DKIMException("Unsupported query method (" + query + ")");
		}
	}

	/**
	 * DKIM生成時DNSクエリ名ゲッター。<br>
	 * {@link #setQueryName(String)}
	 * で設定されたDNSクエリ形式に対応するヘッダフィールドタグ値文字列を返します。 省略された場合は
	 * {@link #QUERYNAME_DNSTXT}が使用されます。
	 * 
	 * @return QUERYNAME_* ヘッダタグに値として設定すべき文字列
	 */
	public final String getQueryName() {
		return queryName;
	}

	/**
	 * 指定しているクエリのタイプ取得ゲッター。<br>
	 * 
	 * @return QUERYTYPE_*
	 */
	public final int getQueryType() {
		return queryType;
	}

	/**
	 * DKIM生成時正規化アルゴリズム名セッター。<br>
	 * 引数 canon で指定された名前に対応する正規化アルゴリズムをセットします。
	 * 
	 * @param canon
	 *            正規化アルゴリズム名
	 * @throws DKIMException
	 */
	public final void setCanonName(String canon) throws DKIMException {
		// The first token sets the header side and the second the body side. "relaxed" alone
		// changes only the header, and tokens after the second are checked but ignored. null
		// changes nothing.
		if (canon != null) {
			String[] tokens = canon.split("/");
			String canonName = null;
			int canonType = -1;
			for (int i = 0; i < tokens.length; i++) {
				// Unlike setAlgorithm, the match is case-sensitive.
				if (tokens[i].equals(CANONNAME_SIMPLE)) {
					canonName = CANONNAME_SIMPLE;
					canonType = CANONTYPE_SIMPLE;

				} else if (tokens[i].equals(CANONNAME_RELAXED)) {
					canonName = CANONNAME_RELAXED;
					canonType = CANONTYPE_RELAXED;
				} else {
					throw new DKIMException(
							"Unsupported canonicalize method (" + tokens[i]
									+ ")");
				}

				// Header and body names and types are set together, so getCanonName and the types
				// stay consistent.
				if (i == 0) {
					headerCanonName = canonName;
					headerCanonType = canonType;
				} else if (i == 1) {
					bodyCanonName = canonName;
					bodyCanonType = canonType;
				}
			}
		}

	}

	/**
	 * DKIM生成時正規化アルゴリズム名ゲッター。<br>
	 * {@link #setCanonName(String)}
	 * で設定されたヘッダ側・ボディ側のアルゴリズムに対応したヘッダフィールドタグ値文字列を返します。 省略された場合は
	 * ヘッダ側、ボディ側共に {@link #CANONNAME_SIMPLE} が使用されます。
	 * 
	 * @return "ヘッダ側/ボディ側" 形式の正規化アルゴリズム名
	 */
	public final String getCanonName() {
		return headerCanonName + "/" + bodyCanonName;
	}

	/**
	 * 指定しているヘッダ側の正規化アルゴリズム取得ゲッター。<br>
	 * 
	 * @return CANONNAME_* ヘッダタグに値として設定すべき文字列
	 * 
	 */
	public final String getHeaderCanonName() {
		return headerCanonName;
	}

	/**
	 * 指定しているヘッダ側の正規化メソッドのタイプ取得ゲッター。<br>
	 * 
	 * @return CANONTYPE_*
	 */
	public final int getHeaderCanonType() {
		return headerCanonType;
	}

	/**
	 * 指定しているボディ側の正規化アルゴリズム取得ゲッター。<br>
	 * 
	 * @return CANONNAME_* ヘッダタグに値として設定すべき文字列
	 * 
	 */
	public final String getBodyCanonName() {
		return bodyCanonName;
	}

	/**
	 * 
	 * 指定しているボディ側の正規化メソッドのタイプ取得ゲッター。<br>
	 * 
	 * @return CANONTYPE_*
	 */
	public final int getBodyCanonType() {
		return bodyCanonType;
	}

	/**
	 * DKIMセレクタセッター。<br>
	 * セレクタ値を設定します。<br>
	 * 
	 * @param selector
	 *            セレクタ値
	 * @throws DKIMException
	 */
	public final void setSelector(String selector) throws DKIMException {
		// An empty selector is rejected.
		if (selector == null || selector.length() == 0)
			throw new DKIMException("Invalid selector (" + selector + ")");
		this.selector = selector;
	}

	/**
	 * DKIMセレクタゲッター。<br>
	 * セレクタ値を返します。
	 * 
	 * @return セレクタ値
	 */
	public final String getSelector() {
		return selector;
	}

	/**
	 * 署名ヘッダ名セッター。<br>
	 * 
	 * @param headerNames
	 * @throws DKIMException
	 */
	public final void setHeaderNames(String[] headerNames) throws DKIMException {
		if (headerNames == null || headerNames.length == 0)
			throw new DKIMException("Invalid sign header names length");

		// The caller's array is copied, but getHeaderNames returns this internal array itself.
		this.headerNames = null;
		this.headerNames = new String[headerNames.length];
		System.arraycopy(headerNames, 0, this.headerNames, 0,
				headerNames.length);
	}

	/**
	 * 署名ヘッダ名ゲッター。
	 * 
	 * @return
	 */
	public final String[] getHeaderNames() {
		return headerNames;
	}

	/**
	 * 署名ヘッダ名リストのセパレータ付き文字列化ゲッター。
	 * 
	 * @return
	 */
	public final String joinHeaderNames() {
		// With no names set, h= is written empty.
		if (headerNames == null)
			return "";
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < headerNames.length; i++) {
			if (i != 0)
				buf.append(":");
			buf.append(headerNames[i]);
		}
		return buf.toString();
	}

	/**
	 * -1, the default, writes no l= and signs the whole body. 0 signs an empty body.
	 */
	public final void setLength(long length) {
		lLength = length;
	}

	public final long getLength() {
		return lLength;
	}

	public final void setDomain(String domain) throws DKIMException {

		// An empty domain is rejected.
		if (domain == null || domain.length() == 0)
			throw new DKIMException("Invalid sign domain (" + domain + ")");

		this.domain = domain;
	}

	public final String getDomain() {
		return domain;
	}

	/**
	 * signMail decodes this as Base64 PKCS#8 data.
	 */
	public final void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public final String getPrivateKey() {
		return privateKey;
	}
}
