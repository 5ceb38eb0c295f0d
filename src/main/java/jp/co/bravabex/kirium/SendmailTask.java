/*
 * Holds the settings of one scheduled mail on top of Schedule: an id that may not be null,
 * validated from and to addresses, subject, body, enabled and finished flags, and an associated
 * file.
 */
package jp.co.bravabex.kirium;

import java.io.File;

import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.util.Schedule;

/**
 * Sendmail task class.
 */
public final class SendmailTask extends Schedule {
  // Sendmail task ID.
  private String id;

  private String from = null;
  private String to = null;

  private String subject = "";
  private String body = "";

  private boolean isEnabled = true;
  private boolean isFinished = false;

  private File file = null;

  /**
   * setId runs here, so a null id throws NullPointerException at construction.
   */
  public SendmailTask(String id) {
    setId(id);
  }

  public final void setId(String id) {
    if (id == null) {
      throw new NullPointerException("ID is null");
    }
    this.id = id;
  }

  public final String getId() {
    return id;
  }

  /**
   * An invalid address throws IllegalArgumentException and the previous value stays.
   */
  public final void setFrom(String from) {
    if (!MailAddress.isValid(from)) {
      throw new IllegalArgumentException("Invalid address");
    }
    this.from = from;
  }

  public final String getFrom() {
    return from;
  }

  public final void setTo(String to) {
    if (!MailAddress.isValid(to)) {
      throw new IllegalArgumentException("Invalid address");
    }
    this.to = to;
  }

  public final String getTo() {
    return to;
  }

  public final void setSubject(String subject) {
    this.subject = subject;
  }

  public final String getSubject(boolean encode) {
    // Only a subject with non-ASCII characters is encoded; the empty string also fails the
    // \p{ASCII}+ match and goes through encode. If encoding throws, the raw subject is returned.
    if (encode && !subject.matches("\\p{ASCII}+")) {
      try {
        return MailHeader.encode(subject, Kirium.MAILCHARSET);
      } catch (Exception e) {
        return subject;
      }
    }
    return subject;
  }

  /**
   * A null body is ignored, and the empty default or last body stays.
   */
  public final void setBody(String body) {
    if (body != null) {
      this.body = body;
    }
  }

  public final String getBody() {
    return body;
  }

  public final void setEnabled(boolean b) {
    isEnabled = b;
  }

  public final boolean isEnabled() {
    return isEnabled;
  }

  public final void setFinished(boolean b) {
    isFinished = b;
  }

  public final boolean isFinished() {
    return isFinished;
  }

  public final void setFile(File file) {
    this.file = file;
  }

  public final File getFile() {
    return file;
  }
}
