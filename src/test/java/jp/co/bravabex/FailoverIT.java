package jp.co.bravabex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 16: two install copies, A and B, in two network namespaces joined by a bridge (the test
 * reaches them from this machine's own namespace). A takes the virtual IP; B waits, receiving
 * heartbeat and sessions; when A's link goes down, B takes over the virtual IP, the queue and
 * the web sessions. The Cluster page then turns failover off and on again on B.
 */
public class FailoverIT {
	private static final String VIP = "10.77.0.100";

	private static String ip(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Output is read to the end before waitFor, so a full pipe cannot block the process. The
		// exit code is ignored, so deleting links that do not exist does not fail. Managing
		// network namespaces normally needs root.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor(30, TimeUnit.SECONDS);
		return out;
	}

	@Before
	public void network() throws Exception {
		// Clears anything left by an aborted run.
		tearDown();
		ip("link", "add", "kbr0", "type", "bridge");
		ip("addr", "add", "10.77.0.254/24", "dev", "kbr0");
		ip("link", "set", "kbr0", "up");
		for (String n : new String[] { "A", "B" }) {
			ip("netns", "add", "k" + n);
			ip("link", "add", "v" + n, "type", "veth", "peer", "name", "v" + n + "br");
			ip("link", "set", "v" + n, "netns", "k" + n);
			ip("link", "set", "v" + n + "br", "master", "kbr0", "up");
			ip("-n", "k" + n, "link", "set", "lo", "up");
			ip("-n", "k" + n, "addr", "add", "10.77.0." + (n.equals("A") ? 1 : 2) + "/24", "dev", "v" + n);
			ip("-n", "k" + n, "link", "set", "v" + n, "up");
		}
	}

	@After
	public void tearDown() throws Exception {
		ip("netns", "del", "kA");
		ip("netns", "del", "kB");
		ip("link", "del", "kbr0");
		// Deleting a namespace also removes its veth pairs. These two deletes only cover
		// leftovers.
		ip("link", "del", "vAbr");
		ip("link", "del", "vBbr");
	}

	private static KiriumServer node(String n, String peer, String self) throws Exception {
		// Both nodes use the same ports, kept apart by their namespaces. Each names the other as
		// peer and its own address for session and heartbeat.
		KiriumServer k = new KiriumServer("example.com", 18830, "", "");
		k.writeConf("<kirium>\n<server name='Kirium'>\n<domains><domain name='example.com' default='true'/></domains>\n"
			+ "<smtp port='12530' delay='false' reverseLookup='false'/><pop3 port='11030'/><tool port='18830'/>\n</server>\n"
			+ "<failover ip='" + peer + "' enabled='true'>\n"
			+ "<service interface='v" + n + "' virtualIP='" + VIP + "' subnetMask='255.255.255.0'/>\n"
			+ "<session ip='" + self + "' port='9990'/>\n"
			+ "<heartbeat ip='" + self + "' port='11100' interval='2' timeout='3'/>\n</failover>\n</kirium>\n");
		k.netns = "k" + n;
		// Pages are reached through the virtual IP, so they follow whichever node holds it.
		k.host = VIP;
		return k;
	}

	private static boolean hasVip(String netns, int seconds) throws Exception {
		// Checks seconds + 1 times, one second apart. 0 checks once and returns false after a
		// one-second pause.
		for (int i = 0; i <= seconds; i++) {
			if (ip("-n", netns, "-4", "addr").contains(VIP + "/24")) {
				return true;
			}
			Thread.sleep(1000);
		}
		return false;
	}

	@Test
	public void standbyTakesOver() throws Exception {
		try (KiriumServer a = node("A", "10.77.0.2", "10.77.0.1"); KiriumServer b = node("B", "10.77.0.1", "10.77.0.2")) {
			a.start();
			assertTrue(hasVip("kA", 5));
			b.start("waitting ...");
			assertFalse(hasVip("kB", 0));
			a.login("administrator", "administrator");
			// B uses A's session cookie, and the pause gives B time to receive the session before
			// A goes down.
			b.cookie = a.cookie;
			Thread.sleep(5000);

			// Dropping A's link stops its heartbeat. B must hold the virtual IP within 60 seconds.
			ip("-n", "kA", "link", "set", "vA", "down");
			assertTrue(hasVip("kB", 60));
			for (int i = 0; i < 20 && !b.log("tool.log").contains("Completed failover"); i++) {
				Thread.sleep(500);
			}
			assertTrue(b.log("tool.log"), b.log("tool.log").contains("Completed failover"));
			// This machine's ARP cache still maps the virtual IP to A's interface. Flushing it
			// lets the next connection reach B.
			ip("neigh", "flush", "dev", "kbr0");

			// the session made on A, used on B through the virtual IP, creates a user there
			b.addUser("alice", "example.com", "pw-alice");
			try (MailClient smtp = new MailClient(new Socket(VIP, 12530))) {
				smtp.expect(null, "220");
				smtp.expect("HELO client.test", "250");
				smtp.send("bob@remote.test", "From: bob@remote.test\r\nSubject: after failover\r\n\r\nhi", "alice@example.com");
			}
			String stat = "";
			// Opens a new POP3 connection on each try, since a session's STAT counts the mailbox
			// as of login. Waits up to 30 seconds for one message.
			for (int i = 0; i < 30 && !stat.startsWith("+OK 1 "); i++) {
				Thread.sleep(1000);
				try (MailClient pop = new MailClient(new Socket(VIP, 11030))) {
					pop.expect(null, "+OK");
					pop.expect("USER alice@example.com", "+OK");
					pop.expect("PASS pw-alice", "+OK");
					stat = pop.expect("STAT", "+OK");
				}
			}
			assertTrue(stat, stat.startsWith("+OK 1 "));

			// failover off drops the virtual IP, so the page is used at B's own address
			b.host = "10.77.0.2";
			// A null isFailover turns failover off, and conf must then store enabled="false".
			assertTrue(b.submit("ClusterPage.class", "button0", "x", "isFailover", null).contains("Done."));
			assertFalse(hasVip("kB", 0));
			assertTrue(new String(java.nio.file.Files.readAllBytes(b.home.resolve("conf/kirium.conf"))).contains("enabled=\"false\""));
			assertTrue(b.submit("ClusterPage.class", "button0", "x", "isFailover", "true").contains("Done."));
			assertTrue(hasVip("kB", 5));
		}
	}
}
