/*
 * A timer task runs every TICK milliseconds. It first moves scheduled mails that are due into the
 * queue directory, then hands queued mails to workers on the config's thread pool. lastCheck marks
 * the end of the previous pass, so release checks each schedule minute since then. The static
 * inFlight set holds the IDs being sent, so a mail is not handed out again while its ID is in the
 * set. Workers remove their ID through completed, and shutdownNow cancels the task and waits for
 * the set to empty.
 */
package jp.co.bravabex.kirium.smtp;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.net.ServerResponse;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.util.Interval;
import jp.co.bravabex.util.Schedule;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Logger;

/**
 * 送信キューの管理。一定間隔でキューのディレクトリを調べ、送るメール (*.mail) を SmtpWorker に
 * 渡す。初回の送信はすぐに、再送は前回の失敗から interval 分後に行う。
 * 予定 (queue/schedule) のメールは予定の時刻にキューへ出す。once は予定のメールを消し、
 * 繰り返しの予定は残す。
 *
 */
public final class SmtpQueueManager {
	/** 調べる間隔 (ミリ秒) */
	private static final long TICK = 10000;
	/** 送信中のメールの ID。フェイルオーバーでマネージャが替わっても続くので static */
	private static final Set<String> inFlight = Collections.synchronizedSet(new HashSet<String>());

	private final SmtpServerConfig config;
	private final Logger logger = Logger.getLogger("smtp");
	private TimerTask task = null;
	/**
	 * Updated only after a pass finishes without an exception, so a failed pass's window is
	 * checked again on the next tick.
	 */
	private long lastCheck;

	public SmtpQueueManager(SmtpServerConfig config) {
		this.config = config;
	}

	public synchronized void start() {
		// Starting one TICK back lets the first pass cover the interval just before start.
		lastCheck = System.currentTimeMillis() - TICK;
		task = new TimerTask() {
			public void run() {
				try {
					long now = System.currentTimeMillis();
					release(now);
					dispatch(now);
					lastCheck = now;
				} catch (Throwable t) {
					Kirium.error("SmtpQueueManager#run:", t);
				}
			}
		};
		Kirium.getTimer().schedule(task, 0, TICK);
	}

	/**
	 * 予定の時刻が来たメールの写しを X-Schedule を除いてキューに置く。
	 */
	private void release(long now) throws IOException {
		ServerInfo serverInfo = config.getServerInfo();
		// The worker also acts as the FileFilter that chooses which files count as mail.
		File[] files = serverInfo.getScheduleDirectory().listFiles((FileFilter) config.getWorker());
		if (files == null) {
			return;
		}
		for (File file : files) {
			Mail mail = new Mail(file);
			Schedule schedule = new Schedule();
			schedule.setSchedule((String) mail.getHeader().getHeader("X-Schedule"));
			try {
				// A RuntimeException from a malformed X-Schedule is logged and the file is skipped
				// on every pass.
				if (!schedule.isDue(lastCheck, now)) {
					mail.close();
					continue;
				}
			} catch (RuntimeException e) {
				logger.warn("Invalid X-Schedule " + schedule.getSchedule() + " in " + file);
				mail.close();
				continue;
			}
			// The header is cloned so that removing X-Schedule leaves the scheduled original
			// unchanged.
			MailHeader header = (MailHeader) mail.getHeader().clone();
			header.removeHeader("X-Schedule");
			mail.copy(header, serverInfo.getQueueDirectory());
			logger.info("Released scheduled mail " + mail.getId());
			// A ONCE schedule deletes its source after release; repeating schedules stay for their
			// next time.
			if (Interval.ONCE.equals(schedule.getInterval())) {
				mail.delete();
			} else {
				mail.close();
			}
		}
	}

	/**
	 * 送るメールを ID の順にスレッドプールへ渡す。
	 */
	private void dispatch(long now) throws IOException {
		ServerInfo serverInfo = config.getServerInfo();
		File[] files = serverInfo.getQueueDirectory().listFiles((FileFilter) config.getWorker());
		if (files == null) {
			return;
		}
		// Sorts by the number before the first dot of the file name, so "123.mail" comes before
		// "200.mail". Names that do not parse count as 0 and go first.
		Arrays.sort(files, (a, b) -> Long.compare(Toolkit.atol(Toolkit.frontstring(a.getName(), "."), 0),
				Toolkit.atol(Toolkit.frontstring(b.getName(), "."), 0)));
		for (File file : files) {
			Mail mail;
			try {
				mail = new Mail(file);
			} catch (IOException e) {
				continue;  // 送信済みで消えた
			}
			String id = mail.getId();
			// A status above 0 marks a retry. A retry waits until interval minutes have passed
			// since the file was last modified; an interval of 5 needs 300000 ms.
			boolean retry = Toolkit.atoi(mail.getStatus(), 0) > 0;
			// The time check comes first, so an ID is added only when the mail will really be
			// dispatched. add returns false for an ID already being sent.
			if ((retry && now - file.lastModified() < serverInfo.getInterval() * 60000L) || !inFlight.add(id)) {
				mail.close();
				continue;
			}
			ServerRequest req = new ServerRequest(null, config);
			req.setAttribute(Mail.class.getName(), mail);
			// getWorker returns a new SmtpWorker on each call, so each mail gets its own worker.
			Workable w = config.getWorker();
			w.setLogger(logger);
			w.init(req, new ServerResponse(null));
			try {
				config.getThreadPool().execute(w);
			} catch (RejectedExecutionException e) {
				// When the pool refuses, the ID is taken back and the pass stops; the rest wait
				// for the next tick.
				inFlight.remove(id);
				mail.close();
				return;
			}
		}
	}

	/**
	 * 送信が終わった (成功、失敗を問わない)。
	 */
	public static void completed(String mailId) {
		// Without this call the ID stays in inFlight, the mail is skipped on every pass, and
		// shutdownNow waits until its time runs out.
		inFlight.remove(mailId);
	}

	/**
	 * キューの処理を止め、送信中のメールが終わるまで最大 time 待つ。
	 * @return 全て終わった場合 true
	 */
	public boolean shutdownNow(long time, TimeUnit unit) {
		synchronized (this) {
			if (task != null) {
				task.cancel();
			}
		}
		// Checks every 100 ms until inFlight is empty or time runs out. An interrupt ends the wait
		// early.
		long end = System.currentTimeMillis() + unit.toMillis(time);
		while (!inFlight.isEmpty() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		return inFlight.isEmpty();
	}
}
