package psdi.webclient.system.session;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.w3c.dom.Element;

import psdi.mbo.MaxSequence;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValueInfo;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXExceptionMediator;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.EventHandlerInterface;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.SessionContext;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.AppDescriptor;
import psdi.webclient.system.runtime.ControlDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * The web client of one signed-in user, kept in the user's HTTP session. Each request of the
 * browser is one event (parameters event, targetid, value, row, uniqueid, additionalevent,
 * additionaleventvalue, messagereturn): it goes to the control or component of the target id
 * (a method named like the event), else to the bean of that control, else to the session's own
 * handler; the events the handlers queue follow in order. Then the page is drawn.
 */
public class WebClientSession implements HttpSessionBindingListener {

	/** The name of the session in the HTTP session. */
	public static final String SESSION_ATTRIBUTE = "webclientsession";

	private MXSession mxSession;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private HttpSession httpSession;
	private AppInstance currentApp;
	private Stack<AppInstance> linkedFrom = new Stack<AppInstance>();
	private WebClientEvent currentEvent;
	private LinkedList<WebClientEvent> eventQueue = new LinkedList<WebClientEvent>();
	private ControlInstance currentEventHandler;
	private Vector<MXException> warnings = new Vector<MXException>();
	private String messageText;
	private int messageButtons;
	private WebClientEvent messageEvent;
	private String messageInteraction;	// the interaction id of the question in the message box
	private long maxSessionId = -1;	// the MAXSESSION row of this session
	private String redirect;
	private boolean longOpCompleted;
	private SessionContext adaptor = new SessionContext(this);
	private SystemEventHandler systemHandler = new SystemEventHandler(this);
	private Hashtable<String, String> performanceData = new Hashtable<String, String>();

	public WebClientSession(MXSession mxSession) {
		this.mxSession = mxSession;
	}

	/**
	 * Handles one request: its event and the events that follow from it. Returns the address to
	 * send the browser to instead of drawing the page, or null.
	 */
	public synchronized String handleRequest(HttpServletRequest req, HttpServletResponse resp) {
		request = req;
		response = resp;
		httpSession = req.getSession();
		redirect = null;
		String type = req.getParameter("event");
		// Without an event, the first request loads an application and later ones only redraw.
		if (type == null || type.length() == 0)
			type = currentApp == null ? "loadapp" : "render";
		String value = req.getParameter("value");
		if (type.equals("loadapp") && WebClientRuntime.isNull(value) && currentApp == null)
			value = WebClientRuntime.getWebClientProperty("webclient.startapp", "startcntr");
		String uid = req.getParameter("uniqueid");
		WebClientEvent event = new WebClientEvent(type, req.getParameter("targetid"), value, req.getParameter("row"),
				req.getParameter("additionalevent"), req.getParameter("additionaleventvalue"),
				WebClientRuntime.isNull(uid) ? -1L : Long.parseLong(uid), this);
		String answer = req.getParameter("messagereturn");
		if (!WebClientRuntime.isNull(answer)) {
			event.setMessageReturn(Integer.parseInt(answer));
			// the answer to the question of the objects, read by their next getUserInput
			if (messageInteraction != null)
				MXApplicationYesNoCancelException.setUserInput(messageInteraction, getUserInfo(), Integer.parseInt(answer));
		}
		// A component id is looked up first; only when none matches is the id taken as a
		// control's.
		ComponentInstance source = findComponent(event.getTargetId());
		if (source != null) {
			event.setSourceComponent(source);
		} else {
			ControlInstance control = findControl(event.getTargetId());
			if (control != null)
				event.setSourceControl(control);
		}
		// Message state is cleared per request, so a message box is shown for one response only.
		messageText = null;
		messageEvent = null;
		messageInteraction = null;
		eventQueue.clear();
		// render is not queued: no handler runs, and the event only serves drawing.
		if (type.equals("render"))
			currentEvent = event;
		else
			queueEvent(event);
		// The first redirect stops the loop; events still queued are dropped, since the next
		// request clears the queue.
		while (!eventQueue.isEmpty() && redirect == null) {
			currentEvent = eventQueue.removeFirst();
			longOpCompleted = false;
			handleEvent(currentEvent);
		}
		if (currentEvent == null)
			currentEvent = event;
		// Warnings are shown only if no message box is set, and are forgotten either way.
		handleMXWarnings(false);
		return redirect;
	}

	/**
	 * Sends the event to its target: the control (or the control of the component) of its id,
	 * then that control's bean, then the session's own handler. A message of the handlers goes to
	 * the message box.
	 */
	public int handleEvent(WebClientEvent event) {
		WebClientEvent previous = currentEvent;
		currentEvent = event;
		try {
			// 2 means not handled: the event passes from control to bean to the session's handler.
			int ret = 2;
			ControlInstance target = findControl(event.getTargetId());
			// an event for a control its licence check hides (or for one inside it) is refused
			for (BaseInstance b = target; b instanceof ControlInstance; b = b.getParentInstance())
				if (!WebClientRuntime.isNull(((ControlInstance) b).getProperty("licensekey"))
						&& !WebClientRuntime.getWebClientRuntime().hasLicenseAccess(((ControlInstance) b).getProperty("licensekey")))
					return 0;
			// With no application, or an event the application does not allow, only the session's
			// handler is tried.
			if (target != null && currentApp != null && currentApp.allowEvent(event)) {
				try {
					ret = target.handleEvent(event);
				} catch (NoSuchMethodException e) {
					ret = 2;
				}
				if (ret == 2 && target.getDataBean() != null) {
					try {
						ret = target.getDataBean().callBeanMethod(event.getType(), event);
					} catch (NoSuchMethodException e) {
						ret = 2;
					}
				}
			}
			if (ret == 2)
				ret = systemHandler.handle(event);
			return ret;
		} catch (InvocationTargetException e) {
			showMessageBox(event, toMXException(e.getTargetException()));
		} catch (MXException e) {
			showMessageBox(event, e);
		} catch (Exception e) {
			showMessageBox(event, toMXException(e));
		} finally {
			// Restores the outer event when a handler calls handleEvent in turn. At the outermost
			// call the previous event is this same one.
			if (previous != null)
				currentEvent = previous;
		}
		// 0 is returned after an error was put in the message box.
		return 0;
	}

	private MXException toMXException(Throwable t) {
		if (t instanceof MXException)
			return (MXException) t;
		MXException e = MXExceptionMediator.toMXException(t);
		// When the mediator cannot convert, a generic system error carries the throwable's text,
		// and its stack trace is printed.
		if (e == null) {
			t.printStackTrace();
			e = new MXSystemException("system", "unknownerror", new Object[] { String.valueOf(t) }, t);
		}
		return e;
	}

	/**
	 * The control with the id (or whose component has it) on the pages of the current
	 * application, the topmost page first; the application itself for its id.
	 */
	public ControlInstance findControl(String id) {
		if (currentApp == null || WebClientRuntime.isNull(id))
			return null;
		if (id.equals(currentApp.getId()))
			return currentApp;
		Stack pages = currentApp.getPageStack();
		// The topmost page comes first, so a dialog's control hides one of the same id on the
		// pages beneath.
		for (int i = pages.size() - 1; i >= 0; i--) {
			PageInstance page = (PageInstance) pages.elementAt(i);
			ControlInstance c = page.getControlInstance(id);
			if (c != null)
				return c;
			ComponentInstance comp = page.getComponentInstance(id);
			if (comp != null)
				return comp.getControl();
		}
		return null;
	}

	public ComponentInstance findComponent(String id) {
		if (currentApp == null || WebClientRuntime.isNull(id))
			return null;
		Stack pages = currentApp.getPageStack();
		for (int i = pages.size() - 1; i >= 0; i--) {
			ComponentInstance comp = ((PageInstance) pages.elementAt(i)).getComponentInstance(id);
			if (comp != null)
				return comp;
		}
		return null;
	}

	/**
	 * Starts the application: its presentation, controls and beans, the record of the unique id
	 * or of the start where clause the HTTP session carries, and the tab of the additional event.
	 */
	public void loadApp(String appId, long uniqueId) throws MXException, RemoteException {
		// Access is checked before anything of the application is built.
		if (!mxSession.getProfile().getAppAuth(appId))
			throw new MXApplicationException("access", "noappaccess", new Object[] { appId });
		AppDescriptor ad = WebClientRuntime.getWebClientRuntime().getAppDescriptor(appId);
		if (ad == null)
			throw new MXApplicationException("system", "noapp", new Object[] { appId });
		Element el = ad.getPresentationElement();
		ControlDescriptor cd = WebClientRuntime.getWebClientRuntime().getControlDescriptor(el.getTagName());
		AppInstance app = (AppInstance) cd.getInstance(this, el);
		app.setAppInstance(app);
		// currentApp changes before initialize can fail; switchApp puts the old one back on
		// MXException or RemoteException.
		currentApp = app;
		app.initialize(this, ad);
		// Data sources are created before the application bean is read and before the initialize
		// broadcast.
		app.broadcastEvent(new WebClientEvent("instantiatedatasrc", app.getId(), null, this));
		DataBean appBean = app.getAppBean();
		app.broadcastEvent(new WebClientEvent("initialize", app.getId(), null, this));
		if (appBean instanceof AppBean)
			((AppBean) appBean).initializeApp();
		String where = httpSession == null ? null : (String) httpSession.getAttribute("appstartupwhere");
		if (where != null) {
			// The attribute is removed so the start where clause applies only to the next
			// application loaded.
			httpSession.removeAttribute("appstartupwhere");
			app.setStartupWhereClause(where);
			DataBean list = app.getResultsBean();
			if (list != null) {
				list.setUserWhere(where);
				list.reset();
			}
			if (appBean != null) {
				appBean.setUserWhere(where);
				appBean.reset();
				appBean.setCurrentRow(0);
				appBean.fireStructureChangedEvent();
				// A query with exactly one match opens on the main tab.
				if (appBean.count() == 1)
					app.getApplicationPage().gotoTab("main");
			}
		}
		// A unique id below 0, e.g. the -1 of a request without uniqueid, means no record.
		if (appBean != null && uniqueId >= 0 && appBean.getMboForUniqueId(uniqueId) != null) {
			appBean.fireStructureChangedEvent();
			app.getApplicationPage().gotoTab("main");
		}
	}

	/**
	 * Leaves the current application for another; with link the current one is kept to return to.
	 */
	void switchApp(String appId, long uniqueId, boolean link) throws MXException, RemoteException {
		AppInstance old = currentApp;
		try {
			loadApp(appId, uniqueId);
		} catch (MXException e) {
			currentApp = old;
			throw e;
		} catch (RemoteException e) {
			currentApp = old;
			throw e;
		}
		if (old != null) {
			if (link) {
				// A link keeps the old application waiting. A plain switch closes it and every
				// application waiting on a link, so linkedFrom only ever holds the chain leading
				// to the current one.
				linkedFrom.push(old);
				currentApp.setAppLinkMode();
			} else {
				old.close();
				while (!linkedFrom.isEmpty())
					linkedFrom.pop().close();
			}
		}
	}

	/**
	 * Back from a linked application to the one it was opened from, with the record chosen there
	 * written to the field that linked (unless that field is read only).
	 */
	int returnFromLink() throws MXException, RemoteException {
		if (linkedFrom.isEmpty())
			return 0;
		AppInstance linked = currentApp;
		AppInstance original = linkedFrom.pop();
		DataBean linkBean = original.getAppLinkBean();
		DataBean linkedBean = linked.getAppBean();
		currentApp = original;
		// An original marked returninputR/O takes no value back, but the linked application still
		// closes.
		if (linkBean != null && linkedBean != null && linkedBean.getMbo() != null && original.get("returninputR/O") == null)
			linkBean.returnLookupValue(linkedBean.getMbo());
		original.setAppLinkBean(null);
		linked.close();
		return original.applinkreturn();
	}

	/**
	 * Opens the dialog of the current application with the id over the current page. A dialog of
	 * no data of its own works on the data of the control that asked for it.
	 */
	public void loadDialog(String dialogId) {
		Element el = currentApp.getAppDescriptor().getDialog(dialogId, this);
		if (el == null)
			return;
		// A deep copy, so setting datasrc below leaves the descriptor's element unchanged.
		el = (Element) el.cloneNode(true);
		// Only when the dialog names none of these four attributes.
		if (WebClientRuntime.isNull(el.getAttribute("datasrc")) && WebClientRuntime.isNull(el.getAttribute("mboname"))
				&& WebClientRuntime.isNull(el.getAttribute("relationship")) && WebClientRuntime.isNull(el.getAttribute("beanclass"))) {
			ControlInstance source = currentEvent == null ? null : currentEvent.getSourceControlInstance();
			String datasrc = source != null ? source.getDataSource() : currentApp.getProperty("datasrc");
			el.setAttribute("datasrc", datasrc);
		}
		PageInstance page = currentApp.createPageInstance(this, el);
		page.broadcastEvent(new WebClientEvent("instantiatedatasrc", dialogId, null, this));
		try {
			// Opening the set here means a failure surfaces inside this try, where the half-opened
			// dialog is popped.
			if (page.getDataBean() != null)
				page.getDataBean().getMboSet();
			// the record the dialog works on as it is now, for Cancel to put back
			DataBean bean = page.getDataBean() != null ? page.getDataBean() : getDataBean(page.getDataSource());
			MboRemote mbo = bean == null ? null : bean.getMbo();
			if (mbo != null) {
				Hashtable values = new Hashtable();
				// Every attribute's current value as a string, the snapshot dialogcancel compares
				// against.
				for (Enumeration e = mbo.getThisMboSet().getMboSetInfo().getMboValuesInfo(); e.hasMoreElements();) {
					String attribute = ((MboValueInfo) e.nextElement()).getAttributeName();
					values.put(attribute, mbo.getString(attribute));
				}
				page.put("cancelrecord", mbo);
				page.put("cancelvalues", values);
			}
		} catch (Exception e) {
			// On any failure the dialog is taken off again, and its initialize event is never
			// sent.
			currentApp.popPage(page, true);
			showMessageBox(currentEvent, toMXException(e));
			return;
		}
		page.broadcastEvent(new WebClientEvent("initialize", dialogId, null, this));
	}

	/**
	 * The open dialog with the id.
	 */
	public ControlInstance findDialog(String dialogId) {
		if (currentApp == null)
			return null;
		Iterator i = currentApp.getPageStack().iterator();
		while (i.hasNext()) {
			PageInstance p = (PageInstance) i.next();
			// Unlike findControl, the id matches regardless of case and the search starts from the
			// bottom page.
			if (p.getId() != null && p.getId().equalsIgnoreCase(dialogId))
				return p;
		}
		return null;
	}

	public Element replaceQbeclearButton(Element dialog) {
		return dialog;
	}

	public void gotoApplink(String url) {
		redirect = url;
	}

	public String getRedirect() {
		return redirect;
	}

	public void queueEvent(WebClientEvent event) {
		eventQueue.add(event);
	}

	public List getEventQueue() {
		return eventQueue;
	}

	public WebClientEvent getCurrentEvent() {
		return currentEvent;
	}

	public ControlInstance getCurrentEventHandler() {
		return currentEventHandler;
	}

	public void setCurrentEventHandler(ControlInstance handler) {
		currentEventHandler = handler;
	}

	public EventHandlerInterface getSystemEventHandler() {
		return systemHandler;
	}

	// ------------------------------------------------------------ messages

	public void showMessageBox(MXException e) {
		showMessageBox(currentEvent, e);
	}

	/**
	 * Shows the message of the exception; a question (yes/no/cancel, or a text that asks) sends
	 * its event again with the answer.
	 */
	public void showMessageBox(WebClientEvent event, MXException e) {
		messageText = getMessage(e);
		// A yes/no/cancel question gets 28 (8|16|4), a text ending in ? gets 24 (8|16), anything
		// else 2 (OK).
		messageButtons = e instanceof MXApplicationYesNoCancelException ? 8 | 16 | 4 : messageText.trim().endsWith("?") ? 8 | 16 : 2;
		messageEvent = event;
		// Kept so the answer sent with the next request reaches the question through setUserInput.
		messageInteraction = e instanceof MXApplicationYesNoCancelException ? ((MXApplicationYesNoCancelException) e).getInteractionId() : null;
	}

	public void showMessageBox(WebClientEvent event, String group, String key, String[] params) {
		messageText = getMessage(group, key, params);
		messageButtons = 2;
		messageEvent = event;
	}

	/**
	 * Shows the text under the title with the buttons (OR of 2 ok, 4 cancel, 8 yes, 16 no).
	 */
	public void showMessageBox(WebClientEvent event, String title, String text, int buttons) {
		messageText = title == null ? text : title + ": " + text;
		// 0 buttons means OK alone.
		messageButtons = buttons == 0 ? 2 : buttons;
		messageEvent = event;
	}

	public String getMessageText() {
		return messageText;
	}

	public int getMessageButtons() {
		return messageButtons;
	}

	public WebClientEvent getMessageEvent() {
		return messageEvent;
	}

	public void addWarning(MXException e) {
		if (e != null)
			warnings.add(e);
	}

	public void addMXWarnings(MXException[] w) {
		for (int i = 0; w != null && i < w.length; i++)
			addWarning(w[i]);
	}

	public void handleMXWarnings() {
		handleMXWarnings(false);
	}

	/**
	 * Shows the collected warnings in the message box (unless one is shown already) and forgets
	 * them.
	 */
	public void handleMXWarnings(boolean clear) {
		// A message already set wins over the warnings.
		if (!warnings.isEmpty() && messageText == null) {
			messageText = WebClientRuntime.createStatusText(warnings.toArray(new MXException[0]), this);
			messageButtons = 2;
			messageEvent = null;
		}
		warnings.clear();
	}

	public String getMessage(MXException e) {
		return e.getMessage();
	}

	public String getMessage(String group, String key) {
		return getMessage(group, key, null);
	}

	public String getMessage(String group, String key, String[] params) {
		return new MXApplicationException(group, key, params).getMessage();
	}

	public String[] getMessages(String group, String[] keys) {
		String[] m = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			m[i] = getMessage(group, keys[i]);
		return m;
	}

	/**
	 * The message as an exception whose getMessage() is its text.
	 */
	public MXException getMaxMessage(String group, String key) {
		return new MXApplicationException(group, key);
	}

	public static void checkResults(DataBean results, WebClientSession wcs, AppInstance app) {
		try {
			if (results.count() == 0)
				wcs.addWarning(new MXApplicationException("system", "norecords"));
		} catch (Exception e) {
			wcs.addWarning(wcs.toMXException(e));
		}
	}

	public void showwfinfo() {
		loadDialog("showwfinfo");
	}

	public void clearUserInput() {
		if (currentApp != null)
			currentApp.getCurrentPage().remove("changedcomponentid");
	}

	// ------------------------------------------------------------ long operations (run at once)

	/**
	 * Runs the query of a long operation at once in this request; true to go on with it.
	 */
	public boolean runLongOpQuery(DataBean bean, String method, boolean b, String s) {
		longOpCompleted = true;
		return true;
	}

	public boolean hasLongOpStarted() {
		return false;
	}

	public boolean hasLongOpCompleted() {
		return longOpCompleted;
	}

	// ------------------------------------------------------------ what the session holds

	public AppInstance getCurrentApp() {
		return currentApp;
	}

	public String getCurrentAppId() {
		return currentApp == null ? "" : currentApp.getId();
	}

	public PageInstance getCurrentPage() {
		return currentApp == null ? null : currentApp.getCurrentPage();
	}

	public DataBean getDataBean(String id) {
		return currentApp == null ? null : currentApp.getDataBean(id);
	}

	public SessionContext getAdaptorInstance() {
		return adaptor;
	}

	public MXSession getMXSession() {
		return mxSession;
	}

	public UserInfo getUserInfo() {
		return mxSession.getUserInfo();
	}

	public Locale getLocale() {
		return getUserInfo().getLocale();
	}

	public TimeZone getTimeZone() {
		return getUserInfo().getTimeZone();
	}

	public String getLangCode() {
		try {
			return getUserInfo().getLangCode();
		} catch (Exception e) {
			return "EN";
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public HttpSession getHttpSession() {
		return httpSession;
	}

	/**
	 * The module menu entries (MAXMENU rows of type MODULE), each by upper-case column name with
	 * KEY for KEYVALUE, keyed 0, 1, ... in position order.
	 */
	public Map getModuleMap() {
		Hashtable modules = new Hashtable();
		try {
			DBManager db = MXServer.getMXServer().getDBManager();
			ConnectionKey key = getUserInfo().getConnectionKey();
			Connection con = db.getConnection(key);
			try {
				PreparedStatement ps = con.prepareStatement("select * from maxmenu where menutype = ? order by position, subposition");
				ps.setString(1, "MODULE");
				ResultSet rs = ps.executeQuery();
				// n numbers rows from 0 in query order, position then subposition.
				for (int n = 0; rs.next(); n++) {
					Hashtable item = new Hashtable();
					// Null columns are left out, because a Hashtable refuses null values.
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++)
						if (rs.getString(c) != null)
							item.put(rs.getMetaData().getColumnLabel(c).toUpperCase(), rs.getString(c));
					if (item.get("KEYVALUE") != null)
						item.put("KEY", item.get("KEYVALUE"));
					modules.put(Integer.valueOf(n), item);
				}
				ps.close();
			} finally {
				// The connection is freed even on failure. An error becomes a warning, and the
				// rows read so far are returned.
				db.freeConnection(key);
			}
		} catch (Exception e) {
			addWarning(toMXException(e));
		}
		return modules;
	}

	public String getSettingsProperty(String key) {
		return WebClientRuntime.getWebClientProperty(key);
	}

	public String getSettingsProperty(String key, String defaultValue) {
		return WebClientRuntime.getWebClientProperty(key, defaultValue);
	}

	public boolean getDesignmode() {
		return false;
	}

	public boolean getAccessibilityMode() {
		return false;
	}

	public boolean getPortalMode() {
		return false;
	}

	public boolean isAutomationOn() {
		return false;
	}

	public boolean getDebug() {
		return getDebugLevel() > 0;
	}

	/**
	 * The debug level of setting webclient.debuglevel (0 when not set).
	 */
	public int getDebugLevel() {
		return Integer.parseInt(WebClientRuntime.getWebClientProperty("webclient.debuglevel", "0"));
	}

	public void printDebugMessage(int level, String message) {
		// With webclient.debuglevel 2, messages of levels 0 to 2 are printed.
		if (level <= getDebugLevel())
			System.out.println(message);
	}

	public WebClientSession getDesignModeWebClientSession() {
		return this;
	}

	public WebClientSession getOriginalSession() {
		return this;
	}

	public void setPerformanceDataHASH(String key, String value) {
		// Data is kept only when the debug level is above 0.
		if (getDebug())
			performanceData.put(key, value);
	}

	/**
	 * Ends the session: its applications close and its MAXSESSION row goes.
	 */
	public void close() {
		if (currentApp != null)
			currentApp.close();
		while (!linkedFrom.isEmpty())
			linkedFrom.pop().close();
		currentApp = null;
		try {
			// -1 means there is no row. It is set only after the delete succeeds, so a second
			// close() does nothing.
			if (maxSessionId >= 0)
				sessionRow("delete from maxsession where maxsessionid = ?");
			maxSessionId = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The HTTP session ends (sign-out or time-out): so does this session.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		close();
	}

	/**
	 * Writes the MAXSESSION row of this session, a user session of this server, for as long as the
	 * session lasts.
	 */
	public void recordSession() throws MXException, RemoteException {
		MXServer server = MXServer.getMXServer();
		sessionRow("insert into maxsession (maxsessionid, userid, serverhost, servername, issystem, active, adminlogout, logout, logindatetime) "
				+ "values (?, ?, ?, ?, 0, 1, 0, 0, current_timestamp)", getUserInfo().getUserName(), server.getServerHost(), server.getName());
	}

	/**
	 * True when the MAXSESSION row of this session is marked to log out (admin mode).
	 */
	public boolean isLoggedOut() throws MXException, RemoteException {
		// Without a row the answer is false, and no database access happens.
		Object logout = maxSessionId < 0 ? null : sessionRow("select logout from maxsession where maxsessionid = ?");
		return logout != null && ((Number) logout).intValue() == 1;
	}

	// runs the statement on the MAXSESSION row of this session (its id the first parameter, from
	// the row's sequence the first time) and commits; a query gives its first value
	private Object sessionRow(String sql, Object... params) throws MXException, RemoteException {
		DBManager db = MXServer.getMXServer().getDBManager();
		// A connection key of its own, not the user's.
		ConnectionKey key = new ConnectionKey();
		Connection con = db.getConnection(key);
		try {
			// The id is taken the first time any statement runs, normally recordSession's insert.
			// It is always parameter 1, so the insert lists maxsessionid first.
			if (maxSessionId < 0)
				maxSessionId = MaxSequence.generateKey(con, "MAXSESSION", "MAXSESSIONID");
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setLong(1, maxSessionId);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 2, params[i]);
			Object value = null;
			// execute() is true only for a query, so insert and delete return null.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				value = rs.next() ? rs.getObject(1) : null;
			}
			ps.close();
			// Each statement is committed on its own.
			con.commit();
			return value;
		} catch (SQLException e) {
			// The SQL error code becomes the message parameter.
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} finally {
			db.freeConnection(key);
		}
	}
}
