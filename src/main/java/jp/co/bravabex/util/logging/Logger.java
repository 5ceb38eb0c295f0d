/*
 * Keeps one Logger per name, writing to the file set by a LoggerConfig given through configure,
 * which can be replaced at any time. The level methods build a block with buffer and pass it to
 * flush. Flush rotates the file if due, then appends the block in UTF-8. A logger that was never
 * configured reports OFF and writes nothing. Callers may collect several buffer calls in one
 * StringBuilder and write them with a single flush.
 */
package jp.co.bravabex.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.bravabex.util.Toolkit;

/**
 * 名前ごとに一つのログファイルへ書くロガー。
 * レベル、ローテーション、サイズ、世代数は書き込みの度に LoggerConfig から読む。
 *
 */
public final class Logger {
	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

	private LoggerConfig config;

	private Logger() {
	}

	public static synchronized Logger getLogger(String name) {
		Logger logger = loggers.get(name);
		if (logger == null) {
			logger = new Logger();
			loggers.put(name, logger);
		}
		return logger;
	}

	public static void configure(String name, LoggerConfig config) throws IOException {
		Logger logger = getLogger(name);
		// This is the same lock flush holds, so the config cannot change halfway through a write.
		synchronized (logger) {
			logger.config = config;
		}
	}

	/**
	 * 行頭の日時 (末尾に空白は付けない)
	 */
	public static void appendPrefix(StringBuilder sb) {
		sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
	}

	public Level getLevel() {
		// Read once into a local, so a concurrent configure cannot make it null between the check
		// and the call.
		LoggerConfig c = config;
		return c == null ? Level.OFF : c.getLevel();
	}

	private boolean isEnabled(Level level) {
		// For example, configured INFO (3) lets WARN (2) through and drops DEBUG (4). OFF itself
		// is never written.
		return level.level != 0 && level.level <= getLevel().level;
	}

	/**
	 * レベルが有効な場合に1行を sb に追加する。
	 */
	public void buffer(String msg, Level level, StringBuilder sb) {
		if (isEnabled(level)) {
			appendPrefix(sb);
			sb.append(" [").append(level).append("] ").append(msg).append(Toolkit.LINE_SEP);
		}
	}

	/**
	 * レベルが有効な場合にメッセージと例外のスタックトレースを sb に追加する。
	 */
	public void buffer(String msg, Throwable t, Level level, StringBuilder sb) {
		if (isEnabled(level)) {
			StringWriter w = new StringWriter();
			t.printStackTrace(new PrintWriter(w));
			buffer(msg + Toolkit.LINE_SEP + w, level, sb);
		}
	}

	public void log(String msg, Level level) {
		StringBuilder sb = new StringBuilder();
		buffer(msg, level, sb);
		flush(sb.toString());
	}

	public void error(String msg) {
		log(msg, Level.ERROR);
	}

	public void error(String msg, Throwable t) {
		StringBuilder sb = new StringBuilder();
		buffer(msg, t, Level.ERROR, sb);
		flush(sb.toString());
	}

	public void warn(String msg) {
		log(msg, Level.WARN);
	}

	public void info(String msg) {
		log(msg, Level.INFO);
	}

	public void debug(String msg) {
		log(msg, Level.DEBUG);
	}

	public void trace(String msg) {
		log(msg, Level.TRACE);
	}

	public void tracein(String method) {
		log("in  " + method, Level.TRACE);
	}

	public void traceout(String method) {
		log("out " + method, Level.TRACE);
	}

	/**
	 * まとめたブロックをそのまま書く。
	 */
	public synchronized void flush(String block) {
		// A disabled level yields an empty block, so the file is not touched.
		if (block == null || block.length() == 0 || config == null || config.getFileName() == null) {
			return;
		}
		File file = new File(config.getDirectory(), config.getFileName());
		try {
			rotate(file);
			try (OutputStream out = new FileOutputStream(file, true)) {
				out.write(block.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// If the file cannot be written, the block goes to standard error instead.
			System.err.println(block);
		}
	}

	/**
	 * 期間が変わったか、サイズ (KB) を超えた場合に file.log を file.log.1 ... にずらす。
	 */
	private void rotate(File file) {
		if (!file.exists()) {
			return;
		}
		Rotation r = config.getRotation();
		boolean due;
		if (Rotation.SIZE.equals(r)) {
			// Compares bytes against KB, using 1024L to keep the product long. For example,
			// maxSize 100 rotates a file larger than 102400 bytes.
			due = file.length() > config.getMaxSize() * 1024L;
		} else {
			Calendar then = Calendar.getInstance();
			then.setTimeInMillis(file.lastModified());
			Calendar now = Calendar.getInstance();
			// A null rotation, which toRotation returns for unknown names, falls through to daily
			// here.
			int field = Rotation.WEEKLY.equals(r) ? Calendar.WEEK_OF_YEAR
					: Rotation.MONTHLY.equals(r) ? Calendar.MONTH : Calendar.DAY_OF_YEAR;
			due = then.get(Calendar.YEAR) != now.get(Calendar.YEAR) || then.get(field) != now.get(field);
		}
		if (!due) {
			return;
		}
		int max = config.getMaxBackup();
		// Shifts from the highest number down, so no rename overwrites a kept backup. With max 3:
		// .3 is deleted, .2 -> .3, .1 -> .2, then the log -> .1. With max 0 the log is simply
		// deleted.
		new File(file.getPath() + "." + max).delete();
		for (int i = max - 1; i >= 1; i--) {
			new File(file.getPath() + "." + i).renameTo(new File(file.getPath() + "." + (i + 1)));
		}
		if (max > 0) {
			file.renameTo(new File(file.getPath() + ".1"));
		} else {
			file.delete();
		}
	}
}
