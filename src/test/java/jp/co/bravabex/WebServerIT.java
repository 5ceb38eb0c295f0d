/*
 * Integration test for the user web server over plain sockets on port 12080 and HTTPS on 12443.
 * Before start it writes documents, .deny and .htpasswd files, an error page, two CGI scripts, and
 * a servlet compiled at runtime against Kirium.jar. It also appends policy grants and generates a
 * keystore with keytool. After start it adds a limited user and sets the keystore, then checks
 * status lines, headers and bodies of raw requests.
 */
package jp.co.bravabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Job 13: the user web server: static files with their MIME types, .deny, .htpasswd, error pages
 * from hterrs, keep-alive, HTTPS, a user servlet run at its level, and a CGI script.
 */
public class WebServerIT {
	/**
	 * The servlet reads the server name through the request's config; a SecurityException means
	 * the caller's level was refused, and the reply says "denied". The q parameter is echoed, and
	 * Content-Length is set so the reply is not ended by closing.
	 */
	private static final String SERVLET = "import jp.co.bravabex.kirium.servlet.*;\n"
		+ "import jp.co.bravabex.kirium.servlet.http.*;\n"
		+ "public class Hello implements Servlet {\n"
		+ "  private ServletConfig config;\n"
		+ "  public void init(ServletConfig c) { config = c; }\n"
		+ "  public ServletConfig getServletConfig() { return config; }\n"
		+ "  public void destroy() { }\n"
		+ "  public void service(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {\n"
		+ "    String name;\n"
		+ "    try { name = req.getKiriumConfig().getServerInfo().getServerName(); }\n"
		+ "    catch (SecurityException e) { name = \"denied\"; }\n"
		+ "    byte[] b = (\"server name: \" + name + \", q=\" + req.getParameter(\"q\")).getBytes();\n"
		+ "    res.setContentType(\"text/plain\");\n"
		+ "    res.setContentLength(b.length);\n"
		+ "    res.getOutputStream().write(b);\n"
		+ "    res.getOutputStream().flush();\n"
		+ "  }\n"
		+ "}\n";

	/** Sends the requests on one connection and returns everything the server answered. */
	private static String http(Socket s, String... requests) throws Exception {
		// The passed socket is closed on return through try-with-resources.
		try (Socket socket = s) {
			// Bounds the wait on kept-alive connections, which stay open after the answer; the
			// timeout then ends reading.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			for (String r : requests) {
				// ISO-8859-1 sends each char as exactly one byte.
				out.write(r.getBytes(StandardCharsets.ISO_8859_1));
			}
			out.flush();
			StringBuilder b = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			try {
				for (String line; (line = in.readLine()) != null;) {
					b.append(line).append('\n');
				}
			} catch (java.net.SocketTimeoutException e) {
				// a kept-alive connection stays open
			}
			return b.toString();
		}
	}

	private static String get(String path, String... headers) throws Exception {
		// Each extra header must end with CRLF; the trailing CRLF ends the head.
		return http(new Socket("127.0.0.1", 12080), "GET " + path + " HTTP/1.0\r\n" + String.join("", headers) + "\r\n");
	}

	private static void write(Path p, String text) throws Exception {
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void filesAuthErrorsServletsAndCgi() throws Exception {
		try (KiriumServer k = new KiriumServer("example.com", 18818,
				"<http port='12080' enabled='true' timeout='3'/><https port='12443' enabled='true'/>", "")) {
			Path docs = k.home.resolve("htdocs/example.com");
			write(docs.resolve("index.html"), "<h1>home</h1>");
			write(docs.resolve("style.css"), "body { color: red }");
			// An empty .deny is enough to make the folder answer 403.
			write(docs.resolve("priv/.deny"), "");
			write(docs.resolve("priv/a.txt"), "private");
			write(docs.resolve("sec/s.txt"), "members only");
			write(docs.resolve("sec/.htpasswd"), "u:" + Base64.getEncoder().encodeToString("pw".getBytes()) + "\n");
			write(k.home.resolve("hterrs/404.html"), "<p>custom not found</p>");
			// Prints a header, a blank line, then the query string it received in QUERY_STRING.
			write(docs.resolve("t.cgi"), "#!/bin/sh\necho 'Content-Type: text/plain'\necho\necho \"cgi says $QUERY_STRING\"\n");
			Files.setPosixFilePermissions(docs.resolve("t.cgi"), PosixFilePermissions.fromString("rwxr-xr-x"));
			// Emits a body with CR LF and the octal 377 byte, checked at the end to pass through
			// unchanged.
			write(docs.resolve("b.cgi"), "#!/bin/sh\nprintf 'Content-Type: application/octet-stream\\n\\na\\r\\n\\377b'\n");
			Files.setPosixFilePermissions(docs.resolve("b.cgi"), PosixFilePermissions.fromString("rwxr-xr-x"));
			write(k.home.resolve("src/Hello.java"), SERVLET);
			// Compiles the servlet into pub, then copies the same class into the limited user's
			// folder.
			ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", k.home.resolve("Kirium.jar").toString(),
				"-d", docs.resolve("pub").toString(), k.home.resolve("src/Hello.java").toString());
			Files.createDirectories(docs.resolve("alice"));
			Files.copy(docs.resolve("pub/Hello.class"), docs.resolve("alice/Hello.class"));
			// level 1 (first digit) may read the server name; level 2 may not
			Files.write(k.home.resolve("conf/kirium.policy"), ("grant {\n"
				+ "  permission jp.co.bravabex.security.LevelPermission \"ServerInfo.100\", \"get\";\n"
				+ "  permission jp.co.bravabex.security.LevelPermission \"SserverName.100\", \"get\";\n};\n").getBytes(),
				StandardOpenOption.APPEND);
			String keyStore = k.home.resolve("conf/test.jks").toString();
			// A self-signed RSA key in a JKS store; the test waits at most 60 seconds for keytool.
			Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", keyStore, "-storetype", "JKS",
				"-storepass", "storepw", "-keypass", "storepw", "-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start();
			assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
			k.start();
			k.login("administrator", "administrator");
			// The account may run CGI and has level 2, which the policy does not grant the server
			// name.
			k.addUser("alice", "example.com", "pw-alice", "isCGIExecutable", "true", "userLevel", "2");
			k.submit("ConfigPage.class", "button0", "x", "keyStore", keyStore, "keyStorePassword", "storepw");

			assertTrue(get("/").contains("Content-Type: text/html\n"));
			assertTrue(get("/style.css").contains("Content-Type: text/css\n"));
			assertTrue(get("/priv/a.txt").startsWith("HTTP/1.0 403"));
			String auth = get("/sec/s.txt");
			assertTrue(auth, auth.startsWith("HTTP/1.0 401") && auth.contains("WWW-Authenticate: Basic"));
			String basic = "Authorization: Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes()) + "\r\n";
			assertTrue(get("/sec/s.txt", basic).contains("members only"));
			// The password file itself answers 404 even with valid credentials.
			assertTrue(get("/sec/.htpasswd", basic).startsWith("HTTP/1.0 404"));
			String missing = get("/nothing.html");
			assertTrue(missing, missing.startsWith("HTTP/1.0 404") && missing.contains("custom not found"));

			String two = http(new Socket("127.0.0.1", 12080), "GET / HTTP/1.1\r\nHost: example.com\r\n\r\n",
				"GET /style.css HTTP/1.1\r\nHost: example.com\r\n\r\n");
			// Two HTTP/1.1 requests on one connection must both get 200; split with limit −1 keeps
			// trailing pieces, so the count equals the number of matches.
			assertEquals(two, 2, two.split("HTTP/1.1 200 OK", -1).length - 1);
			// A trust-all socket factory is used because the certificate is self-signed.
			assertTrue(http(MailClient.trustAll().createSocket("127.0.0.1", 12443), "GET / HTTP/1.0\r\n\r\n")
				.contains("<h1>home</h1>"));

			// The encoded query decodes once, so a%26b%3Dc arrives as a&b=c.
			assertTrue(get("/pub/Hello.class?q=a%26b%3Dc").contains("server name: Kirium, q=a&b=c"));
			assertTrue(get("/alice/Hello.class").contains("server name: denied"));
			assertTrue(get("/t.cgi?q=42").contains("cgi says q=42"));
			try (Socket cgi = new Socket("127.0.0.1", 12080)) {
				// Read raw to end of stream, not line by line, so CR LF and the high byte are
				// compared exactly.
				cgi.getOutputStream().write("GET /b.cgi HTTP/1.0\r\n\r\n".getBytes());
				assertTrue(new String(cgi.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).endsWith("\r\n\r\na\r\n\377b"));
			}
		}
	}
}
