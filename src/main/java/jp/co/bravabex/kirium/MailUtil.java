/*
 * Builds and queues system-generated mails signed as MAILER-DAEMON at a domain: bounces to a
 * sender or list manager, copies of undeliverable mail for the administrator, warnings,
 * virus-detection notices, and subscribe or unsubscribe notices for a list manager. The
 * constructor takes the server, list and server-info objects from the configuration. Each send
 * method then builds a MailHeader, opens a Mail in the queue directory, writes a plain-text body
 * in MAILCHARSET and closes it. An IOException while writing deletes the half-written mail and is
 * logged, so callers of the void methods get no failure signal.
 */
package jp.co.bravabex.kirium;

import java.io.IOException;

import jp.co.bravabex.kirium.admin.Label;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.util.coder.Base64Exception;

/**
 * Mailer daemon and mail utilities.
 */
public final class MailUtil {
  /**
   * Marker line written between the error text and the copied original mail in sendBack, so the
   * returned message can be told apart from the notice above it.
   */
  public final static String ORIGINAL_MAIL_SEPARATOR = "-----Original mail------------------------------";

  private ServerContext serverContext = null;
  private ListContext listContext = null;
  private ServerInfo serverInfo = null;

  /**
   * The three objects are fetched once here; if the configuration later hands out different
   * objects, this instance keeps using the ones it got.
   */
  public MailUtil(KiriumConfig rc) {
    serverContext = rc.getServerContext();
    listContext = rc.getListContext();
    serverInfo = rc.getServerInfo();
  }

  /**
   * Sends mail to from.
   */
  public final void sendBack(Mail src, String msg, DomainInfo domainInfo) {
    // The error mail normally goes back to the sender of src; for a list address it goes to that
    // list's manager at domainInfo's name instead.
    String sender = src.getSender();
    String receiver = src.getReceiver();

    MailHeader header = new MailHeader();

    String daemon = MailAddress.join("MAILER-DAEMON", domainInfo.getName());
    header.setHeader("X-Sender", daemon);
    header.setHeader("From", daemon);

    // For a list address, the account part of the receiver plus this domain selects the ListInfo,
    // and its manager replaces sender as the recipient.
    if (listContext.isMLAddress(src.getReceiver())) {
      String account = MailAddress.getAccount(receiver);
      String domain = domainInfo.getName();
      ListInfo listInfo = listContext.getListInfo(account, domain);
      sender = MailAddress.join(listInfo.getManager(), domain);
    }

    header.setHeader("X-Receiver", sender);
    header.setHeader("To", sender);
    header.setHeader("Subject", "Send mail error");
    header.setHeader("Date", MailHeader.createTraceDate());
    header.setHeader("MIME-Version", "1.0");
    header.setHeader("Content-Type", "text/plain; charset=" + Kirium.MAILCHARSET);
    // X-Original-To keeps the unreachable address; each method sets its own X-Status letter, B
    // here and U, W or S elsewhere.
    header.setHeader("X-Original-To", receiver);
    header.setHeader("X-Status", "B");

    Mail mail = null;

    try {
      // create mail.
      mail = new Mail(header, serverInfo.getQueueDirectory());
      // create body.
      StringBuilder buf = new StringBuilder(128);
      buf.append("Message from ");
      buf.append(serverInfo.getServerName());
      buf.append(" at ");
      buf.append(domainInfo.getName());
      buf.append("\r\n");
      buf.append("Unable to deliver message to ");
      buf.append(receiver);
      buf.append("\r\n");
      // Without msg, the receiver line is followed by two blank lines before the separator; with
      // msg, the line "by msg" follows and then one blank line.
      if (msg != null) {
        buf.append("by ");
        buf.append(msg);
      }
      buf.append("\r\n");
      buf.append("\r\n");
      buf.append(ORIGINAL_MAIL_SEPARATOR);
      buf.append("\r\n");
      mail.println(buf.toString());

      // copy original mail.
      src.close();
      byte[] b = new byte[2048];
      int len;
      while ((len = src.read(b, 0, b.length)) > 0) {
        mail.write(b, 0, len);
      }
      mail.close();
      // The original is deleted only after the new mail is closed, so on an IOException src stays
      // in place and only the partial mail is removed.
      src.delete();
    } catch (IOException e) {
      if (mail != null) {
        mail.delete();
      }
      Kirium.error("MailUtil#sendBack:", e);
    }
  }

  /**
   * Forwards undeliverable mail to the administrator and deletes the original.
   */
  public final void sendUnknown(Mail src, DomainInfo domainInfo) {
    // Without a valid admin address the method returns at once, and src is neither copied nor
    // deleted.
    String admin = serverInfo.getAdminMailAddr();
    if (!MailAddress.isValid(admin)) {
      return;
    }

    MailHeader header = new MailHeader();

    String daemon = MailAddress.join("MAILER-DAEMON", domainInfo.getName());
    header.setHeader("X-Sender", daemon);
    header.setHeader("From", daemon);
    header.setHeader("X-Receiver", admin);
    header.setHeader("To", admin);
    header.setHeader("Subject", "Send mail error");
    header.setHeader("Date", MailHeader.createTraceDate());
    header.setHeader("MIME-Version", "1.0");
    header.setHeader("Content-Type", "text/plain; charset=" + Kirium.MAILCHARSET);
    header.setHeader("X-Status", "U");

    Mail mail = null;

    try {
      // create mail.
      mail = new Mail(header, serverInfo.getQueueDirectory());
      // create body.
      StringBuilder buf = new StringBuilder(128);
      buf.append("Message from ");
      buf.append(serverInfo.getServerName());
      buf.append(" at ");
      buf.append(domainInfo.getName());
      buf.append("\r\n");
      buf.append("Unable to deliver message anywhere");
      buf.append("\r\n");
      buf.append("\r\n");
      // Separator ahead of the copied mail, written inline in the same way as
      // ORIGINAL_MAIL_SEPARATOR in sendBack.
      buf.append("-----Unknown mail---------------------------");
      buf.append("\r\n");
      mail.println(buf.toString());

      // copy original mail.
      src.close();
      byte[] b = new byte[2048];
      int len;
      while ((len = src.read(b, 0, b.length)) > 0) {
        mail.write(b, 0, len);
      }
      mail.close();
      src.delete();
    } catch (IOException e) {
      if (mail != null) {
        mail.delete();
      }
      Kirium.error("MailUtil#sendUnknown:", e);
    }
  }

  /**
   * Uses the server's default domain and does nothing when getDefaultDomainInfo returns null.
   */
  public final void sendWarning(String msg) {
    DomainInfo domainInfo = serverContext.getDefaultDomainInfo();
    if (domainInfo == null) {
      return;
    }
    sendWarning(msg, domainInfo);
  }

  /**
   * Each guard returns silently: no domain, warning mails switched off in ServerInfo, or no valid
   * admin address; only past all three is a mail queued.
   */
  public final void sendWarning(String msg, DomainInfo domainInfo) {
    if (domainInfo == null) {
      return;
    }

    if (!serverInfo.isNeedWarningMail()) {
      return;
    }

    String admin = serverInfo.getAdminMailAddr();
    if (!MailAddress.isValid(admin)) {
      return;
    }

    MailHeader header = new MailHeader();

    String daemon = MailAddress.join("MAILER-DAEMON", domainInfo.getName());
    header.setHeader("X-Sender", daemon);
    header.setHeader("From", daemon);
    header.setHeader("X-Receiver", admin);
    header.setHeader("To", admin);
    header.setHeader("Subject", "Warning");
    header.setHeader("Date", MailHeader.createTraceDate());
    header.setHeader("MIME-Version", "1.0");
    header.setHeader("Content-Type", "text/plain; charset=" + Kirium.MAILCHARSET);
    header.setHeader("X-Status", "W");

    Mail mail = null;

    try {
      // create mail header.
      mail = new Mail(header, serverInfo.getQueueDirectory());
      // create body.
      StringBuilder buf = new StringBuilder(128);
      buf.append("Message from ");
      buf.append(serverInfo.getServerName());
      buf.append(" at ");
      buf.append(domainInfo.getName());
      buf.append("\r\n");
      buf.append("Please check server");
      buf.append("\r\n");
      buf.append("\r\n");
      buf.append("-----Warning-----------------------------------");
      buf.append("\r\n");
      // msg is appended as is, so a null msg writes the text null into the body.
      buf.append(msg);
      // The body is passed as bytes in MAILCHARSET, the same charset named in Content-Type.
      mail.println(buf.toString().getBytes(Kirium.MAILCHARSET));

      mail.close();
    } catch (IOException e) {
      if (mail != null) {
        mail.delete();
      }
      Kirium.error("MailUtil#sendWarning:", e);
    }
  }

  /**
   * Guarded like sendWarning, but by the virus-detection flag; it reuses X-Status W.
   */
  public final void sendVSDetection(Mail vsmail, DomainInfo domainInfo) {
    if (domainInfo == null) {
      return;
    }

    if (!serverInfo.isNeedVsDetectionMail()) {
      return;
    }

    String admin = serverInfo.getAdminMailAddr();
    if (!MailAddress.isValid(admin)) {
      return;
    }

    MailHeader header = new MailHeader();

    String daemon = MailAddress.join("MAILER-DAEMON", domainInfo.getName());
    header.setHeader("X-Sender", daemon);
    header.setHeader("From", daemon);
    header.setHeader("X-Receiver", admin);
    header.setHeader("To", admin);
    header.setHeader("Subject", "Virus detection");
    header.setHeader("Date", MailHeader.createTraceDate());
    header.setHeader("MIME-Version", "1.0");
    header.setHeader("Content-Type", "text/plain; charset=" + Kirium.MAILCHARSET);
    header.setHeader("X-Status", "W");

    Mail mail = null;

    try {
      // create mail header.
      mail = new Mail(header, serverInfo.getQueueDirectory());
      // create body.
      StringBuilder buf = new StringBuilder(128);
      buf.append("Message from ");
      buf.append(serverInfo.getServerName());
      buf.append(" at ");
      buf.append(domainInfo.getName());
      buf.append("\r\n");
      buf.append("Please check mail");
      buf.append("\r\n");
      buf.append("\r\n");
      buf.append("-----Virus detection-----------------------------------");
      buf.append("\r\n");

      // Only the header of vsmail goes into the notice, as its toString text; no body content is
      // copied.
      MailHeader vsheader = vsmail.getHeader();
      buf.append("There is possibility that part or all of mail has deleted.");
      buf.append("\r\n");
      buf.append("Follows are header parts of mail.");
      buf.append("\r\n");
      buf.append("\r\n");
      buf.append(vsheader.toString());
      mail.println(buf.toString().getBytes(Kirium.MAILCHARSET));

      mail.close();
    } catch (IOException e) {
      if (mail != null) {
        mail.delete();
      }
      Kirium.error("MailUtil#sendVSDetection:", e);
    }
  }

  /**
   * Exceptions from encoding the subject occur before the try and reach the caller. An IOException
   * while building the mail is caught, logged and turned into false, and true means the notice was
   * closed in the queue directory.
   */
  public final boolean sendSubscribe(ListInfo listInfo,
                                     String address) throws Base64Exception,
                                                            IOException {
    MailHeader header = new MailHeader();

    String daemon = MailAddress.join("MAILER-DAEMON", listInfo.getDomain());
    header.setHeader("X-Sender", daemon);
    header.setHeader("From", daemon);
    String managerAddress = null;
    managerAddress = MailAddress.join(listInfo.getManager(), listInfo.getDomain());
    header.setHeader("X-Receiver", managerAddress);
    header.setHeader("To", managerAddress);
    header.setHeader("Subject", MailHeader.encode(Label.SUBSCRIBE_SUBJECT, Kirium.MAILCHARSET));
    header.setHeader("Date", MailHeader.createTraceDate());
    header.setHeader("MIME-Version", "1.0");
    header.setHeader("Content-Type", "text/plain; charset=" + Kirium.MAILCHARSET);
    header.setHeader("X-Status", "S");

    Mail mail = null;

    try {
      // create mail header.
      mail = new Mail(header, serverInfo.getQueueDirectory());

      // create body.
      String body = Label.SUBSCRIBE_BODY.replaceAll("@name", listInfo.getName());
      // replaceAll treats @name and @mail as regular expressions and replaces every occurrence, so
      // a body that holds @mail twice gets the address in both places.
      body = body.replaceAll("@mail", address);
      mail.println(body.getBytes(Kirium.MAILCHARSET));
      mail.close();
      return true;
    } catch (IOException e) {
      if (mail != null) {
        mail.delete();
      }
      Kirium.error("MailUtil#sendSubscribe:", e);
    }
    return false;
  }

  /**
   * Same flow and return contract as sendSubscribe, with the unsubscribe subject and body and
   * X-Status S.
   */
  public final boolean sendUnsubscribe(ListInfo listInfo,
                                       String address) throws Base64Exception,
                                                              IOException {
    MailHeader header = new MailHeader();

    String daemon = MailAddress.join("MAILER-DAEMON", listInfo.getDomain());
    header.setHeader("X-Sender", daemon);
    header.setHeader("From", daemon);
    String managerAddress = null;
    managerAddress = MailAddress.join(listInfo.getManager(), listInfo.getDomain());
    header.setHeader("X-Receiver", managerAddress);
    header.setHeader("To", managerAddress);
    header.setHeader("Subject", MailHeader.encode(Label.UNSUBSCRIBE_SUBJECT, Kirium.MAILCHARSET));
    header.setHeader("Date", MailHeader.createTraceDate());
    header.setHeader("MIME-Version", "1.0");
    header.setHeader("Content-Type", "text/plain; charset=" + Kirium.MAILCHARSET);
    header.setHeader("X-Status", "S");

    Mail mail = null;
    try {
      // create mail header.
      mail = new Mail(header, serverInfo.getQueueDirectory());

      // create body.
      String body = Label.UNSUBSCRIBE_BODY.replaceAll("@name", listInfo.getName());
      body = body.replaceAll("@mail", address);
      mail.println(body.getBytes(Kirium.MAILCHARSET));
      mail.close();
      return true;
    } catch (IOException e) {
      if (mail != null) {
        mail.delete();
      }
      Kirium.error("MailUtil#sendUnsubscribe:", e);
    }
    return false;
  }
}
