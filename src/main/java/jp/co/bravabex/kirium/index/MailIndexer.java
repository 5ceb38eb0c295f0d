/*
 * Builds and maintains a per-user Lucene full-text index of archived mail files, one pass per
 * thread run. genIndex walks every domain and account, locks that user's index and scans
 * archive/<year>/<month> directories picked by the three file filters; unless remake is set, it
 * skips months older than the stored last-indexed time. addDocuments turns each newer .mail file
 * into a Document, taking header fields from Mail and body text from getBodyText, which parses
 * MIME headers and parts itself through readHeader, findText and readBody. The static
 * single-permit mkidxSemaphore marks a pass in progress; run releases it at the end, so a permit
 * must be taken before the thread starts.
 */
package jp.co.bravabex.kirium.index;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.KiriumConfig;
import jp.co.bravabex.kirium.ServerContext;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.coder.Base64Coder;
import jp.co.bravabex.util.coder.Base64Exception;
import jp.co.bravabex.util.coder.QuotedPrintableCoder;
import jp.co.bravabex.util.coder.QuotedPrintableException;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Logger;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

public class MailIndexer extends Thread {
    /**
     * One permit shared by every instance; isRunning reports a pass in progress while it is taken,
     * and run gives it back.
     */
    public static final Semaphore mkidxSemaphore = new Semaphore(1);
    private ServerContext serverContext;
    private UserContext userContext;
    private ServerInfo serverInfo;
    /**
     * Shared by every convertDate call; only the formatting step below is synchronized, on f.
     */
    private static final Calendar c = Calendar.getInstance();
    private static final SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
    /**
     * When true, each user's index directory is deleted first, and every year, month and file is
     * indexed regardless of the last-indexed time.
     */
    private boolean remake = false;
    private Logger logger = Logger.getLogger("tool");

    public MailIndexer(KiriumConfig config, boolean remake) {
        serverContext = config.getServerContext();
        userContext = config.getUserContext();
        serverInfo = serverContext.getServerInfo();
        this.remake = remake;
    }

    public static String cleanseQuery(String query) {
        query = query.replaceAll("　", " ").trim().replaceAll("^[\\*\\?]+", "");
        // Strips the characters Lucene's query syntax treats as operators, so "foo+bar" ends up as
        // "foobar".
        return query.replaceAll("[\\+\\-\\&|!(){}\\[\\]\\^\"~:\\\\]", "");
    }

    // インデックスから削除
    public static boolean remove(File indexDir, String id) {
        IndexReader reader = null;
        try {
            // The reader is opened writable (false) because deleteDocuments needs write access.
            reader = IndexReader.open(FSDirectory.open(indexDir), false);
            // Matches the untokenized "id" field written by addDocuments; the result is true only
            // when exactly one document was deleted, so zero or several matches give false.
            return reader.deleteDocuments(new Term("id", id)) == 1;
        } catch (Exception e) {
            Kirium.error("MailIndexer#remove:", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {}
        }
        return false;
    }

    public static boolean isRunning() {
        // No permits left means some thread holds the single permit, which is taken as a pass
        // running.
        return mkidxSemaphore.availablePermits() == 0;
    }

    public void run() {
        try {
            genIndex();
        } catch (Throwable t) {
            Kirium.error("MailIndexer#run:", t);
        } finally {
            // Released even when indexing throws, so the next pass is not blocked forever.
            mkidxSemaphore.release();
        }
    }

    private void genIndex() throws IOException, ParserConfigurationException, TransformerException {
        logger.info("Archive mail indexing start");

        // One CJK analyzer is shared by every user's writer in this pass; the same analyzer must
        // be used at search time for the "subject" and "body" terms to match.
        CJKAnalyzer analyzer = new CJKAnalyzer(Kirium.LUCENE_VERSION);
        YearFilter yearFilter = new YearFilter();
        MonthFilter monthFilter = new MonthFilter();
        MailFilter mailFilter = new MailFilter();
        SimpleDateFormat yf = new SimpleDateFormat("yyyy");
        SimpleDateFormat mf = new SimpleDateFormat("yyyyMM");

        String[] domains = serverContext.listDomainNames();

        for (int i = 0; i < domains.length; i++) {
            String accounts[] = userContext.listAccounts(domains[i]);
            for (int j = 0; j < accounts.length; j++) {
                UserInfo userInfo = userContext.getUserInfo(accounts[j], domains[i]);
                if (userInfo == null) continue;

                // インデックス更新のためロック獲得
                boolean isLocked = userInfo.tryLockIndex(10000);
                if (!isLocked) {
                    logger.info("tryLockIndex Timeouted (" + userInfo.getUser() + ")");
                } else {
                    IndexWriter writer = null;
                    try {
                        // メールアーカイブディレクトリを走査する．
                        File dir = serverInfo.getMailDirectory(domains[i], accounts[j]);
                        File archiveDir = new File(dir + File.separator + "archive");
                        // インデックスの書き込みを初期化
                        File indexDir = userInfo.getIndexDirectory();
                        // A failed delete is only logged; the writer below then opens whatever is
                        // left in the directory.
                        if (remake && ! Toolkit.rmdirs(indexDir)) {
                            logger.error("Failed to delete index (" + indexDir.getAbsolutePath() + ")");
                        }
                        IndexWriterConfig conf = new IndexWriterConfig(Kirium.LUCENE_VERSION, analyzer);
                        writer = new IndexWriter(FSDirectory.open(indexDir), conf);

                        // 最後にインデックスに登録/更新したのはいつか ?
                        long lastIndexedTimeMillis = userInfo.lastIndexedTimeMillis();
                        Date lastIndexedDate = new Date(lastIndexedTimeMillis);

                        // 年ディレクトリを走査
                        File[] yearDirs = archiveDir.listFiles(yearFilter);
                        // An account with no archive directory yields null here, and is treated as
                        // having no years.
                        if (yearDirs == null) yearDirs = new File[0];
                        for (int k = 0; k < yearDirs.length; k++) {

                            String yyyy = yearDirs[k].getName();
                            if (!remake) {
                                // 最後にインデックス登録した年かそれより新しいか ?
                                String lastIndexedYear = yf.format(lastIndexedDate);
                                // Plain string order works because both sides are four-digit
                                // years; a directory older than the watermark's year is skipped.
                                if (yyyy.compareTo(lastIndexedYear) < 0) {
                                    continue;
                                }
                            }

                            // 月ディレクトリを走査
                            File[] monthDirs = yearDirs[k].listFiles(monthFilter);
                            for (int l = 0; l < monthDirs.length; l++) {

                                if (!remake) {
                                    // 月が 1 桁でも 2 桁にそろえる
                                    String MM = monthDirs[l].getName();
                                    // Without padding, "4" would compare above "05" character by
                                    // character and an old month would never be skipped.
                                    if (MM.length() == 1) {
                                        MM = "0" + MM;
                                    }

                                    // 最後にインデックス登録した月かそれより新しいか ?
                                    String yyyyMM = yyyy + MM;
                                    String lastIndexedYearMonth = mf.format(lastIndexedDate);
                                    // Comparison is by month only, so the watermark's own month is
                                    // rescanned; addDocuments then filters single files by their
                                    // lastModified time.
                                    if (yyyyMM.compareTo(lastIndexedYearMonth) < 0) {
                                        continue;
                                    }
                                }

                                // インデックス作成
                                File[] files = monthDirs[l].listFiles(mailFilter);
                                // addDocuments still compares against userInfo's stored watermark,
                                // which is not updated until every year is done, so all months of
                                // this pass use the same cut-off.
                                addDocuments(userInfo, writer, files);

                                // 最後に更新されたファイルの lastModified をとり，lastIndexedTimeMillis よりも新しければ
                                // 変数 lastIndexedTimeMillis を更新
                                for (int m = 0; m < files.length; m++) {
                                    long lastModified = files[m].lastModified();
                                    if (lastModified > lastIndexedTimeMillis) {
                                        lastIndexedTimeMillis = lastModified;
                                    }
                                }
                            }
                        }

                        // userInfo を更新
                        userInfo.setLastIndexedTimeMillis(lastIndexedTimeMillis);
                        Level level = logger.getLevel();
                        if (level.equals(Level.DEBUG)) {
                            logger.debug(accounts[j] + " lastIndexed: " + new Date(lastIndexedTimeMillis));
                        }

                        // インデックスの書き込み終了。最適化
                        writer.optimize();
                    } finally {
                        // ライターを閉じる
                        if (writer != null) {
                            try {
                                writer.close();
                            } catch (Throwable t) {
                               // ignore
                            }
                        }
                        // ロック解除
                        if (isLocked) {
                            userInfo.unlockIndex();
                        }
                    }
                }
            }
        }

        // 最終インデックス登録日, ユーザー一覧を更新
        userContext.store();

        logger.info("Archive mail indexing finish");
    }

    private void addDocuments(UserInfo userInfo,
                              IndexWriter writer,
                              File[] files) throws IOException {
        for (int x = 0; x < files.length; x++) {
            // Skips files that disappeared between the directory listing and now.
            if (!files[x].exists()) continue;


            long lastModified = files[x].lastModified();
            // Strictly newer than the watermark; a file whose time equals it was counted in an
            // earlier pass.
            if (remake || lastModified > userInfo.lastIndexedTimeMillis()) {
                // 最後にインデックスに登録/更新した時刻より lastModified のほうが新しければ登録
                Mail mail = new Mail(files[x]);

                // ヘッダー部
                MailHeader header = mail.getHeader();
                // Only the header is needed from Mail; the body is read again from the file by
                // getBodyText.
                mail.close();

                // 件名
                String subject = (String) header.getHeader("Subject", true);
                if (subject != null) {
                    // Line breaks from folded Subject headers are removed so the stored subject is
                    // one line.
                    subject = subject.replaceAll("\r", "");
                    subject = subject.replaceAll("\n", "");
                } else {
                    subject = "";
                }

                // 送信者
                String sender = (String) header.getHeader("X-Sender");
                if (sender == null) sender = "";

                // 受信者
                String receiver = (String) header.getHeader("X-Receiver");
                if (receiver == null) receiver = "";

                // 日付
                String date = (String) header.getHeader("Date");
                try {
                    date = convertDate(date); // 日付を YYYYMMDD形式の 文字列で統一
                } catch (Exception e) {
                    // Sorting by the "date" field then puts mails with an unparseable or missing
                    // Date after every real yyyyMMdd value.
                    date = "99999999"; // あえなく変換できなかったものは最後尾にもっていく
                }

                // Only subject and body are analyzed for full-text search; date and id are kept as
                // single terms for exact match or sort, and sender, receiver and url are stored
                // just for display.
                Document doc = new Document();
                // 件名
                doc.add(new Field("subject", subject, Field.Store.YES, Field.Index.ANALYZED));
                // 送信者
                doc.add(new Field("sender", sender, Field.Store.YES, Field.Index.NO));
                // 受信者
                doc.add(new Field("receiver", receiver, Field.Store.YES, Field.Index.NO));
                // 日付
                doc.add(new Field("date", date, Field.Store.YES, Field.Index.NOT_ANALYZED));
                // URL
                doc.add(new Field("url", files[x].getAbsolutePath().replace("\\", "/"), Field.Store.YES, Field.Index.NO));
                // ID
                doc.add(new Field("id", mail.getId(), Field.Store.YES, Field.Index.NOT_ANALYZED));
                // 本文
                String bodyText = null;
                try {
                    bodyText = getBodyText(files[x]);
                } catch (Exception e) {
                    // A body that cannot be parsed or decoded is logged and the mail is still
                    // indexed without a body field.
                    Kirium.error("MailIndexer#getBodyText("+files[x].getCanonicalPath()+"):", e);
                }
                if (bodyText != null) {
                    // The body is searchable but not stored, so search results cannot show its
                    // text.
                    doc.add(new Field("body", bodyText, Field.Store.NO, Field.Index.ANALYZED));
                }

                // 保存
                writer.addDocument(doc);
            }
        }
    }

    private class YearFilter implements FileFilter {
        public final boolean accept(File file) {
            if (file.isDirectory()) {
                try {
                    int year = Integer.parseInt(file.getName());
                    // Accepts only directories whose whole name parses as an integer above 1970,
                    // so names such as "tmp" or "1970" are ignored.
                    return (year > 1970);
                } catch (Exception e) {}
            }
            return false;
        }
    }

    private class MonthFilter implements FileFilter {
        public final boolean accept(File file) {
            if (file.isDirectory()) {
                try {
                    int month = Integer.parseInt(file.getName());
                    // Both "4" and "04" parse to 4, so either naming style is accepted; genIndex
                    // pads them for comparison.
                    return (month >= 1 && month <= 12);
                } catch (Exception e) {}
            }
            return false;
        }
    }

    /**
     * Accepts only plain files ending in ".mail", so other files in a month directory are not
     * indexed.
     */
    private class MailFilter implements FileFilter {
        public final boolean accept(File file) {
            if (file.isDirectory()) return false;
            return file.getName().endsWith(".mail");
        }
    }

    /**
     * For "text/plain; charset=\"UTF-8\"; format=flowed" the result is UTF-8: the text after
     * charset= is cut at the next ';' and surrounding quotes are dropped.
     */
    private static String getCharset(String contentType) {
        // Used when the header is null, has no charset= parameter, or parsing throws.
        String defaultCharset = Kirium.MAILCHARSET;
        try {
            if (contentType == null) return defaultCharset;
            int index = contentType.toLowerCase().indexOf("charset=");
            if (index == -1) return defaultCharset;
            String charset = contentType.substring(index + "charset=".length());
            index = charset.indexOf(";");
            if (index != -1) {
                charset = charset.substring(0, index);
            }
            if (charset.startsWith("\"")) {
                charset = charset.substring(1);
            }
            if (charset.endsWith("\"")) {
                charset = charset.substring(0, charset.length() - 1);
            }
            return charset;
        } catch (Exception e) {
            return defaultCharset;
        }
    }

    /**
     * For "Content-Type: text/html; charset=UTF-8" the result is "text/html"; the search is
     * case-insensitive, but the returned type keeps the header's own case.
     */
    private static String getContentType(String contentType) {
        String type = "text/plain;"; // デフォルトのContent-Typeを設定
        int begin = -1;
        int end = -1;

        // Content-Typeに合致する文字列位置を得る
        int index = contentType.toLowerCase().indexOf("content-type:");
        if (index == -1) return type;

        begin = index + "content-type:".length();
        end = contentType.indexOf(";", begin);
        if (end != -1) {
            type = contentType.substring(begin, end);
        } else {
            type = contentType.substring(begin);
        }
        type = type.trim();
        return type;
    }

    /**
     * For boundary="abc" the result is "--abc", the exact delimiter line a MIME body uses; null
     * means the header had no boundary parameter.
     */
    private static String getBoundary(String contentType) {

        String boundary = null;
        int begin = -1;
        int end = -1;

        // Boundaryに合致する文字列位置を得る
        int index = contentType.toLowerCase().indexOf("boundary=");
        if (index == -1) return boundary;

        begin = index + "boundary=".length();
        end = contentType.indexOf(";", begin);
        if (end != -1) {
            boundary = contentType.substring(begin, end);
        } else {
            boundary = contentType.substring(begin);
        }
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1);
        }
        if (boundary.endsWith("\"")) {
            boundary = boundary.substring(0, boundary.length() - 1);
        }

        // 区切り文字列は先頭に「--」を付ける
        boundary = "--" + boundary;

        return boundary;
    }

    /**
     * Called only for fields known to contain the marker; everything after it is trimmed and
     * returned, for example "base64".
     */
    private static String getEncoding(String contentType) {
        int index = -1;
        String encoding = null;

        // Content-Transfer-Encodingに合致する文字列位置を得る
        index = contentType.toLowerCase().indexOf("content-transfer-encoding:");
        encoding = contentType.substring(index + "content-transfer-encoding:".length());
        encoding = encoding.trim();

        return encoding;
    }

    /**
     * Headers are read as ASCII, and body lines are decoded with the charset from Content-Type, or
     * Kirium.MAILCHARSET when there is none.
     */
    private static String getBodyText(File file) throws IOException, Base64Exception, QuotedPrintableException {
        // デフォルトのContent-Type
        String contentType = "text/plain";
        // デフォルトのCharset
        String charset = Kirium.MAILCHARSET;
        // デフォルトのEncode方式
        String encoding = null;
        // 分割文字列
        String boundary = null;
        // 本文
        String body = null;

        try (SyntheticInputStream in = new SyntheticInputStream(new FileInputStream(file))) {
            // ヘッダ部を読む
            String fields[] = readHeader(in);

            // 1行毎にContent-type/boundary/Charset/Encodingを得る
            for (int i = 0; i < fields.length; i++) {
                // Content-typeを探す
                if (fields[i].toLowerCase().indexOf("content-type:") != -1) {
                    contentType = getContentType(fields[i]); // Content-typeの取得
                    boundary = getBoundary(fields[i]); // Boundaryの取得
                    charset = getCharset(fields[i]); // Charsetの取得
                } else if (fields[i].toLowerCase().indexOf("content-transfer-encoding:") != -1) {
                    encoding = getEncoding(fields[i]); // Encodingの取得
                }
            }

            // マルチパートかどうかで処理を分岐
            if (contentType.toLowerCase().indexOf("multipart/") != -1) {
                // boundaryに合致する文字列を検索
                body = findText(in, boundary);
            } else { // マルチパートでない場合は
                // 1行ずつボディ部を読む
                StringBuilder buf = new StringBuilder(8192);
                String line;
                while ((line = in.readLine(charset)) != null) {
                    // 空行を取り除く
                    if (line.length() != 0) {
                        buf.append(line);
                        buf.append("\r\n");
                    }
                }
                // Stringオブジェクトとしてbodyを生成
                body = buf.toString();

                // エンコードされていたら変換する
                if (encoding != null) {
                    if (encoding.toLowerCase().indexOf("base64") != -1) {
                        Base64Coder c = new Base64Coder();
                        // The decoded bytes are turned into text with the declared charset, since
                        // the charset only applies after decoding.
                        body = new String(c.decode(body), charset);
                    } else if (encoding.toLowerCase().indexOf("quoted") != -1) {
                        QuotedPrintableCoder c = new QuotedPrintableCoder();
                        body = new String(c.decode(body), charset);
                    }
                }

                // ボディ部の解析
                if (contentType.toLowerCase().indexOf("html") != -1) {
                    body = removeTags(body);
                    body = body.trim();
                }
            }

        }
        return body;
    }

    /**
     * Reads lines up to the closing delimiter, and returns the text of the first part that is
     * text/plain or text/html; other parts are passed over line by line until the next delimiter.
     */
    private static String findText(SyntheticInputStream in, String boundary) throws IOException, Base64Exception, QuotedPrintableException {
        String endBoundary = boundary + "--";
        String line;
        StringBuilder buf = new StringBuilder(8192);

        // 分割文字列が出現するまでボディ部を読み飛ばす
        while ((line = in.readLine()) != null) {
            // The closing delimiter ends the search at this nesting level, so null is returned.
            if (line.equals(endBoundary)) break;
            if (line.equals(boundary)) {
                // ヘッダ部を読む
                String fields[] = readHeader(in);
                String partContentType = "text/plain"; // デフォルトのContent-Type
                String partBoundary = null; // 分割文字列
                String partCharset = null; // CharSet
                String partEncoding = null; // エンコード方式
                // 1行毎に保存(Content-type/boundary/Charset/Encoding)
                for (int i = 0; i < fields.length; i++) {
                    // Content-typeを探す
                    if (fields[i].toLowerCase().indexOf("content-type:") != -1) {
                        partContentType = getContentType(fields[i]); // Content-typeの取得
                        partBoundary = getBoundary(fields[i]); // Boundaryの取得
                        partCharset = getCharset(fields[i]); // Charsetの取得
                    } else if (fields[i].toLowerCase().indexOf("content-transfer-encoding:") != -1) {
                        partEncoding = getEncoding(fields[i]); // Encodingの取得
                    }
                }

                // マルチパートの場合
                if (partContentType.toLowerCase().indexOf("multipart/") != -1) {
                    // A nested multipart part is searched with its own boundary, and its result,
                    // even null, becomes the result here, so later sibling parts are not examined.
                    return findText(in, partBoundary); // 再帰呼び出し
                } else if (partContentType.toLowerCase().indexOf("text/plain") != -1) {
                    // Content-Typeがtext/plainの場合

                    // 次のBoundary前までbodyを読む
                    String text = readBody(in, boundary, partCharset);

                    // エンコードされていたら変換する
                    if (partEncoding != null) {
                        if (partEncoding.toLowerCase().indexOf("base64") != -1) {
                            Base64Coder c = new Base64Coder();
                            return new String(c.decode(text), partCharset);
                        } else if (partEncoding.toLowerCase().indexOf("quoted") != -1) {
                            QuotedPrintableCoder c = new QuotedPrintableCoder();
                            return new String(c.decode(text), partCharset);
                        }
                    }
                    return text;
                } else if (partContentType.toLowerCase().indexOf("text/html") != -1) {
                    // Content-Typeがtext/htmlの場合

                    String html = readBody(in, boundary, partCharset);

                    // エンコードされていたら変換する
                    if (partEncoding != null) {
                        if (partEncoding.toLowerCase().indexOf("base64") != -1) {
                            Base64Coder c = new Base64Coder();
                            html = new String(c.decode(html), partCharset);
                        } else if (partEncoding.toLowerCase().indexOf("quoted") != -1) {
                            QuotedPrintableCoder c = new QuotedPrintableCoder();
                            html = new String(c.decode(html), partCharset);
                        }
                    }

                    // HTMLからタグを抜き取る
                    String text = removeTags(html);
                    text = text.trim();
                    return text;
                }
            }
        }

        return null; // 該当するBoundaryが存在しない場合
    }

    /**
     * Reads up to the blank line that ends a header block and returns one string per field;
     * continuation lines starting with a space or tab are joined onto the field above without a
     * line break.
     */
    private static String[] readHeader(SyntheticInputStream in) throws IOException {
        StringBuilder buf = new StringBuilder();
        String line;
        while ((line = in.readLine("ASCII")) != null) {
            if (line.length() == 0) break;
            if ((! line.startsWith(" ")) && (! line.startsWith("\t")) && buf.length() != 0) {
                buf.append("\r\n");
            }
            buf.append(line);
        }
        // An immediately blank first line gives a single empty string, which matches no field test
        // in the callers.
        return buf.toString().split("\r\n");
    }

    /**
     * Collects lines up to the next boundary or closing delimiter, joined with CRLF and with blank
     * lines left out; at end of stream it returns what was read so far.
     */
    private static String readBody(SyntheticInputStream in, String boundary, String charset) throws IOException {
        StringBuilder buf = new StringBuilder(8192);
        String line;
        String endBoundary = boundary + "--";
        while ((line = in.readLine(charset)) != null) {
            if (line.length() == 0) continue;
            if (line.equals(boundary)) return buf.toString();
            if (line.equals(endBoundary)) return buf.toString();
            buf.append(line);
            buf.append("\r\n");
        }
        return buf.toString();
    }

    private static String removeTags(String html) {
        // The reluctant pattern removes each tag on one line separately; text between tags is
        // kept.
        return html.replaceAll("<.+?>", "");
    }

    /**
     * Expects an RFC 822 style Date value: the weekday before the comma is dropped, day, month
     * name and year fill dst[0..2], and an hh:mm:ss token fills the time slots; fields that are
     * absent keep the defaults in dst.
     */
    private static String convertDate(String date) {
        // 既定値は 1974年 1月 1日 0時 0分 0秒

        int index = date.indexOf(",");
        if (index != -1) {
            date = date.substring(index + 1);
        }

        String[] src = date.trim().split(" ");
        // Default day, month, year, hour, minute and second, used for any field the header lacks.
        String[] dst = {"1", "Jan", "1974", "0", "0", "0"};
        for (int i = 0; i < src.length; i++) {
            index = src[i].indexOf(":");
            if (index == -1) {
                dst[i] = src[i];
            } else {
                String[] times = src[i].split(":");
                for (int j = 0; j < times.length; j++) {
                    dst[i] = times[j];
                    // After the time token i has moved past its slots, and the outer i++ moves it
                    // further, so a time-zone token after the time is not copied.
                    i++;
                }
            }
        }
        // A non-numeric day, year or time throws NumberFormatException, which addDocuments turns
        // into "99999999".
        c.set(Calendar.DATE, Integer.parseInt(dst[0]));
        c.set(Calendar.MONTH, Toolkit.mtoi(dst[1], -1));
        c.set(Calendar.YEAR, Integer.parseInt(dst[2]));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dst[3]));
        c.set(Calendar.MINUTE, Integer.parseInt(dst[4]));
        // f is a shared static SimpleDateFormat, which is not thread-safe, so formatting locks on
        // it; only yyyyMMdd is output, so the time fields do not change the result.
        synchronized(f) {
            return f.format(c.getTime());
        }
    }

}
