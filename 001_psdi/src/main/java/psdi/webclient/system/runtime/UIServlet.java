/*
 * Handles every request of the web client page. A user with no web client session in the HTTP
 * session gets the sign-in form, or, when a user name is posted, a check against MAXUSER, a new
 * session stored in the HTTP session and a redirect. A user whose session is marked logged out is
 * first given a fresh HTTP session and signed out. Otherwise the request goes to the web client
 * session under its lock, and the response is either its redirect or the drawn page: a bar of
 * links, any message, the application with its toolbar and dialogs, an external link and the
 * action menu.
 */
package psdi.webclient.system.runtime;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

/**
 * The page of the web client: signs the user in (an active user of MAXUSER by login id), hands
 * each request to the user's web client session and draws the application with its open dialogs,
 * the message box, the menu and the saved queries.
 */
public class UIServlet extends HttpServlet {

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html; charset=UTF-8");
		HttpSession hs = req.getSession();
		WebClientSession wcs = (WebClientSession) hs.getAttribute(WebClientSession.SESSION_ATTRIBUTE);
		try {
			if (wcs != null && wcs.isLoggedOut()) {	// its MAXSESSION row is marked to log out: signed out
				// Invalidating and asking for a new HTTP session drops every stored attribute, so
				// the sign-in below starts from an empty session.
				hs.invalidate();
				hs = req.getSession();
				wcs = null;
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
		if (wcs == null) {
			signIn(req, resp, hs);
			return;
		}
		// One request at a time per user, because handling the request and drawing the page both
		// read and change the session's current application, event and message.
		synchronized (wcs) {
			String redirect = wcs.handleRequest(req, resp);
			// A non-null redirect replaces the page entirely; nothing is drawn for this request.
			if (redirect != null) {
				resp.sendRedirect(redirect);
				return;
			}
			try {
				page(wcs, resp.getWriter());
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
	}

	private void signIn(HttpServletRequest req, HttpServletResponse resp, HttpSession hs) throws IOException, ServletException {
		String login = req.getParameter("username");
		String error = "";
		// No user name means a first visit, so only the form is shown, with an empty error.
		if (login != null) {
			try {
				String userId = findUser(login);
				// Null when no ACTIVE row has this login id.
				if (userId != null) {
					UserInfo ui = new UserInfo(userId);
					ui.setInteractive(true);	// a person signed in answers the questions of the objects
					WebClientSession wcs = new WebClientSession(new MXSession(ui));
					wcs.recordSession();
					// Stored only after recordSession returns, so if anything earlier throws, the
					// next request shows the form again.
					hs.setAttribute(WebClientSession.SESSION_ATTRIBUTE, wcs);
					hs.setAttribute("authenticated", "true");
					// on to the page asked for, without the user name
					StringBuffer url = new StringBuffer(req.getRequestURI());
					// Rebuilds the request URL without the user name, taking the first value of
					// each other parameter; for example a post to /ui with username=joe and
					// event=x redirects to /ui?event=x.
					for (Iterator i = req.getParameterMap().keySet().iterator(); i.hasNext();) {
						String name = (String) i.next();
						if (!name.equals("username"))
							url.append(url.indexOf("?") < 0 ? '?' : '&').append(ComponentServlet.enc(name)).append('=')
									.append(ComponentServlet.enc(req.getParameter(name)));
					}
					resp.sendRedirect(url.toString());
					return;
				}
				error = "<p class=\"error\">Unknown or inactive user.</p>";
			} catch (MXException e) {	// refused (admin mode)
				error = "<p class=\"error\">" + ComponentServlet.esc(e.getMessage()) + "</p>";
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
		resp.getWriter().print("<html><head><title>Sign in</title></head><body><h2>Sign in</h2>" + error
				+ "<form method=\"post\">User name <input name=\"username\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>");
	}

	/**
	 * The user id of the active user with the login id (any case), or null.
	 */
	static String findUser(String login) throws Exception {
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = db.getSystemConnectionKey();
		Connection con = db.getConnection(key);
		try {
			// The trimmed, upper-cased login is matched against the upper-cased column, so " joe"
			// and "JOE" find the same row; only the first row found is used.
			PreparedStatement ps = con.prepareStatement("select userid from maxuser where upper(loginid) = ? and status = 'ACTIVE'");
			try {
				ps.setString(1, login.trim().toUpperCase());
				ResultSet rs = ps.executeQuery();
				return rs.next() ? rs.getString(1) : null;
			} finally {
				ps.close();
			}
		} finally {
			// Returned in finally, so a failed query still frees the system connection; closing
			// the statement also closes its result set.
			db.freeConnection(key);
		}
	}

	private void page(WebClientSession wcs, PrintWriter out) throws Exception {
		AppInstance app = wcs.getCurrentApp();
		// With no application, the links below carry an empty target id.
		String appId = app == null ? "" : app.getId();
		out.print("<html><head><title>" + ComponentServlet.esc(app == null ? "" : app.getAppTitle()) + "</title></head><body>");
		out.print("<div class=\"bar\">" + ComponentServlet.esc(wcs.getUserInfo().toString()) + " | "
				+ ComponentServlet.link("changeapp", appId, "startcntr", -1, "Start Center") + " | ");
		if (app != null && app.inAppLinkMode())
			out.print(ComponentServlet.link("linkreturn", appId, null, -1, "Return") + " | ");
		out.print(ComponentServlet.link("signout", appId, null, -1, "Sign out") + "</div>");
		String message = wcs.getMessageText();
		if (message != null)
			messageBox(wcs, message, out);
		// Without an application, only the bar and any message are drawn.
		if (app == null) {
			out.print("</body></html>");
			return;
		}
		out.print("<h1>" + ComponentServlet.esc(app.getAppTitle()) + "</h1>");
		// No toolbar for the start center or for an application without an app bean.
		if (app.getAppBean() != null && !appId.equalsIgnoreCase("startcntr"))
			toolbar(app, out);
		// The render flag is forced on, so the whole page is drawn on every request.
		app.setNeedsRender(true);
		app.render();
		WebClientEvent event = wcs.getCurrentEvent();
		// A "rerender" event draws only the application; otherwise every stack entry after the
		// first is drawn in stack order, so open dialogs follow the application.
		if (event == null || !"rerender".equals(event.getValueString())) {
			Stack pages = app.getPageStack();
			for (int i = 1; i < pages.size(); i++) {
				PageInstance dialog = (PageInstance) pages.elementAt(i);
				dialog.setNeedsRender(true);
				dialog.render();
			}
		}
		// remove() consumes each request, so it shows once; precedence is launchexternal, then
		// openUrl, then the report's "redir".
		String external = (String) app.remove("launchexternal");
		if (external == null)
			external = (String) app.remove("openUrl");
		Map spawn = (Map) app.remove("spawnreport");	// a report run the create report dialog started
		if (external == null && spawn != null)
			external = (String) spawn.get("redir");
		if (external != null)
			out.print("<p class=\"external\"><a href=\"" + ComponentServlet.esc(external) + "\" target=\"_blank\">" + ComponentServlet.esc(external)
					+ "</a></p><script>window.open('" + ComponentServlet.esc(external).replace("'", "%27") + "', '_blank');</script>");
		// Only the presence of "showmenu" matters here; removing it shows the menu once.
		Map menu = (Map) app.remove("showmenu");
		if (menu != null)
			menu(app, out);
		out.print("</body></html>");
	}

	// the buttons of a message; a question sends its event again with the answer
	private void messageBox(WebClientSession wcs, String message, PrintWriter out) {
		out.print("<div class=\"message\"><p>" + ComponentServlet.esc(message) + "</p>");
		WebClientEvent e = wcs.getMessageEvent();
		int buttons = wcs.getMessageButtons();
		// Button bits in display order Yes, No, OK, Cancel; for example buttons 24 (8 + 16) gives
		// Yes and No.
		int[] codes = { 8, 16, 2, 4 };
		String[] labels = { "Yes", "No", "OK", "Cancel" };
		for (int i = 0; i < codes.length; i++) {
			if ((buttons & codes[i]) == 0)
				continue;
			// With no event to resend, or with OK as the only button (buttons == 2), the link just
			// draws the page again.
			if (e == null || codes[i] == 2 && buttons == 2) {
				out.print(ComponentServlet.link("render", wcs.getCurrentAppId(), null, -1, labels[i]) + " ");
				continue;
			}
			// Resends the question's event with the chosen code as messagereturn; &amp; is the
			// escaped ampersand inside the href attribute.
			StringBuffer url = new StringBuffer("?event=" + ComponentServlet.enc(e.getType()) + "&amp;targetid=" + ComponentServlet.enc(e.getTargetId())
					+ "&amp;messagereturn=" + codes[i]);
			// Only a String value, a row of zero or more and a uniqueid of zero or more are
			// carried over.
			if (e.getValue() instanceof String)
				url.append("&amp;value=" + ComponentServlet.enc((String) e.getValue()));
			if (e.getRow() >= 0)
				url.append("&amp;row=" + e.getRow());
			if (e.getUniqueId() >= 0)
				url.append("&amp;uniqueid=" + e.getUniqueId());
			out.print("<a href=\"" + url + "\">" + labels[i] + "</a> ");
		}
		out.print("</div>");
	}

	// save, record moves, the saved queries and the actions of the application
	private void toolbar(AppInstance app, PrintWriter out) {
		String id = app.getId();
		out.print("<div class=\"toolbar\">" + ComponentServlet.link("SAVE", id, null, -1, "[save]") + " "
				+ ComponentServlet.link("useAllRecsQuery", id, null, -1, "[all records]") + " "
				+ ComponentServlet.link("showmenu", app.getApplicationPage().getMenuHandlerId(), "actions", -1, "[actions]") + " Queries:");
		// With no query options, the toolbar ends with the bare "Queries:" label; each name
		// becomes a usequery link whose value is that name.
		Map queries = app.getAppQueryOptions();
		if (queries != null)
			for (Iterator i = queries.keySet().iterator(); i.hasNext();) {
				String name = (String) i.next();
				out.print(" " + ComponentServlet.link("usequery", id, name, -1, ComponentServlet.esc(name)));
			}
		out.print("</div>");
	}

	private void menu(AppInstance app, PrintWriter out) {
		Map options = app.getAppActionMenuOptions();
		out.print("<div class=\"menu\"><ul>");
		// A null options map gives an empty list.
		for (Iterator i = options == null ? null : options.values().iterator(); i != null && i.hasNext();) {
			Map item = (Map) i.next();
			String key = (String) item.get("KEY");
			// Separators, headers and items without a KEY get no link; the label is
			// HEADERDESCRIPTION when set, else the key.
			if (key == null || "SEP".equals(item.get("ELEMENTTYPE")) || "HEADER".equals(item.get("ELEMENTTYPE")))
				continue;
			String label = item.get("HEADERDESCRIPTION") != null ? (String) item.get("HEADERDESCRIPTION") : key;
			out.print("<li>" + ComponentServlet.link(key, app.getId(), null, -1, ComponentServlet.esc(label)) + "</li>");
		}
		out.print("</ul></div>");
	}
}
