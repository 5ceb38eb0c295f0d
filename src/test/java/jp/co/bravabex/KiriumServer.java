package jp.co.bravabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * An install copy of the packaged server (target/kirium) in a temporary folder, with its own
 * kirium.conf, started and stopped as the README says: from its folder with the shipped policy.
 */
public class KiriumServer implements AutoCloseable {
	public final Path home;
	public final int toolPort;
	/** Where the tests reach the tool port */
	public String host = "127.0.0.1";
	/** A network namespace to run the server in (null: this machine's own) */
	public String netns = null;
	private Process process;
	private final StringBuilder output = new StringBuilder();
	/** The admin session's cookie */
	String cookie;

	/**
	 * @param conf the contents of &lt;server&gt; after &lt;domains&gt;, and the elements after &lt;server&gt;
	 */
	public KiriumServer(String domain, int toolPort, String serverElements, String otherElements) throws IOException {
		this.toolPort = toolPort;
		home = Files.createTempDirectory("kirium");
		// The system property kirium.dist can point at another packaged tree.
		Path dist = new File(System.getProperty("kirium.dist", "target/kirium")).toPath();
		try (Stream<Path> files = Files.walk(dist)) {
			// Files.walk gives each directory before its contents, so the folder exists before
			// anything is copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path d = home.resolve(dist.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(d);
				} else {
					Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// serverElements go inside <server> after <tool>, and otherElements inside <kirium> after
		// </server>. The given domain is the default one.
		writeConf("<kirium>\n<server name='Kirium'>\n<domains><domain name='" + domain + "' default='true'/></domains>\n"
				+ "<tool port='" + toolPort + "'/>\n" + serverElements + "\n</server>\n" + otherElements + "\n</kirium>\n");
	}

	public void writeConf(String conf) throws IOException {
		Files.write(home.resolve("conf/kirium.conf"), conf.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The process runs from home because the policy path and Kirium.jar are relative to it. With
	 * netns set, the command runs through "ip netns exec".
	 */
	private ProcessBuilder java(String op) {
		List<String> cmd = new ArrayList<String>();
		if (netns != null) {
			cmd.addAll(List.of("ip", "netns", "exec", netns));
		}
		cmd.addAll(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.security.policy=conf/kirium.policy", "-jar", "Kirium.jar", op));
		// stderr joins stdout, so the reader thread in start sees both.
		return new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true);
	}

	/** Starts the server and waits for its "running" line. */
	public KiriumServer start() throws Exception {
		return start("running ...");
	}

	/** Starts the server and waits for the line that ends its start. */
	public KiriumServer start(String ready) throws Exception {
		process = java("-start").start();
		BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// Reads until the process closes its output, and each line wakes waitFor.
		Thread t = new Thread(() -> {
			try {
				for (String line; (line = r.readLine()) != null;) {
					synchronized (output) {
						output.append(line).append('\n');
						output.notifyAll();
					}
				}
			} catch (IOException e) {
				// the process ended
			}
		});
		// As a daemon thread it does not keep the test JVM alive if the server never ends.
		t.setDaemon(true);
		t.start();
		waitFor(ready, 30);
		return this;
	}

	public String output() {
		synchronized (output) {
			return output.toString();
		}
	}

	public void waitFor(String text, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		synchronized (output) {
			// This loops because wait can return early or spuriously. The text is searched in the
			// whole output so far, not only the latest line.
			while (output.indexOf(text) < 0) {
				long left = end - System.currentTimeMillis();
				// This is checked before waiting because wait(0) would wait with no limit.
				if (left <= 0) {
					throw new AssertionError("no \"" + text + "\" in:\n" + output + log("error.log"));
				}
				output.wait(left);
			}
		}
	}

	/** Runs "Kirium -stop" from the install folder and checks that the server's process ends. */
	public void stop() throws Exception {
		Process p = java("-stop").start();
		// Drains the -stop output so that process cannot block on a full pipe.
		p.getInputStream().readAllBytes();
		p.waitFor(30, TimeUnit.SECONDS);
		// A server that outlives -stop is killed before the failure, so it does not go on holding
		// its ports.
		if (process != null && !process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("the server did not end after -stop:\n" + output());
		}
	}

	public String log(String name) {
		try {
			return new String(Files.readAllBytes(home.resolve("log/" + name)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing log reads as empty, the same as an empty one.
			return "";
		}
	}

	/** POSTs a form to an admin page (/kirium/NAME.class) with the login cookie and returns the page. */
	public String admin(String page, String... params) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + toolPort + "/kirium/" + page).openConnection();
		// 60 s read timeout.
		c.setReadTimeout(60000);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		// Params are name, value pairs, and a trailing odd name is dropped. Names go as given;
		// only values are URL-encoded.
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
				.append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Keeps only the name=value part, which later requests send back.
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			cookie = setCookie.split(";")[0];
		}
		// An error status returns the error page instead of throwing, so callers can check its
		// text.
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(),
				StandardCharsets.UTF_8);
	}

	/** POSTs a multipart form with one file (field, file name, content as ISO-8859-1 bytes) and the name/value pairs. */
	public String upload(String page, String field, String fileName, String content, String... params) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + toolPort + "/kirium/" + page).openConnection();
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=KiriumTestBoundary");
		c.setDoOutput(true);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			b.append("--KiriumTestBoundary\r\nContent-Disposition: form-data; name=\"").append(params[i])
				.append("\"\r\n\r\n").append(params[i + 1]).append("\r\n");
		}
		// The file part comes after the name/value parts.
		b.append("--KiriumTestBoundary\r\nContent-Disposition: form-data; name=\"").append(field)
			.append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: text/plain\r\n\r\n")
			.append(content).append("\r\n--KiriumTestBoundary--\r\n");
		try (OutputStream out = c.getOutputStream()) {
			// Characters above U+00FF cannot be encoded in ISO-8859-1 and are written as '?'.
			out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String attr(String tag, String name) {
		// The leading \s keeps the name from matching the end of a longer attribute name such as
		// data-name. Single-quoted, double-quoted and bare values are all read; the result is null
		// when the attribute is absent.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\s" + name + "\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\"|([^\\s>]+))").matcher(tag);
		return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
	}

	/**
	 * Opens an admin page, then submits its first form as a browser would: the fields' current
	 * values (checked boxes, selected options), with the given name/value pairs put in their place
	 * (a null value unchecks a box). Returns the answer page.
	 */
	public String submit(String page, String... changes) throws IOException {
		return submitShown(page, admin(page), changes);
	}

	/** Submits the first form of html, a page just shown, to page. */
	public String submitShown(String page, String html, String... changes) throws IOException {
		html = html.substring(html.toLowerCase().indexOf("<form"));
		List<String[]> fields = new ArrayList<String[]>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?is)<input[^>]*>|<select.*?</select>|<textarea.*?</textarea>").matcher(html);
		while (m.find()) {
			// A field with no type reads as "null" and is sent like a text field.
			String tag = m.group(), name = attr(tag, "name"), type = String.valueOf(attr(tag, "type")).toLowerCase();
			if (name == null || type.equals("submit") || type.equals("button")) {
				continue;
			}
			if (tag.toLowerCase().startsWith("<select")) {
				java.util.regex.Matcher o = java.util.regex.Pattern.compile("(?is)<option[^>]*>").matcher(tag);
				String value = null;
				while (o.find()) {
					// The first option is the default. A later option marked selected replaces it,
					// and the last such option wins.
					if (value == null || o.group().toLowerCase().contains("selected")) {
						value = attr(o.group(), "value");
					}
				}
				fields.add(new String[] { name, value == null ? "" : value });
			} else if (tag.toLowerCase().startsWith("<textarea")) {
				// The text between the tags is sent as it stands, without undoing HTML escapes.
				fields.add(new String[] { name, tag.substring(tag.indexOf('>') + 1, tag.lastIndexOf('<')) });
			} else if (!(type.equals("checkbox") || type.equals("radio")) || tag.toLowerCase().matches("(?s).*\\schecked[\\s>].*")) {
				fields.add(new String[] { name, attr(tag, "value") == null ? "on" : attr(tag, "value") });
			}
		}
		for (int i = 0; i + 1 < changes.length; i += 2) {
			String name = changes[i];
			// Every field of that name is removed, so one change replaces a whole group of boxes.
			// The new pair goes at the end.
			fields.removeIf(f -> f[0].equals(name));
			if (changes[i + 1] != null) {
				fields.add(new String[] { name, changes[i + 1] });
			}
		}
		List<String> params = new ArrayList<String>();
		for (String[] f : fields) {
			params.add(f[0]);
			params.add(f[1]);
		}
		return admin(page, params.toArray(new String[0]));
	}

	public void login(String user, String password) throws IOException {
		// A fresh login must not send the previous session's cookie.
		cookie = null;
		admin("WebManager.class", "loginUser", user, "loginPwd", password);
	}

	/** Creates a mail account through the admin pages (logged in as administrator). */
	public void addUser(String account, String domain, String password, String... more) throws IOException {
		admin("UserDetailPage.class", "button1", "x", "newAccount", account, "domain", domain);
		List<String> p = new ArrayList<String>(List.of("button4", "x", "first", "false", "password", password,
				"confPassword", password, "name", account, "mailQuota", "-1", "fileQuota", "10", "subject", "", "body", ""));
		// Extra pairs follow the defaults.
		p.addAll(List.of(more));
		String page = admin("UserDetailPage.class", p.toArray(new String[0]));
		// A refused account stops the test here.
		if (!page.contains("Done.")) {
			throw new AssertionError("user not created: " + page);
		}
	}

	@Override
	public void close() throws Exception {
		// There is nothing to stop if start was never called or the server has already ended.
		if (process != null && process.isAlive()) {
			stop();
		}
	}
}
