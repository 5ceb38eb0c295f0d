/*
 * Starts, runs and stops the mail server process. main checks the Java version and the
 * command-line operation, then builds a Kirium whose constructor finds the install directories
 * from the jar location, loads the shared configuration, opens error.log and schedules a
 * once-a-minute maintenance task. start creates and registers the seven listeners, starts the
 * enabled ones and joins failover in the running or waiting role, after which main wakes every 30
 * minutes to check license expiry. The static fields are shared with shutdown, which the JVM
 * shutdown hook or license expiry can call; heartbeatStopped turns a waiting node into the running
 * one.
 */
package jp.co.bravabex.kirium;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import jp.co.bravabex.kirium.admin.Label;
import jp.co.bravabex.kirium.admin.ToolServerConfig;
import jp.co.bravabex.kirium.http.HttpServerConfig;
import jp.co.bravabex.kirium.http.HttpsServerConfig;
import jp.co.bravabex.kirium.index.MailIndexer;
import jp.co.bravabex.kirium.pop3.Pop3ServerConfig;
import jp.co.bravabex.kirium.servlet.http.HttpSession;
import jp.co.bravabex.kirium.servlet.http.HttpSessionManager;
import jp.co.bravabex.kirium.smtp.SmtpQueueManager;
import jp.co.bravabex.kirium.smtp.SmtpServerConfig;
import jp.co.bravabex.kirium.smtp.SmtpsServerConfig;
import jp.co.bravabex.kirium.smtp.SubmissionServerConfig;
import jp.co.bravabex.net.Heartbeat;
import jp.co.bravabex.net.IFConfiguration;
import jp.co.bravabex.net.IFConfigurationException;
import jp.co.bravabex.net.Server;
import jp.co.bravabex.net.event.HeartbeatListener;
import jp.co.bravabex.util.License;
import jp.co.bravabex.util.OSInfo;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Logger;
import jp.co.bravabex.util.pool.ThreadPool;

import org.apache.lucene.util.Version;
import org.xml.sax.SAXException;

/**
 * Registered as a HeartbeatListener in start, so a waiting failover node is told when the peer's
 * heartbeat stops.
 */
public final class Kirium implements HeartbeatListener {

  public static final String VERSION = "2014";
  public static final String BUILD = "021";

  /**
   * Roles as returned by ServerContext.getServerType; only a TYPE_RUNNING node starts the SMTP
   * queue manager and sends heartbeats and session data.
   */
  public final static int TYPE_RUNNING = 0;
  public final static int TYPE_WAITING = 1;

  public static final int LIMITED_ACCOUNT_COUNT = 3;

  public static final Version LUCENE_VERSION= Version.LUCENE_33;

  /**
   * Read once when the class loads; the constructor switches MAILCHARSET to ISO-2022-JP when this
   * is Japanese, while PAGECHARSET stays UTF-8.
   */
  public static final String LANG_CODE = Locale.getDefault().getLanguage();
  public static String MAILCHARSET = "UTF-8";
  public static String PAGECHARSET = "UTF-8";

  public static final String APPNAME_FOR_LICENSE = "KMS";
  public static final String LICENSETYPE_TRY = "TRY";
  public static final String LICENSETYPE_PERSONAL = "PERSONAL";
  public static final String LICENSETYPE_REGULAR = "REGULAR";

  /**
   * Set to TYPE_RUNNING by the constructor and replaced in start by the role ServerContext
   * reports.
   */
  private int serverType;
  /**
   * Sink for error(): System.err until the constructor opens error.log for appending with
   * autoflush, and replaced again by configLog.
   */
  private static PrintStream err = System.err;
  /**
   * True only for -service on Windows; it suppresses all console output.
   */
  private static boolean isNTService = false;

  private static File homeDir;
  private static File confDir;
  private static File libDir;
  private static String homeURL;
  private static MailUtil mailUtil;
  private static KiriumConfig config;
  private static SmtpServerConfig smtpServerConfig;
  private static SmtpsServerConfig smtpsServerConfig;
  private static SubmissionServerConfig submissionServerConfig;
  private static Pop3ServerConfig pop3ServerConfig;
  private static HttpServerConfig httpServerConfig;
  private static HttpsServerConfig httpsServerConfig;
  private static ToolServerConfig toolServerConfig;
  private static ServerContext serverContext;
  private static ServerInfo serverInfo;
  
  /**
   * START is used when no argument is given.
   */
  private static final String START = "-start";
  private static final String SERVICE = "-service";
  private static final String STOP = "-stop";

  /**
   * Created only by a running node in start, or on takeover in heartbeatStopped, so it stays null
   * on a waiting node and shutdown checks for that.
   */
  private static SmtpQueueManager queueManager = null;
  private static HttpSessionManager ssManager = null;


  /**
   * Set once start has returned; shutdown uses it both as the flag that the server is up and not
   * yet shut down, and to interrupt the sleep loop in main.
   */
  private static Thread mainThread;
  /**
   * Reported by NTReady; true only after start completes and never reset.
   */
  private static boolean ready = false;

  private static final Timer timer = new Timer();


  public static void main(String[] args) {
    String usage = "Usage: java -jar Kirium.jar [-start|-stop]";

    String version = System.getProperty("java.version");
    // Only the first three characters are compared, so "1.8.0_x" reads as 1.8; a version string
    // shorter than three characters is compared whole.
    version = version.substring(0, Math.min(3, version.length()));
    // Example: "1.6.0_45" becomes "1.6", which is below 1.7, so the error is logged and main
    // returns; "11.0.2" becomes "11.", which parses as 11.0.
    if (Float.parseFloat(version) < 1.7f) {
      String errmsg = "Require JAVA Runtime Enviroment 7";
      Kirium.error(errmsg);
      return;
    }

    String operation = START;
    // The last recognised argument wins, so "-start -stop" runs STOP; any unrecognised argument
    // prints the usage and nothing is started.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(START)) {
        operation = START;
      } else if (args[i].equals(SERVICE)) {
        operation = SERVICE;
      } else if (args[i].equals(STOP)) {
        operation = STOP;
      } else {
        System.out.println(usage);
        return;
      }
    }
    // On other systems -service behaves like -start, with console output.
    if (operation.equals(SERVICE) && OSInfo.getName() == OSInfo.OSName.WINDOWS) {
      isNTService = true;
    }

    try {
      Kirium km = new Kirium();
      // For STOP, start sends the stop request and exits the JVM itself, so the lines after it are
      // never reached.
      km.start(operation);
      mainThread = Thread.currentThread();
      ready = true;
      // The loop ends only when shutdown interrupts this thread, which main catches and returns
      // from, or through System.exit on license expiry.
      while (true) {
        mainThread.sleep(1800000); // 30分
        // shutdown runs before System.exit so the servers stop in order; the shutdown hook's later
        // call finds mainThread null and does nothing.
        if (!License.isEnabled(serverInfo.getLicenseExpires())) {
          Kirium.shutdown();
          Kirium.error("Kirium#main: LICENSE EXPIRED, SYSTEM STOPPED");
          System.exit(0);
        }
      }
    } catch (InterruptedException e) {
    } catch (BindException e) {
      // A listener port already in use is shown on the console, unless running as a service, and
      // ends the process with status 255.
      if (!isNTService) {
        System.out.println(e.getMessage());
      }
      Kirium.error("Kirium#main:", e);
      System.exit(255);
    } catch (Throwable t) {
      Kirium.error("Kirium#main:", t);
      System.exit(255);
    }
  }

  public Kirium() throws IOException, SAXException,
                          ParserConfigurationException,
                          TransformerConfigurationException {
    // Finds the home, conf and platform lib directories, loads the configuration into the static
    // fields, opens error.log and schedules the maintenance timer; must run before start.
    try {
      if (LANG_CODE.equals(Locale.JAPANESE.getLanguage())) {
        MAILCHARSET = "ISO-2022-JP";
      }
    } catch (Exception ignore) {/*NOP*/}

    serverType = TYPE_RUNNING;

    // locate the installation directory from the jar holding this class
    URL url = Kirium.class.getResource("/jp/co/bravabex/kirium/Kirium.class");
    // For a class inside a jar the path looks like "file:/home/kms/Kirium.jar!/jp/co/...", giving
    // "/home/kms/", which is then URL-decoded so that %20 becomes a space; the class must come
    // from a file named Kirium.jar, because otherwise indexOf returns -1 and substring throws.
    String jarPath = url.getPath();
    String jarDir = jarPath.substring("file:".length(),
                                      jarPath.indexOf("Kirium.jar!"));
    homeURL = URLDecoder.decode(jarDir, "UTF-8");
    homeDir = new File(homeURL);
    confDir = new File(homeDir + File.separator + "conf");
    String libpath = homeDir + File.separator + "lib";
    // Example: 64-bit Windows gives lib/win64 and 32-bit Linux gives lib/linux32; on any other
    // system libDir is null, and getLibDir returns that null.
    if (OSInfo.getName() == OSInfo.OSName.WINDOWS) {
      libDir = new File(libpath + File.separator + "win" + OSInfo.getBit());
    } else if (OSInfo.getName() == OSInfo.OSName.LINUX) {
      libDir = new File(libpath + File.separator + "linux" + OSInfo.getBit());
    } else {
      libDir = null;
    }
    // initialize fills KiriumConfig's static contexts, so it has to come before getServerContext.
    config = new KiriumConfig();
    config.initialize(confDir);
    smtpServerConfig = new SmtpServerConfig();
    smtpsServerConfig = new SmtpsServerConfig();
    submissionServerConfig = new SubmissionServerConfig();
    pop3ServerConfig = new Pop3ServerConfig();
    httpServerConfig = new HttpServerConfig();
    httpsServerConfig = new HttpsServerConfig();
    toolServerConfig = new ToolServerConfig();
    serverContext = config.getServerContext();
    serverInfo = serverContext.getServerInfo();
    // Four logs: smtp is shared by SMTP, SMTPS and submission, http by HTTP and HTTPS, and tool
    // serves timer, heartbeat and shutdown messages.
    Logger.configure("smtp", smtpServerConfig);
    Logger.configure("pop3", pop3ServerConfig);
    Logger.configure("http", httpServerConfig);
    Logger.configure("tool", toolServerConfig);

    Label.init();
    mailUtil = new MailUtil(config);
    // save error log
    err = new PrintStream(new FileOutputStream
                            (serverInfo.getLogDirectory() +
                             File.separator + "error.log", true),
                          true, "UTF-8");

    // DenyHostsの時刻更新、アーカイブの夜間インデックス作成
    timer.schedule(new TimerTask() {
      private final Logger logger = Logger.getLogger("tool");
      // -1 matches no DAY_OF_YEAR (1 to 366), so the first tick inside the indexing hour
      // qualifies, and recording the day stops further runs in that same hour.
      private int indexedDay = -1;
      @Override
      public void run() {
        // Once a day, within <archiveMail><indexing hour>, the archive index is brought up to
        // date, the way ArchiveMailPage starts a rebuild.
        Calendar today = Calendar.getInstance();
        // tryAcquire is tested last, so a semaphore permit is taken only when every other check
        // has passed and the MailIndexer is actually submitted; while another indexing holds the
        // permit, this tick skips it.
        if (serverInfo.isMailArchiveEnabled() && today.get(Calendar.HOUR_OF_DAY) == serverInfo.getIndexingHour()
            && today.get(Calendar.DAY_OF_YEAR) != indexedDay && MailIndexer.mkidxSemaphore.tryAcquire()) {
          indexedDay = today.get(Calendar.DAY_OF_YEAR);
          config.getThreadPool().execute(new MailIndexer(config, false));
        }
        // Maps host to expiry time in epoch milliseconds; the keys are copied under the map's own
        // lock because iterating a synchronized map needs it, and each get and remove then locks
        // on its own.
        Map denyHosts = config.getDenyHosts();
        int size = denyHosts.size();
        logger.debug("DenyHosts size:" + size);
        if (size > 0) {
          long now = new Date().getTime();
          String[] keys;
          synchronized (denyHosts) {
            keys = Toolkit.toArray(denyHosts);
          }
          for (int i = 0; i < keys.length; i++) {
            long expires = (Long)denyHosts.get(keys[i]);
            // Example: an entry that expired 10 s ago is removed on this tick; since ticks come
            // every 60 s after an initial 60 s, a ban can outlast its expiry by up to about a
            // minute.
            if (expires <= now) {
              denyHosts.remove(keys[i]);
              logger.info("Released deny host:" + keys[i]);
            }
          }
        }
      }
    }, 60000, 60000);
  }

  /**
   * Guarded by KiriumConfig.checkPermission, as are getHomeDir and getHomeURL; getMailUtil,
   * getConfDir and getLibDir have no check.
   */
  public static final Timer getTimer() {
    KiriumConfig.checkPermission();
    return timer;
  }

  public static final MailUtil getMailUtil() {
    return mailUtil;
  }

  public static final File getHomeDir() {
    KiriumConfig.checkPermission();
    return homeDir;
  }
  
  public static final String getHomeURL() {
    KiriumConfig.checkPermission();
    return homeURL;
  }
  
  public static final File getConfDir() {
    return confDir;
  }
  
  public static final File getLibDir() {
    return libDir;
  }
  
  public void start(String operation) throws IOException,
                                             IFConfigurationException {
    // STOP asks the instance on localhost to stop and exits this JVM with status 0, so no
    // listeners are created.
    if (operation.equals(STOP)) {
      serverContext.sendStop("localhost");
      System.exit(0);
    }
    Logger smtpLogger = Logger.getLogger("smtp");
    Logger pop3Logger = Logger.getLogger("pop3");
    Logger httpLogger = Logger.getLogger("http");
    Logger toolLogger = Logger.getLogger("tool");
    // All seven servers are created and registered even when disabled, so the getters in shutdown
    // return them; only the enabled ones are started.
    Server smtpServer = new Server(smtpServerConfig, smtpLogger);
    Server smtpsServer = new Server(smtpsServerConfig, smtpLogger);
    Server submissionServer = new Server(submissionServerConfig, smtpLogger);
    Server pop3Server = new Server(pop3ServerConfig, pop3Logger);
    Server httpServer = new Server(httpServerConfig, httpLogger);
    Server httpsServer = new Server(httpsServerConfig, httpLogger);
    Server toolServer = new Server(toolServerConfig, toolLogger);
    serverContext.setSmtpServer(smtpServer);
    serverContext.setSmtpsServer(smtpsServer);
    serverContext.setSubmissionServer(submissionServer);
    serverContext.setPop3Server(pop3Server);
    serverContext.setHttpServer(httpServer);
    serverContext.setHttpsServer(httpsServer);
    serverContext.setToolServer(toolServer);
    // Read only after the servers are registered with the context.
    serverType = serverContext.getServerType();

    // SMTP, POP3 and the tool server always start; SMTPS, submission, HTTP and HTTPS depend on
    // ServerInfo flags.
    smtpServer.start();
    if (serverInfo.isSmtpsServerEnabled()) {
      smtpsServer.start();
    }
    if (serverInfo.isSubmissionServerEnabled()) {
      submissionServer.start();
    }
    // Only the running node works the outbound queue; a waiting node gets its queue manager in
    // heartbeatStopped.
    if (serverType == TYPE_RUNNING) {
      queueManager = new SmtpQueueManager(smtpServerConfig);
      queueManager.start();
    }
    pop3Server.start();
    if (serverInfo.isHttpServerEnabled()) {
      httpServer.start();
    }
    if (serverInfo.isHttpsServerEnabled()) {
      httpsServer.start();
    }
    toolServer.start();

    // Registered only after every listener has started, so an exception in a start above leaves no
    // hook; shutdown's synchronized check of mainThread makes repeated calls do nothing.
    Runtime.getRuntime().addShutdownHook(
      new Thread() {
        public void run() {
          Kirium.shutdown();
        }
      }
    );

    Heartbeat hb = serverContext.getHeartbeat();
    hb.setLogger(Logger.getLogger("tool"));
    // The listener is added before send or receive begins, so a waiting node is notified from its
    // first missed heartbeat.
    hb.addHeartbeatListener(this);

    ssManager = HttpSession.getSessionManager(serverInfo);

    // With failover, the running node takes the virtual address and sends heartbeats and session
    // data while the waiting node receives both; without it, the session manager is idle.
    if (serverInfo.isFailoverEnabled()) {
      if (serverType == TYPE_RUNNING) {
        serverContext.addVirtualAddr();
        hb.send();
        ssManager.send();
      } else {
        hb.receive();
        ssManager.receive();
      }
    } else {
      ssManager.idle();
    }

    if (!isNTService) {
      System.out.println("Kirium Mail Server " + VERSION + "." + BUILD +
                         (serverType == TYPE_RUNNING ? " running ..." :
                          " waitting ..."));
    }
  }

  public static final boolean isNTService() {
    return isNTService;
  }

  // implements of HeartbeatListener
  @Override
  public final void heartbeatStopped() {
    // Takes over as the running node: it stops the old holder of the virtual address, adds that
    // address here, restarts the queue manager, and switches heartbeat and session sync to
    // sending.
    if (!serverInfo.isFailoverEnabled()) {
      return;
    }
    KiriumConfig.checkPermission();
    Logger logger = Logger.getLogger("tool");
    logger.warn("Heartbeat stopped");
    // The stop goes to the virtual address before this node adds it; a failure adding it is only
    // logged, and the takeover continues.
    serverContext.sendStop(serverInfo.getVirtualAddr());
    try {
      serverContext.addVirtualAddr();
    } catch (Exception e) {
      Kirium.error("Kirium#heartBeatStopped:", e);
    }
    // A queue manager this node already holds gets up to 2 minutes to stop before a fresh one
    // replaces it.
    if (queueManager != null) {
      queueManager.shutdownNow(2, TimeUnit.MINUTES);
    }
    queueManager = new SmtpQueueManager(smtpServerConfig);
    queueManager.start();
    ssManager.send();

    // The heartbeat is stopped and then restarted in send mode, since this node now holds the
    // running role.
    Heartbeat hb = serverContext.getHeartbeat();
    hb.stop();
    hb.send();

    logger.warn("Completed failover");
    if (!isNTService) {
      System.out.println("Kirium Mail Server " + VERSION + "." + BUILD +
                         " running ...");
    }
  }

  /**
   * Errors only go to the error log; they do not trigger failover.
   */
  @Override
  public final void heartbeatError(Exception e) {
    Kirium.error("Kirium#heartBeatError:", e);
  }


  public static final void error(String msg) {
    error(msg, null);
  }

  // for NTSERVICE, システムエラーを保存
  public static final void error(String msg, Throwable t) {
    // Each entry is the prefix Logger.appendPrefix adds, a space and the message, followed by the
    // stack trace when t is not null.
    StringBuilder buf = new StringBuilder();
    Logger.appendPrefix(buf);
    buf.append(" ");
    buf.append(msg);
    err.println(buf.toString());
    if (t != null) {
      t.printStackTrace(err);
    }
  }

  /**
   * Lets the service wrapper see that startup finished; it stays true after shutdown.
   */
  public static final boolean NTReady() {
    return ready;
  }

  // for NTSERVICE
  public static final synchronized void shutdown() {
    // Runs only while mainThread is set: it stops the listeners and the session manager, waits 500
    // ms, cancels the timer, removes the interface addresses, gives the queue manager and the
    // thread pool up to 5 minutes each, then interrupts main.
    KiriumConfig.checkPermission();
    if (mainThread != null) {
      if (!isNTService()) {
        System.out.print("Kirium Mail Server " + VERSION + "." +
                         BUILD + " stopping ... ");
      }
      // SMTP, POP3 and the tool server are always registered by start; the other listeners are
      // checked for null.
      Server smtpServer = serverContext.getSmtpServer();
      smtpServer.stop();
      Server smtpsServer = serverContext.getSmtpsServer();
      if (smtpsServer != null) {
        smtpsServer.stop();
      }
      Server submissionServer = serverContext.getSubmissionServer();
      if (submissionServer != null) {
        submissionServer.stop();
      }
      Server pop3Server = serverContext.getPop3Server();
      pop3Server.stop();
      Server httpServer = serverContext.getHttpServer();
      if (httpServer != null) {
        httpServer.stop();
      }
      Server httpsServer = serverContext.getHttpsServer();
      if (httpsServer != null) {
        httpsServer.stop();
      }
      if (ssManager != null) {
        ssManager.stop();
      }
      Server toolServer = serverContext.getToolServer();
      toolServer.stop();

      try {
        Thread.currentThread().sleep(500);
      } catch (Throwable ignore) { /*NOP*/ }
      timer.cancel();
      Logger logger = Logger.getLogger("tool");
      try {
        // Removing every added address releases the failover virtual address; a failure is logged
        // and the shutdown goes on.
        IFConfiguration ifconfig = serverContext.getIFConfiguration();
        if (ifconfig !=  null) {
          ifconfig.removeAllIPAddress();
        }
      } catch (Exception e) {
        Kirium.error("Kirium#shutdown: Failed to remove virtual IP Address", e);
      }

      logger.debug("Try QueueManager shutdownNow");
      if (queueManager != null && queueManager.shutdownNow(5, TimeUnit.MINUTES)) {
        logger.debug("OK");
      }

      logger.debug("Try ThreadPool shutdownNow");
      ThreadPool threadPool = config.getThreadPool();
      threadPool.shutdownNow();
      // 5 * 60 * 1000 = 300000 ms, which is 5 minutes; on timeout the error is logged and the
      // shutdown goes on.
      if (threadPool.awaitTermination(5 * 60 * 1000, TimeUnit.MILLISECONDS)) {
        logger.debug("OK");
      } else {
        Kirium.error("Kirium#shutdown: ThreadPool shutdown Timeouted");
      }

      // The interrupt wakes main from its sleep; when shutdown is called from main's own license
      // branch, it only sets the interrupt flag before System.exit.
      mainThread.interrupt();
      // Clearing it makes any later call, such as the shutdown hook's, do nothing.
      mainThread = null;

      if (!isNTService()) {
        System.out.println("done");
      }
    }
  }

  /**
   * Reopens error.log in the current log directory and reapplies the four logger settings; this
   * stream uses the platform default encoding rather than UTF-8.
   */
  public static void configLog() throws IOException {
    KiriumConfig.checkPermission();
    if (err != null) {
      try {
        err.close();
      } catch (Throwable ignore) { /*NOP*/ }
    }
    // save error log
    err = new PrintStream(new FileOutputStream
                            (serverInfo.getLogDirectory() +
                             File.separator + "error.log", true), true);
      Logger.configure("smtp", smtpServerConfig);
      Logger.configure("pop3", pop3ServerConfig);
      Logger.configure("http", httpServerConfig);
      Logger.configure("tool", toolServerConfig);
  }

}
