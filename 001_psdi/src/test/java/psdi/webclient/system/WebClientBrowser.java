package psdi.webclient.system;

import static org.junit.Assert.assertEquals;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.webclient.system.runtime.WebClientServer;

/**
 * The browser of the web client tests: starts the server with its web client on a free port of
 * 127.0.0.1, signs in as the administrator before each test, sends events and reads the database.
 */
public abstract class WebClientBrowser {

	protected static int port;
	protected HttpClient browser;

	@BeforeClass
	public static void startServer() throws Exception {
		// In-memory H2 in Oracle mode. DB_CLOSE_DELAY=-1 keeps the database for the life of the
		// JVM, so it survives between connections and between test classes.
		System.setProperty("mxe.db.url", "jdbc:h2:mem:psditest;MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
		// Port 0 lets the system choose a free port; the port actually bound is read back below.
		System.setProperty("webclient.port", "0");
		System.setProperty("webclient.enabled", "true");
		// A server already running without a web client port would ignore these properties, so it
		// is stopped and started again with them.
		if (MXServer.isStarted() && WebClientServer.getPort() < 0)
			MXServer.getMXServer().stop();
		MXServer.getMXServer();
		port = WebClientServer.getPort();
	}

	@Before
	public void signIn() throws Exception {
		// Each test gets its own cookie store, so no session carries over from another test.
		// Redirects are followed, so the sign-in ends on the page it leads to.
		browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ui/")).POST(HttpRequest.BodyPublishers.ofString("username=maxadmin"))
				.header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Sends the event with its target, value and row (as name, value pairs) and returns the page. */
	protected String send(String... params) throws Exception {
		StringBuilder q = new StringBuilder();
		// Parameters come in name, value pairs; an odd count runs past the array. Only values are
		// encoded. No parameters at all sends an empty query, which gives the start page.
		for (int i = 0; i < params.length; i += 2)
			q.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpResponse<String> r = browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ui/?" + q)).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		return r.body();
	}

	/** The text of the message box on the page, or null. */
	protected static String message(String page) {
		// Takes the text only up to the first tag inside the message.
		Matcher m = Pattern.compile("class=\"message\"><p>([^<]*)").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** The first column of the first row the query finds for the parameter, or null. */
	protected static String db(String sql, String param) throws Exception {
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = new ConnectionKey();
		Connection con = db.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, param);
			ResultSet rs = ps.executeQuery();
			// Only the first column of the first row is read.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			// The connection is freed even when the query throws.
			db.freeConnection(key);
		}
	}
}
