package psdi.webclient.system.runtime;

import java.util.Map;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Starts the web client with the server when setting webclient.enabled is true (or server: only
 * when this program is the server, not a tool that starts it): an embedded
 * servlet container on webclient.host (127.0.0.1) and webclient.port (0 takes a free port),
 * with the page servlet on /ui/* and the component servlet on /webclient/components/*.
 * Registered as the server's cache WEBCLIENT; a reload reads the registry and libraries again.
 */
public class WebClientServer implements MaximoCache {

	private static Server jetty;

	public String getName() {
		return "WEBCLIENT";
	}

	public void init() throws MXException {
		try {
			init(MXServer.getMXServer());
		} catch (java.rmi.RemoteException e) {
			throw new MXSystemException("system", "major", e);
		}
	}

	public void init(MXServer server) throws MXException {
		try {
			String enabled = server.getProperty("webclient.enabled", "false");
			// Any value other than true or server, including the default false, returns here and
			// leaves the web client off; server also needs startedAsServer() to hold.
			if (!"true".equalsIgnoreCase(enabled) && !("server".equalsIgnoreCase(enabled) && startedAsServer()))
				return;
			// A webclient.port that is not a number throws here and is caught below, so the web
			// client stays off.
			start(server.getProperty("webclient.host", "127.0.0.1"), Integer.parseInt(server.getProperty("webclient.port", "0")));
		} catch (Exception e) {
			// the server runs on without its web client (the port may be taken)
			System.err.println("The web client did not start: " + e);
		}
	}

	/**
	 * True when this program is the server itself (its main is MXServer's), not a tool that uses
	 * the server.
	 */
	private static boolean startedAsServer() {
		// The bottom frame of the main thread names the class whose main started the JVM. If no
		// thread is called main any more, the answer is false.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] st = e.getValue();
			if (e.getKey().getName().equals("main") && st.length > 0)
				return st[st.length - 1].getClassName().equals(MXServer.class.getName());
		}
		return false;
	}

	/**
	 * Starts the container, after stopping one an earlier server of this JVM started.
	 */
	private static synchronized void start(String host, int port) throws Exception {
		// The container is static, so it is shared by every instance in the JVM. The old one is
		// stopped first so that a fixed port is free again before the new connector binds it.
		if (jetty != null)
			jetty.stop();
		Server s = new Server();
		ServerConnector connector = new ServerConnector(s);
		connector.setHost(host);
		connector.setPort(port);
		s.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		ServletHolder ui = new ServletHolder(new UIServlet());
		ui.getRegistration().setMultipartConfig(new javax.servlet.MultipartConfigElement(System.getProperty("java.io.tmpdir")));	// file uploads
		context.addServlet(ui, "/ui/*");
		context.addServlet(new ServletHolder(new ComponentServlet()), "/webclient/components/*");
		context.addServlet(new ServletHolder(new psdi.webclient.beans.report.ReportServlet()), "/report");
		s.setHandler(context);
		s.start();
		// This is set only after start() succeeds, so a failed start leaves no new container for
		// getPort to report.
		jetty = s;
		System.out.println("Web client on http://" + host + ":" + getPort() + "/ui/");
	}

	/**
	 * The port the web client listens on; -1 when it does not run.
	 */
	public static synchronized int getPort() {
		// With port 0 the real port is the one the operating system chose, known only after start.
		// The connector added in start is the only one, hence index 0.
		return jetty == null ? -1 : ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public void reload() throws MXException {
		WebClientRuntime.reset();
	}

	public void reload(String key) throws MXException {
		// The key is ignored: any reload resets the whole runtime.
		reload();
	}
}
