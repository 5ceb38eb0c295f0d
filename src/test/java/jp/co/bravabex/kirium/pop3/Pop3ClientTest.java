package jp.co.bravabex.kirium.pop3;

import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import jp.co.bravabex.mail.Mail;

/**
 * Fetching with delete from a server that refuses one DELE.
 */
public class Pop3ClientTest {

	@Test
	public void aMailWhoseDeleteFailsIsNotReturned() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					// the answers to the greeting, USER, PASS, STAT, UIDL, RETR 1, DELE 1 and QUIT
					s.getOutputStream().write(("+OK ready\r\n+OK\r\n+OK\r\n+OK 1 20\r\n+OK\r\n1 dele-refused\r\n.\r\n"
						+ "+OK\r\nSubject: kept\r\n\r\nbody\r\n.\r\n-ERR mailbox locked\r\n+OK\r\n").getBytes());
					s.getInputStream().readAllBytes();
				} catch (IOException e) {
				}
			}).start();
			Mail[] mails = new Pop3Client("127.0.0.1", server.getLocalPort()).listMails("u", "p", true, 0);
			assertNull(mails[0]);
		}
	}
}
