package psdi.webclient.system.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.beans.designer.DesignerAppBean;
import psdi.webclient.controls.Table;
import psdi.webclient.controls.TableCell;
import psdi.webclient.controls.TableDataRow;
import psdi.webclient.controls.TableFilterRow;
import psdi.webclient.controls.TableRow;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.ControlDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class ControlInstance extends BaseInstance {

	public static final String INPUTMODE = "inputmode";

	public static final String DATASOURCE = "datasrc";

	public static final String ONDATACAHNGE = "ondatachange";

	public static final String PARAM_APP = "app";

	public static final String PARAM_PAGE = "page";

	public static final String PARAM_MODULE = "module";

	public static final String PARAM_PARENTCOMPONENT = "parentcomponent";

	public static final String PARAM_PARENTCONTROL = "parentcontrol";

	public static final String PARAM_PRESENTATION = "presentation";

	public static final String PARAM_TABGROUP = "tabgroup";

	public static final String PARAM_TABGROUP_MAIN = "maintabgroup";

	public static final String PARAM_TAB = "tab";

	public static final String PARAM_TABLE = "table";

	public static final String PARAM_APPTABTYPE = "apptabtype";

	public static final String PARAM_USERINFO = "userinfo.";

	public static final String RERENDER_PROPERTY = "rerenderenabled";

	private Element element;

	private List<ComponentInstance> components = null;

	private boolean needsRender = true;

	boolean selected = false;

	private boolean changedFlag = false;

	private boolean onTableFilterRow = false;

	private boolean onTableTitleRow = false;

	private ArrayList<String> conditonallyChanged = null;

	private static ArrayList<String> saveList = null;

	private boolean maskedChanged = false;

	private boolean masked = false;

	boolean designerSelected = false;

	private boolean reInitialize = false;

	private boolean generated = false;

	protected Map<String, String> labelParams = null;

	private boolean skipPreRender = false;

	private Set<String> dbPersistProperties = null;

	private BoundComponentInstance boundComponent = null;

	public String labelOverride = null;

	private Table tableControl = null;

	private ControlInstance propertyUncle = null;

	private ConcurrentHashMap<String, String> renderPropertyCache = null;

	private ControlProperties propertiesAdaptor = new ControlProperties(this);

	public boolean amIinitialize = false;

	private String datasrcLocal = null;

	private ControlHandler adaptorInstance = null;
	private boolean included = false;
	private boolean hiddenByLicense = false;

	public ControlHandler getAdaptorInstance() {
		if (adaptorInstance == null)
			adaptorInstance = new ControlHandler(this);
		return adaptorInstance;
	}

	public Element getElement() {
		return element;
	}

	public void initialize() {
		super.initialize();
		labelParams = parseParamvalues();
	}

	/**
	 * checks for paramvalues children to initialize the label parameters
	 * 
	 * @return map of position to "datasrc.attribute", or null if none
	 */
	public Map<String, String> parseParamvalues() {
		Iterator childControls = this.getChildren().iterator();
		ControlInstance control;
		Map<String, String> ret = null;

		while (childControls.hasNext()) {
			// get the child control
			control = (ControlInstance) childControls.next();
			if (control != null && control.getType().equalsIgnoreCase("paramvalues")) {
				Iterator paramValuesChildren = control.getChildren().iterator();

				ControlInstance paramValue = null;
				String position = "";

				while (paramValuesChildren.hasNext()) {
					paramValue = (ControlInstance) paramValuesChildren.next();
					position = paramValue.getProperty("position");
					// A paramvalue with no position defaults to "0". Several unpositioned entries
					// therefore overwrite one another, and the last one wins.
					if (position.equals("")) {
						position = "0";
					}
					String dataSrc = paramValue.getProperty(DATASOURCE);
					// getProperty returns "" rather than null when nothing is found, so this
					// fallback to the app id applies only if the lookup yields null.
					if (dataSrc == null) {
						dataSrc = getPage().getAppInstance().getId();
					}
					String dataAttr = paramValue.getProperty("dataattribute");
					if (dataAttr != null) {
						if (ret == null) {
							ret = new Hashtable<String, String>();
						}
						ret.put(position, dataSrc + "." + dataAttr);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * sets the associated Element to this control
	 * 
	 * @param element
	 */
	public void setElement(Element element) {
		this.element = element;
	}

	/**
	 * Returns the identified property. If not found, returns the given default
	 * value
	 * 
	 * @param key
	 *            the property identifier
	 * @param defaultValue
	 *            the default value in case of null
	 * @return value of property specified by key
	 */
	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return WebClientRuntime.isNull(value) ? defaultValue : value;
	}

	/**
	 * Returns the identified property from the local properties, the property
	 * uncle or the element, without using the property descriptor's flags
	 * 
	 * @param key
	 *            the property identifier
	 * @return value of property specified by key, or null
	 */
	public String getPropertyIgnoreFlags(String key) {
		String value = null;
		if (properties != null) {
			value = (String) properties.get(key);
		}
		// and otherwise lookup property in XML
		if (WebClientRuntime.isNull(value)) {
			if (propertyUncle != null) {
				if (getWebClientSession().getDesignmode())
					value = propertyUncle.getProperty(key);
				else
					value = propertyUncle.getPropertyIgnoreFlags(key);
			}
			// The element is consulted only when no local entry exists for the key, not even an
			// empty one, and only if the descriptor declares the property.
			if (value == null && (properties == null || !properties.containsKey(key))) {
				WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();
				ControlDescriptor cd = (ControlDescriptor) this.getDescriptor();
				Property dprop = (Property) cd.getProperties().get(key);
				if (dprop != null) {
					value = wcr.getElementProperty(this.getElement(), cd, key);
				}
			}
		}
		return value;
	}

	/**
	 * 
	 * Returns the property value for the specified key. Returns an empty string
	 * if property is not found, instead of null
	 * 
	 * @param key
	 *            the property id
	 * @return value - value of property as String
	 */
	public String getProperty(String key) {
		// ensure key has value
		String value = null;

		// try the default behavior of first checking local
		// properties hashtable.
		value = super.getProperty(key);
		// Lookup order: local properties, then the render-pass cache, then findProperty. A miss is
		// cached as "" so it is not resolved again in the same pass.
		if (value == null) {
			// check the render time cache first
			if (renderPropertyCache != null) {
				value = renderPropertyCache.get(key);
			}

			if (value == null) {
				// try finding the value based on other mechanisms
				value = findProperty(key);
				if (value == null)
					value = "";
				// store the value in the render time cache
				if (renderPropertyCache != null && value != null) {
					renderPropertyCache.put(key, value);
				}
			}
			// outside design mode, keep the resolved datasource in the local properties
			if (!getWebClientSession().getDesignmode() && key.equals(DATASOURCE) && value != null
					&& super.properties != null) {
				// The resolved datasource is pinned into the local properties outside design mode,
				// so later lookups stop at the first step.
				super.properties.put(key, value);
			}
		}
		// return the property value
		return value == null ? "" : value;
	}

	/**
	 * Returns the value of the property without looking at the locally set
	 * properties
	 * 
	 * @param key
	 * @return value
	 */
	public String getOriginalProperty(String key) {
		// ensure key has value
		String value = null;
		// try finding the value based on other mechanisms
		value = findProperty(key);

		return value == null ? "" : value;
	}

	/**
	 * Finds a given property by looking at the label caches, the property
	 * uncle, the element's attributes, the parents or the control descriptor's
	 * defaults
	 * 
	 * @param key
	 * @return the property's value
	 */
	public String findProperty(String key) {
		// try finding the value based on other mechanisms
		String value = null;

		// Utilize if this property is translatable
		// If so then try to find the label for this property in the translation
		// files
		Property dProp = (Property) this.getDescriptor().getProperties().get(key);

		// For properties with descriptor flag 1, the app label cache is tried first, then the
		// system cache, both keyed by the element id. A label found there wins over every other
		// source.
		if (dProp != null && dProp.getFlag(1L)) {
			String appName = webClientSession.getCurrentAppId();
			LabelCache labelcache = LabelCacheMgr.getAppLabelCache(appName, webClientSession);
			value = labelcache.getString(getElement().getAttribute("id"), key);
			// If an app specific label was not found, try the system cache
			if (value == null) {
				LabelCache syscache = LabelCacheMgr.getSystemLabelCache(webClientSession);
				value = syscache.getString(getElement().getAttribute("id"), key);
			}
			if (value != null) {
				return value;
			}
		}

		if (value == null) {
			// first, check the property uncle
			if (propertyUncle != null) {
				// A non-empty value from the property uncle overrides the descriptor, the element
				// and the parents.
				value = propertyUncle.getProperty(key);
				if (value != null && !value.equals("")) {
					return value;
				}
			}
			// second, look at the property in the control descriptor
			ControlDescriptor cd = (ControlDescriptor) this.getDescriptor();
			Property dprop = (Property) cd.getProperties().get(key);
			if (dprop != null) {
				// use the descriptor's value and keep it locally if the property has no default value
				if (dprop.getFlag(32L) && WebClientRuntime.isNull(dprop.getDefaultValue())) {
					value = dprop.getValue();
					if (super.properties != null && value != null) {
						super.properties.put(key, value);
					}
				}
				// if we don't have a value, then try the element's attribute
				if (WebClientRuntime.isNull(value) && !dprop.getFlag(64L)) {
					value = this.getElement().getAttribute(key);
				}
				// and otherwise, climb the control's parent tree if the property is inherited,
				// or use the descriptor's value or default
				if (WebClientRuntime.isNull(value)) {
					// With flag 2 the parent chain is climbed until some ancestor returns a
					// non-empty value. Otherwise the descriptor value is used, then its default.
					if (this.getParentInstance() != null && dprop.getFlag(2L)) {
						BaseInstance nextParent = this.getParentInstance();
						while (nextParent != null && WebClientRuntime.isNull(value)) {
							value = ((ControlInstance) nextParent).getProperty(key);
							nextParent = nextParent.getParentInstance();
						}
					} else {
						value = dprop.getValue();
						if (WebClientRuntime.isNull(value)) {
							value = dprop.getDefaultValue();
						}
					}
				}
			}
		}
		return value == null ? "" : value;
	}

	protected void setConditionalProperties(HashMap<String, String> newProperties) {
		if (conditonallyChanged != null && !conditonallyChanged.isEmpty()) {
			// clear up the properties controlled by sigoption
			// then we will set new ones if they apply
			Iterator p = conditonallyChanged.iterator();
			while (p.hasNext()) {
				String prop = (String) p.next();
				// Properties set conditionally on the previous pass are removed unless the new map
				// supplies them again. This is how a sigoption's conditional settings are undone
				// once they stop applying.
				if (newProperties == null || !newProperties.containsKey(prop)) {
					removeProperty(prop);
				}
			}
			conditonallyChanged.clear();
		}
		if (newProperties == null || newProperties.isEmpty()) {
			return;
		}
		Iterator i = newProperties.keySet().iterator();
		while (i.hasNext()) {
			String prop = (String) i.next();
			// Only properties whose set call returns true are tracked as conditional, and so only
			// those are removed later.
			if (setProperty(prop, newProperties.get(prop), true, false)) {
				if (conditonallyChanged == null) {
					conditonallyChanged = new ArrayList<String>();
				}
				conditonallyChanged.add(prop);
			}
		}
		// When the control is already due a full render, the conditional properties are added to
		// the changed list so the render picks them up.
		if (needsRender() && conditonallyChanged != null && !conditonallyChanged.isEmpty()) {
			if (changedProperties == null) {
				changedProperties = new ArrayList<String>();
			}
			changedProperties.addAll(conditonallyChanged);
		}
	}

	/**
	 * sets a control to be looked at if a lookup to super returns null
	 * essentially providing the control an additional parent that is not in
	 * the traditional child hierarchy
	 * @param newUncle (a controlinstance to look up a property value for)
	 * @return the existing uncle if one is set, null otherwise
	 */
	public ControlInstance setPropertyUncle(ControlInstance newUncle) {
		ControlInstance temp = propertyUncle;
		// The previous uncle is returned so a caller can restore it afterwards.
		propertyUncle = newUncle;
		return temp;
	}

	/**
	 * Register the given property as one that has been specifically edited by the designer
	 * 
	 * @param propName
	 */
	public void registerDesignerEditedProperty(String propName) {
		if (dbPersistProperties == null) {
			dbPersistProperties = new HashSet<String>();
		}
		dbPersistProperties.add(propName);
	}

	/**
	 * Returns true if the given property is one that has been specifically edited by the designer
	 * 
	 * @param propName
	 */
	public boolean isDesignerEditedProperty(String propName) {
		if (dbPersistProperties == null) {
			return false;
		}
		return dbPersistProperties.contains(propName);
	}

	/**
	 * Check if the given property is part of the "persisted" properties set. The property
	 * is one that is either directly in the "db" or has been edited in the designer
	 */
	public boolean isPersistentProperty(String propName) {
		// special case - a datasrc attribute is not persistent when the element carries a "forced" datasource
		if (propName.equals("_forced_datasrc_")) {
			// "_forced_datasrc_" itself is never persistent, and a datasrc attribute does not
			// count as persistent when the element also carries "_forced_datasrc_".
			return false;
		} else if (getElement().hasAttribute(propName) && (!propName.equals(DATASOURCE) || !getElement().hasAttribute("_forced_datasrc_"))) {
			return true;
		} else {
			return isDesignerEditedProperty(propName);
		}
	}

	public boolean hasChanged() {
		// A change to "display" always counts as a control change.
		if (hasPropertyChanged("display")) {
			this.setChangedFlag();
		}
		return changedFlag || this.hasMaskedChanged();
	}

	public void setChangedFlag() {
		this.setChangedFlag(true);
	}

	public void setChangedFlag(boolean flag) {
		changedFlag = flag;
	}

	public List<ComponentInstance> getComponents() {
		if (components == null) {
			components = new ArrayList<ComponentInstance>();
		}
		return components;
	}

	public void addComponent(ComponentInstance component) {
		getComponents().add(component);
	}

	protected void sigOptionCheck() {
		if (getWebClientSession().getDesignmode()) {
			return;
		}

		String sigoption = getProperty("sigoption");
		AppInstance app = getWebClientSession().getCurrentApp();

		if (!WebClientRuntime.isNull(sigoption)) {
			String datasrc = getDataSource();
			String sigoptionDatasrc = getProperty("sigoptiondatasrc");
			if (WebClientRuntime.isNull(sigoptionDatasrc)) {
				sigoptionDatasrc = datasrc;
			}

			DataBean dataBean = app.getDataBean(sigoptionDatasrc);

			if (dataBean != null) {
				boolean visible = this.isVisible();
				boolean hasAccess;
				try {
					dataBean.getMbo();
					int row = dataBean.getCurrentRow();

					// special handling for sigoption on table rows
					if (onTableRow && sigoptionDatasrc.equalsIgnoreCase(datasrc)) {
						String rowNum = getProperty("rownum");
						if (!WebClientRuntime.isNull(rowNum)) {
							row = Integer.parseInt(rowNum);
						}
					}

					hasAccess = false;
					// The main app bean on the list tab is checked at application level rather
					// than per row.
					if (dataBean != null && (dataBean != app.getAppBean() || !app.onListTab())) {
						hasAccess = dataBean.hasSigOptionAccess(row, sigoption);
					} else {
						hasAccess = app.hasSigOptionAccess(sigoption);
					}

					if (hasAccess) {
						if (!visible) {
							this.setVisibility(true);
							this.setChangedFlag();
						}
						this.setConditionalProperties(dataBean.getConditionalProperties(row, sigoption));
					} else {
						if (visible) {
							this.setVisibility(false);
							this.setChangedFlag();
						}
					}
				} catch (Exception e) {
					// Any failure while evaluating the sigoption hides the control rather than
					// leaving it visible.
					if (visible) {
						this.setVisibility(false);
						this.setChangedFlag();
					}
					System.out.println("\nError evaluating sigoption " + sigoption + " on the control " + getId() + " in the app "
							+ app.getId());
					System.out.println(e.toString());
					e.printStackTrace();
				}
			}
		} else if (conditonallyChanged != null && conditonallyChanged.contains(INPUTMODE)) {
			// control is no longer protected by a sigoption
			// so we need to clean up any properties set by sigoptions conditional settings
			conditonallyChanged.remove(INPUTMODE);
			removeProperty(INPUTMODE);
		}
	}

	protected void clearFlags() {
		maskedChanged = false;
		this.setNeedsRender(false);
		this.setChangedFlag(false);
		this.clearPropChangeList();
	}

	public void reInitialize() {
	}

	/**
	 * generic prerender method which does nothing, though it allows descendants
	 * to perform time consuming setup operations prior to the "possible" call
	 * to render()
	 */
	public boolean preRender() {
		return false;
	}

	public void preRenderChecks() {
		if (!skipPreRender) {
			// A data restriction on the bound component hides the control and skips the license,
			// sigoption, event and inputmode checks. A failed license check also skips the last
			// three.
			if (boundComponent != null && boundComponent.dataRestrictionCheck()) {
				this.setVisibility(false);
			} else if (this.licenseCheck()) {
				this.sigOptionCheck();
				this.eventCheck();
				this.setInputMode();
			}
		}
		// The skip flag is reset after every call, so setSkipPreRender(true) affects only the next
		// render pass.
		skipPreRender = false;
	}

	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

		if (this.isReInitialize()) {
			this.reInitialize();
			this.setReInitialize(false);
		}

		// create the cache to be used while rendering this pass
		renderPropertyCache = new ConcurrentHashMap<String, String>();

		//	invoke a generic pre-rendering function where subclasses can best apply
		//	consistent and efficient checks to modify "dynamic" properties such as "inputmode" or "display"
		this.preRenderChecks();

		// labelParams is keyed by position strings "0" to "n-1". A paramvalue with datasrc
		// MAINRECORD and dataattribute DESCRIPTION at position 0 yields params[0] =
		// MAINRECORD.getString("DESCRIPTION").
		if (labelParams != null) {
			int paramCount = labelParams.size();
			String[] params = new String[paramCount];

			for (int i = 0; i < paramCount; i++) {
				String attribute = labelParams.get(i + "");
				// The text before the first "." names the data bean and the rest names the
				// attribute, as built by parseParamvalues.
				DataBean srcBean = getWebClientSession().getCurrentApp().getDataBean(attribute.substring(0, attribute.indexOf(".")));
				String param = null;
				if (srcBean == null) {
					param = "[Param Not Found]";
				} else {
					param = srcBean.getString(attribute.substring(attribute.indexOf(".") + 1));
				}
				if (param != null) {
					params[i] = param;
				}
			}

			if (params.length > 0) {
				if (WebClientRuntime.isNull(labelOverride)) {
					// The label is rebuilt from the unsubstituted label each pass, or from
					// labelOverride when one is set, so placeholders are never lost to an earlier
					// substitution.
					this.setProperty("label", WebClientRuntime.replaceParams(this.getOriginalProperty("label"), params));
				} else {
					this.setProperty("label", WebClientRuntime.replaceParams(labelOverride, params));
				}
			}
		}

		Iterator i = getComponents().iterator();
		while (i.hasNext()) {
			ComponentInstance component = (ComponentInstance) i.next();
			component.render();
		}
		this.clearFlags();

		// remove the temporary render time cache since this pass is completed
		renderPropertyCache = null;

		return 1;
	}

	public void eventCheck() {
		if (getWebClientSession().getDesignmode()) {
			return;
		}

		AppInstance app = getWebClientSession().getCurrentApp();
		String mxevent = getProperty("mxevent");

		boolean disabled = false;
		// A control disabled in the presentation stays disabled whatever the sigoption and save
		// checks find.
		boolean disabledInPresentation = this.getOriginalProperty("disabled").equalsIgnoreCase("true");
		if (disabledInPresentation) {
			disabled = true;
		}
		if (WebClientRuntime.isNull(mxevent)) {
			return;
		} else {
			try {
				app.isSigOptionCheck(mxevent);
			} catch (MXException e) {
				disabled = true;
			}

			// The comma-separated "webclient.needssave" list is read once into a static list
			// shared by all controls. Its events are disabled when the app lacks save access.
			if (!app.hasSaveAccess()) {

				if (saveList == null) {
					saveList = new ArrayList<String>();
					String list = WebClientRuntime.getWebClientProperty("webclient.needssave");
					if (list != null) {
						StringTokenizer st = new StringTokenizer(list, ",");
						while (st.hasMoreTokens()) {
							saveList.add(st.nextToken());
						}
					}
					if (saveList.contains(mxevent)) {
						disabled = true;
					}
				} else if (saveList.contains(mxevent)) {
					disabled = true;
				}
			}
		}


		this.setDisabled(disabled);
	}

	public void setDisabled(boolean disabled) {
		this.setProperty("disabled", disabled + "");
		// Recording "display" here means the next setConditionalProperties call removes the local
		// "display" property unless the new conditional map supplies it again.
		if (conditonallyChanged == null) {
			conditonallyChanged = new ArrayList<String>();
		}
		if (!conditonallyChanged.contains("display")) {
			conditonallyChanged.add("display");
		}
	}

	public boolean hasChildElements() {
		if (getChildren().size() > 0) {
			return true;
		}
		return false;
	}

	public int handleEvent(WebClientEvent event) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		event.getWebClientSession().setCurrentEventHandler(this);
		int ret = 2;
		try {
			ret = super.handleEvent(event);
		} catch (NoSuchMethodException nsme) {
			// When this control has no handler method, the event goes to the targeted component. A
			// "component-instance" class is tried first, and the component handles the event if
			// that class cannot be loaded or fails.
			ComponentInstance component = getComponent(event.getTargetId());
			if (component != null) {
				if (this.getProperty("component-instance") != null && this.getProperty("component-instance").length() > 0) {
					// do component instance handleEvent
					// get component instance
					try {
						Class instanceClass = Class.forName(this.getProperty("component-instance"));
						BaseInstance instance = (BaseInstance) instanceClass.newInstance();
						instance.setWebClientSession(event.getWebClientSession());
						instance.handleEvent(event);

					} catch (Exception e) {
						ret = component.handleEvent(event);
					}

				} else
					ret = component.handleEvent(event);
			}
		}
		return ret;
	}

	public int broadcastEvent(WebClientEvent event) {
		int ret = 1;
		try {
			try {
				// A missing handler method on this control is not an error for a broadcast;
				// delivery continues to components and children.
				event.getWebClientSession().setCurrentEventHandler(this);
				ret = super.handleEvent(event);
			} catch (NoSuchMethodException nsme) {

			}

			try {
				Iterator components;
				ComponentInstance comp;
				components = getComponents().iterator();
				// Components stop being notified once one returns 0. Children are reached only if
				// the result is non-zero, and they are all visited; the last child's result is
				// returned.
				while (components.hasNext() && ret != 0) {
					comp = (ComponentInstance) components.next();
					ret = comp.broadcastEvent(event);
				}
			} catch (NoSuchMethodException nsme) {

			}

			if (ret != 0) {
				Iterator children = this.getChildren().iterator();
				ControlInstance child;
				while (children.hasNext()) {
					child = (ControlInstance) children.next();
					ret = child.broadcastEvent(event);
				}

			}
		} catch (IllegalAccessException iae) {
		} catch (InvocationTargetException ite) {
		}

		return ret;
	}

	public ComponentInstance getComponent(String id) {
		if (id == null || id.equals("")) {
			return null;
		}

		Stack ps = webClientSession.getCurrentApp().getPageStack();
		// Pages are searched from the top of the stack down, so the most recently opened page wins
		// when ids repeat.
		for (int x = ps.size(); x > 0; x--) {
			ComponentInstance ret = ((PageInstance) ps.elementAt(x - 1)).getComponentInstance(id);
			if (ret != null) {
				return ret;
			}
		}
		return null;
	}

	public void renderChildren() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		HttpSession session = webClientSession.getHttpSession();
		ControlInstance child;
		Iterator i = this.getChildren().iterator();
		boolean needsRender = this.needsRender();
		boolean hasChild = false;
		while (i.hasNext()) {
			child = (ControlInstance) i.next();
			hasChild = true;
			if (needsRender) {
				child.setNeedsRender(true);
			}
			child.render();
		}
		if (hasChild) {
			// Any child rendered resets the session's "skipAll" attribute to "false".
			session.setAttribute("skipAll", "false");
		}
	}

	public void setNeedsRender(boolean needsRender) {
		this.needsRender = needsRender;
		// Only true is pushed down the whole subtree. Clearing the flag affects this control
		// alone.
		if (needsRender) {
			List children = this.getChildren();
			if (children != null) {
				Iterator i = children.iterator();
				ControlInstance child;
				while (i.hasNext()) {
					child = (ControlInstance) i.next();
					child.setNeedsRender(this.needsRender());

				}
			}
		}
	}

	public boolean needsRender() {
		return needsRender;
	}

	public void setFocus() {
		this.getPage().put("focuscontainerid", getId());
		this.getPage().remove("currentfocusid");
		this.setFocusTable();
	}

	public void setFocus(String id) {
		this.getPage().put("focuscontainerid", id);
	}

	public void setFocusTable() {

		if (!isOnTableRow() && !(this instanceof TableDataRow)) {
			// Focus moving off a table clears the row focus of the table that last held it.
			String tableRowFocus = (String) this.getPage().get("tablerowfocus");
			if (!WebClientRuntime.isNull(tableRowFocus)) {
				Table table = (Table) this.getPage().getControlInstance(tableRowFocus);
				if (table != null) {
					table.noRowFocus();
				}
				this.getPage().remove("tablerowfocus");
			}
		} else {
			ControlInstance cell = (ControlInstance) this.getParentInstance();
			if (cell instanceof TableCell) {
				Table table = ((TableCell) cell).getTable();
				if (table != null) {
					String focusRow = (String) this.getPage().get("currentfocusrow");
					if (!WebClientRuntime.isNull(focusRow)) {
						try {
							// A control in a table cell moves the table to the focused row and
							// makes the focus id row-qualified. A focus id "f" at row 3 becomes
							// "f[R:3]". A non-numeric row is ignored.
							table.setCurrentRow(Integer.parseInt(focusRow));
							this.getPage().put("tablerowfocus", table.getId());

							String focusid = (String) this.getPage().get("currentfocusid");
							if (!WebClientRuntime.isNull(focusid)) {
								String newId = focusid + "[R:{0}]";
								newId = WebClientRuntime.replaceString(newId, "{0}", focusRow);
								this.getPage().put("currentfocusid", newId);
							}

						} catch (Exception ex) {
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the component information.
	 */
	public void clearComponent() {
		components = new ArrayList<ComponentInstance>();
	}

	public Object copy(String newId) {
		ControlInstance copy = (ControlInstance) clone(newId);
		if (copy != null) {
			copy.getElement().setAttribute("id", newId);

			// Make sure any component instances also get cloned
			copy.clearComponent();
			if (components != null) {
				copy.setProperty("id", newId);

				for (int x = 0; x < components.size(); x++) {
					// Cloned components get ids built from the new id and their index, so copying
					// to "ctl1" gives "ctl10", "ctl11" and so on.
					ComponentInstance child = (ComponentInstance) components.get(x).clone(newId + x);
					child.setControl(copy);
					copy.addComponent(child);
				}
			}
			copy.setNeedsRender(true);
		}
		return copy;
	}

	public String getDesignerProperty(String key, Element el) {

		// ensure key has value
		key = key.trim();
		String value = super.getProperty(key);

		// if not found, try finding the base property value
		if (value == null || value.length() == 0) {
			// A property edited in the designer but left empty returns "" rather than falling back
			// to the element or the label caches.
			if (this.isDesignerEditedProperty(key)) {
				// property was changed, but no value was found for it. Just
				// return an empty string.
				return "";
			}

			// try finding the value based on other mechanisms
			value = findDesignerProperty(key, el);
		}

		// return the property value
		return value == null ? "" : value;
	}

	public String findDesignerProperty(String key, Element el) {
		// try finding the value based on other mechanisms
		String value = null;

		// Utilize if this property is translatable
		// If so then try to find the label for this property in the translation
		// files

		Property dProp = (Property) this.getDescriptor().getProperties().get(key);

		if (dProp != null && dProp.getFlag(1L)) {
			String appName = webClientSession.getCurrentAppId();
			LabelCache labelcache = LabelCacheMgr.getAppLabelCache(appName, webClientSession);
			value = labelcache.getString(getElement().getAttribute("id"), key);
			// If an app specific label was not found, try the system cache
			if (WebClientRuntime.isNull(value)) {
				LabelCache syscache = LabelCacheMgr.getSystemLabelCache(webClientSession);
				value = syscache.getString(getElement().getAttribute("id"), key);
			}
			if (value != null) {
				return value;
			}
		}

		// else if key not found in above in cache, proceed to check element
		if (value == null) {
			// get a handle to the web client runtime
			WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();
			value = wcr.getPropFromElement(el, key);
		}

		// return the property value
		return value == null ? "" : value;
	}

	public void setTableControl(Table table) {
		tableControl = table;
	}

	public Table getTableControl() {
		return tableControl;
	}

	public void setOnTableRow() {
		this.onTableRow = true;
	}

	public void setOnTableFilterRow() {
		this.onTableFilterRow = true;
	}

	public boolean isOnTableFilterRow() {
		return onTableFilterRow;
	}

	public void setOnTableTitleRow() {
		this.onTableTitleRow = true;
	}

	public boolean isOnTableTitleRow() {
		return onTableTitleRow;
	}

	public void cleanup() {
		if (this.components != null) {
			BaseInstance bic = null;
			for (int i = 0; i < this.components.size(); i++) {
				bic = (BaseInstance) this.components.get(i);
				if (bic != null) {
					bic.cleanup();
				}
				bic = null;
			}
		}

		super.cleanup();

		element = null;
		components = null;
		propertyUncle = null;
		conditonallyChanged = null;
		saveList = null;
		labelParams = null;
		dbPersistProperties = null;
		propertiesAdaptor = null;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isVisible() {

		// get this control instance's visibility
		boolean baseVis = super.isVisible();

		// handle the special case of a control being within a table
		boolean tRowVis = true;

		if (isOnTableRow()) {
			TableRow tRow = null;
			ControlInstance rowCheck = this;
			// walk up the parent list until we find a tablerow object
			while (rowCheck != null && !(rowCheck instanceof TableRow)) {
				rowCheck = (ControlInstance) rowCheck.getParentInstance();
			}
			if (rowCheck instanceof TableFilterRow) {
				tRowVis = ((TableFilterRow) rowCheck).rowVisible();
			}
			if (rowCheck instanceof TableRow) {
				tRowVis = ((TableRow) rowCheck).rowVisible();
			}
		}

		return baseVis && tRowVis;
	}

	/**
	 *  Function checks children for at least one visible field
	 */
	public boolean hasVisibleChildren() {
		boolean hasVisibleChild = false;

		// if we're in design mode, return true, as everything is visible
		if (getWebClientSession().getDesignmode()) {
			return true;
		}

		ControlInstance child;
		Iterator i = this.getChildren().iterator();
		boolean needsRender = this.needsRender();
		while (i.hasNext()) {
			// get the child control
			child = (ControlInstance) i.next();

			// determine if the child is visible
			if (child.isVisible()) {
				hasVisibleChild = true;
				break;
			}
		}
		return hasVisibleChild;
	}

	/**
	* launchexternal action impl for handleEvent.
	* It stores the resolved launchexternal value on the app instance.
	*/
	public int launchexternal() {

		// read launch external URL from the value property
		String value = this.getProperty("value");
		if (WebClientRuntime.isNull(value)) {
			value = this.getProperty("eventvalue");
		}
		// Lookup order is the "value" property, then "eventvalue", then the current event's value
		// string.
		if (WebClientRuntime.isNull(value)) {
			value = this.getWebClientSession().getCurrentEvent().getValueString();
		}
		// return quickly if there is no url to launch
		if (WebClientRuntime.isNull(value)) {
			return 1;
		}
		value = resolveParams(value);
		// store on the app instance
		AppInstance app = this.getPage().getAppInstance();
		// When the page has no app instance but is one itself, that page is used.
		if (app == null && this.getPage() instanceof AppInstance) {
			app = (AppInstance) this.getPage();
		}
		app.put("launchexternal", value);
		return 1;
	}

	/**
	 * overrides super's impl to skip the property change notification
	 * if needsRender() == true
	 */
	protected void propertyChanged(String property) {

		// While a full render is pending, individual property change notices are not needed.
		if (this.needsRender()) {
			return;
		}
		super.propertyChanged(property);
	}

	public boolean isMasked() {
		return this.getProperty(INPUTMODE).equalsIgnoreCase("masked");
	}
	
	public boolean isDisabled() {
		return this.getBoolean("disabled") || isMasked();
	}

	/**
	 * Sets the "display" property of the control; when hiding it, the
	 * inputmode is also set to masked and tracked as a conditional property
	 * 
	 * @param visible
	 */
	public void setVisibility(boolean visible) {
		// Hiding also masks the input and tracks inputmode as conditional. Showing again does not
		// unmask directly; the conditional cleanup in setConditionalProperties or sigOptionCheck
		// removes it.
		if (!visible) {
			setProperty(INPUTMODE, "masked");
			if (conditonallyChanged == null) {
				conditonallyChanged = new ArrayList<String>();
			}
			if (!conditonallyChanged.contains(INPUTMODE)) {
				conditonallyChanged.add(INPUTMODE);
			}
		}
		setProperty("display", visible + "");
	}

	/**
	 * Set inputmode of the current controlinstance from its parent if applicable
	 * Careful about the parent being set masked then when we change the parent to available, this child's mask should go away
	 * Ensure we maintain new state in a conditional property list
	 */
	private void setInputMode() {
		// Controls on a table filter row are always in query mode, whatever the parent says.
		if (this.isOnTableFilterRow()) {
			setProperty("inputmode", "query");
		} else if ((getParentInstance() != null) && getParentInstance().hasLocalProperty(INPUTMODE)) {
			String parentmode = ((ControlInstance) getParentInstance()).getPropertyIgnoreFlags(INPUTMODE);
			if (!WebClientRuntime.isNull(parentmode)) {
				parentmode = parentmode.toLowerCase();
				String inputMode = getPropertyIgnoreFlags(INPUTMODE);
				if (!isVisible()) {
					parentmode = "masked";  // if this control is NOT visible then it is masked
				}
				// The parent's mode is copied when the child has none, when the parent is masked,
				// or when the parent is readonly and the child is neither query nor masked. An
				// invisible child is always forced to masked.
				if (WebClientRuntime.isNull(inputMode) || (parentmode.equals("masked")) || (parentmode.equals("readonly") && !inputMode.equalsIgnoreCase("query") && !inputMode.equalsIgnoreCase("masked"))) {
					// keep the "password" wrapping of the current inputmode
					String inputmode = getProperty(INPUTMODE);
					// The password wrapping survives inheritance. A child in "password" under a
					// "readonly" parent becomes "passwordreadonly", but masked is never prefixed.
					if (inputmode.toLowerCase().indexOf("password") > -1 && !parentmode.equals("masked")) {
						parentmode = "password" + parentmode;
					}
					setProperty(INPUTMODE, parentmode);
					if (conditonallyChanged == null) {
						conditonallyChanged = new ArrayList<String>();
					}
					if (!conditonallyChanged.contains(INPUTMODE)) {
						conditonallyChanged.add(INPUTMODE);
					}
				}
			}
		}
		String inputMode = getPropertyIgnoreFlags(INPUTMODE);
		boolean b = (inputMode != null && inputMode.equalsIgnoreCase("masked"));
		// maskedChanged is true only on the pass where masking turns on or off, and
		// hasMaskedChanged consumes it. A control that stays masked does not report a change
		// again.
		maskedChanged = b != masked;
		masked = b;
	}

	public boolean hasMaskedChanged() {
		// Reading clears the flag, so hasChanged also consumes it.
		boolean b = maskedChanged;
		maskedChanged = false;
		return b;
	}

	/**
	 * For designer support.
	 *  
	 * Sets whether a control is selected or not in a designer. 
	 *
	 * @param selected 
	 * @return ControlInstance
	 */
	public ControlInstance setDesignerSelected(boolean selected) {
		// Selection inside a table cell is applied to the cell, and the cell is returned.
		if (getParentInstance() instanceof TableCell) {
			return ((ControlInstance) getParentInstance()).setDesignerSelected(selected);
		}
		designerSelected = selected;
		this.setProperty("designerselected", selected + "");
		setChangedFlag();
		return this;
	}

	/**
	 * For designer support.
	 * 
	 * Indicates whether a control is selected or not in a designer. 
	 *
	 * @return true or false  
	 */
	public boolean getDesignerSelected() {
		boolean selected = designerSelected;
		DataBean appBean = getPage().getAppInstance().getAppBean();
		if (appBean instanceof DesignerAppBean) {
			// only selected if this is also the designer's current control
			ControlInstance current = ((DesignerAppBean) appBean).getCurrentControl();
			// Within the designer app, a control counts as selected only while it is also the
			// designer's current control.
			if (current != null) {
				selected = selected && current.getId().equals(this.getId());
			}
		}
		return selected;
	}

	public ControlInstance getDesignerSelectedControl() {
		WebClientSession desSession = webClientSession.getDesignModeWebClientSession();

		ControlInstance current = null;
		if (desSession != null) {
			WebClientSession outerSessesion = desSession.getOriginalSession();

			DataBean appBean = outerSessesion.getCurrentApp().getAppBean();

			if (appBean instanceof DesignerAppBean) {
				current = ((DesignerAppBean) appBean).getCurrentControl();
			}
		}
		return current;
	}

	public boolean canInsert(ControlInstance newControl) {
		return canInsert();
	}

	/**
	 * Determines if this container control will allow a control to be inserted into it in designer
	 * Subclasses can override this as needed
	 * @return
	 */
	public boolean canInsert() {
		if (isIncluded()) {
			return false;
		}
		return true;
	}

	/**
	 * Determines if this control can be removed from its parent in designer
	 * Subclasses can override this as needed
	 * @return
	 */
	public boolean canRemove() {
		return !isIncluded();
	}

	public ControlInstance getDescriptorControl() {
		return this;
	}

	public void instantiatedatasrc() {
		// first add any sigoption
		String sigoption = getProperty("sigoption");
		if (!WebClientRuntime.isNull(sigoption)) {
			String datasrc = getProperty("sigoptiondatasrc");
			if (WebClientRuntime.isNull(datasrc)) {
				datasrc = getDataSource();
			}
			DataBean dataBean = getWebClientSession().getCurrentApp().getDataBean(datasrc);
			if (dataBean != null) {
				dataBean.addSigOption(sigoption);
			}
		}		
	}

	public boolean isReInitialize() {
		return reInitialize;
	}

	public void setReInitialize(boolean reInitialize) {
		// The flag can be set only on controls whose "reinitializes" property is "true".
		if (getProperty("reinitializes").equalsIgnoreCase("true"))
			this.reInitialize = reInitialize;
	}

	/**
	 * Designer support function to remove a child in designer
	 * @param child
	 */
	public void removeChild(ControlInstance child) {
		getChildren().remove(child);
	}

	public void moveChild(ControlInstance child, int index) {
		int oldIndex = getChildren().indexOf(child);
		getChildren().remove(child);
		// The index refers to positions before the removal. For children [a,b,c], moving a to 2
		// gives [b,a,c]. A child not in the list has oldIndex -1, so the index is always
		// decremented and then clamped at 0.
		if (index >= oldIndex) {
			index--;
		}
		if (index < 0) {
			index = 0;
		}
		getChildren().add(index, child);
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	public void addChild(ControlInstance child, int index) {
		super.addChild(child, index);
		// Children added here are also registered in the page's control index under their id.
		this.getPage().addControlInstanceToIndex(child.getId(), child);
	}

	public boolean getSkipPreRender() {
		return skipPreRender;
	}

	public void setSkipPreRender(boolean skip) {
		skipPreRender = skip;
	}

	public String resolveParams(String value) {

		// search for applicable mustache style parameter substitution
		int offset = 0;
		int end;

		String datasrc = this.getDataSource();
		if (datasrc == null || datasrc.equals("")) {
			datasrc = "MAINRECORD";
		}
		AppInstance app = this.getPage().getAppInstance();
		if (app == null && this.getPage() instanceof AppInstance) {
			app = (AppInstance) this.getPage();
		}
		DataBean dataBean = app.getDataBean(datasrc);

		// The scan position is not moved past a substitution, so a replacement value that itself
		// contains "{" is scanned again. With datasrc MAINRECORD and value "x?id={assetnum}", the
		// result is "x?id=" followed by the bean's ASSETNUM string.
		while ((offset = value.indexOf("{", offset)) > -1) {

			// tell using controls we have embedded references.
			// this will keep the url fresh.
			this.setProperty("alwaysrefresh", "true");

			String replacement = null;
			String replacementValue = "";
			end = value.indexOf("}", offset);

			// if no closing tag, just return the url
			if (end == -1) {
				return value;
			}

			replacement = value.substring(offset + 1, end);

			// modify the element based on whether its a reference to the
			// databean's attribute, or something else

			if (dataBean != null) {
				String[] attribs = dataBean.getAttributes();
				List attrList = Arrays.asList(attribs);
				if (!replacement.equals("")) {
					// Attribute names are matched upper-cased against the bean's attribute list,
					// so "{assetnum}" and "{ASSETNUM}" resolve the same way.
					if (attrList.contains(replacement.toUpperCase())) {
						replacementValue = dataBean.getString(replacement);
					} else {

						// if not an attribute and no nested open brace,
						// return the whole value unresolved
						if (replacement.indexOf("{") == -1) {
							// With a data bean present, a plain name that is not one of its
							// attributes stops resolution and returns the value as it stands at
							// that point, including any substitutions already made. Without a
							// bean, every name goes to resolveParam.
							return value;
						}
					}
				}
			}

			// Reached when the bean gave no value, when there was no bean, or when the placeholder
			// is a nested "{...}". The name then goes through the keyword and property lookup in
			// resolveParam.
			if (WebClientRuntime.isNull(replacementValue)) {

				replacementValue = resolveParam(replacement);
			}

			String replacementString = replacementValue;

			// last part of string after the closing brace
			String remainder = value.substring(end + 1);

			// start first part of string till leading brace
			value = value.substring(0, offset) + replacementString;

			value += remainder;

		}

		return value;
	}

	public String resolveParam(String param) {

		if (param.indexOf("{") == 0 && param.indexOf("}") == param.length() - 1) {
			// need to strip braces from start/end
			param = param.substring(1, param.length() - 1);
		}

		String newValue = param;
		// determine the replaceable element and also look up the property value through our normal lookup mechanism
		if (param.toLowerCase().equalsIgnoreCase(PARAM_APP)) {
			newValue = this.getPage().getAppInstance().getId();
		}

		// This is a separate if rather than part of the else-if chain below, so "app" and "module"
		// matches still run through that chain. Neither can match it, so the result is unchanged.
		if (param.toLowerCase().equalsIgnoreCase(PARAM_MODULE)) {
			newValue = this.getPage().getAppInstance().getAppModule();
		}
		
		if (param.toLowerCase().equalsIgnoreCase(PARAM_PAGE)) {
			newValue = this.getPage().getId();
		} else if (param.toLowerCase().equalsIgnoreCase(PARAM_PARENTCOMPONENT)) {
			newValue = this.getParentInstance().getId();
		} else if (param.toLowerCase().equalsIgnoreCase(PARAM_PARENTCONTROL)) {
			newValue = this.getParentInstance().getId();
		} else if (param.toLowerCase().equalsIgnoreCase(PARAM_TABGROUP)) {
			newValue = walkForId(PARAM_TABGROUP);
		} else if (param.toLowerCase().equalsIgnoreCase(PARAM_TABGROUP_MAIN)) {
			newValue = walkForId(PARAM_TABGROUP, "type", "form");
		} else if (param.toLowerCase().equalsIgnoreCase(PARAM_PRESENTATION)) {
			newValue = this.getPage().getAppInstance().getId();
		} else if (param.toLowerCase().equalsIgnoreCase(PARAM_TAB)) {
			newValue = walkForId("tab");
		} else if (param.toLowerCase().equalsIgnoreCase(PARAM_TABLE)) {
			newValue = walkForId("table");
		} else if (param.toLowerCase().equalsIgnoreCase(PARAM_APPTABTYPE)) {
			newValue = (String) this.getPage().get("currentapptabtype");
		} else {
			int uInfo = param.toLowerCase().indexOf(PARAM_USERINFO);
			// "userinfo.X" calls the public no-argument method X on the session's UserInfo by
			// reflection. Any failure, or a null result, leaves the name unchanged so the property
			// fallback below applies.
			if (uInfo == 0) {
				try {
					UserInfo userInfo = getWebClientSession().getUserInfo();
					Object returnValue = null;
					String methodName = param.substring(PARAM_USERINFO.length());
					Method m = userInfo.getClass().getMethod(methodName);
					returnValue = m.invoke(userInfo, (Object[]) null);
					if (returnValue != null) {
						newValue = returnValue.toString();
					}
				} catch (Exception nm) {
					if (webClientSession.getDebug()) {
						nm.printStackTrace();
					}
				}
			}
		}

		// A keyword or userinfo call that left the text unchanged falls back to an ordinary
		// property lookup, so "{foo}" becomes this control's "foo" property, or "" if it has none.
		if (newValue.equals(param)) {
			newValue = this.getProperty(param);
		}

		return newValue;
	}

	/**
	 * Returns the id of the nearest ancestor whose type equals baseType, or "" if none.
	 */
	public String walkForId(String baseType) {
		return walkForId(baseType, null, null);
	}

	public String walkForId(String baseType, String prop, String proValue) {
		String id = "";
		BaseInstance parentInstance = this.getParentInstance();
		while (parentInstance != null && !(parentInstance.getType().equals(baseType))) {
			parentInstance = parentInstance.getParentInstance();
		}
		if (parentInstance != null && parentInstance.getType().equals(baseType)) {
			id = parentInstance.getId();
		}
		return id;
	}

	/**
	 * queues a "changeapp" event with the "insert" value for the target of
	 * the current event
	 * 
	 * @return
	 */
	public int quickinsert() {

		WebClientSession wcs = this.getWebClientSession();
		WebClientEvent event = wcs.getCurrentEvent();
		wcs.queueEvent(new WebClientEvent("changeapp", event.getTargetId(), event.getValue(), null, "insert", event.getAdditionalEventValue(), event
				.getUniqueId(), wcs));
		return 1;
	}

	/**
	 * Returns true if current control is to be displayed on the currently tab
	 * which is displaying
	 * 
	 * @param tabDisplay
	 * @return
	 */
	public boolean isToBeDisplayedOnCurrentTab(String tabDisplay) {
		return isToBeDisplayedOnTab((String) this.getPage().get("currentapptabtype"), tabDisplay);
	}

	/**
	 * Returns true if the provided tab is to be displayed on the provided tab
	 * type
	 * 
	 * @param tabToCheck
	 *            - The tab indicator of that tab being checked. If this is
	 *            passed in and is null, this call will return true.
	 * @param tabDisplay
	 *            - The tab indicator for the tab where this object is to be
	 *            displayed
	 * @return
	 */
	public static boolean isToBeDisplayedOnTab(String tabToCheck, String tabDisplay) {
		// A blank tab or one explicitely marked as All always returns true
		if (WebClientRuntime.isNull(tabDisplay) || tabDisplay.equalsIgnoreCase("ALL")) {
			return true;
		}

		// A null tab to check means no tab context, so the control is shown.
		if (tabToCheck == null) {
			return true;
		}

		// translate the tab display to its internal value
		try {
			tabDisplay = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("TOOLBARLOCATIONS", tabDisplay);
		} catch (RemoteException e) {

		} catch (MXException e) {

		}

		// "MAIN" matches every tab type except "list". A failed translation leaves tabDisplay
		// untranslated.
		return tabDisplay.equalsIgnoreCase(tabToCheck) || (tabDisplay.equalsIgnoreCase("MAIN") && !tabToCheck.equalsIgnoreCase("list"));
	}

	public void setBoundComponent(BoundComponentInstance boundComponent) {
		// A null argument keeps the existing bound component.
		if (boundComponent != null) {
			this.boundComponent = boundComponent;
		}
	}

	public BoundComponentInstance getBoundComponent() {
		return this.boundComponent;
	}

	/**
	 * Walks up the parents to set needsrender on the nearest one with rerendering enabled
	 */
	public void setReRenderFlags() {
		ControlInstance parentIns = this;

		boolean setNeedsRender = false;

		// A root control with rerendering enabled marks itself. Otherwise the nearest ancestor
		// with "rerenderenabled" set to "true" is marked, and this control is marked only if no
		// ancestor was.
		if (parentIns.getParentInstance() == null && this.getProperty(RERENDER_PROPERTY).equals("true")) {
			this.setNeedsRender(true);
			return;
		}

		while (parentIns != null) {

			parentIns = (ControlInstance) parentIns.getParentInstance();

			if (parentIns != null && parentIns.getProperty(RERENDER_PROPERTY) != null && parentIns.getProperty(RERENDER_PROPERTY).equals("true")) {
				parentIns.setNeedsRender(true);
				setNeedsRender = true;
				break;
			}

		}

		if (!setNeedsRender && this.getProperty(RERENDER_PROPERTY) != null && this.getProperty(RERENDER_PROPERTY).equals("true")) {
			this.setNeedsRender(true);
		}

	}

	public ControlProperties getProperties() {
		return propertiesAdaptor;
	}

	protected boolean licenseCheck() {

		String licensevalue = getProperty("licensekey");
		boolean hasAccess = true;

		WebClientRuntime wcr = WebClientRuntime.getWebClientRuntime();
		boolean licensed = true;

		// only check if not null
		if (!WebClientRuntime.isNull(licensevalue)) {
			hasAccess = wcr.hasLicenseAccess(licensevalue);

			boolean visible = this.isVisible();
			if (hasAccess) {
				if (!visible) {
					this.setVisibility(true);
					this.setChangedFlag();
				}

			} else {
				if (visible) {
					this.setVisibility(false);
					this.setChangedFlag();
				}
			}
		}
		// remember whether the control is hidden because of the license
		hiddenByLicense = !hasAccess;
		return hasAccess;
	}

	public String getDataSource() {
		// optimization - cache locally in the control's object
		if (datasrcLocal == null) {
			datasrcLocal = this.getProperty(ControlInstance.DATASOURCE);
		}
		return datasrcLocal;
	}

	public void resetDataSource(String value) {
		// adjust the local copy of the property
		this.datasrcLocal = value;
	}

	public DataBean getDataBean() {
		String dataSrc = getDataSource();
		if (dataSrc != null) {
			return webClientSession.getDataBean(dataSrc);
		}

		return null;
	}

	public void setIncluded() {
		this.setIncluded(true);
	}

	public void setIncluded(boolean included) {
		this.included = included;
	}

	public boolean isIncluded() {
		return included;
	}

	public ControlInstance getPropertyUncle() {
		return propertyUncle;
	}

	public boolean isHiddenByLicense() {
		return hiddenByLicense;
	}

	/**
	 * Checks to see if the passed in control
	 * instance is the last child of this component.
	 * 
	 * @param child
	 * @return
	 */
	public boolean isLastChild(ControlInstance child) {
		List children = this.getChildren();

		// Expects at least one child. The test is identity, not equality.
		Object lastChild = children.get(children.size() - 1);
		if (lastChild instanceof ControlInstance) {
			if (((ControlInstance) lastChild) == child) {
				return true;
			}
		}

		return false;
	}

}
