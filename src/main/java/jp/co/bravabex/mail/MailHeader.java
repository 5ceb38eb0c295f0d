/*
 * Holds the header of one mail message as an ordered list of raw "Name: value" strings and edits
 * that list by matching field names case-insensitively. The parsing constructor rebuilds folded
 * fields from CRLF-separated text, and the add, set, remove and get methods work on the same list.
 * Received fields are the only multi-valued kind: they are inserted at the front and read back as
 * a list. Every other name is read from its first match, and repeated adds are merged into that
 * field with commas. The static encode and decode methods convert between plain text and
 * "=?charset?B|Q?...?=" encoded words; getHeader, containsKeyword and matches use decode when they
 * read values.
 */
package jp.co.bravabex.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.coder.Base64Coder;
import jp.co.bravabex.util.coder.Base64Exception;
import jp.co.bravabex.util.coder.QuotedPrintableCoder;
import jp.co.bravabex.util.coder.QuotedPrintableException;

/**
 * メールヘッダクラスです。
 *
 */
public final class MailHeader {

    /**
     * Return-Pathフィールドを表します。
     */
    public static final String RETURN_PATH = "Return-Path";

    /**
     * Receivedフィールドを表します。
     */
    public static final String RECEIVED = "Received";

    /**
     * Dateフィールドを表します。
     */
    public static final String DATE = "Date";

    /**
     * Fromフィールドを表します。
     */
    public static final String FROM = "From";

    /**
     * Resent-Fromフィールドを表します。
     */
    public static final String RESENT_FROM = "Resent-From";

    /**
     * Subjectフィールドを表します。
     */
    public static final String SUBJECT = "Subject";

    /**
     * Senderフィールドを表します。
     */
    public static final String SENDER = "Sender";

    /**
     * Resent-Senderフィールドを表します。
     */
    public static final String RESENT_SENDER = "Resent-Sender";

    /**
     * Toフィールドを表します。
     */
    public static final String TO = "To";

    /**
     * Reply-Toフィールドを表します。
     */
    public static final String REPLY_TO = "Reply-To";

    /**
     * Resent-Reply-Toフィールドを表します。
     */
    public static final String RESENT_REPLY_TO = "Resent-Reply-To";

    /**
     * Ccフィールドを表します。
     */
    public static final String CC = "Cc";

    /**
     * Bccフィールドを表します。
     */
    public static final String BCC = "Bcc";

    /**
     * Message-IDフィールドを表します。
     */
    public static final String MESSAGE_ID = "Message-ID";

    /**
     * In-Reply-Toフィールドを表します。
     */
    public static final String IN_REPLY_TO = "In-Reply-To";

    /**
     * Referencesフィールドを表します。
     */
    public static final String REFERENCES = "References";

    /**
     * Resent-Message-IDフィールドを表します。
     */
    public static final String RESENT_MESSAGE_ID = "Resent-Message-ID";

    /**
     * Apparently-Toフィールドを表します。
     */
    public static final String APPARENTLY_TO = "Apparently-To";

    /**
     * Apparently-Fromフィールドを表します。
     */
    public static final String APPARENTLY_FROM = "Apparently-From";

    /**
     * Commentsフィールドを表します。
     */
    public static final String COMMENTS = "Comments";

    /**
     * Keywordsフィールドを表します。
     */
    public static final String KEYWORDS = "Keywords";

    /**
     * Organizationフィールドを表します。
     */
    public static final String ORGANIZATION = "Organization";

    /**
     * Importanceフィールドを表します。
     */
    public static final String IMPORTANCE = "Importance";

    /**
     * MIME-Versionフィールドを表します。
     */
    public static final String MIME_VERSION = "MIME-Version";

    /**
     * Content-Typeフィールドを表します。
     */
    public static final String CONTENT_TYPE = "Content-Type";

    /**
     * Content-Transfer-Encodingフィールドを表します。
     */
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

    /**
     * Content-IDフィールドを表します。
     */
    public static final String CONTENT_ID = "Content-ID";

    /**
     * Content-Descriptionフィールドを表します。
     */
    public static final String CONTENT_DESCRIPTION = "Content-Description";

    /**
     * Content-Dispositionフィールドを表します。
     */
    public static final String CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * DKIM-Signatureフィールドを表します。
     */
    public static final String DKIM_SIGNATURE = "DKIM-Signature";

    /**
     * Authentication-Resultsフィールドを表します。
     */
    public static final String AUTHENTICATION_RESULTS = "Authentication-Results";

    /**
     * X-Scheduleフィールドを表します。
     */
    public static final String X_SCHEDULE = "X-Schedule";

    /**
     * X-Original-Toフィールドを表します。
     */
    public static final String X_ORIGINAL_TO = "X-Original-To";

    /**
     * X-Senderフィールドを表します。
     */
    public static final String X_SENDER = "X-Sender";

    /**
     * X-Receiverフィールドを表します。
     */
    public static final String X_RECEIVER = "X-Receiver";

    /**
     * X-Statusフィールドを表します。
     */
    public static final String X_STATUS = "X-Status";

    /**
     * バッチを表します。
     */
    public static final String BACKWARD = "B";

    /**
     * システムを表します。
     */
    public static final String SYSTEM = "S";

    /**
     * 警報を表します。
     */
    public static final String WARNING = "W";

    /**
     * 不明を表します。
     */
    public static final String UNKNOWN = "U";

    /**
     * ヘッダフィールドのリストです。
     */
    private ArrayList headerFieldList = new ArrayList();

    /**
     * メッセージIDに使用するホスト名を保持します。
     */
    private static String hostname;

    /**
     * Traceヘッダの形式を指定します。
     */
    private static SimpleDateFormat traceDateFormat;

    static {

        // Looked up once per class load; createMessageID uses this as the part after "@", and
        // falls back to "Unknown" when the local host name cannot be resolved.
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = "Unknown";
        }

        // Produces the day name, day, month, year, time, numeric zone and zone name in
        // parentheses. Locale.US keeps the day and month names in English whatever the default
        // locale is.
        traceDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy " + "HH:mm:ss Z (zzz)", Locale.US);

    }

    /**
     * <CODE>MailHeader</CODE> クラスのコンストラクタです。
     */
    public MailHeader() {
        // Every new header starts with a generated Message-ID, so getHeader(MESSAGE_ID) is
        // non-null from the start.
        setHeader(MESSAGE_ID, createMessageID());
    }

    /**
     * <CODE>MailHeader</CODE> クラスのコンストラクタです。
     * 
     * @param strHeader文字列のヘッダ様式
     */
    public MailHeader(String strHeader) {

        // Only CRLF separates lines, so text with bare LF endings is read as one line. Trailing
        // empty strings are dropped by split.
        String[] lines = strHeader.split("\r\n");

        StringBuilder buf = new StringBuilder(512);

        // nowline accumulates the current field, including any folded continuation lines. isBreak
        // marks that the last input line has been consumed.
        String nowline = null, nextline = null;
        boolean isBreak = false;

        int i = 0;
        int lastIndex = lines.length - 1;

        // Requires at least one line: an input made only of CRLF pairs splits to an empty array,
        // and this access throws ArrayIndexOutOfBoundsException.
        nowline = lines[i++];

        while (true) {

            // The inner for loop reads lines that start with a space or tab and joins them onto
            // nowline with CRLF kept. For example, "Subject: a", " b" becomes "Subject: a\r\n b".
            // The first non-indented line it reads is left in nextline.
            if (i <= lastIndex) {

                // 空白またはタブで始まる行は前の行の続き（折り返し）として連結する
                for (nextline = lines[i++]; nextline.startsWith(" ") || nextline.startsWith("\t"); nextline = lines[i++]) {

                    buf.append(nowline);
                    buf.append("\r\n");
                    buf.append(nextline);
                    nowline = buf.toString();

                    buf.delete(0, buf.length());

                    // Stops before the for-update reads lines[i++] again, which would run past the
                    // array when the last line was a continuation.
                    if (i > lastIndex) {
                        isBreak = true;
                        break;
                    }

                }

            } else {
                // There are no lines after nowline, so it is the final field.
                isBreak = true;
            }

            // A line without a colon is dropped, for example a stray blank line; parsing continues
            // with the next line.
            if (nowline.indexOf(':') != -1) {
                headerFieldList.add(nowline);
            }

            if (isBreak)
                break;

            // The non-indented line that ended the folding loop starts the next field.
            nowline = nextline;

        }

        // A parsed header without Message-ID gets a generated one, matching the default
        // constructor.
        if (getHeader(MESSAGE_ID) == null)
            setHeader(MESSAGE_ID, createMessageID());

    }

    /**
     * ヘッダフィールドを設定します。Receivedフィールドに対しては、先頭にヘッダフィールドを追加します。すでに同じ名称のヘッダフィールドが存在する場合には、そのヘッダフィールドを削除し、新しく値を追加します。
     * 
     * @param name設定するヘッダの名前
     * @param value設定するヘッダの値
     */
    public final void setHeader(String name, String value) {
        // Removing first means addHeader finds no same-named field to merge into, so the value
        // replaces every old occurrence. The field is appended at the end, or at the front for
        // Received.
        removeHeader(name);
        addHeader(name, value);
    }

    /**
     * ヘッダフィールドを設定します。フィールドフォーマットは"{ヘッダ名}:{値}"の形で設定します。
     * 
     * @param headerField１つのヘッダフィールド
     */
    public final void setHeaderField(String headerField) {

        // Input without a colon is ignored silently.
        if (headerField.indexOf(":") == -1)
            return;

        String name = Toolkit.frontstring(headerField, ":").trim();

        removeHeader(name);
        // The string is stored exactly as given, spacing included. Unlike addHeader, a Received
        // field is appended at the end here rather than placed first.
        headerFieldList.add(headerField);

    }

    /**
     * ヘッダフィールドを追加します。Receivedフィールドに対しては、先頭にヘッダフィールドを追加します。すでに同じ名称のヘッダフィールドが存在する場合には、既存のヘッダフィールドの値に","で区切って連ねる様式で追加します。
     * 
     * @param name設定するヘッダの名前
     * @param value設定するヘッダの値
     */
    public final void addHeader(String name, String value) {

        // Received fields are never merged; each new one goes to index 0, so the list holds them
        // newest first.
        if (name.equalsIgnoreCase(RECEIVED)) {
            headerFieldList.add(0, (name + ": " + value));
            return;
        }

        for (int i = 0; i < headerFieldList.size(); i++) {

            String tmpfield = (String)headerFieldList.get(i);

            String tmpname = Toolkit.frontstring(tmpfield, ":").trim();

            // Only the first field with that name is extended, and its original name casing is
            // kept. For example, "To: a@x" plus addHeader("to", "b@y") becomes "To: a@x,b@y", with
            // no space after the comma.
            if (tmpname.equalsIgnoreCase(name)) {
                headerFieldList.set(i, (tmpfield + "," + value));
                return;
            }

        }

        // No field has this name yet, so a new one is written in the "name: value" form.
        headerFieldList.add(name + ": " + value);

    }

    /**
     * ヘッダフィールドを追加します。フィールドフォーマットは"{ヘッダ名}:{値}"の形で設定します。
     * 
     * @param headerField １つのヘッダフィールド
     */
    public final void addHeaderField(String headerField) {

        if (headerField.indexOf(":") == -1)
            return;

        String name = Toolkit.frontstring(headerField, ":").trim();
        // The value part is not trimmed, so a space after the colon in headerField is carried into
        // the merged field.
        String value = Toolkit.backstring(headerField, ":");

        // Received fields are inserted first, as in addHeader.
        if (name.equalsIgnoreCase(RECEIVED)) {
            headerFieldList.add(0, headerField);
            return;
        }

        for (int i = 0; i < headerFieldList.size(); i++) {

            String tmpfield = (String)headerFieldList.get(i);
            String tmpname = Toolkit.frontstring(tmpfield, ":").trim();

            if (tmpname.equalsIgnoreCase(name)) {
                // The raw value is appended after the comma. For example, "To: a" plus "To: b"
                // gives "To: a, b" when the value keeps its leading space.
                headerFieldList.set(i, (tmpfield + "," + value));
                return;
            }

        }

        headerFieldList.add(headerField);

    }

    /**
     * 指定された名前のヘッダを取得します。Receivedフィールドの場合には、ArrayListクラスで取得されます。それ以外の場合には、Stringクラスで取得されます。存在しない場合には<CODE>null</CODE>を返します。
     * 
     * @param nameヘッダの名前
     * @return ヘッダの値
     */
    public final Object getHeader(String name) {

        // The result is a String or null for ordinary names, and a list for Received. That list
        // may be empty, so Received never returns null.
        Object obj = getHeaderField(name);

        if (obj == null)
            return null;

        if (obj instanceof String) {
            String field = (String)obj;
            return Toolkit.backstring(field, ":").trim();
        }

        // The list is built fresh by getHeaderField, so replacing its entries with bare values
        // here does not touch headerFieldList.
        ArrayList<String> list = (ArrayList)obj;

        for (int i = 0; i < list.size(); i++) {
            String field = (String)list.get(i);
            list.set(i, Toolkit.backstring(field, ":").trim());
        }

        return list;

    }

    /**
     * 指定された名前のヘッダを取得します。オプションを指定することにより、デコードした方法で指定された名前のヘッダを取得できます。 Stringクラスの値のみがデコードされ、ArrayListクラスの値はそのまま返されます。存在しない場合には
     * <CODE>null</CODE>を返します。
     * 
     * @param nameヘッダの名前
     * @param decodeデコードの有無
     * @return デコードされたヘッダの値
     * 
     */
    public final Object getHeader(String name, boolean decode) {

        Object value = getHeader(name);

        if (value == null)
            return null;

        if (!decode)
            return value;

        if (!(value instanceof String))
            return value;

        // A folded value still contains CRLF, so each physical line is decoded separately after
        // trimming.
        String[] lines = ((String)value).split("\r\n");
        StringBuilder buf = new StringBuilder(128);

        for (int i = 0; i < lines.length; i++) {

            try {
                buf.append(MailHeader.decode(lines[i].trim()));
            } catch (Exception e) {
                // When a line fails to decode, it is kept as it was, untrimmed, and decoding
                // continues with the next line.
                buf.append(lines[i]);
            }

            // Every line, the last included, is followed by CRLF, so a decoded single-line value
            // ends with "\r\n".
            buf.append("\r\n");

        }

        return buf.toString();

    }

    /**
     * 指定された名前のヘッダを削除します。
     * 
     * @param name削除するヘッダの名前
     */
    public final void removeHeader(String name) {

        for (int i = 0; i < headerFieldList.size();) {

            String tmpfield = (String)headerFieldList.get(i);

            String tmpname = Toolkit.frontstring(tmpfield, ":").trim();

            if (tmpname.equalsIgnoreCase(name)) {
                // remove shifts later elements down, so the index only advances when nothing was
                // removed.
                headerFieldList.remove(i);
                continue;
            }

            i++;

        }

    }

    /**
     * 指定された名前のヘッダ文字列を取得します。Receivedフィールドの場合には、ArrayListクラスで取得されます。それ以外でフィールドが存在しない場合には
     * <CODE>null</CODE>を返します。
     * 
     * @param nameヘッダの名前
     * @return ヘッダの値
     */
    public final Object getHeaderField(String name) {

        // For Received, every matching full field string is collected in list order. Any other
        // name returns only the first match, or null when nothing matches.
        boolean isMultiField = name.equalsIgnoreCase(RECEIVED);
        ArrayList<String> list = null;

        if (isMultiField)
            list = new ArrayList<String>();

        for (int i = 0; i < headerFieldList.size(); i++) {

            String tmpfield = (String)headerFieldList.get(i);

            String tmpname = Toolkit.frontstring(tmpfield, ":").trim();

            if (tmpname.equalsIgnoreCase(name)) {

                if (!isMultiField)
                    return tmpfield;

                list.add(tmpfield);

            }

        }

        // An empty list is returned for Received even when no such field exists.
        if (isMultiField)
            return list;

        return null;

    }

    /**
     * 指定された名前のヘッダが指定されたキーワードを含んでいるかを返します。大文字・小文字は区別せず、そのままの値とデコードした値の両方を調べます。
     * 
     * @param name調べるヘッダの名前
     * @param keywords調べる対象のキーワード
     * @return bool キーワード文字列を含んでいるかの結果
     */
    public final boolean containsKeyword(String name, String[] keywords) {

        // Matching is a case-insensitive substring test. An empty keywords array, or a missing
        // header, gives false.
        Object obj = getHeader(name);

        if (obj != null) {

            String[] values = null;

            if (obj instanceof ArrayList)
                values = Toolkit.toArray((ArrayList)obj);
            else
                values = new String[] { (String)obj };

            for (int i = 0; i < values.length; i++) {

                // The first pass checks raw values, so keywords that appear in the encoded text
                // itself also count.
                String value = values[i].toLowerCase();

                for (int j = 0; j < keywords.length; j++) {
                    if (value.indexOf(keywords[j].toLowerCase()) != -1)
                        return true;
                }

            }

            // The second pass checks decoded values.
            for (int i = 0; i < values.length; i++) {

                try {

                    String value = MailHeader.decode(values[i]).toLowerCase();

                    for (int j = 0; j < keywords.length; j++) {
                        if (value.indexOf(keywords[j].toLowerCase()) != -1)
                            return true;
                    }

                } catch (Exception e) {
                    // A value that fails to decode is reported and skipped, and the remaining
                    // values are still checked.
                    e.printStackTrace();
                }

            }

        }

        return false;

    }

    /**
     * 指定された名前のヘッダが正規表現にマッチするかを返します。
     * 
     * @param name調べるヘッダの名前
     * @param pattern 正規表現
     * @return bool 正規表現にマッチするかの結果
     */
    public final boolean matches(String name, Pattern pattern) {

        // A missing header or a null pattern gives false. For Received, any one of the values
        // matching is enough.
        Object obj = getHeader(name);

        if (obj != null) {

            if (pattern != null) {

                String[] values = null;

                if (obj instanceof ArrayList)
                    values = Toolkit.toArray((ArrayList)obj);
                else
                    values = new String[] { (String)obj };

                for (int i = 0; i < values.length; i++) {

                    // matches() requires the whole value to match, not a substring. Folded values
                    // still contain CRLF, which "." does not match unless the pattern enables
                    // DOTALL.
                    if (pattern.matcher(values[i]).matches()) {
                        return true;
                    }

                    try {
                        // Each value is tried raw first, then decoded, so a pattern written for
                        // plain text also matches an encoded-word value.
                        if (pattern.matcher(MailHeader.decode(values[i])).matches())
                            return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        }

        return false;

    }

    /**
     * ヘッダを文字列として取得します。Return-Pathフィールドが存在しない場合には、Fromフィールドの値で設定します。
     * 
     * @return ヘッダの文字列表現
     */
    @Override
    public final String toString() {

        // Calling toString changes the header: when Return-Path is absent and From exists, a
        // Return-Path with From's value is appended at the end of the list.
        Object field = getHeaderField(MailHeader.RETURN_PATH);

        if (field == null) {

            Object value = getHeader(FROM);

            if (value != null)
                setHeader(MailHeader.RETURN_PATH, (String)value);

        }

        StringBuilder buf = new StringBuilder(1024);

        for (int i = 0; i < headerFieldList.size(); i++) {

            field = headerFieldList.get(i);

            // An element that is itself a list is written as one line per entry.
            if (field instanceof ArrayList) {

                ArrayList<String> list = (ArrayList)field;

                for (int j = 0; j < list.size(); j++) {

                    buf.append((String)list.get(j));
                    buf.append("\r\n");

                }

            } else {

                buf.append((String)field);
                buf.append("\r\n");

            }

        }

        // Each field ends with CRLF; no blank separator line is added after the last field.
        return buf.toString();

    }

    /**
     * ヘッダのコピーを取ります。
     * 
     * @return Object 自分のヘッダのコピー
     */
    @Override
    public final Object clone() {

        // The Message-ID generated by the constructor is discarded when setHeaderFieldList clears
        // the list, so the copy keeps this header's Message-ID.
        MailHeader header = new MailHeader();
        header.setHeaderFieldList(headerFieldList);

        return header;

    }

    /**
     * すべてのヘッダフィールドを設定します。
     * 
     * @param list設定するヘッダフィールドのリスト
     */
    private void setHeaderFieldList(ArrayList<String> list) {

        // Only the target's own list is cleared; the source list passed in is only read.
        headerFieldList.clear();

        Object obj = null;

        for (int i = 0; i < list.size(); i++) {

            obj = list.get(i);

            // Each element goes into a new list or String, so later edits to either header's list
            // do not affect the other.
            if (obj instanceof ArrayList)
                headerFieldList.add(new ArrayList((ArrayList)obj));
            else
                headerFieldList.add(new String((String)obj));

        }

    }

    /**
     * 文字列をBase64を使用し、メールヘッダ用に変換（エンコード）します。文字列ごとに"=?{charset}?B?{変換後の文字列}?="の形で設定されます。
     * 
     * @param line変換(エンコード)する文字列
     * @param charset文字コードを指定（例：ISO-2022-JPなど）
     * @return メールヘッダ形式に変換された文字列表現
     * @throws Base64Exception
     * @throws UnsupportedEncodingException
     */
    public static final String encode(String line, String charset) throws Base64Exception, UnsupportedEncodingException {

        // Always uses "B". A QuotedPrintableException is turned into a null result instead of
        // being thrown.
        try {
            return encode(line, charset, BACKWARD);
        } catch (QuotedPrintableException e) {
            return null;
        }

    }

    /**
     * 文字列を指定したBase64並びにQuotedPrintableを使用し、メールヘッダ用に変換(エンコード)します。文字列ごとに"=?{charset}?X?{変換後の文字列}?="の形で設定されます。
     * 
     * @param line変換(エンコード)する文字列
     * @param charset文字コードを指定（例：ISO-2022-JPなど）
     * @param method変換方法の指定（例：B,Qなど）
     * @return メールヘッダ形式に変換された文字列表現
     * @throws Base64Exception Base64エンコードに失敗
     * @throws QuotedPrintableException QuotedPrintableエンコードに失敗
     * @throws UnsupportedEncodingException
     */
    public static final String encode(String line, String charset, String method) throws Base64Exception, QuotedPrintableException,
            UnsupportedEncodingException {

        Base64Coder bcoder = null;
        QuotedPrintableCoder qcoder = null;

        // Only lines whose default-charset byte count differs from their character count are
        // encoded. Under a default charset with one-byte ASCII, "abc" (3 chars, 3 bytes) is
        // returned unchanged.
        if (line.length() != line.getBytes().length) {

            StringBuilder buf = new StringBuilder(128);

            // The method letter is compared case-insensitively. Any value other than B or Q leaves
            // both coders null, and the line is returned unencoded.
            if (method.equalsIgnoreCase(BACKWARD))
                bcoder = new Base64Coder();
            else if (method.equalsIgnoreCase("Q"))
                qcoder = new QuotedPrintableCoder();

            if ((bcoder != null) || (qcoder != null)) {

                // The text is turned into bytes in the target charset before coding, and the coder
                // writes its output to bout.
                ByteArrayInputStream bin = new ByteArrayInputStream(line.getBytes(charset));
                ByteArrayOutputStream bout = new ByteArrayOutputStream();

                if (bcoder != null)
                    bcoder.encode(bin, bout);
                else
                    qcoder.encode(bin, bout);

                buf.append("=?");
                buf.append(charset);
                buf.append("?");
                buf.append(method);
                buf.append("?");
                // The whole line becomes a single encoded word, with the method letter written
                // exactly as passed in.
                buf.append(bout.toString(charset));
                buf.append("?=");

                line = buf.toString();

            }

        }

        return line;

    }

    /**
     * 文字列をメールヘッダの中に設定されているBase64により変換された文字列を元の文字列にデコードします。
     * 
     * @param lineデコードされる文字列
     * @return Base64メールヘッダからデコードされた文字列表現
     * @throws Base64Exception Base64デコードに失敗
     * @throws QuotedPrintableException QuotedPrintableデコードに失敗
     * @throws UnsupportedEncodingException
     */
    public static final String decode(String line) throws Base64Exception, QuotedPrintableException, UnsupportedEncodingException {

        // Null and empty input both give an empty string, not null.
        if ((line == null) || (line.length() == 0))
            return "";

        boolean isEncoded = false;

        StringBuilder buf = new StringBuilder(128);

        // Splits at each "?=" terminator. The lookbehind skips a "?=" directly after "?B" or "?Q",
        // so a Q payload that starts with "=", as in "=?cs?Q?=XX...?=", is not cut at its start.
        String[] lines = line.split("(?<!\\?[BbQq])\\?=");

        ByteArrayInputStream bin = null;
        ByteArrayOutputStream bout = null;

        Base64Coder bCoder = null;
        QuotedPrintableCoder qCoder = null;

        for (int i = 0; i < lines.length; i++) {

            String currentLine = lines[i];

            int index = currentLine.indexOf("=?");
            isEncoded = false;

            if (index != -1) {

                // Text before "=?" is copied unchanged. This includes whitespace between adjacent
                // encoded words, which stays in the output.
                buf.append(currentLine.substring(0, index));
                currentLine = currentLine.substring(index);

                // For a piece like "=?cs?B?payload", the tokens are "=", "cs", "B" and "payload".
                // An empty payload leaves only three tokens, and the piece is copied as is.
                String[] tokens = currentLine.split("\\?");

                if (tokens.length >= 4) {

                    String charset = tokens[1];
                    String method = tokens[2];

                    try {

                        // Used only to check that the charset name is supported. An unknown
                        // charset, or a method other than B or Q, leaves the piece undecoded.
                        charset.getBytes(charset);

                        if (method.equalsIgnoreCase(BACKWARD) || method.equalsIgnoreCase("Q"))
                            isEncoded = true;

                    } catch (UnsupportedEncodingException e) {
                    }

                    if (isEncoded) {

                        // Rebuilding the prefix from the tokens gives its exact length, so only
                        // the payload is passed to the coder.
                        String encodingInfo = "=?" + charset + "?" + method + "?";

                        currentLine = currentLine.substring(encodingInfo.length());

                        bin = new ByteArrayInputStream(currentLine.getBytes(charset));
                        bout = new ByteArrayOutputStream();

                        // Each coder is created on first use and reused for later words in the
                        // same call. Coder exceptions propagate to the caller.
                        if (method.equalsIgnoreCase(BACKWARD)) {
                            if (bCoder == null)
                                bCoder = new Base64Coder();
                            bCoder.decode(bin, bout);
                        } else {
                            if (qCoder == null)
                                qCoder = new QuotedPrintableCoder();
                            qCoder.decode(bin, bout);
                        }

                        // The decoded bytes are read back in the charset named in the encoded
                        // word.
                        buf.append(bout.toString(charset));

                        continue;

                    }

                }

                buf.append(currentLine);

            } else {
                // A piece without "=?" is copied unchanged.
                buf.append(currentLine);
            }

        }

        bin = null;
        bout = null;
        lines = null;
        String currentLine = null;
        bCoder = null;
        qCoder = null;

        return buf.toString();

    }

    /**
     * メッセージIDを生成します。
     * 
     * @return 生成されたメッセージID
     */
    public static synchronized String createMessageID() {

        // The result has the form "<id@hostname>", where id comes from Toolkit.createID. The
        // method is synchronized, so concurrent callers run createID one at a time.
        StringBuilder buf = new StringBuilder(32);

        buf.append("<");
        buf.append(Toolkit.createID());
        buf.append("@");
        buf.append(hostname);
        buf.append(">");

        return buf.toString();

    }

    /**
     * トレースヘッダ用の形式で現在の日付を作成します。
     * 
     * @return 現在の日付
     */
    public static final String createTraceDate() {

        // The formatter is shared and SimpleDateFormat is not thread-safe, so calls are serialized
        // on it.
        synchronized (traceDateFormat) {
            return traceDateFormat.format(new Date());
        }

    }

}
