/*
 * Serves one POP3 session over a socket. work drops denied hosts, sends a greeting that carries an
 * APOP timestamp, then reads one command line at a time and dispatches it to a proc method until
 * QUIT or an exception ends the session. Authentication moves state from -1 through USER to PASS,
 * and the mailbox commands reply -ERR until PASS is reached. The first command that lists mail
 * locks the user's mailbox and caches its files, with delmarks holding one deletion mark per file;
 * message numbers are 1-based positions among entries not marked ON. Commands, replies and debug
 * notes are buffered in msgbuf and logged once, when work's finally block also releases the lock
 * and closes the streams.
 */
package jp.co.bravabex.kirium.pop3;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.kirium.MailBox;
import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.kirium.UserContext;
import jp.co.bravabex.kirium.UserInfo;
import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.mail.MailHeader;
import jp.co.bravabex.net.GenericWorker;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.net.ServerResponse;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.util.Order;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Logger;

/**
 * POP3サービスを提供する実クラスです。
 */
public final class Pop3Worker extends GenericWorker {
  /**
   * Values for state. Its initial value -1 means no user name has been accepted and no login has
   * succeeded.
   */
  private static final int         USER        =  0;//認証状態：USER受付済み
  private static final int         PASS        =  1;//認証状態：認証済み

  /**
   * USER sets USER, and a successful PASS or APOP sets PASS. Only PASS lets STAT, LIST, RETR,
   * DELE, RSET, TOP and UIDL run.
   */
  private int                      state       = -1;  //認証状態。
  private String                   clientIP    = null;//クライアントのホストアドレス
  private String                   command     = null;//POP3コマンド
  private String                   argument    = null;//POP3引数
  private BufferedReader           in          = null;//制御情報の入力ストリーム。
  private BufferedOutputStream     out         = null;//制御情報の出力ストリーム。
  private String                   user        = null;//ユーザの認証情報。
  /**
   * procPass and procApop split these from user with MailAddress, and listMails uses them to look
   * up the mailbox owner.
   */
  private String                   account     = null;
  private String                   domain      = null;
  /**
   * listMails builds this once and then reuses it, so message numbers refer to the same listing
   * for the whole session.
   */
  private File[]                   files       = null;//メールボックス中のメールファイル。
  /**
   * Deletion marks. OFF keeps a message. DELE sets RESERVE. fixDelmarks turns RESERVE into ON.
   * Entries marked ON drop out of message numbering, while RESERVE entries are still numbered and
   * counted.
   */
  private static final int         OFF         = 0;   //削除マーク：OFF
  private static final int         ON          = 1;   //削除マーク：ON
  private static final int         RESERVE     = 2;   //削除マーク：RESERVE
  /**
   * Parallel to files, with the same length and index order. It is created together with files in
   * listMails.
   */
  private int[]                    delmarks    = null;//削除マークリスト
  /**
   * Created once per instance and sent at the end of the greeting. procApop digests this same
   * value with the stored password, so it has to stay unchanged for the whole session.
   */
  private String                   timeStamp   = MailHeader.createMessageID();//APOP用タイムスタンプ
  private Pop3ServerConfig         config;      //POP3サーバー設定
  private ServerInfo               serverInfo;  //サーバー情報
  private UserContext userContext; //ユーザーコンテキスト
  private Password                 passManager; //パスワードマネージャ
  private MailBox                  mailbox = null; //現在のメールボックス。
  /**
   * init starts this as true for POP3-over-SSL connections, and a successful STLS sets it.
   * procStls refuses to run while it is true.
   */
  private boolean                  isTLSActive = false;//TLSが有効か。
  private Logger                   logger; // ロガー
  /**
   * Collects every logged command, reply and debug message of the session. work's finally block
   * appends a line separator and flushes it in one call.
   */
  private StringBuilder            msgbuf = new StringBuilder(256);

  /**
   * 親の定義に従います。
   * {@inheritDoc}
   */
  public final Workable newInstance() {
    // The new instance has every session field at its initial value. The configuration-derived
    // fields stay null until init runs.
    Workable w = new Pop3Worker();
    return w;
  }

  /**
   * 親の定義に従います。
   * {@inheritDoc}
   */
  @Override
  public final void init() {
    // Every handler reads serverInfo, userContext and passManager, so they all depend on the
    // values loaded here.
    this.config      = (Pop3ServerConfig)super.getServerConfig();
    this.state       = -1;
    this.logger      = super.getLogger();
    this.serverInfo  = config.getServerInfo();
    this.userContext = config.getUserContext();
    this.passManager = userContext.getPassword();
    this.isTLSActive = serverInfo.isPop3OverSSL();// POP3Sの時のみイニシャライズ
  }

  /**
   * 親の定義に従います。
   * {@inheritDoc}
   */
  @Override
  public final void work(ServerRequest request, ServerResponse response) {
    InetAddress inetAddr = null;
    try {
      // ホストアドレスの取得
      inetAddr = request.getRemoteAddr();
      clientIP = inetAddr.getHostAddress();
      // A denied client gets no reply at all. Returning here still runs the finally block, which
      // frees the request and response.
      if (serverInfo.isDenyHost(clientIP)) {
        String msg = "Rejected connection [" + clientIP + "]";
        logger.info(msg);
        return;
      }

      //入力ストリームの獲得
      in  = request.getReader();
      //出力ストリームの獲得。
      out = response.getOutputStream();

      // グリーティングを送信
      StringBuilder buf = new StringBuilder(32);
      // The greeting has the form "+OK POP3 <server name> <trace date> <timeStamp>". An APOP
      // client takes the last token to compute its digest.
      buf.append("+OK POP3 ");
      buf.append(serverInfo.getServerName());
      buf.append(" ");
      buf.append(MailHeader.createTraceDate());
      buf.append(" ");
      buf.append(timeStamp);
      reply(buf.toString());
      //コマンド処理ループ
      do {
        //コマンドサポートループ
        do {
          // コマンドの読み込み
          readCommand();// PASSの時はパスワードを表示しない
          // コマンドごとの処理
          if (command.equalsIgnoreCase("CAPA")) {
            // Every branch ends in break or return, so the inner loop runs once per command. The
            // outer loop then clears command and argument before the next line is read.
            procCapa();// CAPA
            break;
          } else if (command.equalsIgnoreCase("USER")) {
            procUser(argument);// USER
            break;
          } else if (command.equalsIgnoreCase("PASS")) {
            procPass(argument);// PASS
            break;
          } else if (command.equalsIgnoreCase("APOP")) {
            procApop(argument);// APOP
            break;
          } else if (command.equalsIgnoreCase("STAT")) {
            procStat();// STAT
            break;
          } else if (command.equalsIgnoreCase("LIST")) {
            procList(argument);// LIST
            break;
          } else if (command.equalsIgnoreCase("RETR")) {
            procRetr(argument);// RETR
            break;
          } else if (command.equalsIgnoreCase("DELE")) {
            procDele(argument);// DELE
            break;
          } else if (command.equalsIgnoreCase("NOOP")) {
            procNoop();// NOOP
            break;
          } else if (command.equalsIgnoreCase("RSET")) {
            procRset();// RSET
            break;
          } else if (command.equalsIgnoreCase("TOP")) {
            procTop(argument);// TOP
            break;
          } else if (command.equalsIgnoreCase("UIDL")) {
            procUidl(argument);// UIDL
            break;
          } else if (command.equalsIgnoreCase("STLS")) {
            procStls();// STLS
            break;
          } else if (command.equalsIgnoreCase("QUIT")) {
            // QUIT is the only branch that returns, which leaves both loops. The finally block
            // then unlocks the mailbox and closes the streams.
            procQuit();// QUIT
            return;
          } else {//未定義コマンド
            // An unknown command only earns an error reply. The session stays open.
            reply("-ERR " + command + " ?");
            break;
          }
        } while (true);
        //コマンド＆引数のクリア
        command  = null;
        argument = null;
      } while (true);
    } catch (SocketTimeoutException e) {
      // A read timeout is reported to the client before the session ends. A failure while writing
      // this last reply is ignored so that cleanup still runs.
      try {
        reply("-ERR POP3 Timeout");
      } catch (Throwable ex) {}

    } catch (Pop3Exception e) {
      // A Pop3Exception means the session closed or the client was auto-blocked. Only its message
      // is logged, and no reply is tried.
      logger.buffer(e.getMessage(), Level.INFO, msgbuf);
    } catch (SSLException e) {//ssl失敗時

    } catch (Exception e) {
      // Any other exception sends its message back as an -ERR line and is also reported through
      // Kirium.error.
      try {
        reply("-ERR Internal server error (" + e.getMessage() + ")");
      } catch (Throwable ex) {}
      Kirium.error("Pop3Worker#work:", e);
    } finally {
      //ロックが残っているなら解除
      unlock();
      // By this point unlock has already released any lock taken by listMails, whatever the exit
      // path. The session log collected in msgbuf is now written in a single flush.
      msgbuf.append(Toolkit.LINE_SEP);
      logger.flush(msgbuf.toString());
      // Close failures are ignored so that the rest of the cleanup, including freeing request and
      // response, still runs.
      if (in  != null) {
        try {
          in.close();
        } catch (IOException ex) {}
      }
      if (out != null) {
        try {
          out.close();// オープンしたら最後に閉じる
        } catch (IOException e) {}
      }
      if (request  != null) request.free();
      if (response != null) response.free();
    }
  }

  /**
   * CAPAを処理します.
   * @throws Pop3Exception
   */
  private void procCapa() throws Pop3Exception {
    // This is a multi-line reply: one capability per line, ended by a lone ".". STLS is listed
    // only under the same setting that procStls checks.
    reply("+OK Capability list follows"); // OK
    reply("APOP"); // APOPコマンドをサポート
    if (serverInfo.isSTLSEnabled()) {
      reply("STLS");// STLSが有効なときのみサポート
    }
    reply("TOP"); // TOPコマンドをサポート
    reply("UIDL"); // UIDLコマンドをサポート
    reply("USER"); // USERコマンドをサポート
    reply(".");
  }

  /**
   * USERを処理します.
   * @param user ユーザコマンド
   * @throws Pop3Exception
   */
  private void procUser(String user) throws Pop3Exception {
    // 状態チェック
    if (state == PASS) {
      // USER is refused after login. A USER that follows an earlier USER simply replaces the
      // stored name.
      reply("-ERR You are already login");
      return;
    }

    // ユーザ名を取得
    if (user == null) { // 引数が無い
      reply("-ERR USER requires user name");
      return;
    }

    // ユーザ名を確定
    this.user = userContext.completeUser(user);

    // OKを返す
    reply("+OK User " + this.user + " recognised");
    // Only the name is stored here. No account lookup happens until PASS, so any name gets this
    // reply.
    state = USER;
  }

  /**
   * PASSを処理します.
   * @param password パスワードを表す引数
   * @throws Pop3Exception POP3例外
   * @throws IOException  入出力例外
   */
  private void procPass(String password) throws Pop3Exception, IOException {
    // 状態チェック
    if (state != USER) { // USERコマンド以外
      // PASS is only accepted while state is USER, that is, directly after a USER command.
      reply("-ERR You need USER before PASS");
      return;
    } else if (state == PASS) { // PASS認証後もPASS発行した場合エラー
      reply("-ERR You are already login");
      return;
    } else if (password == null) { // パスワードが無い
      reply("-ERR PASS requires password");
      return;
    }

    // アカウントを抽出
    account = MailAddress.getAccount(user);
    // Every failure case below gives the same "unrecognised" reply, so the client cannot tell a
    // bad account, a bad domain and a bad password apart.
    if (account == null) {
      reply("-ERR PASS " + this.user + " unrecognised");
      return;
    }

    // ドメインを抽出
    domain = MailAddress.getDomain(user);
    if (domain == null) {
      reply("-ERR PASS " + this.user + " unrecognised");
      return;
    }

    // ユーザ情報取得
    UserInfo userInfo = userContext.getUserInfo(account, domain);
    if (userInfo == null) {
      reply("-ERR PASS " + this.user + " unrecognised");
      return;
    }

    // 照合
    String plain = passManager.unconv(userInfo.getPassword());
    // passManager.unconv turns the stored value into the plain password. A null result is handled
    // the same way as a mismatch.
    if ((plain == null) || (!password.equals(plain))) {// パスワード一致失敗
      reply("-ERR PASS " + this.user + " unrecognised");// 共通エラー処理
      if (serverInfo.isAutoBlock() == true) {// Auto-block設定の確認
        // With auto-block on, the client address goes into the deny hosts map with a time 600000
        // ms (10 minutes) after now. The thrown Pop3Exception then ends the session through work's
        // catch.
        config.getDenyHosts().put(clientIP,// ホストアドレス
            new Date().getTime() + 600000l);// 10分後
        throw new Pop3Exception("Registered deny host [" + clientIP + "]" +
                                ", closing connection");// 切断
      }
      return;
    }

    // OK
    reply("+OK Welcome! " + this.user);
    // Reaching PASS enables the mailbox commands. listMails will use the account and domain set
    // above.
    state = PASS;
  }

  /**
   * APOPを処理します.
   * @param userDigest ユーザ名とダイジェストの引数
   * @throws Pop3Exception POP3例外
   * @throws IOException  入出力例外
   */
  private void procApop(String userDigest) throws Pop3Exception, IOException {
    // 状態チェック
    if (state == PASS) {
      reply("-ERR You are already login");
      return;
    } else if (userDigest == null) { // ユーザ名とダイジェストが無い
      reply("-ERR APOP requires user name and digest");
      return;
    }

    // ユーザ名とダイジェストを取得
    int index = userDigest.indexOf(" ");
    if (index == -1) {
      reply("-ERR APOP requires user name and digest");
      return;
    }

    // ユーザ名を取得
    user = userDigest.substring(0, index);
    // ユーザ名を確定
    user = userContext.completeUser(user);

    // ダイジェストを取得
    String clientDigest = userDigest.substring(index + 1);

    // アカウントを抽出
    account = MailAddress.getAccount(user);

    // ドメインを抽出
    domain = MailAddress.getDomain(user);

    // アカウントとドメインのチェック
    if ((account == null) || (domain == null)) {
      // MailAddress could not split the completed user name into an account and a domain.
      reply("-ERR PASS " + this.user + " unrecognised");
      return;
    }

    // ユーザ情報取得
    UserInfo userInfo = userContext.getUserInfo(account, domain);
    if (userInfo == null) {
      reply("-ERR PASS " + this.user + " unrecognised");
      return;
    }

    // パスワード
    String plain = passManager.unconv(userInfo.getPassword());
    if (plain == null) {
      reply("-ERR APOP " + this.user + " unrecognised");
      return;
    }

    // 認証
    String serverDigest = Password.md5digest(timeStamp, plain);
    if (!clientDigest.equals(serverDigest)) {
      reply("-ERR APOP " + this.user + " unrecognised");
      // Same auto-block path as in procPass: the host is denied for 10 minutes and the session is
      // closed.
      if (serverInfo.isAutoBlock() == true) {
        config.getDenyHosts().put(clientIP, // ホストアドレス
            new Date().getTime() + 600000l); // 10分後
        throw new Pop3Exception("Registered deny host [" + clientIP + "]" +
                                ", closing connection"); // 切断
      }
      return;
    } else {
      reply("+OK Welcome! " + this.user);
      state = PASS;
    }
  }

  /**
   * STATを処理します.
   * @throws Pop3Exception POP3例外
   */
  private void procStat() throws Pop3Exception {
    // 状態チェック
    if (state != PASS) {
      reply("-ERR You must login before STAT");
      return;
    }

    // メールを検索
    files = listMails();
    // listMails returns null when the user lookup fails or the mailbox cannot be created. Those
    // cases and an empty mailbox all report "+OK 0 0".
    if ((files == null) || (files.length == 0)) {
      reply("+OK 0 0");
      return;
    }

    // 削除マーカを修正
    fixDelmarks();

    // メール数をカウント
    int    msgCount  = countMails();
    // After fixDelmarks no RESERVE marks remain, so the entries not marked ON are exactly the
    // msgCount messages. For example, marks [OFF, ON, OFF] with sizes 100, 50 and 200 give "+OK 2
    // 300".
    long   totalSize = 0l;
    for (int i = 0 ; i < files.length ; i++) {
      if (delmarks[i] != ON) {
        totalSize += files[i].length();
      }
    }

    // OK
    reply("+OK " + msgCount + " " + totalSize);
  }

  /**
   * LISTを処理します.
   * @param number メール番号
   * @throws Pop3Exception POP3例外
   */
  private void procList(String number) throws Pop3Exception {
    // 状態チェック
    if (state != PASS) {
      reply("-ERR You must login before LIST");
      return;
    }

    // メールを検索
    files = listMails();
    if ((files == null) || (files.length == 0)) {
      // An empty mailbox still needs the terminating "." in the multi-line form, but a numbered
      // request has no message to match.
      if (number == null) {
        reply("+OK 0 mails totalling 0 octets");
        reply(".");
      } else {
        reply("-ERR LIST number is invalid");
      }
      return;
    }

    // 削除マーカを修正
    fixDelmarks();

    // メール数をカウント
    int msgCount = countMails();

    // Numbers count only entries not marked ON. With marks [ON, OFF, OFF], "LIST 2" skips index 0,
    // counts index 1 as 1 and reports the size of index 2.
    if (number != null) { // LIST xxx
      int msgNumber = 0;
      try {
        msgNumber = Integer.parseInt(number);
        // The number must be between 1 and msgCount. A non-numeric argument goes to the catch
        // below instead.
        if ((msgNumber > msgCount) || (msgNumber < 1)) {
          reply("-ERR LIST number is invalid");
          return;
        }
      } catch (NumberFormatException e) {
        reply("-ERR LIST requires message number");
        return;
      }
      int  j       = 0;
      long msgSize = 0l;
      for (int i = 0 ; i < files.length ; i++) {
        if (delmarks[i] != ON) {
          if (++j == msgNumber) {
            msgSize = files[i].length();
            break;
          }
        }
      }
      reply("+OK " + msgNumber + " " + msgSize);
    } else { // LIST
      // 容量を集計
      long   totalSize = 0l;
      // Sized by msgCount. That matches the number of entries not marked ON only because
      // fixDelmarks has just turned every RESERVE into ON.
      long[] eachSize  = new long[msgCount];
      int    j         = 0;
      for (int i = 0 ; i < files.length ; i++) {
        if (delmarks[i] != ON) {
          eachSize[j] = files[i].length();
          totalSize  += eachSize[j++];
        }
      }

      // OK
      reply("+OK " + msgCount + " mails totalling " + totalSize + " octets");
      for (int i = 0 ; i < msgCount ; i++) {
        reply((i + 1) + " " + eachSize[i]);
      }
      reply(".");
    }
  }

  /**
   * RETRを処理します.
   * @param number メール番号
   * @throws Pop3Exception POP3例外
   */
  private void procRetr(String number) throws Pop3Exception {
    // 状態チェック
    if (state != PASS) {
      reply("-ERR You must login before RETR");
      return;
    }

    // メールを検索
    files = listMails();
    if ((files == null) || (files.length == 0)) {
      reply("-ERR RETR number is invalid");
      return;
    }

    // メール数をカウント
    int  msgCount  = countMails();

    // メール番号をパース
    int msgNumber = 0;
    // RETR needs a number between 1 and msgCount, where msgCount includes entries marked OFF or
    // RESERVE.
    if (number == null) {
      reply("-ERR RETR requires message number");
      return;
    } else {
      try {
        msgNumber = Integer.parseInt(number);
        if ((msgNumber > msgCount) || (msgNumber < 1)) {
          reply("-ERR RETR number is invalid");
          return;
        }
      } catch (NumberFormatException e) {
        reply("-ERR RETR requires message number");
        return;
      }
    }

    Mail mail = null;
    try {
      // メールを開く
      int index = 0;// delmarksインデックス
      // index walks through files while loop counts only the entries not marked ON. The search
      // stops when loop reaches msgNumber.
      int loop = 0;// ループ数
      for ( ; index < files.length ; index++) {
        if (delmarks[index] != ON) {
          if (++loop == msgNumber) {
            try {
              // If the first open throws FileNotFoundException, the file is opened once more. A
              // second failure goes to the Throwable catch below.
              mail = new Mail(files[index]);// 指定メールを通常開く
            } catch (FileNotFoundException e) {
              // 開けなかった場合
              mail = new Mail(files[index]);// もう一回開く
            }
            break;
          }
        }
      }

      // OK
      if (mail != null) {
        // The octet count sent here is mail.length(), reported before any content is streamed.
        reply("+OK " + mail.length() + " octets");// "+OK"を送信（メッセージの全オクテット数）
      } else {
        reply("-ERR TOP number is invalid");
        return;
      }
      byte[]         line = null;
      // Header lines are copied until the first empty line or the end of the file. The loop
      // consumes the empty separator line without writing it, so it is written explicitly
      // afterwards.
      while (((line = mail.readLineBytes()) != null)
                         && (line.length != 0)) {// headerの読み出し
        out.write(line);
        out.write(Toolkit.NET_SEP_BYTES);         // "\r\n"を送信
      }
      out.write(Toolkit.NET_SEP_BYTES);               // ヘッダーとボディの間に空の行を送信（“CRLF”）
      out.flush();

      // A body line starting with '.' (byte 46) gets an extra '.' so it cannot be read as the
      // terminator. For example, ".x" is sent as "..x".
      while ((line = mail.readLineBytes()) != null) { // メールの本文を送信
        // "."で始まる行は"."を二重にする
        if ((line.length > 0) && (line[0] == 46/*.*/)) {
          out.write(46/*.*/);
        }

        out.write(line);
        out.write(Toolkit.NET_SEP_BYTES);               // "\r\n"を送信
      }

      // A lone "." followed by CRLF ends the multi-line response.
      out.write(46/*.*/);                          // "."を送信
      out.write(Toolkit.NET_SEP_BYTES);               // "\r\n"を送信（終点）
      out.flush();
    } catch (Throwable e) {
      // Any failure while opening or streaming is answered with -ERR and reported through
      // Kirium.error. The finally block closes the mail in every case.
      reply("-ERR Message is not found");
      Kirium.error("Pop3Worker#procRetr:", e);
    } finally {
      try {
        if (mail != null) {
          mail.close();
        }
      } catch (Exception e) {}
    }
  }

  /**
   * DELEを処理します.
   * @param number メール番号
   * @throws Pop3Exception POP3例外
   */
  private void procDele(String number) throws Pop3Exception {
    // 状態チェック
    if (state != PASS) {
      reply("-ERR You must login before DELE");
      return;
    }

    // メールを検索
    files = listMails();
    if ((files == null) || (files.length == 0)) {
      reply("-ERR DELE number is invalid");
      return;
    }

    // メール数をカウント
    int  msgCount  = countMails();

    // メール番号をパース
    int msgNumber = 0;
    if (number == null) {
      reply("-ERR DELE requires message number");
      return;
    } else {
      try {
        msgNumber = Integer.parseInt(number);
        if ((msgNumber > msgCount) || (msgNumber < 1)) {
          reply("-ERR DELE number is invalid");
          return;
        }
      } catch (NumberFormatException e) {
        reply("-ERR DELE requires message number");
        return;
      }
    }

    // 削除マーカセット
    int loop = 0;
    for (int i = 0 ; i < files.length ; i++) {
      if (delmarks[i] != ON) {
        if (++loop == msgNumber) {
          // DELE only sets RESERVE. The message keeps its number until a later STAT, LIST or UIDL
          // turns the mark into ON, and no file is removed before QUIT.
          delmarks[i] = RESERVE;
          break;
        }
      }
    }
    reply("+OK Message " + msgNumber + " marked for deletion");
  }

  /**
   * NOOPを処理します.
   * @throws Pop3Exception POP3例外
   */
  private void procNoop() throws Pop3Exception {
    reply("+OK No operation");
  }

  /**
   * RSETを処理します.
   * @throws Pop3Exception POP3例外
   */
  private void procRset() throws Pop3Exception {
    // 状態チェック
    if (state != PASS) {
      reply("-ERR You must login before RSET");
      return;
    } else if (files == null) {
      reply("+OK Reset 0 mails");
      return;
    }

    // 削除マーカをクリア
    int count = 0;
    // Both fixed and reserved marks are cleared, so messages hidden by fixDelmarks come back into
    // the numbering. The reported count covers both kinds.
    for (int i = 0 ; i < delmarks.length ; i++) {
      if ((delmarks[i] == ON) || (delmarks[i] == RESERVE)) {
        count++;
        delmarks[i] = OFF;
      }
    }
    reply("+OK Reset " + count + " mails");
  }

  /**
   * TOPを処理します.
   * @param number メール番号
   * @throws IOException  入出力例外
   * @throws Pop3Exception POP3例外
   */
  private void procTop(String number) throws IOException, Pop3Exception {
    // 状態チェック
    if (state != PASS) {
      reply("-ERR You must login before TOP");
      return;
    } else if (number == null) {
      reply("-ERR TOP requires message number");
      return;
    }

    // メール番号と表示行数を解析
    int msgNumber      =-1;
    int dispLineCount  =-1;
    try {
      // The field argument holds the same text as number here. "3 10" gives message 3 and 10 body
      // lines; "3" alone leaves dispLineCount at -1, which means the whole body. Any parse
      // exception gives the usage error.
      int index = argument.indexOf(" ");
      if (index != -1) {
        msgNumber     = Integer.parseInt(number.substring(0, index).trim());
        dispLineCount = Integer.parseInt(number.substring(index + 1).trim());
      } else {
        msgNumber     = Integer.parseInt(number);
        dispLineCount = -1;
      } // 行数の指定が無い場合は-1（本文全体）
    } catch (Exception e) {
      reply("-ERR TOP requires message number <line number>");
      return;
    }

    // メールを検索
    files = listMails();
    if ((files == null) || (files.length == 0)) {
      reply("-ERR TOP number is invalid");
      return;
    }
    Mail mail = null;
    try {
      // メールを開く
      int loop = 0;
      // The number is not range-checked first. A number with no matching entry leaves mail null
      // and gets -ERR.
      for (int i = 0 ; i < files.length ; i++) {
        if (delmarks[i] != ON) {
          if (++loop == msgNumber) {
            mail = new Mail(files[i]);// 指定メールを通常開く
            break;
          }
        }
      }

      // OK
      if (mail != null) {
        reply("+OK");
      } else {
        reply("-ERR TOP number is invalid");
        return;
      }

      // Headers are copied up to the blank separator line, as in procRetr, and the blank line is
      // then written back.
      byte[] line = null;
      while (((line = mail.readLineBytes()) != null)
                         && (line.length != 0)) {// headerの読み出し
        out.write(line);
        out.write(Toolkit.NET_SEP_BYTES);
      }

      out.write(Toolkit.NET_SEP_BYTES);
      out.flush();

      // ヘッダ送出後に切り替え
      int lines = 0;
      // A dispLineCount of 0 stops at the first body line. A positive value stops after that many
      // lines. -1 passes neither test, so the whole body is sent. For example, 2 sends two
      // dot-stuffed lines and stops.
      while (true) {// ラインの読み出し
        if ((line = mail.readLineBytes()) != null) {
          if (0 != dispLineCount) {// ＝０は何も表示しないでおわり
            // "."で始まる行は"."を二重にする
            if ((line.length > 0) && (line[0] == 46/*.*/)) {
              out.write(46/*.*/);
            }
            out.write(line);
            out.write(Toolkit.NET_SEP_BYTES);
            ++lines;
            if ((0 < dispLineCount) && (lines >= dispLineCount)) {//-1に対応
              break;
            }
          } else {
            break;// ０のとき
          }// ０と-1に対応
        } else {
          break;
        }
      }
      out.write(46/*.*/);
      out.write(Toolkit.NET_SEP_BYTES);
      out.flush();
    } catch (Exception e) {
      // Failures here are answered with -ERR but, unlike in procRetr, are not reported through
      // Kirium.error.
      reply("-ERR Message is not found");
    } finally {
      try {
        if (mail != null) {
          mail.close();
        }
      } catch (Exception e) {}
    }
  }

  /**
   * UIDLを処理します.
   * @param number メール番号
   * @throws Pop3Exception POP3例外
   */
  private void procUidl(String number) throws Pop3Exception {
    // 状態チェック
    if (state != PASS) {
      reply("-ERR You must login before UIDL");
      return;
    }

    // メールを検索
    files = listMails();
    if ((files == null) || (files.length == 0)) {
      if (number == null) {
        // An empty mailbox gives an empty multi-line list: "+OK" followed by ".".
        reply("+OK");
        reply(".");
      } else {
        reply("-ERR UIDL number is invalid");
      }
      return;
    }

    // 削除マーカを修正
    fixDelmarks();

    // メール数をカウント
    int msgCount = countMails();

    if (number != null) { // UIDL xxx
      int msgNumber = 0;
      try {
        msgNumber = Integer.parseInt(number);
        if ((msgNumber > msgCount) || (msgNumber < 1)) {
          reply("-ERR UIDL number is invalid");
          return;
        }
      } catch (NumberFormatException e) {
        reply("-ERR UIDL requires message number");
        return;
      }
      int    j  = 0;
      String id = null;
      for (int i = 0 ; i < files.length ; i++) {
        if (delmarks[i] != ON) {
          if (++j == msgNumber) {

            // ＩＤを抽出
            String filename = files[i].getName();
            // The id is the part of the file name before the last ".mail", so "abc.mail" gives
            // "abc".
            int index = filename.lastIndexOf(".mail");
            if (index != -1) {
              id = filename.substring(0, index);
              j++;
            }
            break;
          }
        }
      }
      reply("+OK " + msgNumber + " " + id);
    } else { // UIDL
      String[] idList = new String[msgCount];
      int      j      = 0;
      // A slot is filled only for a file whose name contains ".mail", and j advances only then.
      // Ids are therefore numbered by their position among those files.
      for (int i = 0 ; i < files.length ; i++) {
        if (delmarks[i] != ON) {

          // ＩＤを取得
          String filename = files[i].getName();
          int index = filename.lastIndexOf(".mail");
          if (index != -1) {
            idList[j] = filename.substring(0, index);
            j++;
          }
        }
      }

      // OK
      reply("+OK");
      // Slots left null by files without ".mail" are skipped.
      for (int i = 0 ; i < idList.length ; i++) {
        if (idList[i] != null) {
          reply((i + 1) + " " + idList[i]);
        }
      }
      reply(".");
    }
  }

  /**
   * STLSを処理します.
   * @throws Pop3Exception POP3例外
   * @throws SSLException TLSネゴシエーション失敗
   */
  private void procStls() throws Pop3Exception, SSLException {
    // STLS is refused on a connection that already uses TLS, whether from the start (see init) or
    // from an earlier STLS.
    if (isTLSActive) {// SSLセッションが有効
      reply("-ERR Not permitted when TLS active");
      return;
    } else if (!serverInfo.isSTLSEnabled()) {
      reply("-ERR Not allowed TLS negotiation");
      return;
    }
    // SSLサーバソケットファクトリーの取得
    Pop3ServerConfig config = (Pop3ServerConfig)getServerConfig();

    // OK
    reply("+OK Begin TLS negotiation");
    // The "+OK" above has to reach the client first, because the client starts its handshake only
    // after reading it.
    try {
      /**
       * TLSハンドシェイクを開始します。
       * ファクトリーから取得したソケットを下層のラッパーソケットに挟み込み
       * セットします。これにより，通信がTLS通信となります。
       */
      Socket socket = request.getSocket();
      // The SSL socket is layered over the connected plain socket. The true flag makes closing it
      // close the plain socket too, and setUseClientMode(false) makes this side act as the TLS
      // server.
      SSLSocketFactory sslsf  = config.getSSLSocketFactory();
      // SSLソケットの生成
      SSLSocket sslSocket = (SSLSocket)sslsf.createSocket(socket,
          socket.getInetAddress().getHostName(), socket.getPort(), true);
      // サーバモードで動作
      sslSocket.setUseClientMode(false);
      // ハンドシェイク開始
      sslSocket.startHandshake();

      // The request and response switch to the SSL socket, and in and out are fetched again
      // because the old streams belong to the plain socket.
      request.setSSLSocket(sslSocket);
      response.setSSLSocket(sslSocket);

      // 制御ストリームの再取得
      in  = request.getReader();
      out = response.getOutputStream();

      // TLS有効化
      isTLSActive = true;
    } catch (Throwable e) {
      // Every failure is logged into msgbuf and rethrown as an SSLException, which work catches
      // without replying, so the session ends.
      logger.buffer("Failed TLS negotiation, " + e.getMessage(), Level.ERROR, msgbuf);
      logger.buffer("Pop3Worker#procStls:", e, Level.DEBUG, msgbuf);
      throw new SSLException("");
    }
  }

  /**
   * QUITを処理します.
   * @throws Pop3Exception
   */
  private void procQuit() throws Pop3Exception {
    // Before login, QUIT only says goodbye. No files or marks are touched.
    if (state != PASS) {
      reply("+OK");
      return;
    }

    // 削除マークの付いたメールを削除する
    int count = 0;
    if (files != null) {
      for (int i = 0 ; i < files.length ; i++) {
        // Entries marked ON and entries marked RESERVE are both deleted, so a DELE that was never
        // fixed still takes effect.
        if ((delmarks[i] == ON) || (delmarks[i] == RESERVE)) {
          count++;
          // The size is read before deleting because File.length returns 0 once the file is gone.
          // It is subtracted from the mailbox usage only when the delete succeeds.
          long size = files[i].length();
          if (files[i].delete()) {
            // 容量更新
            mailbox.subSize(size);
            logger.buffer("MailBox(" + this.mailbox.getOwner() + ")"
                + " used " + this.mailbox.size(),
                Level.DEBUG,
                msgbuf);
          } else {
            // A failed delete is reported but still counted in the expunged total.
            Kirium.error("Pop3Worker#procQuit: Failed to delete(" + files[i].getAbsolutePath() + ")");
          }
        }
      }
    }
    // OK
    reply("+OK " + count + " Message expunged. good-bye!");
  }

  /**
   * POP3コマンドをクライアントから取得します.
   * @throws Pop3Exception POP3例外（リモートによるセッションの切断)
   * @throws SocketTimeoutException タイムアウト発生
   */
  private void readCommand() throws Pop3Exception, SocketTimeoutException {
    try {
      // readLine returns null at the end of the stream. That becomes an IOException here and then
      // Pop3Exception("Session closed").
      String line = in.readLine();
      if (line == null) {
        logger.buffer("Command is null", Level.DEBUG, msgbuf);
        throw new java.io.IOException("Command is null");
      }
      line = line.trim();
      // The line is split at the first space: "LIST 2" gives command "LIST" and argument "2". A
      // line with no space leaves argument null.
      int index = line.indexOf(" ");
      if (index != -1) {// Command + argument
        command  = line.substring(0, index).trim();// restrict command from line, and trim()
        argument = line.substring(index).trim();// restrict argument from line, and trim()
      } else {// Command only
        command  = line;
        argument = null;
      }
      // The PASS argument is masked in the log. Every other line is logged as received.
      if (command.equalsIgnoreCase("PASS")) {
        logger.buffer("PASS ********", Level.INFO, msgbuf);
      } else {
        logger.buffer(line, Level.INFO, msgbuf);
      }
    } catch (SocketException e) {
      throw new Pop3Exception("Session closed");
    } catch (SocketTimeoutException e) {
      // SocketTimeoutException is an IOException, so it is caught and rethrown before the
      // IOException clause. That lets work send the timeout reply instead of treating it as a
      // closed session.
      throw e;
    } catch (java.io.IOException e) {
      throw new Pop3Exception("Session closed");
    }
  }

  /**
   * 指定文字列を出力ストリームに出力します.
   * @param line 文字列
   * @throws Pop3Exception POP3例外
   */
  private void reply(String line) throws Pop3Exception {
    try {
      // getBytes uses the platform default charset. Each reply gets a CRLF and is flushed at once,
      // so the client sees it before the next command is read.
      out.write(line.getBytes());
      out.write(Toolkit.NET_SEP_BYTES);
      out.flush();
      logger.buffer(line, Level.INFO, msgbuf);
    } catch (SocketException e) {
      throw new Pop3Exception("Session closed");
    } catch (java.io.IOException e) {
      throw new Pop3Exception("Session closed");
    }
  }

  /**
   * メール・マーカのセットを確定します.
   */
  private void fixDelmarks() {
    for (int i = 0 ; i < delmarks.length ; i++) {
      // STAT, LIST and UIDL call this. From then on, messages marked by DELE leave the numbering.
      if (delmarks[i] == RESERVE) {
        delmarks[i] = ON;
      }
    }
  }

  /**
   * メール数を数えます.
   * @return メール数
   */
  private int countMails() {
    int count = 0;
    for (int i = 0 ; i < delmarks.length ; i++) {
      // Counts kept and reserved messages. For example, [OFF, RESERVE, ON] gives 2.
      if ((delmarks[i] == OFF) || (delmarks[i] == RESERVE)) {
        count++;
      }
    }
    return count;
  }

  /**
   * メールを検索します.
   * @see MailBox
   * @return メールのリスト
   */
  private File[] listMails() {
    // The listing is built only once per session. Later calls return the cached array, so mail
    // that arrives during the session is not seen.
    if (files == null) {
      try {
        // ユーザ情報取得
        UserInfo userInfo = userContext.getUserInfo(account, domain);
        if (userInfo != null) {
          // The mailbox is locked here and stays locked until unlock runs in work's finally block.
          mailbox = new MailBox(serverInfo, userInfo);
          mailbox.lock();
          logger.buffer("Locked mailbox", Level.DEBUG, msgbuf);
          files = mailbox.list(Order.toOrder(serverInfo.getPop3ListOrder())); // インボックス下のファイル群の取得
        }
        // delmarks gets the same length as files, with every mark starting at OFF. If the user
        // lookup fails, files stays null and the next call tries again.
        if ((files == null) || (files.length == 0)) {
          delmarks = new int[0];
        } else {
          delmarks = new int[files.length];
        }
      } catch (IOException e) {
        // The IOException is logged and null is returned. Callers handle null the way they handle
        // an empty mailbox.
        logger.buffer("Failed to create mailbox", Level.ERROR, msgbuf);
        return null;
      }
    }
    return files;
  }

  /**
   * ロックされたメールボックスのセマフォを解除します.
   */
  private void unlock() {
    // mailbox is only set once listMails has created it. Sessions that never listed mail skip the
    // unlock.
    if (mailbox != null) {
      mailbox.unlock();
      logger.buffer("Unlocked mailbox", Level.DEBUG, msgbuf);
    }
  }
}
