/*
 * TCP server that binds a ServerSocket in start and accepts on a daemon thread in run. Each
 * connection is refused if its IP is deny-listed, otherwise optionally wrapped in SSL with a
 * handshake, then handed to a worker run on the configured thread pool. stop and rebind talk to
 * the accept loop through the stop and rebind flags and by closing the socket, which makes accept
 * throw SocketException. start must run before the loop has a socket.
 */
package jp.co.bravabex.net;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;
import jp.co.bravabex.util.pool.ThreadPool;

/**
 * サーバを提供する基本クラス。
 * サーバの設定は
 * {@link jp.co.bravabex.net.ServerConfig}
 * インターフェースを実装したクラスを設定する
 * @see jp.co.bravabex.net.ServerConfig
 * 
 */
public final class Server implements Runnable, Loggable
{
	private ServerConfig 	config 			= null;
	private ServerSocket	serverSocket	= null;
	private ThreadPool		threadPool		= null;
	private Logger 			logger			= null;
	/**
	 * Set by stop before closing the socket, so the loop reads the resulting SocketException as
	 * shutdown.
	 */
	private boolean 		stop			= false;
	/**
	 * Set by rebind before closing the old socket, so the loop treats that SocketException as a
	 * socket swap, not shutdown.
	 */
	private boolean			rebind			= false;
	
	/**
	 * Server のコンストラクタ
	 * @param config サーバの設定情報
	 */
	public Server(ServerConfig config)
	{
		this(config, null);
	}
	
	/**
	 * Server のコンストラクタ
	 * @param config サーバの設定情報
	 * @param logger ロガー 省略可
	 */
	public Server(ServerConfig config, Logger logger)
	{
		this.config = config;
		this.logger = logger;
		this.threadPool = config.getThreadPool();
	}

	/**
	 * Server を開始する。
	 * @throws IOException 設定したportへのbindに失敗した場合発行される
	 */
	public final void start() throws BindException, IOException
	{
		this.stop = false;
		
		try {
			// A BindException is replaced by one whose message names the port.
			this.serverSocket = new ServerSocket(config.getPort(), config.getBacklog());
		}
		catch (BindException e) {
			throw new BindException("Cannot bind (" + config.getPort() + ")");
		}
		
		Thread t = new Thread(this, "jp.co.bravabex.net.Server");
		// As a daemon thread, the accept loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Server を停止する。
	 */
	public final void stop()
	{
		try
		{
			this.stop = true;
			if (this.serverSocket != null)
			{
				this.serverSocket.close();
				this.serverSocket = null;
			}
		}
		catch (IOException ignore) {}
	}

	/**
	 * ロガーを設定する。
	 * @param logger ロガー
	 */
	@Override
	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * このサーバが待ち受けているポートを取得する。
	 * @return ポート番号、待ち受けていない場合は-1
	 */
	public final int getLocalPort()
	{
		if (serverSocket == null)
		{
			return -1;
		}
		else
		{
			return serverSocket.getLocalPort();
		}
	}
	
	/**
	 * ポートの再設定。
	 * @param port 再設定するポート番号
	 * @throws BindException 再bindに失敗した場合
	 * @throws IOException 再bindに失敗した場合
	 */
	public final void rebind(int port) throws BindException, IOException
	{
		boolean tryRebind = false;
		// Only a running server (port not -1) bound to a different port is rebound.
		if (getLocalPort() != port)
		{
			if (getLocalPort() != -1)
			{
				tryRebind = true;
			}
		}
		
		if (tryRebind)
		{
			synchronized (this)
			{
				if (this.serverSocket != null)
				{
					ServerSocket newSocket;
					try {
						// The new socket is bound before the old one is closed, so a bind failure
						// leaves the server on its old port.
						newSocket = new ServerSocket(port, config.getBacklog());
					}
					catch (BindException e) {
						throw new BindException("Cannot bind (" + port + ")");
					}

					this.rebind = true;
					this.serverSocket.close();
					this.serverSocket = newSocket;
					
					// The config is updated only after the swap succeeds.
					config.setPort(port);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		String serverName = config.getServerName();
		if (serverName == null)
		{
			serverName = "Server";
		}
		else
		{
			serverName += " Server";
		}
		
		try
		{
			if (logger != null) logger.info(serverName + " started");
			
			Socket socket = null;
			SSLSocket sslsocket;
			Workable worker;
			// Keys are textual IP addresses as returned by getHostAddress.
			Map denyHosts = config.getDenyHosts();
			String ip;
			
			while (!this.stop)
			{
				try
				{
					// serverSocket is read anew each pass, so after a rebind the loop accepts on
					// the new socket.
					socket = this.serverSocket.accept();
					
					ip = socket.getInetAddress().getHostAddress();
					if (denyHosts.containsKey(ip))
					{
						try {
							socket.close();
						} catch (Throwable ignore) {}
						socket = null;
						
						if (logger != null) logger.info("Rejected connection [" + ip + "]");
						continue;
					}
					
					if (config.isOverSSL())
					{
						try
						{
							SSLSocketFactory sslsf = config.getSSLSocketFactory();
							// The fourth argument true closes the plain socket along with the SSL
							// one; a failed handshake closes it and moves on to the next accept.
							sslsocket = (SSLSocket)sslsf.createSocket(socket,
									socket.getInetAddress().getHostName(), socket.getPort(), true);
							sslsocket.setUseClientMode(false);
							// Timeout is configured in seconds, e.g. 30 becomes 30000 ms.
							sslsocket.setSoTimeout(config.getTimeout() * 1000);
						
							sslsocket.startHandshake();
							
							socket = sslsocket;
						}
						catch (Throwable t)
						{
							if (logger != null) logger.error(serverName + " failed SSL/TLS negotiation, " + t.getMessage());
							try {
								socket.close();
							} catch (Throwable ignore) {}
							continue;
						}
					}
					
					// ソケットタイムアウトをセット
					socket.setSoTimeout(config.getTimeout() * 1000);
					
					/*
					 * リクエスト情報とレスポンス情報生成
					 */
					worker = config.getWorker();
					if (logger != null)
					{
						worker.setLogger(logger);
					}
					// A fresh worker from the config gets request and response objects on the
					// socket before being queued.
					worker.init(new ServerRequest(socket, config), new ServerResponse(socket));
					// スレッドが execute() 後に分離しても大丈夫な実装になっていること!!
					threadPool.execute(worker);
				}
				catch (RejectedExecutionException e)
				{
					// リジェクト
					if (logger != null) logger.warn(serverName + " rejected request");
					// A refused submission closes the socket so the client is not left hanging.
					if (socket != null)
					{
						try {
							socket.close();
						} catch (Throwable ignore) {}
					}
				}
				catch (SocketException e)
				{
					// After stop, the closed socket's exception ends the loop; otherwise, if a
					// rebind caused it, the flag is cleared and accepting resumes.
					if (this.stop) break;
						// ソケットクローズによる例外は無視
						
					if (this.rebind)
					{
						synchronized (this)
						{
							// クライアント側では気づかないレベルでのバインド替え
							this.rebind = false;
						}
					}
				}
			}
			
			if (logger != null) logger.info(serverName + " stopped");
		}
		catch (Throwable t)
		{
			// Any other Throwable ends the loop and is logged as a stop.
			if (logger != null) logger.error(serverName + " stopped", t);
		}
	}
}
