package psdi.webclient.system.runtime;

import java.io.InputStream;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.session.WebClientSession;

/**
 * The web client's registry of control and component types (psdi/webclient/registry.xml), its
 * libraries (psdi/webclient/<name>.xml), the presentations of the applications
 * (psdi/webclient/presentations/<app>.xml) and its settings (webclient.* keys of the server's
 * settings), with the string helpers of the controls.
 */
public class WebClientRuntime {

	/**
	 * One registry for all sessions, built lazily under the class lock.
	 */
	private static WebClientRuntime runtime;

	private Hashtable controls = new Hashtable();
	private Hashtable components = new Hashtable();
	private Hashtable libraries = new Hashtable();
	private Hashtable imported = new Hashtable();

	/**
	 * Only direct children of the root count, and a repeated name replaces the earlier one. The
	 * registry resource must exist.
	 */
	private WebClientRuntime() {
		Element root = parse("/psdi/webclient/registry.xml");
		NodeList nl = root.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (!(nl.item(i) instanceof Element))
				continue;
			Element el = (Element) nl.item(i);
			if (el.getTagName().equals("control"))
				controls.put(el.getAttribute("name"), new ControlDescriptor(el.getAttribute("name"), el));
			else if (el.getTagName().equals("component"))
				components.put(el.getAttribute("name"), new ComponentDescriptor(el.getAttribute("name"), el));
		}
	}

	/**
	 * Reads the registry and the libraries again on the next use.
	 */
	public static synchronized void reset() {
		// Dropping the instance also drops the imported presentations and the cached libraries.
		runtime = null;
	}

	public static synchronized WebClientRuntime getWebClientRuntime() {
		if (runtime == null)
			runtime = new WebClientRuntime();
		return runtime;
	}

	/**
	 * The root element of an XML resource; null when there is none.
	 */
	static Element parse(String resource) {
		InputStream in = WebClientRuntime.class.getResourceAsStream(resource);
		if (in == null)
			return null;
		try {
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Parse errors become unchecked and name the resource. The stream is closed either
			// way.
			throw new IllegalStateException(resource, e);
		}
	}

	/**
	 * An unregistered name gives null.
	 */
	public ControlDescriptor getControlDescriptor(String name) {
		return (ControlDescriptor) controls.get(name);
	}

	public ComponentDescriptor getComponentDescriptor(String name) {
		return (ComponentDescriptor) components.get(name);
	}

	public synchronized LibraryDescriptor getLibraryDescriptor(String name, WebClientSession wcs) {
		LibraryDescriptor ld = (LibraryDescriptor) libraries.get(name);
		if (ld == null) {
			// An imported name skips the packaged resource, so the imported text wins. The cache
			// key is the name as given.
			Element root = imported.containsKey(name.toLowerCase()) ? null : parse("/psdi/webclient/" + name + ".xml");
			if (root == null)
				root = stored(name);
			if (root == null)
				return null;
			ld = new LibraryDescriptor(name, root);
			libraries.put(name, ld);
		}
		return ld;
	}

	/**
	 * The presentation of the application, read anew for each start of it; null when there is
	 * none.
	 */
	public AppDescriptor getAppDescriptor(String app) {
		String xml = (String) imported.get(app.toLowerCase());
		// Not cached: every call parses again, so an import applies at the next start of the
		// application.
		Element root = xml != null ? parseText(app, xml) : parse("/psdi/webclient/presentations/" + app.toLowerCase() + ".xml");
		return root == null ? null : new AppDescriptor(app, root);
	}

	/**
	 * Uses the presentation text for the application (or library) from now on.
	 */
	public synchronized void addPresentation(String app, String xml) {
		imported.put(app.toLowerCase(), xml);
		// Drops the cached library so the next lookup builds it from this text.
		libraries.remove(app.toLowerCase());
	}

	/**
	 * The presentation imported under the name, as kept in MAXPRESENTATION (the library of the
	 * saved reports' dialogs); null when there is none.
	 */
	private Element stored(String name) {
		String xml = (String) imported.get(name.toLowerCase());
		if (xml == null) {
			try {
				// Runs as the system user and takes the first row whose app is the name. The name
				// is bound as a parameter.
				MboSetRemote set = MXServer.getMXServer().getMboSet("MAXPRESENTATION", MXServer.getMXServer().getSystemUserInfo());
				SqlFormat sqf = new SqlFormat(MXServer.getMXServer().getSystemUserInfo(), "app = :1");
				sqf.setObject(1, "MAXPRESENTATION", "APP", name);
				set.setWhere(sqf.format());
				MboRemote row = set.getMbo(0);
				xml = row == null ? null : row.getString("presentation");
				set.close();
			} catch (Exception e) {
				throw new IllegalStateException(name, e);
			}
		}
		return xml == null ? null : parseText(name, xml);
	}

	/** A parser for presentation text that reads no external entities or DTDs. */
	public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Text from imports or the database cannot pull in files or URLs while it is parsed. A
		// parser without these features makes setFeature throw ParserConfigurationException.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dbf.newDocumentBuilder();
	}

	/**
	 * The root element of a presentation given as XML text (of the application or library named).
	 */
	static Element parseText(String name, String xml) {
		try {
			return newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	public String getElementProperty(Element el, ControlDescriptor cd, String key) {
		return getPropFromElement(el, key);
	}

	public String getPropFromElement(Element el, String key) {
		return el == null ? null : el.getAttribute(key);
	}

	/**
	 * No licence is installed here and none can be had, so every licence key is refused.
	 */
	public boolean hasLicenseAccess(String licenseKey) {
		return false;
	}

	/**
	 * The width of a field in characters: its length, at most 15 in a table and 40 elsewhere.
	 */
	public int getFieldSize(boolean onTable, int type, int length) {
		int max = onTable ? 15 : 40;
		// Length 30 gives 15 in a table and 30 elsewhere. A length of 0 or less gives the maximum.
		return length <= 0 ? max : Math.min(length, max);
	}

	/**
	 * The first element below the element (depth first) with the tag.
	 */
	public static Element findElementByTagName(Element el, String tag) {
		NodeList nl = el.getElementsByTagName(tag);
		// Only descendants are searched, in document order.
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	/**
	 * The element itself or the first one below it whose id (or else tag) is the name.
	 */
	public static Node findElement(Element el, String name) {
		// An id match anywhere wins over a tag match, and the element itself is checked first.
		if (name.equals(el.getAttribute("id")))
			return el;
		NodeList nl = el.getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++)
			if (name.equals(((Element) nl.item(i)).getAttribute("id")))
				return nl.item(i);
		return findElementByTagName(el, name);
	}

	public static String addRowMarker(String id, int row) {
		// For example, "tbl" and 3 give "tbl[R:3]".
		return id + "[R:" + row + "]";
	}

	/**
	 * The messages of the warnings, one a line.
	 */
	public static String createStatusText(MXException[] warnings, WebClientSession wcs) {
		StringBuffer sb = new StringBuffer();
		// No warnings gives an empty string.
		for (int i = 0; warnings != null && i < warnings.length; i++) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(wcs.getMessage(warnings[i]));
		}
		return sb.toString();
	}

	public static String csvStringFromArray(Object[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(',');
			// Values are not quoted; {"a", 1, null} gives "a,1,null".
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * The user's input as typed: the page sends values unencoded.
	 */
	public static String decodeSafevalue(String value) {
		return value;
	}

	public static String getPrependValue(String prepend) {
		// Blank gives null; anything else is trimmed.
		return isNull(prepend) ? null : prepend.trim();
	}

	/**
	 * A web client setting from the server's settings; null when it is not set.
	 */
	public static String getWebClientProperty(String key) {
		try {
			// A failure reading the settings counts as not set.
			return MXServer.getMXServer().getConfig().getProperty(key);
		} catch (MXException e) {
			return null;
		} catch (RemoteException e) {
			return null;
		}
	}

	public static String getWebClientProperty(String key, String defaultValue) {
		String value = getWebClientProperty(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * Replaces {0}, {1}, ... with the parameters.
	 */
	public static String replaceParams(String text, String[] params) {
		if (text == null || params == null)
			return text;
		for (int i = 0; i < params.length; i++)
			text = replaceString(text, "{" + i + "}", params[i] == null ? "" : params[i]);
		return text;
	}

	public static String replaceString(String text, String find, String replacement) {
		// A literal replace of every occurrence; find is not a pattern.
		return text == null ? null : text.replace(find, replacement);
	}

	public static boolean isNull(String value) {
		// Whitespace only counts as null.
		return value == null || value.trim().length() == 0;
	}

	public static void sendEvent(WebClientEvent event) {
		// The event is queued, not handled at once.
		event.getWebClientSession().queueEvent(event);
	}

	public static void sendEvent(WebClientSession wcs, String type, String targetId, Object value) {
		wcs.queueEvent(new WebClientEvent(type, targetId, value, wcs));
	}
}
