/*
 * Holds the process-wide configuration objects and hands them out through instances that are
 * either unrestricted or bound to a permission level. initialize loads the server, user and list
 * contexts from the conf directory into static fields and creates the shared thread pool. A
 * level-bound instance, made with the two-argument constructor, returns lazily built
 * level-restricted copies of those contexts after a LevelPermission check, and delegates
 * getThreadPool to the instance it wraps. The class also acts as ServerConfig, PoolConfig and
 * LoggerConfig, reading and writing pool and log settings through ServerInfo, caches one TLS
 * socket factory built from the JKS key store, and owns the deny-host map.
 */
package jp.co.bravabex.kirium;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import jp.co.bravabex.net.ServerConfig;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.security.LevelPermission;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.LoggerConfig;
import jp.co.bravabex.util.logging.Rotation;
import jp.co.bravabex.util.pool.PoolConfig;
import jp.co.bravabex.util.pool.ThreadPool;

import org.xml.sax.SAXException;

public class KiriumConfig implements ServerConfig, PoolConfig, LoggerConfig{
  /**
   * Shared by every instance and set only by initialize, so getters called before it return null.
   */
  private static ServerContext serverContext;
  private static UserContext userContext;
  private static ListContext listContext;
  private static ServerInfo serverInfo;
  private static ThreadPool threadPool;
  /**
   * Cached for all instances until resetSSLSocketFactory clears it.
   */
  private static SSLSocketFactory sslsf = null;
  /**
   * Host to expiry time in epoch milliseconds; each single call locks the map, but iteration has
   * to hold the map's own lock.
   */
  private static final Map<String, Long> denyHostMap =
    Collections.synchronizedMap(new HashMap<String, Long>());

  /**
   * The wrapped instance, used only by getThreadPool on a level-bound instance.
   */
  private KiriumConfig config;
  /**
   * -1 marks an unrestricted instance; any other value makes each getter check a LevelPermission
   * at that level.
   */
  private int permLevel = -1;
  /**
   * Restricted copies built on first use, so each is permission-checked once per instance.
   */
  private ServerContext secureServerContext = null;
  private UserContext secureUserContext = null;
  private ListContext secureListContext = null;
  private ServerInfo secureServerInfo = null;

  public KiriumConfig() {
    // Requires SystemPermission "all" from every caller on the stack.
    checkPermission();
  }

  public KiriumConfig(KiriumConfig config, int level) {
    // Level -1 requests an unrestricted instance and therefore needs SystemPermission; other
    // levels are checked in each getter instead.
    if (level == -1) {
      checkPermission();
    }
    this.config = config;
    permLevel = level;
  }

  public void initialize(File confDir)
    throws IOException, SAXException, ParserConfigurationException,
           TransformerConfigurationException {
    // Replaces all the static contexts; serverInfo is set before the ThreadPool gets this object
    // as its PoolConfig, because the pool-count getters read ServerInfo.
    checkPermission();
    serverContext = new ServerContext(confDir);
    userContext = new UserContext(confDir);
    listContext = new ListContext(confDir);
    serverInfo = serverContext.getServerInfo();
    threadPool = new ThreadPool(this);
  }

  public ServerContext getServerContext() {
    // Example: with permLevel 2, the first call checks LevelPermission("ServerContext", "get") at
    // level 2 and wraps the shared context, and later calls return the same wrapper without
    // checking again.
    if (permLevel != -1) {
      if (secureServerContext == null) {
        checkLevelPermission("ServerContext", "get", permLevel);
        secureServerContext = new ServerContext(serverContext, permLevel);
      }
      return secureServerContext;
    }
    return serverContext;
  }

  public UserContext getUserContext() {
    if (permLevel != -1) {
      if (secureUserContext == null) {
        checkLevelPermission("UserContext", "get", permLevel);
        secureUserContext = new UserContext(userContext, permLevel);
      }
      return secureUserContext;
    }
    return userContext;
  }

  public ListContext getListContext() {
    if (permLevel != -1) {
      if (secureListContext == null) {
        checkLevelPermission("ListContext", "get", permLevel);
        secureListContext = new ListContext(listContext, permLevel);
      }
      return secureListContext;
    }
    return listContext;
  }

  public ServerInfo getServerInfo() {
    if (permLevel != -1) {
      if (secureServerInfo == null) {
        checkLevelPermission("ServerInfo", "get", permLevel);
        secureServerInfo = new ServerInfo(serverInfo, permLevel);
      }
      return secureServerInfo;
    }
    return serverInfo;
  }

  // implements of ServerConfig
  @Override public String getServerName() { return null; }
  /**
   * Per-listener settings do not apply to this shared configuration: the setters are ignored and
   * the getters return 0, null or false.
   */
  @Override public void setPort(int port) {}
  @Override public int getPort() { return 0; }
  @Override public void setBacklog(int backlog) {}
  @Override public int getBacklog() { return 0; }
  @Override public void setTimeout(int sec) {}
  @Override public int getTimeout() { return 0; }
  @Override public Workable getWorker() { return null; }

  @Override
  public final ThreadPool getThreadPool() {
    // A level-bound instance checks and then returns the wrapped config's pool, which is the
    // shared pool when that config is unrestricted.
    if (permLevel != -1) {
      checkLevelPermission("ThreadPool", "get", permLevel);
      return config.getThreadPool();
    }
    return threadPool;
  }

  @Override public boolean isOverSSL() { return false; }

  @Override
  public SSLSocketFactory getSSLSocketFactory() throws IOException {
    // The level check runs on every call, so a cached factory cannot be obtained without passing
    // it.
    if (permLevel != -1) {
      checkLevelPermission("SSLSocketFactory", "get", permLevel);
    }
    if (sslsf != null) {
      return sslsf;
    }

    // On a level-bound instance this is the restricted ServerInfo copy; the one password unlocks
    // both the store and its keys.
    ServerInfo serverInfo = getServerInfo();
    String keyStoreFile = serverInfo.getKeyStore();
    String password = serverInfo.getKeyStorePassword();

    // Create keyStore
    KeyStore store;
    char[] keyPass;
    try {
      store = KeyStore.getInstance("JKS");  // JavaKeyStore
      keyPass = password.toCharArray();
      try (FileInputStream in = new FileInputStream(keyStoreFile)) {
        store.load(in, keyPass);
      }
    } catch (Throwable t) {
      // Each failing step is wrapped in an IOException with the cause attached, so callers only
      // see IOException.
      IOException e = new IOException("Failed load key store(" +
                                      keyStoreFile + ")");
      e.initCause(t);
      throw e;
    }

    KeyManagerFactory kmf;
    try {
      // Create KeyManagerFactory
      kmf = KeyManagerFactory.getInstance("SunX509");

      // Set KeyStore
      kmf.init(store, keyPass);
    } catch (Throwable t) {
      IOException e = new IOException("Failed init key manager factory");
      e.initCause(t);
      throw e;
    }

    SSLContext context;
    try {
      context = SSLContext.getInstance("TLS");
      // Null trust managers and a null SecureRandom select the platform defaults; only the
      // server's own key material is supplied.
      context.init(kmf.getKeyManagers(), null, null);
    } catch (Throwable t) {
      IOException e = new IOException("Failed init ssl context");
      e.initCause(t);
      throw e;
    }

    sslsf = context.getSocketFactory();
    return sslsf;
  }
  /**
   * The next getSSLSocketFactory call then reloads the key store file.
   */
  public void resetSSLSocketFactory() { sslsf = null; }

  @Override
  public Map getDenyHosts() {
    // The live shared map with no permission check; the Kirium timer removes expired entries from
    // it.
    return denyHostMap;
  }

  // implements of PoolConfig
  @Override public void setMaxCount(int count) {
    // Pool and log settings are stored in ServerInfo, so on a level-bound instance they go to its
    // restricted copy.
    getServerInfo().setMaxPoolCount(count);
  }
  @Override public int getMaxCount() {
    return getServerInfo().getMaxPoolCount();
  }
  @Override public void setMinCount(int count) {
    getServerInfo().setMinPoolCount(count);
  }
  @Override public int getMinCount() {
    return getServerInfo().getMinPoolCount();
  }
  @Override public void setLifeTime(long millisec) {
    // Stored in minutes: the long is cast to int and then divided, so 150000 ms becomes 2 minutes
    // and reads back as 120000.
    getServerInfo().setLifeTime((int)millisec / 60000);
  }
  @Override public long getLifeTime() {
    return getServerInfo().getLifeTime() * 60000;
  }


  // implements of LoggerConfig
  @Override public void setLevel(Level level) {
    getServerInfo().setLogLevel(level);
  }
  @Override public Level getLevel() { return getServerInfo().getLogLevel(); }
  @Override public void setRotation(Rotation r) {
    getServerInfo().setLogRotation(r);
  }
  @Override public Rotation getRotation() {
    return getServerInfo().getLogRotation();
  }
  @Override public void setMaxSize(int size) {
    getServerInfo().setMaxLogSize(size);
  }
  @Override public int getMaxSize() { return getServerInfo().getMaxLogSize(); }
  @Override public void setMaxBackup(int count) {
    getServerInfo().setMaxLogBackup(count);
  }
  @Override public int getMaxBackup() {
    return getServerInfo().getMaxLogBackup();
  }
  /**
   * The log directory comes from ServerInfo and the file name is null; their setters do nothing.
   */
  @Override public void setDirectory(String dir) {}
  @Override public File getDirectory() { return getServerInfo().getLogDirectory(); }
  @Override public void setFileName(String filename) {}
  @Override public String getFileName() { return null; }

  // check security permission
  public static final void checkPermission() {
    SystemPermission p = new SystemPermission("all");
    // AccessController.checkPermission throws AccessControlException when any caller on the stack
    // lacks the permission.
    AccessController.checkPermission(p);
  }

  public static final void checkLevelPermission(String name,  String action,
                                                int level) {
    LevelPermission p = new LevelPermission(name, action);
    // The level is set after construction so that the check compares against it.
    p.setLevel(level);
    AccessController.checkPermission(p);
  }

}
