/*
 * Holds the mail server's settings, such as ports, timeouts, TLS stores, relay and access ranges,
 * virus scanning, logging, failover, heartbeat and license state, and checks each value before
 * storing it. An instance runs in one of two modes chosen by permLevel. At -1 it reads and writes
 * its own fields. Any other level makes it a view: each accessor calls
 * KiriumConfig.checkLevelPermission with a property key, an operation word and the level, then
 * forwards the call to the wrapped ServerInfo. Typed setters validate, and String overloads
 * convert their input and call them. The server name and all directories are static, so every
 * instance shares them.
 */
package jp.co.bravabex.kirium;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import jp.co.bravabex.mail.MailAddress;
import jp.co.bravabex.net.HeartbeatConfig;
import jp.co.bravabex.net.IPAddress;
import jp.co.bravabex.util.License;
import jp.co.bravabex.util.Order;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Rotation;

/**
 * 基本設定情報
 * 
 */
public final class ServerInfo
    implements HeartbeatConfig, Serializable {

    /** デフォルトSMTPポート(25) */
    public static final int DEFAULT_PORT_SMTP = 25;

    /** デフォルトSMTPSポート(465) */
    public static final int DEFAULT_PORT_SMTPS = 465;

    /** デフォルトSUBMISSIONポート(587) */
    public static final int DEFAULT_PORT_SUBMISSION = 587;

    /** デフォルトPOP3ポート(110) */
    public static final int DEFAULT_PORT_POP3 = 110;

    /** デフォルトPOP3Sポート(995) */
    public static final int DEFAULT_PORT_POP3S = 995;

    /** デフォルトHTTPポート(80) */
    public static final int DEFAULT_PORT_HTTP = 80;

    /** デフォルトHTTPSポート(443) */
    public static final int DEFAULT_PORT_HTTPS = 443;

    /** デフォルトツールポート(8880) */
    public static final int DEFAULT_PORT_TOOL = 8880;

    /** ドメイン名 */
    private static String serverName = "Kirium";

    /** Specify HELO domain */
    private boolean isSpecifyHeloDomain = false;

    /** HELO domain name */
    private String heloDomain = "";

    /** SMTP待受ポート */
    private int smtpPort = DEFAULT_PORT_SMTP;

    /** SMTPS待受ポート */
    private int smtpsPort = DEFAULT_PORT_SMTPS;

    /** SUBMISSION待受ポート */
    private int submissionPort = DEFAULT_PORT_SUBMISSION;

    /** SUBMISSIONS待受ポート */
    private int submissionsPort = DEFAULT_PORT_SUBMISSION;

    /** POP3待受ポート */
    private int pop3Port = DEFAULT_PORT_POP3;

    /** POP3S待受ポート */
    private int pop3sPort = DEFAULT_PORT_POP3S;

    /** HTTP待受ポート */
    private int httpPort = DEFAULT_PORT_HTTP;

    /** HTTPS待受ポート */
    private int httpsPort = DEFAULT_PORT_HTTPS;

    /** ツール待受ポート */
    private int toolPort = DEFAULT_PORT_TOOL;

    /** ツールを暗号化して利用する場合のポート */
    private int toolsPort = DEFAULT_PORT_TOOL;
    
    /** SMTPタイムアウト時間 */
    private int smtpTimeout = 30;

    /** POP3タイムアウト時間 */
    private int pop3Timeout = 30;

    /** HTTPタイムアウト時間 */
    private int httpTimeout = 30;

    /** ツールタイムアウト時間 */
    private int toolTimeout = 30;

    /** CGIタイムアウト時間 */
    private int cgiTimeout = 60;

    /** SMTPバックログ */
    private int smtpBacklog = 200;

    /** POP3バックログ */
    private int pop3Backlog = 200;

    /** HTTPバックログ */
    private int httpBacklog = 200;

    /** ツールバックログ */
    private int toolBacklog = 100;

    /** 最大プール数 */
    private int maxPoolCount = 20;

    /** 最少プール数 */
    private int minPoolCount = 10;

    /** ライフタイム */
    private int lifeTime = 5;

    /** SMTPSオプション */
    private boolean isSmtpsServerEnabled = false;

    /** SUBMISSIONオプション */
    private boolean isSubmissionServerEnabled = false;

    /** HTTPオプション */
    private boolean isHttpServerEnabled = false;

    /** HTTPSオプション */
    private boolean isHttpsServerEnabled = false;

    /** SUBMISSIONオプション */
    private boolean isSubmissionOverSSL = false;
    
    /** POP3S接続要求か */
    private boolean isPop3OverSSL = false;

    /** ツールOverSSL接続要求か */
    private boolean isToolOverSSL = false;

    /** STARTTLSオプション */
    private boolean isSTARTTLSEnabled = false;

    /** 暗号化を許可するか */
    private boolean isSTLSEnabled = false;

    /** キーストアーファイル */
    private String keyStore = "";

    /** キーストアーパスワード */
    private String keyStorePassword = "";

    /** トラストストアーファイル */
    private String trustStore = "";

    /** トラストストアーパスワード */
    private String trustStorePassword = "";

    /** 最大キープアライブ回数 */
    private int maxKeepAliveCount = 32;

    /** サーブレット タイムアウト時間(min) */
    private int httpSessionTimeout = 30;

    /** 入力バッファサイズ(K) */
    private int httpBufferSize = 16;

    /** 再送回数 */
    private int maxRetryTime = 3;

    /** 最大コピー数 */
    private int maxCopyCount = 10;

    /** 最大取得数 */
    private int maxFetchCount = 10;

    /** 最大メールサイズ(MB) */
    private int maxSize = 10;

    /** 最大転送数 */
    private int maxHop = 25;

    /** リアルタイム更新 */
    private boolean isRealtime = false;

    /** 更新間隔 */
    private int interval = 30;

    /** タームNS */
    private String primaryNS = "";

    /** セカンドNS */
    private String secondlyNS = "";

    /** 管理者メールアドレス */
    private String adminMailAddr = "";

    /** 管理者サイトURL */
    private String homeURL = "http://www.vendor.example/";

    /** POP3リクエストのリスト整列順序 */
    private String pop3ListOrder = Order.ASC.toString();

    /** ユーザ情報の絞込 */
    private String userFilterChar = "ALL";

    /** メーリングリストの絞込 */
    private String listFilterChar = "ALL";

    /** アドレス帳フォルダの絞込 */
    private String folderFilterChar = "ALL";

    /** データ保存ディレクトリ */
    private static File dataDir = Kirium.getHomeDir();

    /** ユーザー保存用ディレクトリ */
    private static File mailDir =
            new File(dataDir + File.separator + "user");

    /** 待ち行列保存用ディレクトリ */
    private static File queueDir =
            new File(dataDir + File.separator + "queue");

    /** スケジュール保存用ディレクトリ */
    private static File schDir =
            new File(queueDir + File.separator + "schedule");

    /** メーリングリスト保存用ディレクトリ */
    private static File listDir =
            new File(dataDir + File.separator + "list");

    /** ログ出力ディレクトリ */
    private static File logDir =
            new File(dataDir + File.separator + "log");

    /** WWWホーム ディレクトリ */
    private static File docsDir =
            new File(dataDir + File.separator + "htdocs");

    /** HTTPエラー ディレクトリ */
    private static File errsDir =
            new File(dataDir + File.separator + "hterrs");

    /** Kiriumプラグイン ディレクトリ */
    private static File pluginDir = 
            new File(dataDir + File.separator + "plugin");
    
    /** SMTPサーバーはログインが必要か */
    private boolean isSmtpAuth = true;

    /** ログインチェックから除外する IPアドレス範囲 */
    private final TreeMap<String, String> authHostRangeMap =
            new TreeMap<String, String>();

    /** ログインチェックから除外する IPアドレス範囲 */
    private String[] authHostRangeArray = new String[0];

    /** ウイルススキャン時の反応 */
    private boolean isNeedWarningMail = false;

    /** 差出人メールアドレスが省略された場合でも送信を受け入れる */
    private boolean isAcceptNullSender = false;

    /** 外部SMTPリレーを使うか */
    private boolean isSmartEnabled = false;

    /** 外部リレーホスト */
    private String smartHost = "";

    /** 外部リレーホスト ポート番号 */
    private int smartPort = 25;

    /** 外部リレーホスト SMTP認証を行うか */
    private boolean isSmartAuthEnabled = false;

    /** 外部リレーホスト ユーザーID */
    private String smartUser = "";

    /** 外部リレーホスト パスワード */
    private String smartPassword = "";

    /** 拒否対象 IPアドレス範囲 */
    private final TreeMap<String, String> denyHostRangeMap =
            new TreeMap<String, String>();

    /** 拒否対象 IPアドレス範囲 */
    private String[] denyHostRangeArray = new String[0];

    /** 自動遮断を行うか */
    private boolean isAutoBlock = true;

    /** リレーを許可する IPアドレス範囲から除外する IPアドレス範囲 */
    private final TreeMap<String, String> relayHostRangeMap =
            new TreeMap<String, String>();

    /** リレーを許可する IPアドレス範囲から除外する IPアドレス範囲 */
    private String[] relayHostRangeArray = new String[0];

    /** 接続開始時のグリーティングを遅らせるか */
    private boolean isDelayGreeting = true;

    /** 接続開始時のグリーティングを遅らせる秒数 */
    private int greetingDelayTime = 10;

    /** リバースルックアップを行うか */
    private boolean isReverseLookup = true;

    /** メッセージ振り分け設定の一覧 */
    private final ArrayList<MessageRule> ruleList = 
            new ArrayList<MessageRule>();

    /** ウイルススキャンを行うか */
    private boolean isVsEnabled = false;

    /** ウイルススキャンコマンド */
    private String vsCommand = "";

    /** ウイルススキャンエンジン 最大プロセス数 */
    private int vsMaxProcess = 8;

    /** ウイルススキャンエンジン */
    private String vsName = null;

    /** ウイルスを検出した場合にメッセージを表示するか */
    private boolean isNeedVsDetectionMail = false;

    /** メールのバックアップ保存を行うか */
    private boolean isMailArchiveEnabled = false;

    /** 検索のインデックスを更新する時刻の設定 */
    private int indexingHour = 1;

    /** ディレクトリアクセス時のデフォルトファイル名 */
    private String defaultFileName = "index.html";

    /** SMTPログファイル名 */
    private String smtpLogFileName = "smtp.log";

    /** POP3ログファイル名 */
    private String pop3LogFileName = "pop3.log";

    /** HTTPログファイル名 */
    private String httpLogFileName = "http.log";

    /** ツールログファイル名 */
    private String toolLogFileName = "tool.log";

    /** ログの出力レベル */
    private Level logLevel = Level.INFO;

    /** ログローテーションのタイミング */
    private Rotation logRotation = Rotation.DAILY;

    /** ログファイルの最大サイズ */
    private int maxLogSize = 1024;

    /** 最大バックアップファイル数 */
    private int maxLogBackup = 5;

    /** フェイルオーバーを行うか */
    private boolean isFailoverEnabled = false;

    /** 相手サーバーのホストアドレス */
    private InetAddress peerHostAddr = null;

    /** 仮想IPをバインドするNIC */
    private String virtualInterface = "";

    /** 仮想IP */
    private String virtualAddr = "";

    /** 仮想IPのサブネットマスク */
    private String virtualSubnetMask = "";

    /** 同期メッセージ受信用アドレス */
    private InetAddress syncLocalAddr = null;

    /** 同期ポート番号 */
    private int syncPort = 9990;

    /** ハートビート受信用アドレス */
    private InetAddress hbLocalAddr = null;

    /** ハートビート用ポート番号 */
    private int hbPort = 11100;

    /** ハートビートの送信間隔 */
    private int hbInterval = 5;

    /** ハートビートの応答タイムアウト */
    private int hbTimeout = 8;

    /** Kirium起動時のJVMオプション */
    private String jvmOptions = "";

    /** 製品ライセンス */
    private String license = null;

    /** 正規ライセンスが登録されているかを示すフラグ */
    private boolean isLimitedLicense = true;

    /** 製品ライセンスタイプ */
    private String licenseType = null;
    
    /** 製品ライセンス有効期限 */
    private String licenseExpires = null;
    
    /** サーバー情報 */
    private ServerInfo serverInfo = null;

    /** 権限 */
    private int permLevel = -1;

    /**
     * コンストラクタ
     * 
     */
    public ServerInfo() {
    }

    /**
     * コンストラクタ
     * 
     */
    public ServerInfo(ServerInfo serverInfo, int level) {
        // Any level other than -1 turns this instance into a forwarding view. Each accessor that
        // tests permLevel consults KiriumConfig with this level and then acts on the wrapped
        // serverInfo instead of this object's own fields. With -1 the wrapped reference is
        // ignored. With another level and a null serverInfo, those accessors throw
        // NullPointerException as soon as the permission check returns normally.
        this.serverInfo = serverInfo;
        this.permLevel = level;
    }
    
    /**
     * ドメイン名を設定します。
     * 
     * @param name ドメイン名
     */
    public final void setServerName(String name) {
        // In view mode the name goes to the wrapped instance unchanged, so the blank-name filter
        // below is applied there and not in the view.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SserverName", "set", permLevel);
            serverInfo.setServerName(name);
        } else {
            // serverName is static, so a name stored here is seen by every ServerInfo in the JVM.
            // Null, empty and whitespace-only names such as "   " are ignored and the previous
            // name stays. The name is stored untrimmed, so " mail " keeps its spaces.
            if(name != null && name.trim().length() != 0) {
                serverName = name;
            }
        }
        return;
    }

    /**
     * ドメイン名を返します。
     * 
     * @return ドメイン名
     */
    public final String getServerName() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SserverName", "get", permLevel);
            return serverInfo.getServerName();
        } else {
            // Reads the shared static name. It keeps its class default until a non-blank name is
            // stored by some instance.
            return serverName;
        }
    }

    /**
     * HELOコマンドで特定のホスト名を提示します
     * 
     * @param b true:提示する false:提示しない
     */
    public final void setSpecifyHeloDomain(boolean b) {
        // The flag is stored with no validation and does not require heloDomain to be non-empty.
        // It only records whether the configured domain should be presented.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SspecifyHeloDomain", "set", permLevel);
            serverInfo.setSpecifyHeloDomain(b);
        } else {
            this.isSpecifyHeloDomain = b;
        }
        return;
    }

    /**
     * HELOコマンドで特定のホスト名を提示します
     * 
     * @param s true:提示する false:提示しない
     */
    public final void setSpecifyHeloDomain(String s) {
        // Boolean.valueOf returns true only for "true" in any letter case. "yes", "1", "on" and
        // null all give false, so an unrecognised string switches the option off instead of
        // leaving it unchanged.
        setSpecifyHeloDomain(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * HELOコマンドで特定のホスト名を提示するか
     * 
     * @return true:提示する false:提示しない
     */
    public final boolean isSpecifyHeloDomain() {
        // Boolean queries pass "is" as the operation word, while plain reads pass "get" and writes
        // pass "set". Each property therefore reaches the permission check under one key with
        // three possible operations.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SspecifyHeloDomain", "is", permLevel);
            return serverInfo.isSpecifyHeloDomain();
        } else {
            return this.isSpecifyHeloDomain;
        }
    }

    /**
     * HELOドメインを設定します
     * 
     * @param domain ホスト名
     */
    public final void setHeloDomain(String domain) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SheloDomain", "set", permLevel);
            serverInfo.setHeloDomain(domain);
        } else {
            // Only null is rejected. An empty string is accepted and resets the domain to its
            // initial empty value, which is how a caller clears it.
            if(domain != null) {
                this.heloDomain = domain;
            }
        }
        return;
    }

    /**
     * HELOドメインを返します
     * 
     * @return ホスト名
     */
    public final String getHeloDomain() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SheloDomain", "get", permLevel);
            return serverInfo.getHeloDomain();
        } else {
            return this.heloDomain;
        }
    }

    /**
     * 待受ポート （SMTP）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setSmtpPort(int port) {
        // Forwarding happens before any range check, so the 0–65535 test below runs only in the
        // instance that actually holds the value.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpPort", "set", permLevel);
            serverInfo.setSmtpPort(port);
        } else {
            // Accepts 0 through 65535 inclusive, the full 16-bit port range, with 0 allowed. A
            // value such as 70000 or -1 is dropped silently. The method returns nothing, so a
            // caller cannot tell that the old port was kept.
            if(port >= 0 && port <= 65535) {
                this.smtpPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （SMTP）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setSmtpPort(String port) {
        // The current smtpPort is passed to Toolkit.atoi as its default, and whatever int comes
        // back still goes through the range check in setSmtpPort(int). In view mode that default
        // is this view's own field, which keeps its initial 25, not the wrapped instance's port.
        setSmtpPort(Toolkit.atoi(port, this.smtpPort));
        return;
    }

    /**
     * 待受ポート （SMTP）を返します
     * 
     * @return 待受ポート
     */
    public final int getSmtpPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpPort", "get", permLevel);
            // The view returns the wrapped instance's value, so the view's own smtpPort field is
            // never read here.
            return serverInfo.getSmtpPort();
        } else {
            return this.smtpPort;
        }
    }

    /**
     * 待受ポート （SMTPS）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setSmtpsPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpsPort", "set", permLevel);
            serverInfo.setSmtpsPort(port);
        } else {
            // Uses the same inclusive 0–65535 range as the SMTP port. Nothing here stops SMTPS
            // from being given the same number as another listener.
            if(port >= 0 && port <= 65535) {
                this.smtpsPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （SMTPS）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setSmtpsPort(String port) {
        // Converts the text with the current SMTPS port as the fallback, then relies on the int
        // overload for both forwarding and range checking.
        setSmtpsPort(Toolkit.atoi(port, this.smtpsPort));
        return;
    }

    /**
     * 待受ポート （SMTPS）を返します
     * 
     * @return 待受ポート
     */
    public final int getSmtpsPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpsPort", "get", permLevel);
            return serverInfo.getSmtpsPort();
        } else {
            return this.smtpsPort;
        }
    }

    /**
     * 待受ポート （SUBMISSION）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setSubmissionPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsubmissionPort", "set", permLevel);
            serverInfo.setSubmissionPort(port);
        } else {
            if(port >= 0 && port <= 65535) {
                // The submission port is range-checked like the others. Out-of-range input leaves
                // the previous value, initially 587.
                this.submissionPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （SUBMISSION）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setSubmissionPort(String port) {
        // String form of the submission port. Conversion falls back to the current field, and
        // validation is left to the int overload.
        setSubmissionPort(Toolkit.atoi(port, this.submissionPort));
        return;
    }

    /**
     * 待受ポート （SUBMISSION）を返します
     * 
     * @return 待受ポート
     */
    public final int getSubmissionPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsubmissionPort", "get", permLevel);
            return serverInfo.getSubmissionPort();
        } else {
            return this.submissionPort;
        }
    }

    /**
     * 待受ポート （SUBMISSIONS）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setSubmissionsPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsubmissionsPort", "set", permLevel);
            serverInfo.setSubmissionsPort(port);
        } else {
            if(port >= 0 && port <= 65535) {
                // submissionsPort starts at the same 587 default as submissionPort, so the two
                // hold the same number until one of them is changed. No check here keeps them
                // apart.
                this.submissionsPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （SUBMISSIONS）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setSubmissionsPort(String port) {
        // Delegates to the int overload after converting, with the current submissionsPort as the
        // fallback for Toolkit.atoi.
        setSubmissionsPort(Toolkit.atoi(port, this.submissionsPort));
        return;
    }

    /**
     * 待受ポート （SUBMISSIONS）を返します
     * 
     * @return 待受ポート
     */
    public final int getSubmissionsPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsubmissionsPort", "get", permLevel);
            return serverInfo.getSubmissionsPort();
        } else {
            return this.submissionsPort;
        }
    }

    /**
     * 待受ポート （POP3）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setPop3Port(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3Port", "set", permLevel);
            serverInfo.setPop3Port(port);
        } else {
            if(port >= 0 && port <= 65535) {
                // Same inclusive 0–65535 acceptance as the other listener ports. Out-of-range
                // input leaves the previous POP3 port, initially 110.
                this.pop3Port = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （POP3）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setPop3Port(String port) {
        // String form of the POP3 port, converted with the current value as fallback and checked
        // by setPop3Port(int).
        setPop3Port(Toolkit.atoi(port, this.pop3Port));
        return;
    }

    /**
     * 待受ポート （POP3）を返します
     * 
     * @return 待受ポート
     */
    public final int getPop3Port() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3Port", "get", permLevel);
            return serverInfo.getPop3Port();
        } else {
            return this.pop3Port;
        }
    }

    /**
     * 待受ポート （POP3S）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setPop3sPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3sPort", "set", permLevel);
            serverInfo.setPop3sPort(port);
        } else {
            if(port >= 0 && port <= 65535) {
                // The POP3S port is validated like the plain POP3 one. A value outside 0–65535
                // keeps the previous port, initially 995.
                this.pop3sPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （POP3S）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setPop3sPort(String port) {
        // Converts the text, passes the current POP3S port as the fallback, and leaves forwarding
        // and the range check to the int overload.
        setPop3sPort(Toolkit.atoi(port, this.pop3sPort));
        return;
    }

    /**
     * 待受ポート （POP3S）を返します
     * 
     * @return 待受ポート
     */
    public final int getPop3sPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3sPort", "get", permLevel);
            return serverInfo.getPop3sPort();
        } else {
            return this.pop3sPort;
        }
    }

    /**
     * 待受ポート （HTTP）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setHttpPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpPort", "set", permLevel);
            serverInfo.setHttpPort(port);
        } else {
            if(port >= 0 && port <= 65535) {
                // HTTP port range check. For example, 8080 is stored and 65536 is ignored, leaving
                // the previous value, initially 80.
                this.httpPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （HTTP）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setHttpPort(String port) {
        // String form of the HTTP port. The conversion default is the current value.
        setHttpPort(Toolkit.atoi(port, this.httpPort));
        return;
    }

    /**
     * 待受ポート （HTTP）を返します
     * 
     * @return 待受ポート
     */
    public final int getHttpPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpPort", "get", permLevel);
            return serverInfo.getHttpPort();
        } else {
            return this.httpPort;
        }
    }

    /**
     * 待受ポート （HTTPS）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setHttpsPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpsPort", "set", permLevel);
            serverInfo.setHttpsPort(port);
        } else {
            if(port >= 0 && port <= 65535) {
                // HTTPS port range check. The port is stored even while isHttpsServerEnabled is
                // false, because the two settings are independent.
                this.httpsPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （HTTPS）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setHttpsPort(String port) {
        // Converts the text to an int with the current HTTPS port as the default, then validates
        // through setHttpsPort(int).
        setHttpsPort(Toolkit.atoi(port, this.httpsPort));
        return;
    }

    /**
     * 待受ポート （HTTPS）を返します
     * 
     * @return 待受ポート
     */
    public final int getHttpsPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpsPort", "get", permLevel);
            return serverInfo.getHttpsPort();
        } else {
            return this.httpsPort;
        }
    }

    /**
     * 待受ポート （ツール）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setToolPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolPort", "set", permLevel);
            serverInfo.setToolPort(port);
        } else {
            if(port >= 0 && port <= 65535) {
                // Tool port range check, 0–65535 inclusive. Out-of-range input keeps the previous
                // value, initially 8880.
                this.toolPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （ツール）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setToolPort(String port) {
        // String form of the tool port. It is converted with the current value as the default and
        // checked by the int overload.
        setToolPort(Toolkit.atoi(port, this.toolPort));
        return;
    }

    /**
     * 待受ポート （ツール）を返します
     * 
     * @return 待受ポート
     */
    public final int getToolPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolPort", "get", permLevel);
            return serverInfo.getToolPort();
        } else {
            return this.toolPort;
        }
    }

    /**
     * 待受ポート （ツール）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setToolsPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolsPort", "set", permLevel);
            serverInfo.setToolsPort(port);
        } else {
            if(port >= 0 && port <= 65535) {
                // toolsPort starts at the same 8880 default as toolPort, so the plain and
                // encrypted tool ports coincide until one is changed.
                this.toolsPort = port;
            }
        }
        return;
    }

    /**
     * 待受ポート （ツール）を設定します
     * 
     * @param port 待受ポート
     */
    public final void setToolsPort(String port) {
        // Converts the encrypted tool port text with the current value as the default, then
        // forwards to the int overload.
        setToolsPort(Toolkit.atoi(port, this.toolsPort));
        return;
    }

    /**
     * 待受ポート （ツール）を返します
     * 
     * @return 待受ポート
     */
    public final int getToolsPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolsPort", "get", permLevel);
            return serverInfo.getToolsPort();
        } else {
            return this.toolsPort;
        }
    }

    /**
     * バックログ （SMTP）を設定します
     * 
     * @param backlog バックログ
     */
    public final void setSmtpBacklog(int backlog) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpBacklog", "set", permLevel);
            serverInfo.setSmtpBacklog(backlog);
        } else {
            // The backlog must be strictly positive. 0 and negatives are ignored, leaving the
            // previous value, initially 200. There is no upper bound in this setter.
            if(backlog > 0) {
                this.smtpBacklog = backlog;
            }
        }
        return;
    }

    /**
     * バックログ （SMTP）を設定します
     * 
     * @param backlog バックログ
     */
    public final void setSmtpBacklog(String backlog) {
        // String form of the SMTP backlog. The conversion falls back to the current backlog, and
        // the positivity test is applied by the int overload.
        setSmtpBacklog(Toolkit.atoi(backlog, this.smtpBacklog));
        return;
    }

    /**
     * バックログ （SMTP）を返します
     * 
     * @return バックログ
     */
    public final int getSmtpBacklog() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpBacklog", "get", permLevel);
            return serverInfo.getSmtpBacklog();
        } else {
            return this.smtpBacklog;
        }
    }

    /**
     * バックログ （POP3）を設定します
     * 
     * @param backlog バックログ
     */
    public final void setPop3Backlog(int backlog) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3Backlog", "set", permLevel);
            serverInfo.setPop3Backlog(backlog);
        } else {
            // Same strictly-positive rule as the SMTP backlog. A value of 0 is rejected rather
            // than treated as a request for some default.
            if(backlog > 0) {
                this.pop3Backlog = backlog;
            }
        }
        return;
    }

    /**
     * バックログ （POP3）を設定します
     * 
     * @param backlog バックログ
     */
    public final void setPop3Backlog(String backlog) {
        // Converts the POP3 backlog text with the current value as the fallback and validates
        // through setPop3Backlog(int).
        setPop3Backlog(Toolkit.atoi(backlog, this.pop3Backlog));
        return;
    }

    /**
     * バックログ （POP3）を返します
     * 
     * @return バックログ
     */
    public final int getPop3Backlog() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3Backlog", "get", permLevel);
            return serverInfo.getPop3Backlog();
        } else {
            return this.pop3Backlog;
        }
    }

    /**
     * バックログ （HTTP）を設定します
     * 
     * @param backlog バックログ
     */
    public final void setHttpBacklog(int backlog) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpBacklog", "set", permLevel);
            serverInfo.setHttpBacklog(backlog);
        } else {
            // HTTP backlog must be greater than zero. Rejected values keep the previous setting,
            // initially 200.
            if(backlog > 0) {
                this.httpBacklog = backlog;
            }
        }
        return;
    }

    /**
     * バックログ （HTTP）を設定します
     * 
     * @param backlog バックログ
     */
    public final void setHttpBacklog(String backlog) {
        // String form of the HTTP backlog, handed to the int overload after conversion.
        setHttpBacklog(Toolkit.atoi(backlog, this.httpBacklog));
        return;
    }

    /**
     * バックログ （HTTP）を返します
     * 
     * @return バックログ
     */
    public final int getHttpBacklog() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpBacklog", "get", permLevel);
            return serverInfo.getHttpBacklog();
        } else {
            return this.httpBacklog;
        }
    }

    /**
     * バックログ （ツール）を設定します
     * 
     * @param backlog バックログ
     */
    public final void setToolBacklog(int backlog) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolBacklog", "set", permLevel);
            serverInfo.setToolBacklog(backlog);
        } else {
            // The tool backlog starts at 100, lower than the 200 used by the mail and web
            // listeners. It follows the same greater-than-zero rule.
            if(backlog > 0) {
                this.toolBacklog = backlog;
            }
        }
        return;
    }

    /**
     * バックログ （ツール）を設定します
     * 
     * @param backlog バックログ
     */
    public final void setToolBacklog(String backlog) {
        // Converts the tool backlog text, falling back to the current value, and defers validation
        // to setToolBacklog(int).
        setToolBacklog(Toolkit.atoi(backlog, this.toolBacklog));
        return;
    }

    /**
     * バックログ （ツール）を返します
     * 
     * @return バックログ
     */
    public final int getToolBacklog() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolBacklog", "get", permLevel);
            return serverInfo.getToolBacklog();
        } else {
            return this.toolBacklog;
        }
    }

    /**
     * タイムアウト時間（SMTP）を設定します
     * 
     * @param sec タイムアウト時間
     */
    public final void setSmtpTimeout(int sec) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpTimeout", "set", permLevel);
            serverInfo.setSmtpTimeout(sec);
        } else {
            // Timeouts must be strictly positive. 0 and negatives are ignored, so this setter can
            // never produce a zero timeout. The SMTP default is 30.
            if(sec > 0) {
                this.smtpTimeout = sec;
            }
        }
        return;
    }

    /**
     * タイムアウト時間（SMTP）を設定します
     * 
     * @param sec タイムアウト時間
     */
    public final void setSmtpTimeout(String sec) {
        // String form of the SMTP timeout. The current value is the conversion default.
        setSmtpTimeout(Toolkit.atoi(sec, this.smtpTimeout));
        return;
    }

    /**
     * タイムアウト時間（SMTP）を返します
     * 
     * @return タイムアウト時間
     */
    public final int getSmtpTimeout() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpTimeout", "get", permLevel);
            return serverInfo.getSmtpTimeout();
        } else {
            return this.smtpTimeout;
        }
    }

    /**
     * タイムアウト時間（POP3）を設定します
     * 
     * @param sec タイムアウト時間
     */
    public final void setPop3Timeout(int sec) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3Timeout", "set", permLevel);
            serverInfo.setPop3Timeout(sec);
        } else {
            // POP3 timeout, accepted only when above zero. The previous value, initially 30,
            // remains otherwise.
            if(sec > 0) {
                this.pop3Timeout = sec;
            }
        }
        return;
    }

    /**
     * タイムアウト時間（POP3）を設定します
     * 
     * @param sec タイムアウト時間
     */
    public final void setPop3Timeout(String sec) {
        // Converts the POP3 timeout with the current value as the fallback, then validates through
        // the int overload.
        setPop3Timeout(Toolkit.atoi(sec, this.pop3Timeout));
        return;
    }

    /**
     * タイムアウト時間（POP3）を返します
     * 
     * @return タイムアウト時間
     */
    public final int getPop3Timeout() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3Timeout", "get", permLevel);
            return serverInfo.getPop3Timeout();
        } else {
            return this.pop3Timeout;
        }
    }

    /**
     * タイムアウト時間（HTTP）を設定します
     * 
     * @param sec タイムアウト時間
     */
    public final void setHttpTimeout(int sec) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpTimeout", "set", permLevel);
            serverInfo.setHttpTimeout(sec);
        } else {
            // HTTP connection timeout, with the same above-zero rule. It is separate from
            // httpSessionTimeout, which has its own setter and its own minute unit.
            if(sec > 0) {
                this.httpTimeout = sec;
            }
        }
        return;
    }

    /**
     * タイムアウト時間（HTTP）を設定します
     * 
     * @param sec タイムアウト時間
     */
    public final void setHttpTimeout(String sec) {
        // String form of the HTTP timeout, delegated to setHttpTimeout(int) after conversion.
        setHttpTimeout(Toolkit.atoi(sec, this.httpTimeout));
        return;
    }

    /**
     * タイムアウト時間（HTTP）を返します
     * 
     * @return タイムアウト時間
     */
    public final int getHttpTimeout() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpTimeout", "get", permLevel);
            return serverInfo.getHttpTimeout();
        } else {
            return this.httpTimeout;
        }
    }

    /**
     * タイムアウト時間（ツール）を設定します
     * 
     * @param sec タイムアウト時間
     */
    public final void setToolTimeout(int sec) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolTimeout", "set", permLevel);
            serverInfo.setToolTimeout(sec);
        } else {
            // Tool timeout, accepted only when positive. Its initial value is 30, matching the
            // other listeners.
            if(sec > 0) {
                this.toolTimeout = sec;
            }
        }
        return;
    }

    /**
     * タイムアウト時間（ツール）を設定します
     * 
     * @param sec タイムアウト時間
     */
    public final void setToolTimeout(String sec) {
        // Converts the tool timeout text with the current value as the default and forwards to the
        // int overload.
        setToolTimeout(Toolkit.atoi(sec, this.toolTimeout));
        return;
    }

    /**
     * タイムアウト時間（ツール）を返します
     * 
     * @return タイムアウト時間
     */
    public final int getToolTimeout() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolTimeout", "get", permLevel);
            return serverInfo.getToolTimeout();
        } else {
            return this.toolTimeout;
        }
    }

    /**
     * CGIタイムアウト時間を設定します
     * 
     * @param sec CGIタイムアウト時間
     */
    public final void setCGITimeout(int sec) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ScgiTimeout", "set", permLevel);
            serverInfo.setCGITimeout(sec);
        } else {
            // The CGI timeout starts at 60, twice the listener timeouts. A non-positive value
            // leaves it unchanged.
            if(sec > 0) {
                this.cgiTimeout = sec;
            }
        }
        return;
    }

    /**
     * CGIタイムアウト時間を設定します
     * 
     * @param sec CGIタイムアウト時間
     */
    public final void setCGITimeout(String sec) {
        // String form of the CGI timeout. Conversion falls back to the current value before the
        // positivity check runs.
        setCGITimeout(Toolkit.atoi(sec, this.cgiTimeout));
        return;
    }

    /**
     * CGIタイムアウト時間を返します
     * 
     * @return CGIタイムアウト時間
     */
    public final int getCGITimeout() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ScgiTimeout", "get", permLevel);
            return serverInfo.getCGITimeout();
        } else {
            return this.cgiTimeout;
        }
    }

    /**
     * 最大プール数を設定します
     * 
     * @param count 最大プール数
     */
    public void setMaxPoolCount(int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxPoolCount", "set", permLevel);
            serverInfo.setMaxPoolCount(count);
        } else {
            // Only positive counts are stored. The maximum is validated on its own, so nothing
            // here keeps it at or above minPoolCount. For example, setMinPoolCount(30) succeeds
            // while the maximum is still 20.
            if (count > 0) {
                this.maxPoolCount = count;
            }
        }
        return;
    }

    /**
     * 最大プール数を設定します
     * 
     * @param count 最大プール数
     */
    public final void setMaxPoolCount(String count) {
        setMaxPoolCount(Toolkit.atoi(count, 100));
        return;
    }

    /**
     * 最大プール数を返します
     * 
     * @return 最大プール数
     */
    public int getMaxPoolCount() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxPoolCount", "get", permLevel);
            return serverInfo.getMaxPoolCount();
        } else {
            return this.maxPoolCount;
        }
    }

    /**
     * 最少プール数を設定します
     * 
     * @param count 最少プール数
     */
    public void setMinPoolCount(int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SminPoolCount", "set", permLevel);
            serverInfo.setMinPoolCount(count);
        } else {
            // Minimum pool count, positive only. Like the maximum, it is checked in isolation, so
            // the pair can end up with the minimum above the maximum.
            if (count > 0) {
                this.minPoolCount = count;
            }
        }
        return;
    }

    /**
     * 最少プール数を設定します
     * 
     * @param count 最少プール数
     */
    public final void setMinPoolCount(String count) {
        setMinPoolCount(Toolkit.atoi(count, 100));
        return;
    }

    /**
     * 最少プール数を返します
     * 
     * @return 最少プール数
     */
    public int getMinPoolCount() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SminPoolCount", "get", permLevel);
            return serverInfo.getMinPoolCount();
        } else {
            return this.minPoolCount;
        }
    }

    /**
     * ライフタイムを設定します
     * 
     * @param min ライフタイム
     */
    public final void setLifeTime(int min) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlifeTime", "set", permLevel);
            serverInfo.setLifeTime(min);
        } else {
            // The lifetime must be positive. Its unit is not fixed by this code beyond the
            // parameter name. The initial value is 5.
            if (min > 0) {
                this.lifeTime = min;
            }
        }
        return;
    }

    /**
     * ライフタイムを設定します
     * 
     * @param min ライフタイム
     */
    public final void setLifeTime(String min) {
        // String form of the lifetime. It is converted with the current value as the fallback and
        // validated by setLifeTime(int).
        setLifeTime(Toolkit.atoi(min, this.lifeTime));
        return;
    }

    /**
     * ライフタイムを返します
     * 
     * @return ライフタイム
     */
    public final int getLifeTime() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlifeTime", "get", permLevel);
            return serverInfo.getLifeTime();
        } else {
            return this.lifeTime;
        }
    }

    /**
     * SMTPSサーバーを有効にします
     * 
     * @param b true: 有効 false: 無効
     */
    public final void setSmtpsServerEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpsServerEnabled", "set", permLevel);
            serverInfo.setSmtpsServerEnabled(b);
        } else {
            // Stores the SMTPS on/off flag with no cross-check against smtpsPort or the key store
            // settings.
            this.isSmtpsServerEnabled = b;
        }
        return;
    }

    /**
     * SMTPSサーバーを有効にします
     * 
     * @param s true: 有効 false: 無効
     */
    public final void setSmtpsServerEnabled(String s) {
        // A text value enables SMTPS only if it reads "true" in any case. Anything else, including
        // null, disables it.
        setSmtpsServerEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * SMTPSが有効か判定します
     * 
     * @return SMTPSが有効か
     */
    public final boolean isSmtpsServerEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpsServerEnabled", "is", permLevel);
            return serverInfo.isSmtpsServerEnabled();
        } else {
            return this.isSmtpsServerEnabled;
        }
    }

    /**
     * SUBMISSIONサーバーを有効にします
     * 
     * @param b true: 有効 false: 無効
     */
    public final void setSubmissionServerEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsubmissionServerEnabled", "set", permLevel);
            serverInfo.setSubmissionServerEnabled(b);
        } else {
            // Records whether the submission listener should run. The flag is independent of
            // isSubmissionOverSSL, which is held separately.
            this.isSubmissionServerEnabled = b;
        }
        return;
    }

    /**
     * サブミッションサーバーを有効にします
     * 
     * @param s true: 有効 false: 無効
     */
    public final void setSubmissionServerEnabled(String s) {
        // Converts text to a boolean with Boolean.valueOf, so only a case-insensitive "true" turns
        // submission on.
        setSubmissionServerEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * サブミッションが有効か判定します
     * 
     * @return サブミッション接続を受け付けるか
     */
    public final boolean isSubmissionServerEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsubmissionServerEnabled", "is", permLevel);
            return serverInfo.isSubmissionServerEnabled();
        } else {
            return this.isSubmissionServerEnabled;
        }
    }

    /**
     * HTTPサーバーを有効にします
     * 
     * @param b true: 有効 false: 無効
     */
    public final void setHttpServerEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpServerEnabled", "set", permLevel);
            serverInfo.setHttpServerEnabled(b);
        } else {
            // HTTP listener flag, stored without validation. The default is false, so the web
            // listener stays off until this is set.
            this.isHttpServerEnabled = b;
        }
        return;
    }

    /**
     * HTTPサーバーを有効にします
     * 
     * @param s true: 有効 false: 無効
     */
    public final void setHttpServerEnabled(String s) {
        // String form of the HTTP flag. Null and any text other than "true" in some case give
        // false.
        setHttpServerEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * HTTPが有効か判定します
     * 
     * @return HTTP接続を受け付けるか
     */
    public final boolean isHttpServerEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpServerEnabled", "is", permLevel);
            return serverInfo.isHttpServerEnabled();
        } else {
            return this.isHttpServerEnabled;
        }
    }

    /**
     * HTTPSサーバーを有効にします
     * 
     * @param b true: 有効 false: 無効
     */
    public final void setHttpsServerEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpsServerEnabled", "set", permLevel);
            serverInfo.setHttpsServerEnabled(b);
        } else {
            // HTTPS listener flag, stored as given and independent of the plain HTTP flag.
            this.isHttpsServerEnabled = b;
        }
        return;
    }

    /**
     * HTTPSサーバーを有効にします
     * 
     * @param s true: 有効 false: 無効
     */
    public final void setHttpsServerEnabled(String s) {
        // Converts the HTTPS switch text. For example, "TRUE" enables it and "1" disables it.
        setHttpsServerEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * HTTPSが有効か判定します
     * 
     * @return HTTPS接続を受け付けるか
     */
    public final boolean isHttpsServerEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpsServerEnabled", "is", permLevel);
            return serverInfo.isHttpsServerEnabled();
        } else {
            return this.isHttpsServerEnabled;
        }
    }

    /**
     * SUBMISSION接続要求 待受ポートへの接続をSSLとして処理します
     * 
     * @param b true: 有効 false: 無効
     */
    public final void setSubmissionOverSSL(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsubmissionOverSSL", "set", permLevel);
            serverInfo.setSubmissionOverSSL(b);
        } else {
            // Marks the submission port as SSL-wrapped. It is stored separately from the enable
            // flag, so both must be set for an SSL submission listener to be described.
            this.isSubmissionOverSSL = b;
        }
        return;
    }

    /**
     * SUBMISSION接続要求 待受ポートへの接続をSSLとして処理します
     * 
     * @param s true: 有効 false: 無効
     */
    public final void setSubmissionOverSSL(String s) {
        // String form of the submission-over-SSL flag, using Boolean.valueOf semantics.
        setSubmissionOverSSL(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * SUBMISSION接続要求か判定します
     * 
     * @return true SUBMISSION接続要求
     * false SUBMISSION接続要求でない
     */
    public final boolean isSubmissionOverSSL() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsubmissionOverSSL", "is", permLevel);
            return serverInfo.isSubmissionOverSSL();
        } else {
            return this.isSubmissionOverSSL;
        }
    }

    /**
     * POP3S接続要求 待受ポートへの接続をPOP3Sとして処理します
     * 
     * @param b true: 有効 false: 無効
     */
    public final void setPop3OverSSL(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3OverSSL", "set", permLevel);
            serverInfo.setPop3OverSSL(b);
        } else {
            // Marks POP3 connections as SSL-wrapped. No check ties this to pop3sPort or to the key
            // store being set.
            this.isPop3OverSSL = b;
        }
        return;
    }

    /**
     * POP3S接続要求 待受ポートへの接続をPOP3Sとして処理します
     * 
     * @param s true: 有効 false: 無効
     */
    public final void setPop3OverSSL(String s) {
        // Only a case-insensitive "true" sets POP3-over-SSL. Other text clears it.
        setPop3OverSSL(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * POP3S接続要求か判定します
     * 
     * @return true POP3S接続要求
     * false POP3S接続要求でない
     */
    public final boolean isPop3OverSSL() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3OverSSL", "is", permLevel);
            return serverInfo.isPop3OverSSL();
        } else {
            return this.isPop3OverSSL;
        }
    }

    /**
     * ツールOverSSL接続要求 
     * 待受ポートへの接続をツールOverSSLとして処理します
     * 
     * @param b true: 有効 false: 無効
     */
    public final void setToolOverSSL(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolOverSSL", "set", permLevel);
            serverInfo.setToolOverSSL(b);
        } else {
            // Marks the tool connection as SSL-wrapped. toolsPort holds the port intended for that
            // mode.
            this.isToolOverSSL = b;
        }
        return;
    }

    /**
     * ツールOverSSL接続要求 
     * 待受ポートへの接続をツールOverSSLとして処理します
     * 
     * @param s true: 有効 false: 無効
     */
    public final void setToolOverSSL(String s) {
        // String form of the tool-over-SSL flag, converted with Boolean.valueOf.
        setToolOverSSL(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * ツールOverSSL接続要求か判定します
     * 
     * @return true ツールOverSSL接続要求
     * false ツールOverSSL接続要求でない
     */
    public final boolean isToolOverSSL() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolOverSSL", "is", permLevel);
            return serverInfo.isToolOverSSL();
        } else {
            return this.isToolOverSSL;
        }
    }

    /**
     * STARTTLSコマンドを許可します
     * 
     * @param b true: 許可 false: 拒否
     */
    public final void setSTARTTLSEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SstarttlsEnabled", "set", permLevel);
            serverInfo.setSTARTTLSEnabled(b);
        } else {
            // Allows or forbids STARTTLS. It is kept apart from isSTLSEnabled, so the two commands
            // are switched separately.
            this.isSTARTTLSEnabled = b;
        }
        return;
    }

    /**
     * STARTTLSコマンドを許可します
     * 
     * @param s true: 許可 false: 拒否
     */
    public void setSTARTTLSEnabled(String s) {
        // Text form of the STARTTLS switch. Null gives false rather than keeping the current
        // value.
        setSTARTTLSEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * STARTTLSコマンドが許可されているか判定します
     * 
     * @return 暗号化を許可するか
     */
    public boolean isSTARTTLSEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SstarttlsEnabled", "is", permLevel);
            return serverInfo.isSTARTTLSEnabled();
        } else {
            return this.isSTARTTLSEnabled;
        }
    }

    /**
     * TLS関連のコマンドを許可します
     * 
     * @param b true: 許可 false: 拒否
     */
    public final void setSTLSEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SstlsEnabled", "set", permLevel);
            serverInfo.setSTLSEnabled(b);
        } else {
            // Stores the TLS-command permission flag on its own. Enabling it does not change the
            // STARTTLS flag.
            this.isSTLSEnabled = b;
        }
        return;
    }

    /**
     * TLS関連のコマンドを許可します
     * 
     * @param s true: 許可 false: 拒否
     */
    public void setSTLSEnabled(String s) {
        // Converts the text with Boolean.valueOf before delegating, so an empty string disables
        // the option.
        setSTLSEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * TLS関連のコマンドが許可されているか判定します
     * 
     * @return 暗号化を許可するか
     */
    public boolean isSTLSEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SstlsEnabled", "is", permLevel);
            return serverInfo.isSTLSEnabled();
        } else {
            return this.isSTLSEnabled;
        }
    }

    /**
     * キーストアーファイルを設定します
     * 
     * @param filename キーストアーファイル名
     */
    public void setKeyStore(String filename) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SkeyStore", "set", permLevel);
            serverInfo.setKeyStore(filename);
        } else {
            // Null is ignored but an empty name is kept. The path is not checked for existence or
            // readability when it is stored.
            if(filename != null) {
                this.keyStore = filename;
            }
        }
        return;
    }

    /**
     * キーストアーファイルを返します
     * 
     * @return キーストアーファイル名
     */
    public String getKeyStore() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SkeyStore", "get", permLevel);
            return serverInfo.getKeyStore();
        } else {
            return this.keyStore;
        }
    }

    /**
     * キーストアーパスワードを設定します
     * 
     * @param password キーストアーパスワード
     */
    public void setKeyStorePassword(String password) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SkeyStorePassword", "set", permLevel);
            serverInfo.setKeyStorePassword(password);
        } else {
            // The password is kept as a plain String. Null is ignored, and an empty string is
            // accepted and replaces the previous password.
            if(password != null) {
                this.keyStorePassword = password;
            }
        }
        return;
    }

    /**
     * キーストアーパスワードを返します
     * 
     * @return キーストアーパスワード
     */
    public String getKeyStorePassword() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SkeyStorePassword", "get", permLevel);
            return serverInfo.getKeyStorePassword();
        } else {
            return this.keyStorePassword;
        }
    }

    /**
     * トラストストアーファイルを設定します
     * 
     * @param filename キーストアーファイル名
     */
    public void setTrustStore(String filename) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StrustStore", "set", permLevel);
            serverInfo.setTrustStore(filename);
        } else {
            // Same null-only filter as the key store. The file name is stored as given without
            // resolving it against the data directory.
            if(filename != null) {
                this.trustStore = filename;
            }
        }
        return;
    }

    /**
     * トラストストアーファイルを返します
     * 
     * @return キーストアーファイル名
     */
    public String getTrustStore() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StrustStore", "get", permLevel);
            return serverInfo.getTrustStore();
        } else {
            return this.trustStore;
        }
    }

    /**
     * トラストストアーパスワードを設定します
     * 
     * @param password キーストアーパスワード
     */
    public void setTrustStorePassword(String password) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StrustStorePassword", "set", permLevel);
            serverInfo.setTrustStorePassword(password);
        } else {
            // Trust store password, stored when non-null. An empty string is a valid stored value.
            if(password != null) {
                this.trustStorePassword = password;
            }
        }
        return;
    }

    /**
     * トラストストアーパスワードを返します
     * 
     * @return キーストアーパスワード
     */
    public String getTrustStorePassword() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StrustStorePassword", "get", permLevel);
            return serverInfo.getTrustStorePassword();
        } else {
            return this.trustStorePassword;
        }
    }

    /**
     * 最大キープアライブ回数を設定します
     * 
     * @param count 最大キープアライブ回数
     */
    public final void setMaxKeepAliveCount(int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxKeepAliveCount", "set", permLevel);
            serverInfo.setMaxKeepAliveCount(count);
        } else {
            // The keep-alive count must be positive. 0 is ignored rather than taken to mean
            // unlimited, and the default is 32.
            if(count > 0) {
                this.maxKeepAliveCount = count;
            }
        }
        return;
    }

    /**
     * 最大キープアライブ回数を設定します
     * 
     * @param count 最大キープアライブ回数
     */
    public final void setMaxKeepAliveCount(String count) {
        // String form of the keep-alive limit. The current value is the conversion fallback.
        setMaxKeepAliveCount(Toolkit.atoi(count, this.maxKeepAliveCount));
        return;
    }

    /**
     * 最大キープアライブ回数を返します
     * 
     * @return 最大キープアライブ回数
     */
    public final int getMaxKeepAliveCount() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxKeepAliveCount", "get", permLevel);
            return serverInfo.getMaxKeepAliveCount();
        } else {
            return this.maxKeepAliveCount;
        }
    }

    /**
     * HTTPリクエストのセッション タイムアウト時間を設定します
     * 
     * @param min セッション タイムアウト時間(min)
     */
    public final void setHttpSessionTimeout(int min) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpSessionTimeout", "set", permLevel);
            serverInfo.setHttpSessionTimeout(min);
        } else {
            // Session timeout in minutes, per the field's documentation. Only values above zero
            // are stored, and the default is 30.
            if(min > 0) {
                this.httpSessionTimeout = min;
            }
        }
        return;
    }

    /**
     * HTTPリクエストのセッション タイムアウト時間を設定します
     * 
     * @param min セッション タイムアウト時間
     */
    public final void setHttpSessionTimeout(String min) {
        // Converts the session timeout text with the current value as the fallback and checks it
        // through the int overload.
        setHttpSessionTimeout(Toolkit.atoi(min, this.httpSessionTimeout));
        return;
    }

    /**
     * HTTPリクエストのセッション タイムアウト時間を返します
     * 
     * @return セッション タイムアウト時間
     */
    public final int getHttpSessionTimeout() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpSessionTimeout", "get", permLevel);
            return serverInfo.getHttpSessionTimeout();
        } else {
            return this.httpSessionTimeout;
        }
    }

    /**
     * TCPコネクションバッファサイズを設定します
     * 
     * @param size TCPコネクション バッファサイズ(K)
     */
    public final void setHttpBufferSize(String size) {
        // This property has only a String setter, so parsing and range checking both happen here
        // rather than in an int overload.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpBufferSize", "set", permLevel);
            serverInfo.setHttpBufferSize(size);
        } else {
            // Toolkit.atoi gets -1 as its default, and the 1–9999 check rejects -1, so that
            // fallback is never stored. For example, "32" stores 32, while "0" and "10000" leave
            // the previous value, initially 16 (K).
            int s = Toolkit.atoi(size, -1);
            if(s > 0 && s <= 9999) {
                this.httpBufferSize = s;
            }
        }
        return;
    }

    /**
     * TCPコネクションバッファサイズを返します
     * 
     * @return TCPコネクション バッファサイズ(K)
     */
    public final int getHttpBufferSize() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpBufferSize", "get", permLevel);
            return serverInfo.getHttpBufferSize();
        } else {
            return this.httpBufferSize;
        }
    }

    /**
     * 再送回数を設定します
     * 
     * @param time 再送回数
     */
    public final void setMaxRetryTime(int time) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxRetryTime", "set", permLevel);
            serverInfo.setMaxRetryTime(time);
        } else {
            // Zero retries is allowed (time >= 0), unlike most counts in this class. Only negative
            // values are ignored.
            if(time >= 0) {
                this.maxRetryTime = time;
            }
        }
        return;
    }

    /**
     * 再送回数を設定します
     * 
     * @param time 再送回数
     */
    public final void setMaxRetryTime(String time) {
        // String form of the retry count, converted with the current value as the default.
        setMaxRetryTime(Toolkit.atoi(time, this.maxRetryTime));
        return;
    }

    /**
     * 再送回数を返します
     * 
     * @return 再送回数
     */
    public final int getMaxRetryTime() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxRetryTime", "get", permLevel);
            return serverInfo.getMaxRetryTime();
        } else {
            return this.maxRetryTime;
        }
    }

    /**
     * 最大コピー数を設定します
     * 
     * @param count 最大コピー数
     */
    public final void setMaxCopyCount(int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxCopyCount", "set", permLevel);
            serverInfo.setMaxCopyCount(count);
        } else {
            // Zero copies is accepted. Only negative counts are rejected, and the initial value is
            // 10.
            if(count >= 0) {
                this.maxCopyCount = count;
            }
        }
        return;
    }

    /**
     * 最大コピー数を設定します
     * 
     * @param count 最大コピー数
     */
    public final void setMaxCopyCount(String count) {
        // Converts the copy limit text with the current value as fallback and delegates to
        // setMaxCopyCount(int).
        setMaxCopyCount(Toolkit.atoi(count, this.maxCopyCount));
        return;
    }

    /**
     * 最大コピー数を返します
     * 
     * @return 最大コピー数
     */
    public final int getMaxCopyCount() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxCopyCount", "get", permLevel);
            return serverInfo.getMaxCopyCount();
        } else {
            return this.maxCopyCount;
        }
    }

    /**
     * 一度にPOP3から取得する最大メールの数を設定します
     * 
     * @param count 最大メール取得数
     */
    public final void setMaxFetchCount(int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxFetchCount", "set", permLevel);
            serverInfo.setMaxFetchCount(count);
        } else {
            // Per the setter's documentation this is the number of messages taken from POP3 at
            // once. 0 is accepted, and only negatives are dropped.
            if(count >= 0) {
                this.maxFetchCount = count;
            }
        }
        return;
    }

    /**
     * 一度にPOP3から取得する最大メールの数を設定します
     * 
     * @param count 最大メール取得数
     */
    public final void setMaxFetchCount(String count) {
        // String form of the fetch limit. The int overload applies the non-negative check.
        setMaxFetchCount(Toolkit.atoi(count, this.maxFetchCount));
        return;
    }

    /**
     * 一度にPOP3から取得する最大メールの数を返します
     * 
     * @return 最大メール取得数
     */
    public final int getMaxFetchCount() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxFetchCount", "get", permLevel);
            return serverInfo.getMaxFetchCount();
        } else {
            return this.maxFetchCount;
        }
    }

    /**
     * 最大メールサイズを設定します
     * 
     * @param size 最大メールサイズ(MB)
     */
    public final void setMaxSize(int size) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxSize", "set", permLevel);
            serverInfo.setMaxSize(size);
        } else {
            // Maximum message size in MB. It must be at least 1, and the default is 10.
            if(size > 0) {
                this.maxSize = size;
            }
        }
        return;
    }

    /**
     * 最大メールサイズを設定します
     * 
     * @param size 最大メールサイズ(MB)
     */
    public final void setMaxSize(String size) {
        // Converts the size text with the current limit as fallback. The MB unit is unchanged by
        // the conversion.
        setMaxSize(Toolkit.atoi(size, this.maxSize));
        return;
    }

    /**
     * 最大メールサイズを返します
     * 
     * @return 最大メールサイズ(MB)
     */
    public final int getMaxSize() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxSize", "get", permLevel);
            return serverInfo.getMaxSize();
        } else {
            return this.maxSize;
        }
    }

    /**
     * 最大転送数を設定します
     * 
     * @param count 最大転送数
     */
    public final void setMaxHop(int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxHop", "set", permLevel);
            serverInfo.setMaxHop(count);
        } else {
            // The hop limit must be positive, with a default of 25. 0 is rejected.
            if(count > 0) {
                this.maxHop = count;
            }
        }
        return;
    }

    /**
     * 最大転送数を設定します
     * 
     * @param count 最大転送数
     */
    public final void setMaxHop(String count) {
        // String form of the hop limit, delegated to setMaxHop(int) after conversion.
        setMaxHop(Toolkit.atoi(count, this.maxHop));
        return;
    }

    /**
     * 最大転送数を返します
     * 
     * @return 最大転送数
     */
    public final int getMaxHop() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxHop", "get", permLevel);
            return serverInfo.getMaxHop();
        } else {
            return this.maxHop;
        }
    }

    /**
     * リアルタイム同期を有効にします
     * 
     * @param b true: リアルタイム同期
     * false: 定期同期
     */
    public final void setRealtime(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Srealtime", "set", permLevel);
            serverInfo.setRealtime(b);
        } else {
            // true selects real-time synchronisation and false selects periodic synchronisation at
            // the interval below. The flag is stored without validation.
            this.isRealtime = b;
        }
        return;
    }

    /**
     * リアルタイム同期を有効にします
     * 
     * @param s true: リアルタイム同期
     * false: 定期同期
     */
    public final void setRealtime(String s) {
        // Only a case-insensitive "true" selects real-time mode. Other text selects periodic mode.
        setRealtime(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * リアルタイム同期か判定します
     * 
     * @return リアルタイム同期か
     */
    public final boolean isRealtime() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Srealtime", "is", permLevel);
            return serverInfo.isRealtime();
        } else {
            return this.isRealtime;
        }
    }

    /**
     * 更新間隔を設定します
     * 
     * @param min 更新間隔
     */
    public final void setInterval(int min) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Sinterval", "set", permLevel);
            serverInfo.setInterval(min);
        } else {
            // The interval must be positive and is documented in minutes. The default is 30.
            if(min > 0) {
                this.interval = min;
            }
        }
        return;
    }

    /**
     * 更新間隔を設定します
     * 
     * @param min 更新間隔
     */
    public final void setInterval(String min) {
        // String form of the update interval, converted with the current value as fallback.
        setInterval(Toolkit.atoi(min, this.interval));
        return;
    }

    /**
     * 更新間隔を返します
     * 
     * @return 更新間隔(min)
     */
    public final int getInterval() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Sinterval", "get", permLevel);
            return serverInfo.getInterval();
        } else {
            return this.interval;
        }
    }

    /**
     * タームNSを設定します
     * 
     * @param ip IPアドレス
     */
    public final void setPrimaryNS(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SprimaryNS", "set", permLevel);
            serverInfo.setPrimaryNS(ip);
        } else {
            // Only addresses that IPAddress.isValid accepts are stored. Unlike the secondary
            // server, this setter has no separate allowance for an empty string.
            if(IPAddress.isValid(ip)) {
                this.primaryNS = ip;
            }
        }
        return;
    }

    /**
     * タームNSを返します
     * 
     * @return IPアドレス
     */
    public final String getPrimaryNS() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SprimaryNS", "get", permLevel);
            return serverInfo.getPrimaryNS();
        } else {
            return this.primaryNS;
        }
    }

    /**
     * セカンドNSを設定します
     * 
     * @param ip IPアドレス
     */
    public final void setSecondlyNS(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsecondlyNS", "set", permLevel);
            serverInfo.setSecondlyNS(ip);
        } else {
            // An exact empty string is accepted so the secondary server can be cleared. Any other
            // value, including " ", must pass IPAddress.isValid. Null skips the empty-string
            // branch and is stored only if isValid accepts it.
            if((ip != null && ip.equals("")) || IPAddress.isValid(ip)) {
                this.secondlyNS = ip;
            }
        }
        return;
    }

    /**
     * セカンドNSを返します
     * 
     * @return IPアドレス
     */
    public final String getSecondlyNS() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsecondlyNS", "get", permLevel);
            return serverInfo.getSecondlyNS();
        } else {
            return this.secondlyNS;
        }
    }

    /**
     * 管理者メールアドレスを設定します
     * 
     * @param address 管理者メールアドレス
     */
    public final void setAdminMailAddr(String address) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SadminMailAddr", "set", permLevel);
            serverInfo.setAdminMailAddr(address);
        } else {
            // The address is stored only if MailAddress.isValid accepts it. Otherwise the previous
            // address, initially empty, stays.
            if(MailAddress.isValid(address)) {
                this.adminMailAddr = address;
            }
        }
        return;
    }

    /**
     * 管理者メールアドレスを返します
     * 
     * @return 管理者メールアドレス
     */
    public final String getAdminMailAddr() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SadminMailAddr", "get", permLevel);
            return serverInfo.getAdminMailAddr();
        } else {
            return this.adminMailAddr;
        }
    }

    /**
     * 管理者サイトURLを設定します
     * 
     * @param url 管理者サイトURL
     */
    public void setHomeURL(String url) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShomeURL", "set", permLevel);
            serverInfo.setHomeURL(url);
        } else {
            // Only null is filtered. The URL's form is not checked.
            if(url != null ) {
                this.homeURL = url;
            }
        }
        return;
    }

    /**
     * 管理者サイトURLを返します
     * 
     * @return 管理者サイトURL
     */
    public String getHomeURL() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShomeURL", "get", permLevel);
            return serverInfo.getHomeURL();
        } else {
            return this.homeURL;
        }
    }

    /**
     * POP3リクエストのリスト整列順序を設定します
     * 
     * @param order POP3リクエストのリスト整列順序
     */
    public void setPop3ListOrder(String order) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3ListOrder", "set", permLevel);
            serverInfo.setPop3ListOrder(order);
        } else {
            // The order is stored only when Order.ASC or Order.DESC reports it equal. The initial
            // value comes from Order.ASC.toString(), so the field always holds a String form of an
            // Order constant.
            if(order != null && (Order.ASC.equals(order)
                    || Order.DESC.equals(order))) {
                this.pop3ListOrder = order;
            }
        }
        return;
    }

    /**
     * POP3リクエストのリスト整列順序を返します
     * 
     * @return POP3リクエストのリスト整列順序
     */
    public final String getPop3ListOrder() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3ListOrder", "get", permLevel);
            return serverInfo.getPop3ListOrder();
        } else {
            return this.pop3ListOrder;
        }
    }

    /**
     * ユーザ情報の絞込指定を設定します
     * 
     * @param c ユーザ情報の絞込指定
     */
    public void setUserFilterChar(String c) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SuserFilterChar", "set", permLevel);
            serverInfo.setUserFilterChar(c);
        } else {
            // Any non-null string is accepted as the filter. The initial value is "ALL", and null
            // leaves the current filter unchanged.
            if(c != null) {
                this.userFilterChar = c;
            }
        }
        return;
    }

    /**
     * ユーザ情報の絞込指定を返します
     * 
     * @return ユーザ情報の絞込指定
     */
    public String getUserFilterChar() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SuserFilterChar", "get", permLevel);
            return serverInfo.getUserFilterChar();
        } else {
            return this.userFilterChar;
        }
    }

    /**
     * メーリングリストの絞込指定を設定します
     * 
     * @param c メーリングリストの絞込指定
     */
    public void setListFilterChar(String c) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlistFilterChar", "set", permLevel);
            serverInfo.setListFilterChar(c);
        } else {
            // Same rule as the user filter: null is ignored, and any other string, including
            // empty, replaces the current value.
            if(c != null) {
                this.listFilterChar = c;
            }
        }
        return;
    }

    /**
     * メーリングリストの絞込指定を返します
     * 
     * @return メーリングリストの絞込指定
     */
    public String getListFilterChar() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlistFilterChar", "get", permLevel);
            return serverInfo.getListFilterChar();
        } else {
            return this.listFilterChar;
        }
    }

    /**
     * アカウントフォルダを制限する文字を設定します
     * 
     * @param c アカウントフォルダを制限する文字
     */
    public void setFolderFilterChar(String c) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SfolderFilterChar", "set", permLevel);
            serverInfo.setFolderFilterChar(c);
        } else {
            // Folder filter, stored when non-null. It starts as "ALL" like the other two filters.
            if(c != null) {
                this.folderFilterChar = c;
            }
        }
        return;
    }

    /**
     * アカウントフォルダを制限する文字を返します
     * 
     * @return アカウントフォルダを制限する文字
     */
    public String getFolderFilterChar() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SfolderFilterChar", "get", permLevel);
            return serverInfo.getFolderFilterChar();
        } else {
            return this.folderFilterChar;
        }
    }

    /**
     * データ保存ディレクトリを設定します
     * 
     * @param path データ保存ディレクトリ
     * @return true:設定成功 false:設定失敗
     */
    public final boolean setDataDirectory(String path) {
        // In view mode the wrapped instance does all of the work, and its boolean result is
        // returned directly.
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdataDirectory", "set", permLevel);
            return serverInfo.setDataDirectory(path);
        } else {
            if(path == null) {
                // nullなら何もせずにfalseを返す
                return false;
            }
            // An existing path is accepted as it is. Only exists() is tested, so the path may name
            // a regular file rather than a directory.
            File dir = new File(path);
            // ディレクトリが無ければ作成する
            if(!dir.exists()) {
                // ディレクトリ作成に失敗したらfalseを返す
                if(Toolkit.mkdirs(dir) == false) {
                    return false;
                }
            }
            // The static fields are changed from here on, so every ServerInfo switches to the new
            // tree at once. The early returns above leave all directory fields untouched.
            dataDir = dir;
            // The absolute path is used so a relative input such as "data" is resolved against the
            // working directory. The separator is appended only when missing, so "/srv/data" and
            // "/srv/data/" both give "/srv/data/user".
            path = dataDir.getAbsolutePath();
            if (!path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            mailDir = new File(path + "user");
            queueDir = new File(path + "queue");
            // The schedule folder sits under queue, so its path is built from queueDir in the same
            // way, for example "/srv/data/queue/" + "schedule".
            String queuePath = queueDir.getAbsolutePath();
            if (!queuePath.endsWith(File.separator)) {
                queuePath = queuePath + File.separator;
            }
            schDir = new File(queuePath + "schedule");
            listDir = new File(path + "list");
            logDir = new File(path + "log");
            docsDir = new File(path + "htdocs");
            errsDir = new File(path + "hterrs");
            pluginDir = new File(path + "plugin");
            // ディレクトリの作成
            Toolkit.mkdirs(mailDir);
            // The results of these Toolkit.mkdirs calls are not inspected, so a true return only
            // vouches for the base directory.
            Toolkit.mkdirs(queueDir);
            Toolkit.mkdirs(schDir);
            Toolkit.mkdirs(listDir);
            Toolkit.mkdirs(logDir);
            Toolkit.mkdirs(docsDir);
            Toolkit.mkdirs(errsDir);
            Toolkit.mkdirs(pluginDir);
        }
        // Only the direct branch reaches this point. It returns true once the base directory
        // existed or was created and every static path has been rebuilt.
        return true;
    }

    /**
     * データ保存ディレクトリを返します
     * 
     * @return データ保存ディレクトリ
     */
    public final File getDataDirectory() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdataDirectory", "get", permLevel);
            return serverInfo.getDataDirectory();
        } else {
            // Returns the static base directory that setDataDirectory last accepted, or
            // Kirium.getHomeDir() from class initialisation.
            return dataDir;
        }
    }

    /**
     * 指定されたドメイン、アカウント用のユーザー保存ディレクトリを返します 　
     * このとき各引数が null ならデフォルトのユーザーディレクトリを返します
     * 
     * @param domain ドメイン名
     * @param account アカウント名
     * @return ユーザー保存ディレクトリ
     */
    public final File getMailDirectory(String domain, String account) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmailDirectory", "get", permLevel);
            return serverInfo.getMailDirectory(domain, account);
        } else {
            // Domain and account are lower-cased, so "Example.COM" and "Bob" give
            // mailDir/example.com/bob. A null domain returns the user root even when an account is
            // supplied.
            if (domain != null) {
                StringBuilder buf = new StringBuilder(256);
                buf.append(mailDir);
                buf.append(File.separator);
                buf.append(domain.toLowerCase());
                buf.append(File.separator);
                // With a null account the built string ends in a separator. java.io.File drops
                // that trailing separator, so the result is the domain folder, such as
                // mailDir/example.com.
                if (account != null) {
                    buf.append(account.toLowerCase());
                }
                return new File(buf.toString());
            } else {
                return mailDir;
            }
        }
    }

    /**
     * 指定されたドメイン用のユーザー保存ディレクトリを返します
     * 　このとき引数が null ならデフォルトのユーザーディレクトリを返します
     * 
     * @param domain ドメイン名
     * @return ユーザー保存ディレクトリ
     */
    public final File getMailDirectory(String domain) {
        // Same as the two-argument form with no account. A null domain gives the user root.
        return getMailDirectory(domain, null);
    }


    /**
     * デフォルトのユーザー保存ディレクトリを返します
     * 
     * @return ユーザー保存ディレクトリ
     */
    public final File getMailDirectory() {
        // Both arguments are null, so the static user root is returned unchanged.
        return getMailDirectory(null, null);
    }

    /**
     * 待ち行列保存ディレクトリを返します 　
     * 
     * @return 待ち行列保存ディレクトリ
     */
    public final File getQueueDirectory() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SqueueDirectory", "get", permLevel);
            return serverInfo.getQueueDirectory();
        } else {
            // Returns the static queue directory, which setDataDirectory rebuilds together with
            // the schedule directory beneath it.
            return queueDir;
        }
    }

    /**
     * スケジュール保存ディレクトリを返します 　
     * 
     * @return スケジュール保存ディレクトリ
     */
    public final File getScheduleDirectory() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SscheduleDirectory", "get", permLevel);
            return serverInfo.getScheduleDirectory();
        } else {
            // The schedule directory always sits inside the current queue directory, since both
            // are rebuilt together in setDataDirectory.
            return schDir;
        }
    }

    /**
     * 指定されたドメイン、アカウント用のメーリングリスト保存ディレクトリを返します 　
     * このとき各引数が null ならデフォルトのメーリングリスト保存ディレクトリを返します
     * 
     * @param domain ドメイン名
     * @param account グループアカウント名
     * @return メーリングリスト保存ディレクトリ
     */
    public final File getListDirectory(String domain, String account) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlistDirectory", "get", permLevel);
            return serverInfo.getListDirectory(domain, account);
        } else {
            // Built like the mail path but rooted at listDir. For example, "Lists.Example" and
            // "Staff" give listDir/lists.example/staff.
            if (domain != null) {
                StringBuilder buf = new StringBuilder(256);
                buf.append(listDir);
                buf.append(File.separator);
                buf.append(domain.toLowerCase());
                buf.append(File.separator);
                // A null account yields the domain's list folder. The trailing separator appended
                // above is removed by java.io.File's normalisation.
                if (account != null) {
                    buf.append(account.toLowerCase());
                }
                return new File(buf.toString());
            } else {
                return listDir;
            }
        }
    }

    /**
     * 指定されたドメイン用のメーリングリスト保存ディレクトリを返します
     * 　このとき引数が nullならデフォルトのメーリングリスト保存ディレクトリを返します
     * 
     * @param domain ドメイン名
     * @return メーリングリスト保存ディレクトリ
     */
    public final File getListDirectory(String domain) {
        // Domain-only form. A null domain returns listDir itself.
        return getListDirectory(domain, null);
    }

    /**
     * デフォルトのメーリングリスト保存ディレクトリを返します
     * 
     * @return メーリングリスト保存ディレクトリ
     */
    public final File getListDirectory() {
        // Returns the list root through the two-argument method, so the permission check still
        // runs in view mode.
        return getListDirectory(null, null);
    }

    /**
     * ログ出力ディレクトリを返します 　
     * 
     * @return ログ出力ディレクトリ
     */
    public final File getLogDirectory() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlogDirectory", "get", permLevel);
            return serverInfo.getLogDirectory();
        } else {
            // Static log directory, shared by every instance and replaced when the data directory
            // changes.
            return logDir;
        }
    }

    /**
     * 指定されたドメイン、アカウント用のWWWホーム ディレクトリを返します 　
     * このとき各引数が null ならデフォルトのWWWホーム ディレクトリを返します
     * 
     * @param domain ドメイン名
     * @param account アカウント名
     * @return WWWホーム ディレクトリ
     */
    public final File getDocsDirectory(String domain, String account) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdocsDirectory", "get", permLevel);
            return serverInfo.getDocsDirectory(domain, account);
        } else {
            if (domain != null) {
                StringBuilder buf = new StringBuilder(256);
                buf.append(docsDir);
                buf.append(File.separator);
                buf.append(domain.toLowerCase());
                buf.append(File.separator);
                // Appending the lower-cased account selects a per-account document folder under
                // the domain.
                if (account != null) {
                    buf.append(account.toLowerCase());
                }
                return new File(buf.toString());
            } else {
                return docsDir;
            }
        }
    }

    /**
     * 指定されたドメイン用のWWWホーム ディレクトリを返します 
     * このとき引数が null ならデフォルトのWWWホーム ディレクトリを返します
     * 
     * @param domain ドメイン名
     * @return WWWホーム ディレクトリ
     */
    public final File getDocsDirectory(String domain) {
        // Domain-only web root lookup. A null domain yields the top-level htdocs folder.
        return getDocsDirectory(domain, null);
    }

    /**
     * デフォルトのWWWホーム ディレクトリを返します
     * 
     * @return WWWホーム ディレクトリ
     */
    public final File getDocsDirectory() {
        // Calls the two-argument form with nulls, which returns docsDir.
        return getDocsDirectory(null, null);
    }

    /**
     * HTTPエラー ディレクトリを返します 　
     * 
     * @return HTTPエラー ディレクトリ
     */
    public final File getErrsDirectory() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SerrsDirectory", "get", permLevel);
            return serverInfo.getErrsDirectory();
        } else {
            // Static error-page directory, rebuilt by setDataDirectory under the same base path.
            return errsDir;
        }
    }
    
    /**
     * プラグイン ディレクトリを返します 　
     * 
     * @return プラグイン ディレクトリ
     */
    public final File getPluginDirectory() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SpluginDirectory", "get", permLevel);
            return serverInfo.getPluginDirectory();
        } else {
            // Static plugin directory, rebuilt alongside the other folders when the data directory
            // moves.
            return pluginDir;
        }
    }
    
    /**
     * SMTP認証を必須とするか設定します
     * 
     * @param b true:SMTP認証を必須とする false:SMTP認証は必須としない
     */
    public final void setSmtpAuth(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpAuth", "set", permLevel);
            serverInfo.setSmtpAuth(b);
        } else {
            // Authentication is required by default (true). Hosts in the auth range map are tested
            // separately through isAuthHost.
            this.isSmtpAuth = b;
        }
        return;
    }

    /**
     * SMTP認証を必須とするか設定します
     * 
     * @param s true:SMTP認証を必須とする false:SMTP認証は必須としない
     */
    public final void setSmtpAuth(String s) {
        // A null or non-"true" string turns required SMTP authentication off, because
        // Boolean.valueOf yields false for them.
        setSmtpAuth(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * SMTP認証を必須とするか返します
     * 
     * @return true:SMTP認証を必須とする
     *         false:SMTP認証は必須としない
     */
    public final boolean isSmtpAuth() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpAuth", "is", permLevel);
            return serverInfo.isSmtpAuth();
        } else {
            return this.isSmtpAuth;
        }
    }

    /**
     * SMTP認証のチェックを省略するIPアドレス範囲一覧を設定します
     * 
     * @param map SMTP認証のチェックを省略するIPアドレス範囲一覧
     */
    public final void setAuthHostRangeMap(Map<String, String> map) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SauthHostRangeMap", "set", permLevel);
            serverInfo.setAuthHostRangeMap(map);
        } else {
            // The map is cleared before copying, so the previous entries are replaced rather than
            // merged. A null map throws NullPointerException from putAll after the old entries are
            // already gone.
            this.authHostRangeMap.clear();
            this.authHostRangeMap.putAll(map);
            // The array is a snapshot taken from the map after it is filled, and isAuthHost reads
            // only this array. Edits made through the map returned by getAuthHostRangeMap are not
            // seen until this setter runs again.
            this.authHostRangeArray = Toolkit.toArray(this.authHostRangeMap);
        }
        return;
    }

    /**
     * SMTP認証のチェックを省略するIPアドレス範囲一覧を返します
     * 
     * @return SMTP認証のチェックを省略するIPアドレス範囲一覧
     */
    public final TreeMap<String, String> getAuthHostRangeMap() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SauthHostRangeMap", "get", permLevel);
            return serverInfo.getAuthHostRangeMap();
        } else {
            // Returns the live TreeMap rather than a copy. Changing it does not refresh the array
            // that isAuthHost consults.
            return this.authHostRangeMap;
        }
    }

    /**
     * 指定されたIPアドレスがSMTP認証のチェックを省略するIPアドレス範囲に含まれるか判定します
     * 
     * @param ip IPアドレス
     * @return true：範囲に含まれる false：範囲に含まれない
     */
    public final boolean isAuthHost(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SauthHost", "is", permLevel);
            return serverInfo.isAuthHost(ip);
        } else {
            // Membership is decided by IPAddress.contains against the snapshot array. Before any
            // map is set the array is empty.
            return IPAddress.contains(ip, this.authHostRangeArray);
        }
    }

    /**
     * ウイルス・スパムを検出した際に警告メールを送信するか設定します
     * 
     * @param b true：警告メールを送信する false：ウイルス・スパムを検出しても削除のみ
     */
    public final void setNeedWarningMail(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SneedWarningMail", "set", permLevel);
            serverInfo.setNeedWarningMail(b);
        } else {
            // Stored as given. The default is false, so no warning mail is sent until this is
            // enabled.
            this.isNeedWarningMail = b;
        }
        return;
    }

    /**
     * ウイルス・スパムを検出した際に注意メールを送信するか設定します
     * 
     * @param s true：警告メールを送信する false：ウイルス・スパムを検出しても削除のみ
     */
    public final void setNeedWarningMail(String s) {
        // Converts the text with Boolean.valueOf. Only "true" in some case turns warning mail on.
        setNeedWarningMail(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * ウイルス・スパムを検出した際に注意メールを送信するか返します
     * 
     * @return true：注意メールを送信する false：ウイルス・スパムを検出しても削除のみ
     */
    public final boolean isNeedWarningMail() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SneedWarningMail", "is", permLevel);
            return serverInfo.isNeedWarningMail();
        } else {
            return this.isNeedWarningMail;
        }
    }

    /**
     * 差出人メールアドレスが省略された場合でも送信を受け入れるか設定します
     * 
     * @param b true：受け入れる false：受け入れない
     */
    public final void setAcceptNullSender(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SacceptNullSender", "set", permLevel);
            serverInfo.setAcceptNullSender(b);
        } else {
            // Null-sender acceptance is off by default. The flag has no validation.
            this.isAcceptNullSender = b;
        }
        return;
    }

    /**
     * 差出人メールアドレスが省略された場合でも送信を受け入れるか設定します
     * 
     * @param s true：受け入れる false：受け入れない
     */
    public final void setAcceptNullSender(String s) {
        // String form of the null-sender flag, with the usual Boolean.valueOf rule that null means
        // false.
        setAcceptNullSender(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * 差出人メールアドレスが省略された場合でも送信を受け入れるか返します
     * 
     * @return true：受け入れる false：受け入れない
     */
    public final boolean isAcceptNullSender() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SacceptNullSender", "is", permLevel);
            return serverInfo.isAcceptNullSender();
        } else {
            return this.isAcceptNullSender;
        }
    }

    /**
     * 外部リレーホストを介してメール送信を行うか設定します
     * 
     * @param b true：リレーホストを介してメール送信を行う false：従来の処理を行う
     */
    public final void setSmartEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartEnabled", "set", permLevel);
            serverInfo.setSmartEnabled(b);
        } else {
            // Switches relay through the configured smart host. Enabling it does not check that
            // smartHost is non-empty.
            this.isSmartEnabled = b;
        }
        return;
    }

    /**
     * 外部リレーホストを介してメール送信を行うか設定します
     * 
     * @param s true：リレーホストを介してメール送信を行う false：従来の処理を行う
     */
    public final void setSmartEnabled(String s) {
        // Only a case-insensitive "true" enables the smart host relay.
        setSmartEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * 外部リレーホストを介してメール送信を行うか返します
     * 
     * @return true：リレーホストを介してメール送信を行う false：従来の処理を行う
     */
    public final boolean isSmartEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartEnabled", "is", permLevel);
            return serverInfo.isSmartEnabled();
        } else {
            return this.isSmartEnabled;
        }
    }

    /**
     * SMTPリレーホストを設定します
     * 
     * @param host SMTPリレーホスト
     */
    public final void setSmartHost(String host) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartHost", "set", permLevel);
            serverInfo.setSmartHost(host);
        } else {
            // Null is ignored but an empty host is accepted, which clears the relay host without
            // touching isSmartEnabled.
            if(host != null) {
                this.smartHost = host;
            }
        }
        return;
    }

    /**
     * SMTPリレーホストを返します
     * 
     * @return SMTPリレーホスト
     */
    public final String getSmartHost() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartHost", "get", permLevel);
            return serverInfo.getSmartHost();
        } else {
            return this.smartHost;
        }
    }

    /**
     * SMTPリレーポートを設定します
     * 
     * @param port SMTPリレーポート
     */
    public final void setSmartPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartPort", "set", permLevel);
            serverInfo.setSmartPort(port);
        } else {
            // Unlike the listening-port setters, this one stores the value with no 0–65535 range
            // check.
            this.smartPort = port;
        }
        return;
    }

    /**
     * SMTPリレーポートを設定します
     * 
     * @param port SMTPリレーポート
     */
    public final void setSmartPort(String port) {
        // Converts the relay port text with the current port, initially 25, as the fallback.
        setSmartPort(Toolkit.atoi(port, this.smartPort));
        return;
    }

    /**
     * SMTPリレーポートを返します
     * 
     * @return SMTPリレーポート
     */
    public final int getSmartPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartPort", "get", permLevel);
            return serverInfo.getSmartPort();
        } else {
            return this.smartPort;
        }
    }

    /**
     * SMTP認証を使ってリレーするか設定します
     * 
     * @param b SMTP認証を使ってリレーする
     */
    public final void setSmartAuthEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartAuthEnabled", "set", permLevel);
            serverInfo.setSmartAuthEnabled(b);
        } else {
            // Flag for authenticating to the relay host. It is independent of isSmtpAuth, which
            // governs clients connecting to this server.
            this.isSmartAuthEnabled = b;
        }
        return;
    }

    /**
     * SMTP認証を使ってリレーするか設定します
     * 
     * @param s SMTP認証を使ってリレーする
     */
    public final void setSmartAuthEnabled(String s) {
        // String form of the relay-auth flag, converted with Boolean.valueOf.
        setSmartAuthEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * SMTP認証を使ってリレーするか返します
     * 
     * @return SMTP認証を使ってリレーするか
     */
    public final boolean isSmartAuthEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartAuthEnabled", "is", permLevel);
            return serverInfo.isSmartAuthEnabled();
        } else {
            return this.isSmartAuthEnabled;
        }
    }

    /**
     * SMTP認証に使うユーザーIDを設定します
     * 
     * @param user SMTP認証に使うユーザーID
     */
    public final void setSmartUser(String user) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartUser", "set", permLevel);
            serverInfo.setSmartUser(user);
        } else {
            // Null is ignored, and an empty user ID is stored.
            if(user != null) {
                this.smartUser = user;
            }
        }
        return;
    }

    /**
     * SMTP認証に使うユーザーIDを返します
     * 
     * @return SMTP認証に使うユーザーID
     */
    public final String getSmartUser() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartUser", "get", permLevel);
            return serverInfo.getSmartUser();
        } else {
            return this.smartUser;
        }
    }

    /**
     * SMTP認証に使うパスワードを設定します
     * 
     * @param password SMTP認証に使うパスワード
     */
    public final void setSmartPassword(String password) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartPassword", "set", permLevel);
            serverInfo.setSmartPassword(password);
        } else {
            // The relay password is stored as a plain String when non-null.
            if(password != null) {
                this.smartPassword = password;
            }
        }
        return;
    }

    /**
     * SMTP認証に使うパスワードを返します
     * 
     * @return SMTP認証に使うパスワード
     */
    public final String getSmartPassword() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmartPassword", "get", permLevel);
            return serverInfo.getSmartPassword();
        } else {
            return this.smartPassword;
        }
    }

    /**
     * 接続の自動遮断を行うか設定します
     * 
     * @param b true：自動遮断を行う false：自動遮断を行わない
     */
    public final void setAutoBlock(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SautoBlock", "set", permLevel);
            serverInfo.setAutoBlock(b);
        } else {
            // Automatic blocking is on by default. The flag is stored without validation.
            this.isAutoBlock = b;
        }
        return;
    }

    /**
     * 接続の自動遮断を行うか設定します
     * 
     * @param s true：自動遮断を行う false：自動遮断を行わない
     */
    public final void setAutoBlock(String s) {
        // Any text other than a case-insensitive "true" turns automatic blocking off.
        setAutoBlock(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * 接続の自動遮断を行うか返します
     * 
     * @return true：自動遮断を行う false：自動遮断を行わない
     */
    public final boolean isAutoBlock() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SautoBlock", "is", permLevel);
            return serverInfo.isAutoBlock();
        } else {
            return this.isAutoBlock;
        }
    }

    /**
     * 拒否対象のIPアドレス範囲一覧を設定します
     * 
     * @param map 拒否対象のIPアドレス範囲一覧
     */
    public final void setDenyHostRangeMap(Map<String, String> map) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdenyHostRangeMap", "set", permLevel);
            serverInfo.setDenyHostRangeMap(map);
        } else {
            // Replaces all deny ranges, then rebuilds the snapshot array that isDenyHost reads. A
            // null map throws after the old entries are already cleared.
            this.denyHostRangeMap.clear();
            this.denyHostRangeMap.putAll(map);
            this.denyHostRangeArray = Toolkit.toArray(this.denyHostRangeMap);
        }
        return;
    }

    /**
     * 拒否対象のIPアドレス範囲一覧を返します
     * 
     * @return 拒否対象のIPアドレス範囲一覧
     */
    public final TreeMap<String, String> getDenyHostRangeMap() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdenyHostRangeMap", "get", permLevel);
            return serverInfo.getDenyHostRangeMap();
        } else {
            // Live map, not a copy. Changes made through it reach isDenyHost only after
            // setDenyHostRangeMap runs again.
            return this.denyHostRangeMap;
        }
    }

    /**
     * 指定されたIPアドレスが拒否対象かどうか判定します
     * 
     * @param ip IPアドレス
     * @return true：拒否対象のアドレス false：拒否対象外のアドレス
     */
    public final boolean isDenyHost(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdenyHost", "is", permLevel);
            return serverInfo.isDenyHost(ip);
        } else {
            // Checks the address against the deny snapshot array with IPAddress.contains. With no
            // ranges configured the array is empty.
            return IPAddress.contains(ip, this.denyHostRangeArray);
        }
    }

    /**
     * リレーホストを許可するIPアドレス範囲から除外するIPアドレス範囲一覧を設定します
     * 
     * @param map リレーホストを許可するIPアドレス範囲から除外するIPアドレス範囲一覧
     */
    public void setRelayHostRangeMap(Map<String, String> map) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SrelayHostRangeMap", "set", permLevel);
            serverInfo.setRelayHostRangeMap(map);
        } else {
            // Clears and refills the relay map, then rebuilds relayHostRangeArray, the array
            // isRelayHost reads. The order matters, because the array must be taken after putAll.
            this.relayHostRangeMap.clear();
            this.relayHostRangeMap.putAll(map);
            this.relayHostRangeArray =
                    Toolkit.toArray(this.relayHostRangeMap);
        }
    }

    /**
     * リレーホストを許可するIPアドレス範囲から除外するIPアドレス範囲一覧を返します
     * 
     * @return リレーホストを許可するIPアドレス範囲から除外するIPアドレス範囲一覧
     */
    public final TreeMap<String, String> getRelayHostRangeMap() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SrelayHostRangeMap", "get", permLevel);
            return serverInfo.getRelayHostRangeMap();
        } else {
            // Returns the live relay map. The cached array is rebuilt only by the setter.
            return this.relayHostRangeMap;
        }
    }

    /**
     * 指定されたIPアドレスがリレーを許可するホストかどうか判定します
     * 
     * @param ip IPアドレス
     * @return true：リレーを許可するホスト false：リレーを許可しないホスト
     */
    public final boolean isRelayHost(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SrelayHost", "is", permLevel);
            return serverInfo.isRelayHost(ip);
        } else {
            // The decision comes from the relay snapshot array, so it reflects the map as it was
            // when last set.
            return IPAddress.contains(ip, this.relayHostRangeArray);
        }
    }

    /**
     * ウイルススキャンを行うか設定します
     * 
     * @param b true：ウイルススキャンを行う false：ウイルススキャンを行わない
     */
    public final void setVsEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvsEnabled", "set", permLevel);
            serverInfo.setVsEnabled(b);
        } else {
            // Stored as given. The scan command and engine name are held separately and are not
            // checked here.
            this.isVsEnabled = b;
        }
        return;
    }

    /**
     * ウイルススキャンを行うか設定します
     * 
     * @param s true：ウイルススキャンを行う false：ウイルススキャンを行わない
     */
    public final void setVsEnabled(String s) {
        // Only "true" in some case enables scanning. Null gives false.
        setVsEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * ウイルススキャンを行うか返します
     * 
     * @return true：ウイルススキャンを行う false：ウイルススキャンを行わない
     */
    public final boolean isVsEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvscanEnabled", "is", permLevel);
            return serverInfo.isVsEnabled();
        } else {
            return this.isVsEnabled;
        }
    }

    /**
     * ウイルススキャンコマンドを設定します
     * 
     * @param command Antivirusコマンド
     */
    public void setVsCommand(String command) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvsCommand", "set", permLevel);
            serverInfo.setVsCommand(command);
        } else {
            // Both null and empty commands are ignored, so once a command is set it cannot be
            // cleared back to empty through this setter.
            if(command != null && command.length() != 0) {
                this.vsCommand = command;
            }
        }
        return;
    }

    /**
     * ウイルススキャンコマンドを返します
     * 
     * @return ウイルス対策ソフトのコマンド
     */
    public String getVsCommand() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvsCommand", "get", permLevel);
            return serverInfo.getVsCommand();
        } else {
            return this.vsCommand;
        }
    }

    /**
     * ウイルススキャンの同時起動プロセス数
     * 
     * @param p プロセス総数
     */
    public final void setVsMaxProcess(int p) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvsMaxProcess", "set", permLevel);
            serverInfo.setVsMaxProcess(p);
        } else {
            // The process limit must be positive, with a default of 8.
            if(p > 0) {
                this.vsMaxProcess = p;
            }
        }
        return;
    }

    /**
     * ウイルススキャンの同時起動プロセス数
     * 
     * @param p プロセス総数
     */
    public final void setVsMaxProcess(String p) {
        // Converts the process limit with the current value as fallback and validates through the
        // int overload.
        setVsMaxProcess(Toolkit.atoi(p, this.vsMaxProcess));
        return;
    }

    /**
     * ウイルススキャンの同時起動プロセス数
     * 
     * @return プロセス総数
     */
    public final int getVsMaxProcess() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvsMaxProcess", "get", permLevel);
            return serverInfo.getVsMaxProcess();
        } else {
            return this.vsMaxProcess;
        }
    }

    /**
     * ウイルススキャンの総称
     * 
     * @param name エンジン名
     */
    public void setVsName(String name) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvsName", "set", permLevel);
            serverInfo.setVsName(name);
        } else {
            // Stored without any check. Null is accepted, and the field also starts as null.
            this.vsName = name;
        }
        return;
    }

    /**
     * ウイルススキャンの総称
     * 
     * @return エンジン名
     */
    public String getVsName() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvsName", "get", permLevel);
            return serverInfo.getVsName();
        } else {
            return this.vsName;
        }
    }

    /**
     * ウイルスを検出した場合にメッセージを表示するか設定します
     * 
     * @param b 判定結果
     */
    public final void setNeedVsDetectionMail(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SneedVsDetectionMail", "set", permLevel);
            serverInfo.setNeedVsDetectionMail(b);
        } else {
            // Stored as given. The default is false.
            isNeedVsDetectionMail = b;
        }
        return;
    }

    /**
     * ウイルスを検出した場合にメッセージを表示するか設定します
     * 
     * @param s 判定結果
     */
    public final void setNeedVsDetectionMail(String s) {
        // String form of the detection-message flag, using Boolean.valueOf.
        setNeedVsDetectionMail(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * ウイルスを検出した場合にメッセージを表示するか返します
     * 
     * @return メッセージを表示するか
     */
    public final boolean isNeedVsDetectionMail() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SneedVsDetectionMail", "is", permLevel);
            return serverInfo.isNeedVsDetectionMail();
        } else {
            return this.isNeedVsDetectionMail;
        }
    }

    /**
     * 接続開始時のグリーティングを遅らせるか設定します
     * 
     * @param b 接続開始時のグリーティングを遅らせるフラグ
     */
    public final void setDelayGreeting(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdelayGreeting", "set", permLevel);
            serverInfo.setDelayGreeting(b);
        } else {
            // Greeting delay is on by default. The number of seconds lives in greetingDelayTime.
            this.isDelayGreeting = b;
        }
        return;
    }

    /**
     * 接続開始時のグリーティングを遅らせるか設定します
     * 
     * @param s 接続開始時のグリーティングを遅らせるフラグ
     */
    public final void setDelayGreeting(String s) {
        // Only a case-insensitive "true" keeps the greeting delay on. Any other text disables it.
        setDelayGreeting(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * 接続開始時のグリーティングを遅らせるか判定します
     * 
     * @return 接続開始時のグリーティングを遅らせるか
     */
    public final boolean isDelayGreeting() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdelayGreeting", "is", permLevel);
            return serverInfo.isDelayGreeting();
        } else {
            return this.isDelayGreeting;
        }
    }

    /**
     * 接続開始時のグリーティングを遅らせる秒数を設定します
     * 
     * @param sec 接続開始時のグリーティングを遅らせる秒数
     */
    public final void setGreetingDelayTime(int sec) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SgreetingDelayTime", "set", permLevel);
            serverInfo.setGreetingDelayTime(sec);
        } else {
            // The delay must be at least 1 second, with a default of 10. 0 is rejected, so turning
            // the delay off goes through setDelayGreeting(false).
            if(sec > 0) {
                this.greetingDelayTime = sec;
            }
        }
        return;
    }

    /**
     * 接続開始時のグリーティングを遅らせる秒数を設定します
     * 
     * @param sec 接続開始時のグリーティングを遅らせる秒数
     */
    public final void setGreetingDelayTime(String sec) {
        // Converts the delay text with the current value as the fallback before the positivity
        // check.
        setGreetingDelayTime(Toolkit.atoi(sec, this.greetingDelayTime));
        return;
    }

    /**
     * 接続開始時のグリーティングを遅らせる秒数を返します
     * 
     * @return 接続開始時のグリーティングを遅らせる秒数(sec)
     */
    public final int getGreetingDelayTime() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SgreetingDelayTime", "get", permLevel);
            return serverInfo.getGreetingDelayTime();
        } else {
            return this.greetingDelayTime;
        }
    }

    /**
     * リバースルックアップを行うか設定します
     * 
     * @param b リバースルックアップを行うか
     */
    public final void setReverseLookup(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SreverseLookup", "set", permLevel);
            serverInfo.setReverseLookup(b);
        } else {
            // Reverse lookup is on by default. The flag is stored without validation.
            this.isReverseLookup = b;
        }
        return;
    }

    /**
     * リバースルックアップを行うか設定します
     * 
     * @param s リバースルックアップを行うか
     */
    public final void setReverseLookup(String s) {
        // Boolean.valueOf semantics apply, so "false", "no" and null all disable reverse lookup.
        setReverseLookup(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * リバースルックアップを行うか返します
     * 
     * @return リバースルックアップを行うか
     */
    public final boolean isReverseLookup() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SreverseLookup", "is", permLevel);
            return serverInfo.isReverseLookup();
        } else {
            return this.isReverseLookup;
        }
    }

    /**
     * メッセージ振り分け設定の一覧を設定します
     * 
     * @param list メッセージ振り分け設定の一覧
     */
    public final void setRuleList(ArrayList<MessageRule> list) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SruleList", "set", permLevel);
            serverInfo.setRuleList(list);
        } else {
            // Existing rules are cleared first. A null list then throws NullPointerException at
            // list.size(), leaving the rule list empty.
            this.ruleList.clear();
            MessageRule rule = null;
            for (int i = 0; i < list.size(); i++) {
                rule = list.get(i);
                // Each rule's priority is overwritten with its position, so the first rule gets 0,
                // the second 1, and so on. The caller's rule objects are changed in place and then
                // shared with this list.
                rule.setPriority(i);
                this.ruleList.add(rule);
            }
        }
        return;
    }

    /**
     * メッセージ振り分け設定の一覧を返します
     * 
     * @return メッセージ振り分け設定の一覧
     */
    public final ArrayList<MessageRule> getRuleList() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SruleList", "get", permLevel);
            // The view hands out a new ArrayList holding the same rule objects, so adding or
            // removing entries does not affect the wrapped list. The direct branch returns the
            // live list itself.
            return new ArrayList<MessageRule>(serverInfo.getRuleList());
        } else {
            return this.ruleList;
        }
    }

    /**
     * メールのバックアップ保存を行うか設定します
     * 
     * @param b メールのバックアップ保存を行うか
     */
    public final void setMailArchiveEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmailArchiveEnabled", "set", permLevel);
            serverInfo.setMailArchiveEnabled(b);
        } else {
            // The mail archive flag is stored as given. It is off by default.
            this.isMailArchiveEnabled = b;
        }
        return;
    }

    /**
     * メールのバックアップ保存を行うか設定します
     * 
     * @param s メールのバックアップ保存を行うか
     */
    public final void setMailArchiveEnabled(String s) {
        // Only "true" in any case enables archiving.
        setMailArchiveEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * メールのバックアップ保存を行うか返します
     * 
     * @return メールのバックアップ保存を行うか
     */
    public final boolean isMailArchiveEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmailArchiveEnabled", "is", permLevel);
            return serverInfo.isMailArchiveEnabled();
        } else {
            return this.isMailArchiveEnabled;
        }
    }

    /**
     * 検索のインデックスを更新する時刻の設定を行います
     * 
     * @param hour インデックスを更新する時刻（時）
     */
    public final void setIndexingHour(int hour) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SindexingHour", "set", permLevel);
            serverInfo.setIndexingHour(hour);
        } else {
            // Accepts hours 0 through 23. For example, 24 or -1 is ignored and the previous hour,
            // initially 1, stays.
            if (hour >= 0 && hour <= 23) {
                this.indexingHour = hour;
            }
        }
        return;
    }

    /**
     * 検索のインデックスを更新する時刻の設定を行います
     * 
     * @param hour インデックスを更新する時刻（時）
     */
    public final void setIndexingHour(String hour) {
        // Converts the hour text with the current hour as fallback. The 0–23 check happens in the
        // int overload.
        setIndexingHour(Toolkit.atoi(hour, this.indexingHour));
        return;
    }

    /**
     * 検索のインデックスを更新する時刻の設定を返します
     * 
     * @return 検索のインデックスを更新する時刻（時）
     */
    public final int getIndexingHour() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SindexingHour", "get", permLevel);
            return serverInfo.getIndexingHour();
        } else {
            return this.indexingHour;
        }
    }

    /**
     * ディレクトリアクセス時のデフォルトファイル名を返します
     * 
     * @return デフォルトファイル名
     */
    public final String getDefaultFileName() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SdefaultFileName", "get", permLevel);
            return serverInfo.getDefaultFileName();
        } else {
            // There is no setter for this value, so it always stays at its initial "index.html"
            // unless the field is changed in code.
            return this.defaultFileName;
        }
    }

    /**
     * SMTPログファイル名を設定します
     * 
     * @param filename SMTPログファイル名
     */
    public final void setSmtpLogFileName(String filename) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpLogFileName", "set", permLevel);
            serverInfo.setSmtpLogFileName(filename);
        } else {
            // Null is not filtered here, so a null file name can be stored.
            this.smtpLogFileName = filename;
        }
        return;
    }

    /**
     * SMTPログファイル名を返します
     * 
     * @return SMTPログファイル名
     */
    public final String getSmtpLogFileName() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsmtpLogFileName", "get", permLevel);
            return serverInfo.getSmtpLogFileName();
        } else {
            return this.smtpLogFileName;
        }
    }

    /**
     * POP3ログファイル名設定します
     * 
     * @param filename POP3ログファイル名
     */
    public final void setPop3LogFileName(String filename) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3LogFileName", "set", permLevel);
            serverInfo.setPop3LogFileName(filename);
        } else {
            // Stored as given, null included, unlike most String setters in this class.
            this.pop3LogFileName = filename;
        }
        return;
    }

    /**
     * POP3ログファイル名を返します
     * 
     * @return POP3ログファイル名
     */
    public final String getPop3LogFileName() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "Spop3LogFileName", "get", permLevel);
            return serverInfo.getPop3LogFileName();
        } else {
            return this.pop3LogFileName;
        }
    }

    /**
     * HTTPログファイル名を設定します
     * 
     * @param filename HTTPログファイル名
     */
    public final void setHttpLogFileName(String filename) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpLogFileName", "set", permLevel);
            serverInfo.setHttpLogFileName(filename);
        } else {
            // The HTTP log name is stored with no null or empty check.
            this.httpLogFileName = filename;
        }
        return;
    }

    /**
     * HTTPログファイル名を返します
     * 
     * @return HTTPログファイル名
     */
    public final String getHttpLogFileName() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShttpLogFileName", "get", permLevel);
            return serverInfo.getHttpLogFileName();
        } else {
            return this.httpLogFileName;
        }
    }

    /**
     * ツールログファイル名を設定します
     * 
     * @param filename ツールログファイル名
     */
    public final void setToolLogFileName(String filename) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolLogFileName", "set", permLevel);
            serverInfo.setToolLogFileName(filename);
        } else {
            // The tool log name is stored as given. Null is not rejected.
            this.toolLogFileName = filename;
        }
        return;
    }

    /**
     * ツールログファイル名を返します
     * 
     * @return ツールログファイル名
     */
    public final String getToolLogFileName() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "StoolLogFileName", "get", permLevel);
            return serverInfo.getToolLogFileName();
        } else {
            return this.toolLogFileName;
        }
    }

    /**
     * ログの出力レベルを設定します
     * 
     * @param level ログの出力レベル
     */
    public final void setLogLevel(Level level) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlogLevel", "set", permLevel);
            serverInfo.setLogLevel(level);
        } else {
            // The level is stored without a null check, unlike setLogRotation.
            this.logLevel = level;
        }
        return;
    }

    /**
     * ログの出力レベルを設定します
     * 
     * @param level ログの出力レベル
     */
    public final void setLogLevel(String level) {
        // Level.toLevel turns the text into a Level before the typed setter stores it.
        setLogLevel(Level.toLevel(level));
        return;
    }

    /**
     * ログの出力レベルを返します
     * 
     * @return ログの出力レベル
     */
    public final Level getLogLevel() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlogLevel", "get", permLevel);
            return serverInfo.getLogLevel();
        } else {
            return this.logLevel;
        }
    }

    /**
     * ログローテーションのタイミングを設定します
     * 
     * @param r ログのローテーションタイミング
     */
    public final void setLogRotation(Rotation r) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlogRotation", "set", permLevel);
            serverInfo.setLogRotation(r);
        } else {
            // A null rotation is ignored, so the previous rotation, initially DAILY, stays in
            // place.
            if (r != null) {
                this.logRotation = r;
            }
        }
        return;
    }

    /**
     * ログローテーションのタイミングを返します
     * 
     * @return ログのローテーションタイミング
     */
    public final Rotation getLogRotation() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SlogRotation", "get", permLevel);
            return serverInfo.getLogRotation();
        } else {
            return this.logRotation;
        }
    }

    /**
     * ログファイルの最大サイズを設定します
     * 
     * @param size ログファイルの最大サイズ
     */
    public final void setMaxLogSize(int size) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxLogSize", "set", permLevel);
            serverInfo.setMaxLogSize(size);
        } else {
            // The log size must be positive, with a default of 1024. The unit is not fixed by this
            // code.
            if (size > 0) {
                this.maxLogSize = size;
            }
        }
        return;
    }

    /**
     * ログファイルの最大サイズを設定します
     * 
     * @param size ログファイルの最大サイズ
     */
    public final void setMaxLogSize(String size) {
        // Converts the size text with the current value as fallback before the positivity check.
        setMaxLogSize(Toolkit.atoi(size, this.maxLogSize));
    }

    /**
     * ログファイルの最大サイズを返します
     * 
     * @return ログファイルの最大サイズ
     */
    public final int getMaxLogSize() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxLogSize", "get", permLevel);
            return serverInfo.getMaxLogSize();
        } else {
            return this.maxLogSize;
        }
    }

    /**
     * 最大バックアップファイル数を設定します
     * 
     * @param count 最大ログバックアップ数
     */
    public void setMaxLogBackup(int count) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxLogBackup", "set", permLevel);
            serverInfo.setMaxLogBackup(count);
        } else {
            // At least one backup file is required. 0 is rejected rather than taken to mean no
            // backups, and the default is 5.
            if (count > 0) {
                this.maxLogBackup = count;
            }
        }
        return;
    }

    /**
     * 最大ログバックアップ数を設定します
     * 
     * @param count 最大ログバックアップ数
     */
    public final void setMaxLogBackup(String count) {
        // Converts the backup count text with the current value as the fallback.
        setMaxLogBackup(Toolkit.atoi(count, this.maxLogBackup));
        return;
    }

    /**
     * 最大ログバックアップ数を返します
     * 
     * @return 最大ログバックアップ数
     */
    public int getMaxLogBackup() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SmaxLogBackup", "get", permLevel);
            return serverInfo.getMaxLogBackup();
        } else {
            return this.maxLogBackup;
        }
    }

    /**
     * フェイルオーバーを行うか設定します
     * 
     * @param b フェイルオーバーを行うか
     */
    public final void setFailoverEnabled(boolean b) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SfailoverEnabled", "set", permLevel);
            serverInfo.setFailoverEnabled(b);
        } else {
            // Stored as given. The failover addresses and heartbeat timing are configured
            // separately.
            this.isFailoverEnabled = b;
        }
        return;
    }

    /**
     * フェイルオーバーを行うか設定します
     * 
     * @param s フェイルオーバーを行うか
     */
    public final void setFailoverEnabled(String s) {
        // Only a case-insensitive "true" enables failover.
        setFailoverEnabled(Boolean.valueOf(s).booleanValue());
        return;
    }

    /**
     * フェイルオーバーを行うか返します
     * 
     * @return フェイルオーバーを行うか
     */
    public final boolean isFailoverEnabled() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SfailoverEnabled", "is", permLevel);
            return serverInfo.isFailoverEnabled();
        } else {
            return this.isFailoverEnabled;
        }
    }

    /**
     * 仮想IPをバインドするNICを設定します
     * 
     * @param ifname NIC名
     */
    public final void setVirtualInterface(String ifname) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvirtualInterface", "set", permLevel);
            serverInfo.setVirtualInterface(ifname);
        } else {
            // Null, empty and whitespace-only names are ignored. A non-blank name is stored
            // untrimmed.
            if(ifname != null && ifname.trim().length() != 0) {
                this.virtualInterface = ifname;
            }
        }
        return;
    }

    /**
     * 仮想IPをバインドするNICを返します
     * 
     * @return NIC名
     */
    public final String getVirtualInterface() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvirtualInterface", "get", permLevel);
            return serverInfo.getVirtualInterface();
        } else {
            return this.virtualInterface;
        }
    }

    /**
     * 仮想IPを設定します
     * 
     * @param ip 仮想IP
     */
    public final void setVirtualAddr(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvirtualAddr", "set", permLevel);
            serverInfo.setVirtualAddr(ip);
        } else {
            // The virtual address is stored only when IPAddress.isValid accepts it. Otherwise the
            // previous value stays.
            if(IPAddress.isValid(ip)) {
                this.virtualAddr = ip;
            }
        }
        return;
    }

    /**
     * 仮想IPを返します
     * 
     * @return 仮想IP
     */
    public final String getVirtualAddr() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvirtualAddr", "get", permLevel);
            return serverInfo.getVirtualAddr();
        } else {
            return this.virtualAddr;
        }
    }

    /**
     * 仮想IPのサブネットマスクを設定します
     * 
     * @param subnetMask 仮想IPのサブネット マスク
     */
    public final void setVirtualSubnetMask(String subnetMask) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvirtualSubnetMask", "set", permLevel);
            serverInfo.setVirtualSubnetMask(subnetMask);
        } else {
            // The mask is checked with the same IPAddress.isValid test as an address. There is no
            // separate check on the mask's bit pattern.
            if(IPAddress.isValid(subnetMask)) {
                this.virtualSubnetMask = subnetMask;
            }
        }
        return;
    }

    /**
     * 仮想IPのサブネットマスクを返します
     * 
     * @return 仮想IPのサブネットマスク
     */
    public final String getVirtualSubnetMask() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SvirtualSubnetMask", "get", permLevel);
            return serverInfo.getVirtualSubnetMask();
        } else {
            return this.virtualSubnetMask;
        }
    }

    /**
     * 相手サーバーのホストアドレスを設定します
     * 
     * @param ip ホストのIPアドレス
     */
    public final void setPeerHostAddr(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SpeerHostAddr", "set", permLevel);
            serverInfo.setPeerHostAddr(ip);
        } else {
            // The text must pass IPAddress.isValid before InetAddress.getByName converts it. For a
            // literal address getByName performs no name lookup. On an exception the stack trace
            // is printed and the old address stays, so the field cannot be reset to null here.
            if(IPAddress.isValid(ip)) {
                try {
                    this.peerHostAddr = InetAddress.getByName(ip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return;
    }

    /**
     * 相手サーバーのホストアドレスを返します
     * 
     * @return ホストのInetAddress
     */
    public final InetAddress getPeerHostAddr() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SperrHostAddr", "get", permLevel);
            return serverInfo.getPeerHostAddr();
        } else {
            return this.peerHostAddr;
        }
    }

    /**
     * 相手サーバーのホストアドレスを返します
     * 
     * @return ホストのIPアドレス
     */
    public final String getPeerHostAddrString() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SpeerHostAddrString", "get", permLevel);
            return serverInfo.getPeerHostAddrString();
        } else {
            if (this.peerHostAddr == null) {
                return "";
            } else {
                return this.peerHostAddr.getHostAddress();
            }
        }
    }

    /**
     * ハートビート送信先アドレスを返します
     * 
     * @return 送信先のInetAddress
     */
    public final InetAddress getHbRemoteAddr() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbRemoteAddr", "get", permLevel);
            return serverInfo.getHbRemoteAddr();
        } else {
            // Heartbeats go to the peer server, so the remote address is the same InetAddress
            // stored by setPeerHostAddr and may be null.
            return getPeerHostAddr();
        }
    }

    /**
     * 同期サーバーのローカル アドレスを設定します
     * 
     * @param ip ローカルのIPアドレス
     */
    public final void setSyncLocalAddr(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsyncLocalAddr", "set", permLevel);
            serverInfo.setSyncLocalAddr(ip);
        } else {
            // The local sync address is validated and converted like the peer address. A
            // conversion failure is printed and leaves the previous value.
            if(IPAddress.isValid(ip)) {
                try {
                    this.syncLocalAddr = InetAddress.getByName(ip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return;
    }

    /**
     * 同期サーバーのローカル アドレスを返します
     * 
     * @return ローカルのInetAddress
     */
    public final InetAddress getSyncLocalAddr() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsyncLocalAddr", "get", permLevel);
            return serverInfo.getSyncLocalAddr();
        } else {
            return this.syncLocalAddr;
        }
    }

    /**
     * 同期サーバーのローカル アドレスを返します
     * 
     * @return ローカルのIPアドレス
     */
    public final String getSyncLocalAddrString() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsyncLocalAddrString", "get", permLevel);
            return serverInfo.getSyncLocalAddrString();
        } else {
            // Returns "" when no local sync address has been stored, so callers never receive null
            // here.
            if (this.syncLocalAddr == null) {
                return "";
            } else {
                return this.syncLocalAddr.getHostAddress();
            }
        }
    }

    /**
     * 同期サーバーのポートを設定します
     * 
     * @param port 同期サーバーのポート
     */
    public final void setSyncPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsyncPort", "set", permLevel);
            serverInfo.setSyncPort(port);
        } else {
            // The sync port is range-checked like the listening ports, 0–65535 inclusive, with a
            // default of 9990.
            if(port >= 0 && port <= 65535) {
                this.syncPort = port;
            }
        }
        return;
    }

    /**
     * 同期サーバーのポートを設定します
     * 
     * @param port 同期サーバーのポート
     */
    public final void setSyncPort(String port) {
        // Converts the sync port text with the current value as fallback and validates through the
        // int overload.
        setSyncPort(Toolkit.atoi(port, this.syncPort));
        return;
    }

    /**
     * 同期サーバーのポートを返します
     * 
     * @return 同期サーバーのポート
     */
    public final int getSyncPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SsyncPort", "get", permLevel);
            return serverInfo.getSyncPort();
        } else {
            return this.syncPort;
        }
    }

    /**
     * ハートビートを受信するローカル アドレスを設定します
     * 
     * @param ip ローカルのIPアドレス
     */
    public final void setHbLocalAddr(String ip) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbLocalAddr", "set", permLevel);
            serverInfo.setHbLocalAddr(ip);
        } else {
            // The heartbeat receive address is validated and converted like the other addresses.
            // Exceptions are printed and the previous value stays.
            if(IPAddress.isValid(ip)) {
                try {
                    this.hbLocalAddr = InetAddress.getByName(ip);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return;
    }

    /**
     * ハートビートを受信するローカル アドレスを返します
     * 
     * @return ローカルのInetAddress
     */
    public final InetAddress getHbLocalAddr() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbLocalAddr", "get", permLevel);
            return serverInfo.getHbLocalAddr();
        } else {
            return this.hbLocalAddr;
        }
    }

    /**
     * ハートビートを受信するローカル アドレスを返します
     * 
     * @return ローカルのIPアドレス
     */
    public final String getHbLocalAddrString() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbLocalAddrString", "get", permLevel);
            return serverInfo.getHbLocalAddrString();
        } else {
            // Returns "" while the heartbeat receive address is unset, otherwise its textual form.
            if (this.hbLocalAddr == null) {
                return "";
            } else {
                return this.hbLocalAddr.getHostAddress();
            }
        }
    }

    /**
     * ハートビートを送信する相手サーバーのポート番号を設定します
     * 
     * @param port ハートビート送信ポート
     */
    public final void setHbPort(int port) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbPort", "set", permLevel);
            serverInfo.setHbPort(port);
        } else {
            // Heartbeat port, 0–65535 inclusive, with a default of 11100.
            if(port >= 0 && port <= 65535) {
                this.hbPort = port;
            }
        }
        return;
    }

    /**
     * ハートビートを送信する相手サーバーのポート番号を設定します
     * 
     * @param port ハートビート送信ポート
     */
    public final void setHbPort(String port) {
        // String form of the heartbeat port, with the current value as the conversion fallback.
        setHbPort(Toolkit.atoi(port, this.hbPort));
        return;
    }

    /**
     * ハートビートを送信する相手サーバーのポート番号を返します
     * 
     * @return hbPort ハートビート送信ポート
     */
    public final int getHbPort() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbPort", "get", permLevel);
            return serverInfo.getHbPort();
        } else {
            return this.hbPort;
        }
    }

    /**
     * ハートビートの送信間隔を設定します
     * 
     * @param sec ハートビートの送信間隔
     */
    public final void setHbInterval(int sec) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbInterval", "set", permLevel);
            serverInfo.setHbInterval(sec);
        } else {
            // The interval must be at least 2, and smaller values are ignored. The default is 5.
            // The interval and setHbTimeout are checked independently, so this code does not keep
            // the timeout above the interval.
            if(sec >= 2) {
                this.hbInterval = sec;
            }
        }
        return;
    }

    /**
     * ハートビートの送信間隔を設定します
     * 
     * @param sec ハートビートの送信間隔
     */
    public final void setHbInterval(String sec) {
        // Converts the interval text with the current value as the fallback. The minimum of 2 is
        // applied by the int overload.
        setHbInterval(Toolkit.atoi(sec, this.hbInterval));
        return;
    }

    /**
     * ハートビートの送信間隔を返します
     * 
     * @return hbInterval ハートビートの送信間隔
     */
    public final int getHbInterval() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbInterval", "get", permLevel);
            return serverInfo.getHbInterval();
        } else {
            return this.hbInterval;
        }
    }

    /**
     * ハートビートの応答タイムアウト時間を設定します
     * 
     * @param sec ハートビートの応答タイムアウト時間
     */
    public final void setHbTimeout(int sec) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbTimeout", "set", permLevel);
            serverInfo.setHbTimeout(sec);
        } else {
            // The timeout must be at least 3, with a default of 8. Values below 3 leave the
            // previous timeout.
            if(sec >= 3) {
                this.hbTimeout = sec;
            }
        }
        return;
    }

    /**
     * ハートビートの応答タイムアウト時間を設定します
     * 
     * @param sec ハートビートの応答タイムアウト時間
     */
    public final void setHbTimeout(String sec) {
        // String form of the heartbeat timeout, converted with the current value as fallback.
        setHbTimeout(Toolkit.atoi(sec, this.hbTimeout));
        return;
    }

    /**
     * ハートビートの応答タイムアウト時間を返します
     * 
     * @return hbTimeout ハートビートの応答タイムアウト時間
     */
    public final int getHbTimeout() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "ShbTimeout", "get", permLevel);
            return serverInfo.getHbTimeout();
        } else {
            return this.hbTimeout;
        }
    }

    /**
     * Kirium起動時設定されていたJVMオプション
     * 
     * @param options JVMオプション
     */
    public final void setJVMOptions(String options) {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SjvmOptions", "set", permLevel);
            serverInfo.setJVMOptions(options);
        } else {
            // Null is ignored. Any other string, including empty, replaces the stored options.
            if(options != null) {
                this.jvmOptions = options;
            }
        }
        return;
    }

    /**
     * Kirium起動時設定されていたJVMオプション
     * 
     * @return options JVMオプション
     */
    public final String getJVMOptions() {
        if (permLevel != -1) {
            KiriumConfig.checkLevelPermission(
                    "SjvmOptions", "get", permLevel);
            return serverInfo.getJVMOptions();
        } else {
            return this.jvmOptions;
        }
    }

    /**
     * Kiriumのライセンスをセットします
     * 
     * 
     * @param license 製品ライセンス
     */
    public void setLicense(String license) {
        // License handling calls KiriumConfig.checkPermission without a level and never forwards.
        // In view mode the license fields of this view object are changed, not those of the
        // wrapped instance.
        KiriumConfig.checkPermission();
        // License.getType is asked for the key's type. The same key is then used with
        // License.getExpires in each recognised branch.
        String type = License.getType("KMS", license);
        // Only REGULAR clears isLimitedLicense. TRY and PERSONAL are stored but still count as
        // limited.
        if("REGULAR".equals(type)) {
            this.isLimitedLicense = false;
            this.license = license;
            this.licenseType = "Standard";
            this.licenseExpires = License.getExpires("KMS", license);
        } else if("TRY".equals(type)) {
            this.isLimitedLicense = true;
            this.license = license;
            this.licenseType = "Trial";
            this.licenseExpires = License.getExpires("KMS", license);
        } else if("PERSONAL".equals(type)) {
            this.isLimitedLicense = true;
            this.license = license;
            this.licenseType = "Personal";
            this.licenseExpires = License.getExpires("KMS", license);
        } else {
            this.isLimitedLicense = true; // 不明なライセンスは無許可扱いにする 
            // A null or unrecognised key clears all three stored fields, so a failed registration
            // also discards any license registered before.
            this.license = null;
            this.licenseType = null;
            this.licenseExpires = null;
        }
    }

    /**
     * Kiriumのライセンスを返します
     * 
     * @return 製品ライセンス
     */
    public String getLicense() {
        // Returns this object's own key after the permission check, or null when none is
        // registered. There is no forwarding to a wrapped instance.
        KiriumConfig.checkPermission();
        return license;
    }

    /**
     * Kiriumのライセンスが正規ライセンスか返します
     * 
     * @return true     正規ライセンス以外の場合
     *         false    正規ライセンスの場合
     */
    public boolean isLimitedLicense() {
        // There is no permission check or forwarding here. On a view this reads the view's own
        // flag, which stays true unless setLicense was called on that view.
        return isLimitedLicense;
    }

    /**
     * 登録されているライセンスのタイプを返します
     *
     * @return 未登録の場合 null
     *         正規ライセンスは Standard
     *         パーソナルライセンスは Personal
     *         体験版ライセンスは Trial
     */
    public String getLicenseType() {
        // Read straight from this instance's field with no permission check. It is one of
        // "Standard", "Trial" or "Personal", or null, as set by setLicense.
        return licenseType;
    }
    
    /**
     * 登録されているライセンスの有効期限を返します
     * 
     * @return 未登録の場合 null
     */
    public String getLicenseExpires() {
        // Returns the expiry obtained from License.getExpires during setLicense, or null when no
        // recognised key is registered on this instance.
        return licenseExpires;
    }
}
