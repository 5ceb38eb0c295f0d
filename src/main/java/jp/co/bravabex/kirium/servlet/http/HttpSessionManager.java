/*
 * Keeps HTTP sessions in memory by ID, each holding attributes and a last-access time, and expires
 * them after the server's session timeout in minutes. Sessions are mirrored between two nodes.
 * send, receive and idle each stop the current worker before doing anything else. send starts a
 * daemon thread that every two seconds purges expired sessions, serializes each attribute and
 * pushes the whole set to the peer. receive binds a listening socket, accepts only connections
 * from the peer's address, and replaces local sessions with each snapshot it reads.
 * Deserialization is limited to the listed class names. The maps are concurrent because request
 * threads and the worker thread use them at once.
 */
package jp.co.bravabex.kirium.servlet.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.bravabex.kirium.ServerInfo;
import jp.co.bravabex.util.logging.Logger;

/**
 * HTTP セッションの保存場所と、フェイルオーバー先への複製。
 * send: このノードのセッションを相手 (peerHost:syncPort) に定期的に送る。
 * receive: syncLocalAddr:syncPort で待ち、peerHost から届いたセッションを保持する。
 * idle: 複製しない。どのメソッドもどの状態からでも呼べる。
 *
 */
public final class HttpSessionManager {
	/** 送信の間隔 (ミリ秒) */
	private static final int SEND_INTERVAL = 2000;
	/** 複製で届いてよいクラス: 入れ物と、セッションに置かれる値 (配列はその要素の型で見る) */
	private static final String ALLOWED_CLASSES =
		"java\\.lang\\.[^.]+|java\\.util\\..+|java\\.io\\.File|java\\.net\\.Inet[^.]+|jp\\.co\\.bravabex\\..+|[BCDFIJSZ]";

	/** セッション一つ分 */
	static final class Entry {
		/**
		 * Concurrent because request threads write attributes while the send thread iterates them.
		 */
		final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
		/**
		 * Volatile so the send thread sees times updated by find on request threads.
		 */
		volatile long lastAccess = System.currentTimeMillis();
	}

	private final ServerInfo serverInfo;
	private final Map<String, Entry> sessions = new ConcurrentHashMap<String, Entry>();
	private final SecureRandom random = new SecureRandom();
	private final Logger logger = Logger.getLogger("tool");
	private Thread thread = null;
	private ServerSocket serverSocket = null;

	HttpSessionManager(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	String createID() {
		// Hex of a random long with its sign bit cleared, followed by hex of the current time,
		// with no zero padding. A random 255 and a time of 4096 give "ff" + "1000" = "ff1000", so
		// ID length varies.
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.currentTimeMillis());
	}

	Entry create(String id) {
		Entry e = new Entry();
		// An existing entry under the same ID is replaced, not merged.
		sessions.put(id, e);
		return e;
	}

	/**
	 * 期限内のセッションを探し、最終アクセス時刻を更新する。
	 */
	Entry find(String id) {
		Entry e = id == null ? null : sessions.get(id);
		// An expired entry is reported as absent but left in the map; purge removes it.
		if (e == null || isExpired(e, System.currentTimeMillis())) {
			return null;
		}
		// Refreshed only after the expiry check, so an expired session cannot be revived by a
		// lookup.
		e.lastAccess = System.currentTimeMillis();
		return e;
	}

	void remove(String id) {
		if (id != null) {
			sessions.remove(id);
		}
	}

	private boolean isExpired(Entry e, long now) {
		// Minutes times 60000 as a long. A timeout of 30 gives 1,800,000 ms, and an entry exactly
		// that old is still live because the test is strictly greater.
		return now - e.lastAccess > serverInfo.getHttpSessionTimeout() * 60000L;
	}

	/**
	 * 期限切れのセッションを削除する。
	 */
	void purge() {
		long now = System.currentTimeMillis();
		// removeIf on the values view removes the whole mapping for each expired entry.
		sessions.values().removeIf(e -> isExpired(e, now));
	}

	public synchronized void send() {
		// Stopping first keeps at most one worker thread and one listening socket; synchronized
		// keeps role switches from interleaving.
		stop();
		thread = new Thread("HttpSessionManager-send") {
			public void run() {
				while (!isInterrupted()) {
					try {
						sendSessions();
					} catch (IOException e) {
						// An unreachable peer is expected, so failures are logged at debug level
						// and retried next round.
						logger.debug("HttpSessionManager#send: " + e.getMessage());
					}
					try {
						sleep(SEND_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void receive() {
		stop();
		try {
			final ServerSocket ss = new ServerSocket();
			// Lets a rebind soon after stop succeed while old connections on the port linger.
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(serverInfo.getSyncLocalAddr(), serverInfo.getSyncPort()));
			// Kept so stop can close it, which breaks the blocking accept and ends the loop.
			serverSocket = ss;
			thread = new Thread("HttpSessionManager-receive") {
				public void run() {
					while (!ss.isClosed()) {
						try (Socket s = ss.accept()) {
							InetAddress peer = serverInfo.getPeerHostAddr();
							// The peer address is read for each connection; a connection from any
							// other address is closed without reading.
							if (peer != null && peer.equals(s.getInetAddress())) {
								receiveSessions(s);
							}
						} catch (Exception e) {
							// Exceptions raised after the socket is closed come from stop and are
							// not logged.
							if (!ss.isClosed()) {
								logger.debug("HttpSessionManager#receive: " + e.getMessage());
							}
						}
					}
				}
			};
			thread.setDaemon(true);
			thread.start();
		} catch (IOException e) {
			logger.error("HttpSessionManager#receive:", e);
		}
	}

	public synchronized void idle() {
		stop();
	}

	public synchronized void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				// 閉じられない場合も次へ進む
			}
			serverSocket = null;
		}
		if (thread != null) {
			thread.interrupt();
			try {
				// Waits at most five seconds; if interrupted meanwhile, the caller's interrupt
				// flag is restored.
				thread.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		}
	}

	/**
	 * 期限内のセッションを {ID: {"": 経過ミリ秒, 属性名: 直列化した値}} で送る。
	 * 直列化できない値は送らない。
	 */
	private void sendSessions() throws IOException {
		// Purging first means expired sessions are never sent, and so the receiver also drops
		// them.
		purge();
		HashMap<String, HashMap<String, Object>> data = new HashMap<String, HashMap<String, Object>>();
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Entry> s : sessions.entrySet()) {
			HashMap<String, Object> attrs = new HashMap<String, Object>();
			// The empty key carries age rather than a timestamp, so the two nodes' clocks need not
			// agree. An access 1500 ms ago makes the receiver set now − 1500.
			attrs.put("", now - s.getValue().lastAccess);
			for (Map.Entry<String, Object> a : s.getValue().attributes.entrySet()) {
				try {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					// Each value is serialized separately, so a NotSerializableException (an
					// IOException) drops only that attribute.
					new ObjectOutputStream(b).writeObject(a.getValue());
					attrs.put(a.getKey(), b.toByteArray());
				} catch (IOException e) {
					// 直列化できない値は複製しない
				}
			}
			data.put(s.getKey(), attrs);
		}
		try (Socket s = new Socket()) {
			// Each round opens a fresh connection within the send interval and sends the complete
			// set.
			s.connect(new InetSocketAddress(serverInfo.getPeerHostAddr(), serverInfo.getSyncPort()), SEND_INTERVAL);
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeObject(data);
			out.flush();
		}
	}

	@SuppressWarnings("unchecked")
	private void receiveSessions(Socket s) throws IOException, ClassNotFoundException {
		HashMap<String, HashMap<String, Object>> data =
			(HashMap<String, HashMap<String, Object>>) readObject(s.getInputStream());
		long now = System.currentTimeMillis();
		// Local sessions missing from the snapshot are dropped. Each listed session is then
		// rebuilt as a new Entry, so local attributes absent from the snapshot disappear.
		sessions.keySet().retainAll(data.keySet());
		for (Map.Entry<String, HashMap<String, Object>> d : data.entrySet()) {
			Entry e = new Entry();
			for (Map.Entry<String, Object> a : d.getValue().entrySet()) {
				if (a.getKey().length() == 0) {
					e.lastAccess = now - (Long) a.getValue();
				} else {
					// Attribute bytes pass through the same class filter as the outer map.
					e.attributes.put(a.getKey(), readObject(new ByteArrayInputStream((byte[]) a.getValue())));
				}
			}
			sessions.put(d.getKey(), e);
		}
	}

	private static Object readObject(InputStream in) throws IOException, ClassNotFoundException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Strips array markers so the element type is checked: "[Ljava.lang.String;"
				// becomes java.lang.String and "[[I" becomes I, which matches the primitive
				// letters.
				String name = desc.getName().replaceAll("^\\[+L?|;$", "");
				// A name outside the list fails before its class is loaded, aborting the whole
				// read; the receive loop catches it.
				if (!name.matches(ALLOWED_CLASSES)) {
					throw new InvalidClassException(name, "not a session value");
				}
				return super.resolveClass(desc);
			}
		}.readObject();
	}
}
