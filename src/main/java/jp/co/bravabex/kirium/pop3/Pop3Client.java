/*
 * Runs POP3 sessions over one socket: it reads the server greeting, logs in with APOP when the
 * greeting carries a '<' timestamp and with USER/PASS otherwise, then lists unique ids, retrieves
 * messages into temp files, or deletes the messages whose ids match. Each public method runs a
 * whole session of connect, login, commands and QUIT, and calls disconnect in finally. The socket
 * from the constructor is closed at the end of the first public call, so an instance carries a
 * single session. Replies go through checkResponse, which throws Pop3Exception unless the reply
 * starts with +OK.
 */
package jp.co.bravabex.kirium.pop3;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

import jp.co.bravabex.mail.Mail;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Loggable;
import jp.co.bravabex.util.logging.Logger;

/**
 * 
 * POP3クライアント
 *
 */
public final
class Pop3Client implements Loggable {

	private Socket socket;
	private BufferedReader in;
	private BufferedOutputStream out;
	private Logger logger;
	/**
	 * When non-null, log lines are appended to this buffer through logger.buffer instead of being
	 * logged directly.
	 */
	private StringBuilder msgbuf;

	/**
	 * Taken from java.io.tmpdir; cmdRetr writes each message here as uid.mail.
	 */
	private String tmpdir;
	
	public Pop3Client(String host, int port)
	throws
	UnknownHostException, IOException {
		this(new Socket(host, port));		
	}

	public Pop3Client(Socket socket) {
		in = null;
		out = null;
		logger = null;
		msgbuf = null;
		
		this.socket = socket;
		this.tmpdir = System.getProperty("java.io.tmpdir");
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
		this.msgbuf = null;
	}
	
	public void setLogger(Logger logger, StringBuilder buf){
		this.logger = logger;
		this.msgbuf = buf;
	}
	
	public final
	Mail[] listMails(String mbox, String pass, boolean dele, int max)
	throws
	Pop3Exception, IOException{

		try {
			String timestamp = connect();
			if (timestamp == null) {
				cmdUser(mbox);
				cmdPass(pass);
			} else {
				 String digest = Password.md5digest(timestamp, pass);
				 cmdApop(mbox, digest);
			}
			String[] uids = cmdUidl();
			int count = uids.length;
			// A max of zero or less means no limit; with 10 ids and max 3, only messages 1 to 3
			// are retrieved.
			if (max > 0 && count > max) {
				count = max;
			}
			Mail[] result = new Mail[count];
			// rindex is the 1-based message number POP3 expects, and uids[index] belongs to
			// message rindex because UIDL lines are read in order.
			for (int index = 0, rindex = 1; index < count; index++, rindex++) {
				try {
					result[index] = cmdRetr(rindex, uids[index]);
					if (dele) {
						cmdDele(rindex);
					}
				} catch (Exception ex) {
					// The mail stays on the server; its entry is left null and the cause logged.
					log("Pop3Client#listMails: " + ex.getMessage(), Level.ERROR);
					// A Mail built before the failure, for example when DELE fails after RETR, is
					// disposed through delete() and dropped.
					if (result[index] != null) {
						result[index].delete();
						result[index] = null;
					}
				}
			}
			// Messages marked by DELE are removed by the server only when QUIT ends the session.
			cmdQuit();
			return result;
			
		} finally {
			disconnect();
		}
	}
	
	public final
	void removeMails(String mbox, String pass, String[] uids)
	throws
	Pop3Exception, IOException {

		try {
			String timestamp = connect();
			if (timestamp == null) {
				cmdUser(mbox);
				cmdPass(pass);
			} else {
				 String digest = Password.md5digest(timestamp, pass);
				 cmdApop(mbox, digest);
			}
			String[] cmd_uids = cmdUidl();
			for (int index = 0, rindex = 1; index < cmd_uids.length; index++, rindex++) {
				try {
					// A failure on one message is swallowed so that the remaining matches are
					// still marked for deletion.
					for (int mindex = 0; mindex < uids.length; mindex++) {
						if (cmd_uids[index].equals(uids[mindex])) {
							cmdDele(rindex);
							break;
						}
					}
				} catch (Exception ex) {}
			}
			cmdQuit();
			
		} finally {
			disconnect();
		}
	}
	
	public final
	String[] listUids(String mbox, String pass)
	throws
	Pop3Exception, IOException{

		try {
			String timestamp = connect();
			if (timestamp == null) {
				cmdUser(mbox);
				cmdPass(pass);
			} else {
				 String digest = Password.md5digest(timestamp, pass);
				 cmdApop(mbox, digest);
			}
			String[] result = cmdUidl();
			cmdQuit();
			return result;
			
		} finally {
			disconnect();
		}
	}

	
	/**
	 * Opens the reader and writer on the socket and checks the greeting. The timestamp runs from
	 * the first '<' to the end of the line, so "+OK ready <12.34@host>" gives "<12.34@host>".
	 */
	private
	String connect()
	throws
	IOException, Pop3Exception{
		
		this.in = new BufferedReader(
			new InputStreamReader(socket.getInputStream())
		);
		this.out = new BufferedOutputStream(
				socket.getOutputStream(), 8192
		);
		String response = in.readLine();
		checkResponse(response);
		String timestamp = null;
		int index = response.indexOf("<");
		if (index != -1) {
			timestamp = response.substring(index);
		}
		return timestamp;
	}
	
	/**
	 * Close errors are ignored so that the finally blocks calling this never throw from it.
	 */
	private
	void disconnect() {
		if (socket != null) {
			try { socket.close(); } catch (IOException ex) {}
		}
		if (in != null) {
			try { in.close(); } catch (IOException ex) {}
		}
		if(out != null) {
			try { out.close(); } catch (IOException ex) {}
		}
	}
	
	private 
	void cmdUser(String user)
	throws
	IOException, Pop3Exception {

		String cmd = "USER " + user;
		command(cmd);
		String response = in.readLine();
		checkResponse(response);
	}
	
	private 
	void cmdPass(String pass)
	throws
	IOException, Pop3Exception {

		String cmd = "PASS " + pass;
		command(cmd);
		String response = in.readLine();
		checkResponse(response);
	}
	
	private
	void cmdApop(String user, String digest)
	throws
	IOException, Pop3Exception {

		String cmd = "APOP " + user + " " + digest;
		command(cmd);
		String response = in.readLine();
		checkResponse(response);
	}
	
	private
	int cmdStat()
	throws
	IOException, Pop3Exception {

		command("STAT");
		String response = in.readLine();
		checkResponse(response);
		int result = 0;
		// Splits on runs of spaces, so "+OK 2 320" yields "2", which Toolkit.atoi turns into the
		// count with 0 as fallback.
		String[] spl = response.split(" ++");
		if (spl.length >= 2) {
			result = Toolkit.atoi(spl[1], 0);
		}
		return result;
	}
	
	private
	Mail cmdRetr(int count, String uid)
	throws
	IOException, Pop3Exception {

		// The uid comes from the server, so the file must resolve inside tmpdir; a uid such as
		// "../x" is rejected before RETR is sent.
		File result = new File(tmpdir + File.separator + uid + ".mail");
		String basePath = new File(tmpdir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!result.getCanonicalPath().startsWith(basePath)) {
			throw new Pop3Exception("invalid uid: " + uid);
		}

		String cmd = "RETR " + count;
		command(cmd);
		
		String response = in.readLine();
		checkResponse(response);
		
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(result));
			while (true) {
				String line = in.readLine();
				// A lone "." ends the reply, and null means the stream ended.
				if (line == null || line.equals(".")) {
					break;
				}
				// Removes the extra leading dot of dot-stuffed lines, so "..x" is stored as ".x".
				if (line.startsWith(".")) {
					line = line.substring(1);
				}
				writer.write(line, 0, line.length());
				writer.write("\r\n", 0, "\r\n".length());
			}
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
		return new Mail(result);
	}
	
	private
	void cmdDele(int count)
	throws
	IOException, Pop3Exception {
		
		String cmd = "DELE " + count;
		command(cmd);
		String response = in.readLine();
		checkResponse(response);
	}
	
	private
	String[] cmdUidl()
	throws
	IOException, Pop3Exception {
		
		// The STAT count sizes the array that holds one entry per UIDL line.
		int count = cmdStat();
		command("UIDL");
		String response = in.readLine();
		checkResponse(response);
		String[] uids = new String[count];
		String uid = null;
		for(int index = 0; (uid = in.readLine()) != null;) {
			if (uid.equals(".")) {
				break;
			}
			// Keeps the text after the first space, so "1 abc" gives "abc".
			uids[index++] = uid.substring(uid.indexOf(" ") + 1);
		}
		return uids;
	}
	
	private
	void cmdQuit()
	throws
	IOException, Pop3Exception {

		command("QUIT");
		// The QUIT reply is read but not checked.
		in.readLine();
	}
	
	private
	void checkResponse(String response)
	throws
	Pop3Exception {
		
		log(response, Level.INFO);
		// Null means the server closed the stream, and fewer than three characters cannot hold
		// "+OK".
		if (response == null || response.length() < 3) {
			throw new Pop3Exception(response);
		}
		String trim = response.trim();
		if (!trim.startsWith("+OK")) {
			throw new Pop3Exception(response);
		}
	}
	
	private
	String command(String cmd)
	throws
	IOException {
		
		// The command is encoded with the platform default charset and ended with
		// Toolkit.NET_SEP_BYTES.
		out.write(cmd.getBytes());
		out.write(Toolkit.NET_SEP_BYTES);
		out.flush();
		log(cmd, Level.INFO);
		
		return cmd;
	}
	
	private
	void log(String message, Level level) {

		// Without a logger, nothing is recorded.
		if (logger != null) {
			if (msgbuf == null) {
				logger.log(message, level);
			} else {
				logger.buffer(message, level, msgbuf);
			}
		}
	}
}
