/*
 * Implements the simple and relaxed canonicalization of header and body lines used by DKIM. The
 * header methods keep no state. The body methods share one buffer that holds back blank lines and
 * releases them only in front of the next non-blank line, so blank lines at the end of a body are
 * never returned. One instance should therefore take one body's lines in order, with reset called
 * before it is reused.
 */
package jp.co.bravabex.kirium.smtp.sa.dkim;

/**
 * 正規化オペレータクラス<br>
 * 各行をこのクラスに渡し、buf(StringBuilder)に正規化結果を順次書き込み、
 * 空行ではない文字列が確定した場合、それを返す。 このクラスはシングルスレッド環境での動作を想定しています。
 * 
 */
public final class Canonicalizer {
	private StringBuilder buf = new StringBuilder();
	private String CRLF = "\r\n";

	/**
	 * @param line
	 *            ヘッダ(または先頭の空行以前のボディ行)文字列
	 * @return SIMPLE法で正規化されたヘッダ文字列
	 */
	public final String simpleHeader(String line) {
		// simple method
		return line;
	}

	/**
	 * @param line
	 *            ボディ(先頭の空行以降)文字列
	 * 
	 * @return SIMPLE法で正規化されたボディ文字列 (空行の場合はバッファに蓄積し、nullを返す)
	 */
	public final String simpleBody(String line) {
		if (!line.endsWith(CRLF))
			line += CRLF;
		// simple method
		if (line.equals(CRLF)) {
			// Example: body lines "a", "", "", "b" give "a\r\n", null, null, then "\r\n\r\nb\r\n".
			buf.append(line);
			return null;
		} else {
			buf.append(line);
			line = buf.toString();
			buf.delete(0, buf.length());
			return line;
		}
	}

	/**
	 * @param line
	 *            ヘッダ(または先頭の空行以前のボディ行)文字列
	 * @return RELAXED法で正規化されたヘッダ文字列
	 */
	public final String relaxHeader(String line) {
		int index = line.indexOf(":");

		if (index == -1)
			return line;

		// When the first colon is the last character, the whole line is lowercased; otherwise only
		// the name part is.
		if (index == line.length() - 1)
			return line.toLowerCase();

		// relaxed ver
		String name = line.substring(0, index).toLowerCase();
		String value = line.substring(index + 1);

		// 行末のCRLFを保持しつつ前後の空白を除去
		boolean isEndsWithCRLF = value.endsWith(CRLF);
		// Line breaks inside the value are removed, trim strips the surrounding whitespace, and
		// the final CRLF is put back afterwards. Example: "Subject :  Hi \t there\r\n" becomes
		// "subject:Hi there\r\n".
		value = value.replaceAll(CRLF, "");
		name = name.trim();
		value = value.trim();
		if (isEndsWithCRLF)
			value += CRLF;

		// 連続する空白を1つのスペースにまとめる
		boolean hasSpace = false;
		StringBuilder temp = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == ' ' || c == '\t') {
				hasSpace = true;
				continue;
			}
			if (hasSpace)
				temp.append(" ");
			temp.append(c);
			hasSpace = false;
		}
		value = temp.toString();

		return name + ":" + value;
	}

	/**
	 * @param line
	 *            ボディ(先頭の空行以降)文字列
	 * @return RELAXED法で正規化されたボディ文字列 (空行の場合はバッファに蓄積し、nullを返す)
	 */
	public final String relaxBody(String line) {
		if (!line.endsWith(CRLF))
			line += CRLF;

		// relaxed ver
		// 連続する空白を1つのスペースにまとめ、行末の空白を除去
		boolean hasSpace = false;
		StringBuilder temp = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t') {
				hasSpace = true;
				continue;
			}

			// CR and LF are copied without emitting a pending space, so whitespace before the line
			// end is dropped, while leading whitespace still becomes one space: "  a \tb  " gives
			// " a b\r\n".
			if (c == '\r' || c == '\n') {
				temp.append(c);
				continue;
			}

			if (hasSpace)
				temp.append(" ");
			temp.append(c);
			hasSpace = false;
		}
		line = temp.toString();

		if (line.equals(CRLF)) {
			buf.append(line);
			return null;
		} else {
			buf.append(line);
			line = buf.toString();
			buf.delete(0, buf.length());
			return line;
		}
	}

	/**
	 * 正規化処理中のバッファを初期化します。 つまり、このメソッドを呼び出した場合、次の行からの正規化は、
	 * 次のあらたな文字列として処理されることとなります。
	 */
	public final void reset() {
		// Drops any blank lines still held back, such as those at the end of the previous body.
		buf.delete(0, buf.length());
	}
}
