package psdi.webclient.system.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import psdi.webclient.system.runtime.Descriptor;
import psdi.webclient.system.session.WebClientSession;

/**
 * The base of controls and components: id, type, descriptor, local properties with their change
 * list, parent, children and page. An event reaches an instance as a call of its public method
 * without parameters whose name is the event type (any case).
 */
public class BaseInstance implements Cloneable {

	protected Hashtable properties = new Hashtable();
	protected ArrayList<String> changedProperties = null;
	protected String type;
	protected WebClientSession webClientSession;
	protected boolean onTableRow = false;

	private String id;
	private Descriptor descriptor;
	private BaseInstance parent;
	private List children = new ArrayList();
	private PageInstance page;

	public BaseInstance() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRenderId() {
		return getId();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLocalizedType() {
		return type;
	}

	public Descriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(Descriptor descriptor) {
		this.descriptor = descriptor;
	}

	public WebClientSession getWebClientSession() {
		return webClientSession;
	}

	public void setWebClientSession(WebClientSession wcs) {
		this.webClientSession = wcs;
	}

	public BaseInstance getParentInstance() {
		return parent;
	}

	public void setParentInstance(BaseInstance parent) {
		this.parent = parent;
	}

	public List getChildren() {
		return children;
	}

	/**
	 * Adds a child at the index (at the end when the index is out of range).
	 */
	public void addChild(BaseInstance child, int index) {
		// An out-of-range index appends instead of throwing, e.g. -1 or size+1.
		if (index < 0 || index > getChildren().size())
			getChildren().add(child);
		else
			getChildren().add(index, child);
		// Only the parent is set here; the child's page is left as it was.
		child.setParentInstance(this);
	}

	public PageInstance getPage() {
		return page;
	}

	public void setPage(PageInstance page) {
		this.page = page;
	}

	/**
	 * The local value of the property, null when it has none.
	 */
	public String getProperty(String key) {
		return (String) properties.get(key);
	}

	public boolean hasLocalProperty(String key) {
		return properties.containsKey(key);
	}

	public void setProperty(String key, String value) {
		setProperty(key, value, true, true);
	}

	/**
	 * Sets a local property; true when the value changed. With notify the change is recorded for
	 * the next render.
	 */
	public boolean setProperty(String key, String value, boolean notify, boolean force) {
		// Null is stored as empty, so a key once set never reads back as null.
		if (value == null)
			value = "";
		String old = (String) properties.get(key);
		// Without force, an equal value changes nothing and returns false; with force it always
		// counts as a change.
		if (!force && value.equals(old))
			return false;
		properties.put(key, value);
		if (notify)
			propertyChanged(key);
		return true;
	}

	public void removeProperty(String key) {
		// Only a key that was present counts as changed.
		if (properties.remove(key) != null)
			propertyChanged(key);
	}

	protected void propertyChanged(String key) {
		if (changedProperties == null)
			changedProperties = new ArrayList<String>();
		// Each key is recorded once, however often it changes.
		if (!changedProperties.contains(key))
			changedProperties.add(key);
	}

	public ArrayList getChangedProperties() {
		return changedProperties;
	}

	public boolean hasPropertyChanged(String key) {
		return changedProperties != null && changedProperties.contains(key);
	}

	public boolean hasAnyPropertyChanged() {
		return changedProperties != null && !changedProperties.isEmpty();
	}

	public void clearPropChangeList() {
		changedProperties = null;
	}

	public boolean getBoolean(String key) {
		// Only "true", in any case, is true; null and any other text are false.
		return "true".equalsIgnoreCase(getProperty(key));
	}

	public boolean isVisible() {
		// No display property means visible; only "false" (any case) hides.
		return !"false".equalsIgnoreCase(getProperty("display"));
	}

	public boolean isOnTableRow() {
		return onTableRow;
	}

	public String getRowNum() {
		return getProperty("rownum");
	}

	public void stopFocus() {
		if (getPage() != null)
			getPage().put("stopfocus", "true");
	}

	public void initialize() {
	}

	public void instantiatedatasrc() {
	}

	/**
	 * Calls the public method without parameters named like the event (any case); a method of
	 * no result counts as handled (1).
	 */
	public int handleEvent(WebClientEvent event) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Method m = findMethod(getClass(), event.getType());
		Object ret = m.invoke(this);
		// Results that are not Integer, and void methods, count as 1.
		return ret instanceof Integer ? ((Integer) ret).intValue() : 1;
	}

	static Method findMethod(Class c, String name) throws NoSuchMethodException {
		// A null event type finds no method.
		if (name == null)
			throw new NoSuchMethodException();
		try {
			// The exact name is tried first; otherwise the first public no-argument method whose
			// name matches ignoring case, e.g. type SAVE finds save().
			return c.getMethod(name);
		} catch (NoSuchMethodException e) {
			Method[] ms = c.getMethods();
			for (int i = 0; i < ms.length; i++)
				if (ms[i].getName().equalsIgnoreCase(name) && ms[i].getParameterTypes().length == 0)
					return ms[i];
			// Throws the exact-name lookup's exception when nothing matches.
			throw e;
		}
	}

	/**
	 * A copy with another id, its own properties and no children.
	 */
	public Object clone(String newId) {
		try {
			// super.clone shares every field; properties and children are replaced so the copy's
			// edits don't reach this instance. Parent, page, descriptor and session stay shared.
			BaseInstance copy = (BaseInstance) super.clone();
			copy.properties = (Hashtable) properties.clone();
			copy.children = new ArrayList();
			// The copy starts with no pending changes.
			copy.changedProperties = null;
			copy.id = newId;
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not reached, since the class implements Cloneable.
			return null;
		}
	}

	public void cleanup() {
		// A new list rather than clear(), so a caller holding the old list keeps its contents.
		children = new ArrayList();
		parent = null;
	}
}
