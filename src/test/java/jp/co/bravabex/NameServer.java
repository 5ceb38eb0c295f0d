package jp.co.bravabex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A real name server for the tests: Debian's dnsmasq on 127.0.0.1:53, answering only the
 * records the test gives it (dnsmasq options such as "--mx-host=b.test,mx.b.test,10").
 */
public class NameServer implements AutoCloseable {
	private final Process process;

	public NameServer(String... records) throws Exception {
		// No config file, upstream servers or hosts file, so only the given records are answered.
		// Port 53 needs root or the matching capability.
		List<String> cmd = new ArrayList<String>(List.of("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null",
			"--no-resolv", "--no-hosts", "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53", "--pid-file="));
		cmd.addAll(List.of(records));
		process = new ProcessBuilder(cmd).inheritIO().start();
		// A dnsmasq still alive after one second is taken as started.
		if (process.waitFor(1, TimeUnit.SECONDS)) {
			throw new AssertionError("dnsmasq ended with " + process.exitValue());
		}
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
