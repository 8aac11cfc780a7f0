package psdi.webclient.system.controller;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psdi.webclient.controls.Tab;
import psdi.webclient.controls.TabGroup;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.ControlDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * A page of an application (its main page or a dialog): the tree of its controls built from its
 * element, an index of its controls and components by id, and a map of page values, among them
 * the beans of its controls under their ids.
 */
public class PageInstance extends DatasrcInstance {

	private AppInstance app;
	private Hashtable values = new Hashtable();
	private Hashtable controlIndex = new Hashtable();
	private Hashtable componentIndex = new Hashtable();

	public PageInstance() {
	}

	/**
	 * Builds the controls of the page from its element.
	 */
	public void initialize(WebClientSession wcs, AppInstance app, Element el) {
		setWebClientSession(wcs);
		// An element that is already set is kept. The element passed in is still the one whose
		// children become controls.
		if (getElement() == null)
			setElement(el);
		setAppInstance(app);
		createChildren(el, this);
	}

	/**
	 * Makes the page a page of the application, with its own components.
	 */
	public void setAppInstance(AppInstance app) {
		this.app = app;
		// The page is its own page and is indexed under its own id, so getControlInstance finds
		// the page too.
		setPage(this);
		addControlInstanceToIndex(getId(), this);
		Iterator comps = getComponents().iterator();
		while (comps.hasNext())
			indexComponent((ComponentInstance) comps.next());
	}

	private void createChildren(Element el, ControlInstance parent) {
		NodeList nl = el.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			// Only elements whose tag names a registered control type become controls. Text,
			// comments and unknown tags are skipped, together with everything beneath them.
			if (n instanceof Element && WebClientRuntime.getWebClientRuntime().getControlDescriptor(n.getNodeName()) != null)
				createControlInstance((Element) n, parent);
		}
	}

	/**
	 * Creates the control of the element under the parent, with its child controls.
	 */
	public ControlInstance createControlInstance(Element el, ControlInstance parent) {
		ControlInstance ci = newControl(el, parent);
		// Children are built depth first, after their parent control has been made and attached.
		createChildren(el, ci);
		return ci;
	}

	private ControlInstance newControl(Element el, ControlInstance parent) {
		ControlDescriptor cd = WebClientRuntime.getWebClientRuntime().getControlDescriptor(el.getTagName());
		ControlInstance ci = (ControlInstance) cd.getInstance(getWebClientSession(), el);
		ci.setPage(this);
		Iterator comps = ci.getComponents().iterator();
		while (comps.hasNext())
			indexComponent((ComponentInstance) comps.next());
		parent.addChild(ci, -1);
		return ci;
	}

	private void indexComponent(ComponentInstance comp) {
		comp.setPage(this);
		// Components are keyed by getId(false). A later component with the same id replaces the
		// earlier one, and the whole subtree is indexed.
		componentIndex.put(comp.getId(false), comp);
		Iterator i = comp.getChildren().iterator();
		while (i.hasNext())
			indexComponent((ComponentInstance) i.next());
	}

	/**
	 * A control made while the application runs: created and placed under the parent, not yet
	 * initialized (the initialize broadcast that is under way reaches it).
	 */
	public ControlInstance createRuntimeControlInstance(String id, String type, ControlInstance parent) {
		// The element is made in the page's own document, so the page element must already be set.
		Element el = getElement().getOwnerDocument().createElement(type);
		el.setAttribute("id", id);
		return newControl(el, parent);
	}

	public void addControlInstanceToIndex(String id, ControlInstance control) {
		// Hashtable rejects null keys, so a control without an id is not indexed.
		if (id != null)
			controlIndex.put(id, control);
	}

	public ControlInstance getControlInstance(String id) {
		return id == null ? null : (ControlInstance) controlIndex.get(id);
	}

	/**
	 * The component with the id; a row marker [R:n] in the id is ignored.
	 */
	public ComponentInstance getComponentInstance(String id) {
		if (id == null)
			return null;
		// The row marker is cut off before the lookup: "grid_1[R:3]" finds "grid_1".
		int marker = id.indexOf("[R:");
		return (ComponentInstance) componentIndex.get(marker < 0 ? id : id.substring(0, marker));
	}

	public AppInstance getAppInstance() {
		return app;
	}

	public Object get(String key) {
		return key == null ? null : values.get(key);
	}

	public void put(String key, Object value) {
		// Hashtable holds no null values, so putting null removes the key.
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	public Object remove(String key) {
		return values.remove(key);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	/**
	 * The beans kept in the page.
	 */
	public ArrayList getBeans() {
		ArrayList beans = new ArrayList();
		Iterator i = values.values().iterator();
		while (i.hasNext()) {
			Object o = i.next();
			// A bean stored under several keys is listed once. The order follows the Hashtable,
			// not insertion.
			if (o instanceof DataBean && !beans.contains(o))
				beans.add(o);
		}
		return beans;
	}

	/**
	 * Only the bean of the page itself: other beans are found by id.
	 */
	public DataBean getDataBean() {
		return dataBean;
	}

	public void focusOnLast() {
		String last = (String) get("currentfocusid");
		// Nothing changes when no focus id has been recorded.
		if (last != null)
			put("focuscontainerid", last);
	}

	public String getMenuHandlerId() {
		// For example, application "app" with page "page1" gives "app_page1_menus".
		return getAppInstance().getId() + "_" + getId() + "_menus";
	}

	/**
	 * Shows the tab with the id, or else the first tab of that type (list, insert, ...).
	 */
	public int gotoTab(String tabId) {
		ControlInstance tab = getControlInstance(tabId);
		if (!(tab instanceof Tab)) {
			// When the id is not a tab, tabs are matched by type, ignoring case. The first match
			// in Hashtable order wins, so with several tabs of one type the pick is not fixed.
			tab = null;
			Iterator i = controlIndex.values().iterator();
			while (i.hasNext() && tab == null) {
				Object c = i.next();
				if (c instanceof Tab && tabId != null && tabId.equalsIgnoreCase(((Tab) c).getProperty("type")))
					tab = (Tab) c;
			}
		}
		// Returns 2 when no tab is found and 1 when it is shown. The tab's parent must be a
		// TabGroup.
		if (tab == null)
			return 2;
		((TabGroup) tab.getParentInstance()).setCurrentTab((Tab) tab);
		return 1;
	}

	public void cleanup() {
		// The tables are replaced by new ones rather than cleared, before the superclass cleans
		// up.
		values = new Hashtable();
		controlIndex = new Hashtable();
		componentIndex = new Hashtable();
		super.cleanup();
	}
}
