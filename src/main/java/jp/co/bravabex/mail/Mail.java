/*
 * Keeps one mail message as a file: the header is held in memory as a MailHeader and the whole
 * message, header text first, lives in the file. The file name suffix carries the state, with
 * TEMP_SUFFIX while the mail is being written and SUFFIX once close has renamed it. Reading and
 * writing share that one file. A read closes the writer before opening a reader, and a write
 * closes the reader before opening an appending writer, so changing direction restarts reading at
 * byte 0. Setters change only the in-memory header, and saveChanges rewrites the file with the
 * current header and the existing body.
 */
package jp.co.bravabex.mail;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.util.Toolkit;

/**
 * メールデータ。
 * ファイル名によりステータスを判断する。
 * "xxxxxxxxxxxxxx.mail"は、処理済ステータスとする。
 * "xxxxxxxxxxxxxx.temp"は、処理中ステータスとする。
 */
public final class Mail {

    /**
     * A file whose name ends with this counts as finished; isClosed tests for it, and close
     * renames to it.
     */
    public static final String SUFFIX = ".mail";

    /**
     * Marks a mail still being written; createTempFile names new files with it, and close renames
     * it away.
     */
    private static final String TEMP_SUFFIX = ".temp";

    /**
     * Argument to seek that rewinds to byte 0 of the file.
     */
    private static final int HEAD = 0;

    /**
     * Argument to seek that rewinds and then skips the header lines, up to and including the first
     * empty line.
     */
    private static final int BODY = 1;

    /**
     * Searched for in the lower-cased Content-Type value, so any casing of the parameter name is
     * found.
     */
    private static final String BOUNDARY_TAG = "boundary=";

    /**
     * Matched case-sensitively at the start of part header lines in getMimeType.
     */
    private static final String CONTENT_TYPE = "Content-Type:";

    private MailHeader header = null;

    private File file;

    /**
     * Directory for files made by createTempFile (new mails and saveChanges) and the default
     * target of copy.
     */
    private File dir = null;

    /**
     * Reader over the file, or null; a fresh one always starts at the first byte, so nulling it
     * rewinds.
     */
    private SyntheticInputStream in = null;

    /**
     * Appending writer over the file, or null; it is closed before in is opened, and in before it
     * is opened, so the two are not open together.
     */
    private BufferedOutputStream out = null;

    /**
     * Set once and never cleared; write, flush, delete and saveChanges then do nothing, and moveTo
     * throws.
     */
    private boolean readOnly;

    /**
     * Starts a new mail in dir as an empty .temp file with a generated id, then writes the header
     * text and a line separator as its first bytes.
     */
    public Mail(MailHeader header, File dir) throws IOException {
        if (header == null) {
            throw new IOException("header is null");
        }
        if (dir == null) {
            throw new IOException("dir is null");
        }
        this.header = header;
        this.dir = dir;
        this.file = createTempFile();
        println(header.toString());
    }

    public Mail(MailHeader header) throws IOException {
        // The mail is created in the JVM temporary directory.
        this(header, new File(System.getProperty("java.io.tmpdir")));
    }

    /**
     * Opens an existing file in whatever state its suffix shows, and rebuilds the header from the
     * lines before the first empty line.
     */
    public Mail(File file) throws IOException {
        if (file == null) {
            throw new IOException("file is null");
        }
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        this.file = file;

        // The directory is the text before the last separator, e.g. /spool/q/id.mail gives
        // /spool/q.
        final String abspath = file.getAbsolutePath();
        final int lastIndex = abspath.lastIndexOf(File.separator);
        this.dir = new File(abspath.substring(0, lastIndex));

        StringBuilder buf = new StringBuilder(8192);
        // The stream is local and closed here, so the field in stays null and the first later read
        // starts at byte 0.
        try (SyntheticInputStream sin = new SyntheticInputStream(new FileInputStream(file))) {
            String line = null;
            while ((line = sin.readLine()) != null) {
                // An empty line ends the header; each header line is rejoined with CRLF for
                // MailHeader.
                if (line.length() == 0) {
                    break;
                }
                buf.append(line);
                buf.append("\r\n");
            }
        }

        this.header = new MailHeader(buf.toString());
    }

    public final synchronized String getId(){
        if (this.file == null) {
            return null;
        }
        // The id is derived from the file name with "." passed to Toolkit.frontstring, so it stays
        // the same across the .temp and .mail names.
        return Toolkit.frontstring(this.file.getName(), ".");
    }

    public final synchronized String getPath(){
        if (this.file == null) {
            return null;
        }
        return this.file.getAbsolutePath();
    }

    public final synchronized boolean isClosed() {
        if (this.file == null) {
            return false;
        }
        // A mail whose file was deleted, or which is still .temp, reports false.
        return this.file.getName().endsWith(SUFFIX);
    }

    public final synchronized void setReadOnly() {
        this.readOnly = true;
    }

    public final synchronized MailHeader getHeader() {
        return this.header;
    }

    public final synchronized void setSender(String sender) {
        if (this.header == null) {
            return;
        }
        if (sender == null) {
            return;
        }
        // The address is purified before storing; like every setter it changes only memory until
        // saveChanges, and it does nothing after delete has nulled the header.
        sender = MailAddress.purify(sender);
        this.header.setHeader("X-Sender", sender);
    }

    public final synchronized String getSender() {
        if (this.header != null) {
            return (String) this.header.getHeader("X-Sender");
        } else {
            return null;
        }
    }

    public final synchronized void setReceiver(String receiver) {
        if (this.header == null) {
            return;
        }
        if (receiver == null) {
            return;
        }
        receiver = MailAddress.purify(receiver);
        this.header.setHeader("X-Receiver", receiver);
    }

    public final synchronized String getReceiver() {
        if (this.header != null) {
            return (String) this.header.getHeader("X-Receiver");
        } else {
            return null;
        }
    }

    public final synchronized void setStatus(String status) {
        if (this.header == null) {
            return;
        }
        if (status == null) {
            return;
        }
        this.header.setHeader("X-Status", status);
    }

    public final synchronized String getStatus() {
        if (this.header != null) {
            return (String) this.header.getHeader("X-Status");
        } else {
            return null;
        }
    }

    public final synchronized long length() {
        if (this.file == null) {
            return 0L;
        }
        // Size on disk, which does not include bytes still buffered in out until flush or a read
        // closes it.
        return this.file.length();
    }

    public final synchronized boolean exists() {
        if (this.file == null) {
            return false;
        }
        return this.file.exists();
    }

    public final synchronized boolean delete() {
        boolean isDeleted = false;

        // A read-only mail is left intact and false is returned.
        if (this.readOnly) {
            return isDeleted;
        }

        // Streams are closed first so this object does not hold the file open while deleting it.
        closeIn();
        closeOut();
        if (this.file != null) {
            isDeleted = this.file.delete();
            // File and header are cleared even when the delete fails, so later reads return null
            // and writes do nothing.
            this.file = null;
        }
        this.header = null;
        return isDeleted;
    }

    public final synchronized String readLine() throws IOException {
        byte[] b = readLineBytes();
        if (b == null) {
            return null;
        }
        // Bytes are decoded with the platform default charset.
        return new String(b);
    }

    public final synchronized byte[] readLineBytes() throws IOException {
        if (this.file == null) {
            return null;
        }

        // Closing out flushes any buffered writes, so a read sees everything written so far; a
        // reopened reader starts at the top.
        closeOut();
        if (this.in == null) {
            this.in = new SyntheticInputStream(new FileInputStream(this.file));
        }

        return this.in.readLineBytes();
    }

    public final synchronized int read(byte[] b, int off, int len) throws IOException {
        if (this.file == null) {
            // Returns 0 rather than -1 with no file, which still ends the copy loops that stop on
            // a length of 0 or less.
            return 0;
        }

        closeOut();
        if (this.in == null) {
            this.in = new SyntheticInputStream(new FileInputStream(this.file));
        }

        return this.in.read(b, off, len);
    }

    public final synchronized void println(String s) throws IOException {
        if (s == null) {
            return;
        }
        // Encoded with the platform default charset.
        this.println(s.getBytes());
    }

    public final synchronized void println(byte[] b) throws IOException {
        if (b == null) {
            return;
        }
        // Each line is followed by Toolkit.NET_SEP_BYTES.
        final byte[] s = Toolkit.NET_SEP_BYTES;
        write(b, 0, b.length);
        write(s, 0, s.length);
    }

    public final synchronized void write(byte[] b, int off, int len) throws IOException {
        if (b == null || this.file == null) {
            return;
        }
        if (this.readOnly) {
            return;
        }

        // Closing in means the next read starts again from the top.
        closeIn();
        if (this.out == null) {
            // The append flag makes every write land at the end of the file, even after reading.
            this.out = new BufferedOutputStream(new FileOutputStream(this.file, true), 8192);
        }

        this.out.write(b, off, len);
    }

    /**
     * Unlike the other public methods this one is not synchronized.
     */
    public void flush() throws IOException {
        if (this.readOnly) {
            return;
        }

        if (this.out != null) {
            this.out.flush();
        }
    }

    public final synchronized void close() throws IOException {
        if (this.file == null) {
            return;
        }

        // Flushing and closing both streams before the rename releases the file and puts all
        // buffered bytes on disk.
        flush();
        closeIn();
        closeOut();

        String abspath = this.file.getAbsolutePath();
        // Only a .temp file is renamed; an already .mail file is left as is, so a second close
        // changes nothing.
        if (abspath.endsWith(Mail.TEMP_SUFFIX)) {
            abspath = Toolkit.frontstring(abspath, Mail.TEMP_SUFFIX);
            abspath = abspath + Mail.SUFFIX;
            File newfile = new File(abspath);
            // On a failed rename the file keeps its .temp name and stays open for more writing.
            if (!this.file.renameTo(newfile)) {
                throw new IOException("Cannot rename mail file " + this.file.getAbsolutePath() + " to " + newfile.getAbsolutePath());
            }
            this.file = newfile;
        }
    }

    /**
     * For a single-part mail returns one lower-cased type without parameters, e.g. "Text/Plain;
     * charset=x" gives "text/plain". For multipart it reads the file on from the current read
     * position, and after each line equal to "--" plus the boundary it collects the Content-Type
     * values in that part's header, as written. At the end it rewinds, so the next read starts
     * from the first byte.
     */
    public final synchronized String[] getMimeType() throws IOException {
        String mimeTypes[] = null;
        String type = (String) this.header.getHeader("Content-Type");
        if (type == null) {
            return null;
        }

        // boundary is case sensitive, so keep the original value for it
        final String originalType = type;
        type = type.toLowerCase();
        if (type.indexOf("multipart/") == -1) {
            mimeTypes = new String[1];
            int index = type.indexOf(";");
            if (index != -1) {
                type = type.substring(0, index);
            }
            mimeTypes[0] = type.trim();

        } else {
            ArrayList<String> mimeTypeList = new ArrayList<String>();
            int index = type.indexOf(Mail.BOUNDARY_TAG);
            // A multipart type with no boundary parameter yields null, and the read position is
            // left where it was.
            if (index == -1) {
                return null;
            }
            // skip the opening quote of the boundary value, if it is quoted
            int bidx = index + Mail.BOUNDARY_TAG.length();
            final boolean quoted = type.startsWith("\"", bidx);
            if (quoted) {
                bidx++;
            }
            // The boundary ends at the closing quote, else at ";" or the end: boundary="ab" and
            // boundary=ab;x both give "--ab".
            int eidx = type.indexOf(quoted ? "\"" : ";", bidx);
            if (eidx == -1) {
                eidx = type.length();
            }
            final String boundary = "--" + originalType.substring(bidx, eidx);

            for (String line = null; (line = readLine()) != null;) {
                // Only exact delimiter lines count; the closing "--ab--" line and any nested part
                // with another boundary are not matched.
                if (line.equals(boundary) == false) {
                    continue;
                }

                for (; (line = readLine()) != null;) {
                    if (line.length() == 0) {
                        break;
                    }
                    // The test is case-sensitive, so a line starting with "content-type:" is
                    // skipped.
                    if (line.startsWith(Mail.CONTENT_TYPE) == false) {
                        continue;
                    }

                    index = line.indexOf(";");
                    if (index != -1) {
                        line = line.substring(0, index);
                    }
                    line = line.substring(Mail.CONTENT_TYPE.length());
                    final String mimeType = line.trim();
                    mimeTypeList.add(mimeType);

                }
            }

            mimeTypes = Toolkit.toArray(mimeTypeList);
        }

        seek(Mail.HEAD);
        return mimeTypes;
    }

    /**
     * Copies the file to dir as a .temp under the same id, then turns that copy into a .mail
     * (replacing an existing one) if this mail is closed, and deletes the source. On any failure
     * the temp copy is deleted and an IOException with the cause is thrown. Nothing happens when
     * there is no file, the file is missing, or dir is already the parent.
     */
    public final synchronized void moveTo(File dir) throws IOException {
        if (this.readOnly) {
            throw new IOException("Read only");
        }
        if (this.file == null) {
            return;
        }
        if (this.file.exists() == false) {
            return;
        }
        if (this.file.getParentFile().equals(dir)) {
            return;
        }

        closeIn();
        closeOut();

        // Only the id is kept, so the right suffix can be re-attached in the target directory.
        String name = Toolkit.frontstring(this.file.getName(), ".");
        String path = dir + File.separator + name;
        File tempFile = new File(path + Mail.TEMP_SUFFIX);
        try {
            Toolkit.fcopy(this.file, tempFile);

            if (isClosed()) {
                File mailFile = new File(path + Mail.SUFFIX);
                if (mailFile.exists()) {
                    if (!mailFile.delete()) {
                        throw new IOException("Cannot delete existing dst file " + mailFile.getAbsolutePath());
                    }
                }
                if (!tempFile.renameTo(mailFile)) {
                    throw new IOException("Cannot rename" + tempFile.getAbsolutePath() + " to " + mailFile.getAbsolutePath());
                }
                if (!this.file.delete()) {
                    throw new IOException("Cannot delete src file " + this.file.getAbsolutePath());
                }
                this.file = mailFile;
            } else {
                if (!this.file.delete()) {
                    throw new IOException("Cannot delete src file " + this.file.getAbsolutePath());
                }
                this.file = tempFile;
            }
            this.dir = dir;
        } catch (Throwable t) {
            tempFile.delete();

            IOException e = new IOException("Failed move file");
            e.initCause(t);
            throw e;
        }
    }

    public final synchronized Mail copy(MailHeader header) throws IOException {
        return copy(header, null);
    }

    /**
     * Builds a new mail in dir (or this mail's dir when null) with the given header, then appends
     * this mail's body. If the header is this mail's own instance, a clone is used instead. A
     * closed source gives a closed copy. Otherwise the copy is flushed but stays .temp and open
     * for writing, and this mail's reader is left at end of file.
     */
    public final synchronized Mail copy(MailHeader header, File dir) throws IOException {
        File dstDir;
        if (dir == null) {
            dstDir = this.dir;
        } else {
            dstDir = dir;
        }

        Mail mail;
        if (this.header != header) {
            mail = new Mail(header, dstDir);
        } else {
            mail = new Mail((MailHeader) header.clone(), dstDir);
        }

        // Skipping this mail's header lines means the copy carries only the header its constructor
        // wrote.
        seek(Mail.BODY);

        int len = 0;
        byte buf[] = new byte[8192];
        for (; (len = read(buf, 0, buf.length)) > 0;) {
            mail.write(buf, 0, len);
        }
        if (isClosed()) {
            closeIn();
            mail.close();
        } else {
            mail.flush();
        }

        return mail;
    }

    /**
     * Writes the current header, a line separator and the body into a new temp file in dir, then
     * deletes the original and renames the temp file to the original name. This is how setter
     * changes reach disk.
     */
    public final synchronized void saveChanges() throws IOException {
        if (this.readOnly) {
            return;
        }

        File tempfile = createTempFile();
        try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(tempfile), 8192)) {
            byte b[] = header.toString().getBytes();
            bout.write(b, 0, b.length);
            bout.write(Toolkit.NET_SEP_BYTES);

            seek(Mail.BODY);

            int len = 0;
            byte buf[] = new byte[8192];
            for (; (len = read(buf, 0, buf.length)) > 0;) {
                bout.write(buf, 0, len);
            }
            bout.flush();
        }

        // The body loop leaves in at end of file; both streams are closed so the file is not held
        // open by this object when it is deleted.
        closeIn();
        closeOut();
        if (this.file != null) {
            if (!this.file.delete()) {
                throw new IOException("Cannot delete src file " + this.file.getAbsolutePath());
            }
            if (!tempfile.renameTo(this.file)) {
                throw new IOException("Cannot rename" + tempfile.getAbsolutePath() + " to " + this.file.getAbsolutePath());
            }
        }
    }

    /**
     * Any X-Schedule value counts, whatever it holds.
     */
    public synchronized boolean isScheduled() {
        if ((this.header != null) && (this.header.getHeader("X-Schedule") != null)) {
            return true;
        }
        return false;
    }

    private File createTempFile() throws IOException {
        // The name is Toolkit.createID() plus TEMP_SUFFIX; the result of createNewFile is ignored.
        File tempfile = new File(this.dir + File.separator + Toolkit.createID() + Mail.TEMP_SUFFIX);
        tempfile.createNewFile();

        return tempfile;
    }

    /**
     * Close errors are only printed, and the field is always nulled, so the next read reopens at
     * the start.
     */
    private void closeIn() {
        try {
            if (this.in != null) {
                this.in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.in = null;
        }
    }

    /**
     * Closing the buffered stream writes out its pending bytes; the field is always nulled so the
     * next write reopens in append mode.
     */
    private void closeOut() {
        try {
            if (this.out != null) {
                this.out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.out = null;
        }
    }

    private void seek(int pos) throws IOException {
        closeIn();

        // HEAD needs only the reopen; BODY skips the header lines
        if (pos == Mail.BODY) {
            // readLine opens a fresh reader here, and the loop consumes lines through the first
            // empty one, leaving the reader at the body.
            for (String line = null; (line = readLine()) != null;) {
                if (line.length() == 0) {
                    break;
                }
            }
        }
    }
}
