/*
 * Renders one component of a web-client control and answers that component's property, focus,
 * visibility, click and event questions. Property lookups go from local values, through a cache
 * that exists only during a render, to the component descriptor. Parameterized descriptor
 * properties are filled from the owning control's properties. render() first invalidates component
 * properties linked to changed control properties, then settles focus, then includes the
 * component's JSP or renders its children, and finally clears the per-render state. Click and menu
 * handling build WebClientEvents and queue them on the session instead of handling them here.
 */
package psdi.webclient.system.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.util.MXException;
import psdi.webclient.controls.Table;
import psdi.webclient.controls.TableDataRow;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.ComponentDescriptor;
import psdi.webclient.system.runtime.ControlDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class ComponentInstance extends BaseInstance
{
	/**
	 * Owning control; most checks (visibility, change, row, focus) defer to it. It is set to null
	 * by cleanup().
	 */
	private ControlInstance control;

	/**
	 * Label pattern for this instance, resolved on the first formatLabel call and then reused
	 * whatever setting key later calls pass.
	 */
	String labelFormat = null;
	/**
	 * Static, so the default label pattern is fetched once and then shared by every instance.
	 */
	private static String defaultFormat = null;
	/**
	 * Forces hasChanged() to true until render() clears it after a successful JSP include.
	 */
	protected boolean changedFlag = false;

	/**
	 * Return values of getClickState(): no mxevent and no link, clickable but switched off, and
	 * clickable.
	 */
	public static final int NOT_CLICKABLE = -1;
	public static final int CLICKABLE_OFF = 0;
	public static final int CLICKABLE_ON = 1;

	private String componentContainerId = "";

	/**
	 * Maps a control property name to the component property names whose parameterized values
	 * depend on it. Built lazily by createChangedPropList.
	 */
	private ConcurrentHashMap<String, HashSet<String>> linkedProps = null;

	/**
	 * Non-null only while render() runs, so getProperty caches lookups just during a render.
	 */
	private ConcurrentHashMap<String, String> renderPropertyCache = null;

	public ComponentInstance()
	{
	}

	public void setControl(ControlInstance cont)
	{
		control = cont;
	}

	/**
	 * The condition is split once, at the first " and " if that occurs past position 0, else at "
	 * or ". Each side is then treated as a single comparison. Any exception counts as not hidden.
	 */
	public boolean hiddenByProperty()
	{
		boolean eval1, eval2;
		// if hidewhen property set, check for conditions, return true if hidden is required.
		try
		{
			int and = -1;
			int or = -1;
			int sep = -1;
			int sepLength = 0;
			String hideWhen = getProperty("hidewhen");
			if (WebClientRuntime.isNull(hideWhen))
			{
				return false;
			} else
			{
				and = hideWhen.indexOf(" and ");
				or = hideWhen.indexOf(" or ");

				if (and == -1 && or == -1) {
					return parseHideCondition(hideWhen);
				}
				else
				{
					// For "x==1 or y==2", and is -1 and or is 4, so sep is 4 and sepLength is 4.
					// That gives part1 "x==1" and part2 "y==2".
					sep = (and > 0) ? and : or;//Use first found
					sepLength = (and > 0) ? 5 : 4;//" and " or " or "
					String part1 = hideWhen.substring(0,sep);
					String part2 = hideWhen.substring(sep + sepLength);

					eval1 = parseHideCondition(part1);
					eval2 = parseHideCondition(part2);

					if (and > 0){
						return (eval1 && eval2);
					}
					else{//OR
						return (eval1 || eval2);
					}
				}
			}
		} catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Evaluates one comparison. designmode and !designmode read the session flag. Otherwise the
	 * first operator found, tried in the order ==, !=, >, <, decides the test. Text operands are
	 * compared case-insensitively and are not trimmed, so spaces around the operator become part
	 * of the operands.
	 */
	private boolean parseHideCondition(String hideWhen)
	{
		try
		{
			int check = -1;
			int sep = -1;
			int sepLength = 0;
			
			if (WebClientRuntime.isNull(hideWhen))
			{
				return false;
			}
			else if (hideWhen.trim().equalsIgnoreCase("designmode"))
				return getWebClientSession().getDesignmode();
			else if (hideWhen.trim().equalsIgnoreCase("!designmode"))
				return (!getWebClientSession().getDesignmode());
			else
			{
				sep = hideWhen.indexOf("==");
				if (sep >= 0)
					check = 0;
				else
				{
					sep = hideWhen.indexOf("!=");
					if (sep >= 0)
						check = 1;
					else
					{
						sep = hideWhen.indexOf(">");
						if (sep >= 0)
							check = 2;
						else
						{
							sep = hideWhen.indexOf("<");
							if (sep >= 0)
								check = 3;
						}
					}
				}
				// For check -1 this still yields 1, but the method returns before sepLength is
				// used.
				sepLength = (check <= 1) ? 2 : 1; // "==" and "!=" are two characters, ">" and "<" one
			}

			if (check == -1)
				return false;

			String first = hideWhen.substring(0,sep);
			// The literal null on either side stands for an empty value. So "null==" compares ""
			// with "" and returns true.
			if (first.equalsIgnoreCase("null"))
				first = "";
			String second = hideWhen.substring(sep+sepLength);
			if (second.equalsIgnoreCase("null"))
				second = "";

			switch (check)
			{
			case 0 :
				if (first.equalsIgnoreCase(second))
					return true;
				else
					return false;
			case 1:
				if (!first.equalsIgnoreCase(second))
					return true;
				else
					return false;
			case 2:
				// Non-numeric operands make parseInt throw, and the catch below turns that into
				// false.
				if (Integer.parseInt(first) > Integer.parseInt(second))
					return true;
				else
					return false;
			case 3:
				if (Integer.parseInt(first) < Integer.parseInt(second))
					return true;
				else
					return false;
			}
			return false;
		} catch (Exception e)
		{
			return false;
		}
		
	}

	/**
	 * Invalidates component properties that are parameterized on control properties that changed.
	 * Each affected property is flagged as changed through the base class, and its local override
	 * is removed, so the next getProperty re-resolves it through findProperty. The first call also
	 * builds linkedProps from the descriptor.
	 */
	protected void createChangedPropList()
	{
		ArrayList<String> changedProps = getControl().getChangedProperties();
		if (changedProps != null)
		{
			if (linkedProps != null)
			{
				Iterator i = changedProps.iterator();
				while (i.hasNext())
				{
					String prop = (String) i.next();
					HashSet condProps = linkedProps.get(prop);
					if (condProps != null && !condProps.isEmpty())
					{
						Iterator i2 = condProps.iterator();
						while (i2.hasNext())
						{
							String condProp = (String) i2.next();
							// Calls the base implementation directly, bypassing this class's
							// override, which drops the change when the control already needs a
							// render.
							super.propertyChanged(condProp);
							if (hasLocalProperty(condProp))
								removeProperty(condProp);
						}
					}
				}
			} else
			{
				// Built only on this first pass. Later calls take the branch above, until
				// cleanup() resets the map to null.
				linkedProps = new ConcurrentHashMap();
				ComponentDescriptor cd = (ComponentDescriptor)getDescriptor();
				HashMap props = cd.getProperties();
				Iterator i = props.values().iterator();
				while (i.hasNext())
				{
					Property dprop = (Property) i.next();
					if (dprop.isParameterized())
					{
						Iterator params = dprop.getParameterList().iterator();
						while (params.hasNext())
						{
							String controlProp = (String) params.next();
							HashSet<String> compProps = linkedProps
									.get(controlProp);
							if (compProps == null)
							{
								compProps = new HashSet<String>();
								try
								{
									linkedProps.put(controlProp, compProps);
								} catch (Exception e)
								{
								}
							}
							compProps.add(dprop.getName());
							if (changedProps.contains(controlProp))
							{
								super.propertyChanged(dprop.getName());
								if (hasLocalProperty(dprop.getName()))
									removeProperty(dprop.getName());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Called at the end of render(). It drops the page's infocuscontainer marker once the
	 * component whose render id matches focuscontainerid has rendered.
	 */
	void clearFocusContainer()
	{
		String inFocusContainer = (String) control.getPage().get(
				"infocuscontainer");
		String focusContainerId = (String) control.getPage().get(
				"focuscontainerid");
		
		if ((WebClientRuntime.isNull(inFocusContainer) == false) && (WebClientRuntime.isNull(focusContainerId) == false))
			if (focusContainerId.equals(control.getRenderId()))
				control.getPage().remove("infocuscontainer");
	}

	/**
	 * Runs only until a currentfocusid is set on the page, so within the focus container the first
	 * visible, non-read-only component that takes focus wins. Its render id becomes
	 * firstfocusableobject and its id becomes currentfocusid. Later components then skip the whole
	 * method.
	 */
	void determineFocus()
	{
		if (WebClientRuntime.isNull((String) control.getPage().get("currentfocusid")))
		{
			String focusContainerId = (String) control.getPage().get(
					"focuscontainerid");
			if (WebClientRuntime.isNull(focusContainerId) == false)
                    {
				String inFocusContainer = (String) control.getPage().get(
						"infocuscontainer");

				// Entering the container whose id matches focuscontainerid turns on the
				// infocuscontainer marker for the components rendered after it.
				if (focusContainerId.equals(control.getId())
						&& inFocusContainer == null)
					control.getPage().put("infocuscontainer", "true");
			}
                    boolean isReadOnly = false;
			if (this instanceof BoundComponentInstance)
				isReadOnly = ((BoundComponentInstance) this).isReadOnly();
			if (focusContainerId != null
					&& "true".equalsIgnoreCase((String) control.getPage().get(
							"infocuscontainer")))
                    {
                // accessiblefocus counts only while the session is in accessibility mode.
                boolean accessibleFocus = (getProperty("accessiblefocus").equalsIgnoreCase("true") && getWebClientSession().getAccessibilityMode());

				if (isReadOnly == false && control.getPage().get("firstfocusableobject") == null && isVisible() &&
                        (getProperty("takesfocus").equalsIgnoreCase("true") || accessibleFocus))
						control.getPage().put("firstfocusableobject",
								getRenderId());

				if (isReadOnly == false && isVisible() && (getProperty("takesfocus").equalsIgnoreCase("true") || accessibleFocus))
						control.getPage().put("currentfocusid",
								getId());
			}
		}
	}

	/**
	 * The property cache is created before anything else reads properties, and
	 * createChangedPropList runs before them, so this render sees fresh values. The method always
	 * returns 1.
	 */
	public int render() throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException
	{
		renderPropertyCache = new ConcurrentHashMap<String, String>();
		createChangedPropList();
		long startTime = new java.util.Date().getTime();

		HttpSession session = webClientSession.getHttpSession();

		// if renderall is set then render this object as well as all of its children.
		String renderId = getProperty("renderid");
		String renderComp = getProperty("rendercomponents");

		// rendercomponents on this component is copied to the control's rendercomponent. The
		// parent check below reads rendercomponent to restrict rendering to the component whose
		// renderid matches.
		if (WebClientRuntime.isNull(renderComp) == false)
		{
			getControl().setProperty("rendercomponent", renderComp);
		}
		determineFocus();

		ControlInstance parentControl = (ControlInstance)getControl()
				.getParentInstance();
		String shouldRenderComp = "";
		if (parentControl != null)
			shouldRenderComp = parentControl.getProperty("rendercomponent");
		// An empty rendercomponent on the parent control means every component renders. Otherwise
		// only the one with the matching renderid renders, and the rest return 1 at once.
		if (shouldRenderComp.equals("") || shouldRenderComp.equals(renderId))
		{
			String includename = null;

			try
			{
				if (this.getDescriptor() != null)
				{
					String desName = ((ComponentDescriptor)getDescriptor())
							.getJSPFileName();
					if (desName != null
							&& !desName.equalsIgnoreCase("component-list"))
					{
						boolean hideOnTable = getProperty("hideontable")
								.equalsIgnoreCase("true");
						boolean alwaysInclude = getProperty("alwaysinclude")
								.equalsIgnoreCase("true");
						boolean showallcontrols = Boolean
								.valueOf(
								(String) getPage().getAppInstance().get(
										"showallcontrols")).booleanValue();

						// Find out if the control to which this component belongs is marked not to render 
						// if on a table - in which case we only ever render the child-Components. The only 
						// other time we need to render the control is if it has changed or if the control and/or
						// this component have been told to always render - alwaysInclude.
						if ((showallcontrols && !hiddenByProperty())
								|| ((!hideOnTable || !isOnTableRow()) && !hiddenByProperty()
										&& (hasChanged() || control.needsRender() || alwaysInclude)))
						{
							// At debug level 3 or higher, renders are counted per control type and
							// component type in the page's controlrenderhash. Counts are stored as
							// strings, so a second render of the same pair turns "1" into "2".
							if (getWebClientSession().getDebugLevel() >= 3)
							{
								Hashtable controlRenderHash = (Hashtable) getPage()
										.get("controlrenderhash");
								if (controlRenderHash == null)
								{
									controlRenderHash = new Hashtable();
								}
								Hashtable componentRenderHash = (Hashtable) controlRenderHash
										.get(getControl().getType());
								if (componentRenderHash == null)
								{
									componentRenderHash = new Hashtable();
								}
								String counter = (String) componentRenderHash
										.get(getType());
								int count = 0;
								if (counter != null)
								{
									count = Integer.parseInt(counter);
								}
								count++;
								componentRenderHash.put(getType(), count + "");
								controlRenderHash.put(getControl().getType(),
										componentRenderHash);
								getPage().put("controlrenderhash",
										controlRenderHash);
							}

							// The JSP path comes from the descriptor's file name. The
							// currentcomponent session attribute is set immediately before the
							// include, which is how the JSP reaches this instance.
							includename = "/webclient/components/" + desName + ".jsp";
							session.setAttribute("currentcomponent", this);
							session.getServletContext().getRequestDispatcher(
								includename).include(webClientSession.getRequest(),
								webClientSession.getResponse());
							long endTime = new java.util.Date().getTime();
							webClientSession.setPerformanceDataHASH("A_EVENT_CONTROL_TYPE -" + webClientSession.getCurrentAppId() + "-" + includename, (endTime - startTime) + "");
							// Reached only if the include did not throw, so a failed include
							// leaves the changed flag set.
							clearChangedFlag();
						} 
						else if(!hiddenByProperty() && isVisible())
						{
							// we might still need to render children of this component, 
							// e.g. we are hiding a tablerow via a property (eg runtimedetail) which should mean that the 
							// (potentially hidden) detail then needs to render.
							String childRenderType = getProperty("childrendertype");
							// The property decides between rendering the owning control's children
							// and this component's own child components.
							if (childRenderType.equalsIgnoreCase("controls"))
								renderChildrenControls();
							else
								renderChildComponents();
						}
					}
				}
			}
			catch (java.net.SocketException ser)
			{
				// usually some form of client abort that we cannot influence;
				// let the app continue.
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			return 1;
		}

		// Resets the per-render state: the change list, the rendercomponent restriction, the focus
		// container marker and the property cache. After this, getProperty no longer caches.
		clearPropChangeList();

		if (WebClientRuntime.isNull(renderComp) == false)
		{
			getControl().setProperty("rendercomponent", "");
		}
		clearFocusContainer();
		renderPropertyCache = null;
		return 1;
	}

	public ControlInstance getControl()
	{
		return control;
	}

	public void renderChildrenControls() throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException
	{
			control.renderChildren();
	}

	/**
	 * Skips children marked designonly unless the session is in design mode. Every child must be a
	 * ComponentInstance.
	 */
	public void renderChildComponents() throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException
	{
		List rowChildren = getChildren();
		if (rowChildren != null)
		{
			Iterator childIterator = rowChildren.iterator();
			boolean designMode = getWebClientSession().getDesignmode();
			while (childIterator.hasNext())
			{
				ComponentInstance rowChild = (ComponentInstance) childIterator
						.next();
				if (!(rowChild.getProperty("designonly")
						.equalsIgnoreCase("true") && !designMode))
				{
					rowChild.render();
				}
			}
		}
	}

	public boolean isChild(Element child)
	{
		return child.getNodeName().equalsIgnoreCase("children");
	}

	public boolean isComponent(Element component)
	{
		return component.getNodeName().equalsIgnoreCase("components");
	}

	public boolean hasChildren()
	{

		if (getChildren().size() > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Looks at the control type's descriptor XML, not at this instance. It reports whether that
	 * XML has a direct child element named children.
	 */
	public synchronized boolean hasComponents()
	{
		ControlDescriptor cd = WebClientRuntime.getWebClientRuntime().getControlDescriptor(control.getType());
		NodeList children = cd.getElement().getChildNodes();
		for (int x = 0; x < children.getLength(); x++)
		{
			if (children.item(x).getNodeName().equalsIgnoreCase("children"))
			{
				return true;
			}
		}
		return false;
	}

	public boolean getChildrenDesignOnly()
	{
		String designOnly = getProperty("designonly");
		if (designOnly.equalsIgnoreCase("true"))
		{
			return true;
		}
		return false;
	}

	public boolean hasChanged()
	{
		return changedFlag || hasAnyPropertyChanged()
				|| getControl().hasChanged() || hasMaskedChanged();
	}

	/**
	 * True when the owning control needs a render but its parent control does not, so the control
	 * is being re-rendered on its own.
	 */
	public boolean rerendering()
	{
		return needsRender()
				&& !((ControlInstance)getControl().getParentInstance()).needsRender();
	}

	public boolean needsRender()
	{
		return control.needsRender();
	}

	/**
	 * A return of 0 stops propagation. If this component's handler is missing or throws, ret stays
	 * 2 and the event goes on to the children, depth first in list order, until one returns 0.
	 */
	public int broadcastEvent(WebClientEvent event) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		int ret = 2;
		try
		{
			ret = handleEvent(event);
		} catch (NoSuchMethodException e)
		{
		} catch (InvocationTargetException e)
		{
		}
		if (ret != 0)
		{
			Iterator children = getChildren().iterator();
			ComponentInstance child;
			while (children.hasNext() && ret != 0)
			{
				child = (ComponentInstance) children.next();
				ret = child.broadcastEvent(event);
			}
		}
		return ret;
	}

	public int action()
	{
		return showMenu();
	}

	public int query()
	{
		return showMenu();
	}
        
        public int showMenubarMenu()
        {
            return showMenu();
        }

	public void signout() throws RemoteException, MXException
	{
		EventHandlerInterface systemEventHandler = webClientSession
				.getSystemEventHandler();
		systemEventHandler.signout();
	}

	/**
	 * Queues a showmenu event for the page's menu target, named from the app and page ids. App
	 * "a1" and page "p1" give "a1_p1_menus". The current event's type becomes the menutype.
	 */
	public int showMenu()
	{
		String target = getControl().getPage().getAppInstance().getId()
				+ "_" + getControl().getPage().getId() + "_menus";
		WebClientEvent currentEvent = getWebClientSession().getCurrentEvent();
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put("menutype", currentEvent.getType());
		values.put("component", this);
		WebClientEvent wce = new WebClientEvent("showmenu", target, values,
				currentEvent.getRow() + "", currentEvent
						.getAdditionalEvent(), currentEvent
						.getAdditionalEventValue(), currentEvent
						.getUniqueId(), getWebClientSession());
		getWebClientSession().queueEvent(wce);
		return 1;
	}

	/**
	 * Only components with an mxevent queue anything. The request event's additional event and
	 * value win over the component's properties. Focus redirection through linkedfocusid applies
	 * whether or not an event was queued.
	 */
	public int click() throws RemoteException, MXException
	{
		WebClientSession wcs = getWebClientSession();
		String mxevent = getProperty("mxevent");
		int row = -1;
		if (WebClientRuntime.isNull(mxevent) == false)
		{
			WebClientEvent event = wcs.getCurrentEvent();
			if (WebClientRuntime.isNull(event.getAdditionalEvent()))
			{
				if (WebClientRuntime.isNull(getProperty("additionalevent")) == false)
				{
					event
							.setAdditionalEvent(getProperty("additionalevent"));
				}
			}

			if (WebClientRuntime.isNull(event.getAdditionalEventValue()))
			{
				if (WebClientRuntime.isNull(getProperty("additionaleventvalue")) == false)
				{
					event
							.setAdditionalEventValue(getProperty("additionaleventvalue"));
				}
			}

			String target = getProperty("targetid");
			if (WebClientRuntime.isNull(target))
			{
				target = event.getTargetId();
			}

			// See if we have been given a parameter that we can substitute in to the target...
			// It will need to be of the form {foo}
			if ((target.indexOf("{") == 0)
					&& (target.indexOf("}") == (target.length() - 1)))
				target = getControl().resolveParam(target);

			Object value = event.getValue();
			if ((value == null) || ((value instanceof String)
					&& ((String) value).equals("")))
			{
				value = getProperty("eventvalue");
			}
			// row starts at -1 and is not set earlier, so it always comes from the request event
			// here.
			if (row == -1)
			{
				row = event.getRow();
			}
			String rowStr = "";
			// A negative row leaves rowStr empty, so the queued event carries no row.
			if (row >= 0)
			{
				rowStr = Integer.toString(row);
			}
			if (isOnTableRow())
			{
				BaseInstance control = getControl();
				// Walks up the parent chain to the nearest Table so that the clicked row becomes
				// its current row.
				while (control != null
						&& control instanceof Table == false)
				{
					control = control.getParentInstance();
				}
				if (control != null
						&& control instanceof Table)
				{
					((Table) control)
							.setCurrentRow(row);
				}
			}

			if (mxevent.equalsIgnoreCase("launchexternal"))
			{
				target = getControl().getId();
			}

			WebClientEvent wce = null;

			// Menu events are redirected to the page's menu handler, and the component travels
			// along in the values table.
			if (mxevent.equals("showmenu") || mxevent.toLowerCase().equals("showmenubarmenu"))
			{
                            // These are routed to the page level menu handler
                target = getControl().getPage().getMenuHandlerId();  

				Hashtable<String, Object> values = new Hashtable<String, Object>();

				// Work out the actual menu type (see if it's a dynamic type)
				if (WebClientRuntime.isNull((String) value))
					value = getProperty("eventvalue");

                            // If we're dealing with a menubar menu, need special processing
                            if (mxevent.toLowerCase().equals("showmenubarmenu"))
                            {
                                // The queued event is a plain showmenu. The menubar case is marked
                                // by menutype showmenubarmenu, and the clicked value goes in as
                                // triggeritem.
                                mxevent = "showmenu";  // now that we're here, re-set the mxevent to a regular showmenu
                                values.put("menutype", "showmenubarmenu");
                                values.put("triggeritem", value);
                            }
                            else
                            {
                values.put("menutype", value);
                            }

				values.put("component", this);
                    wce = new WebClientEvent(mxevent, target, values, rowStr, event.getAdditionalEvent(), event.getAdditionalEventValue(), event.getUniqueId(), wcs);
			} else
			{
				wce = new WebClientEvent(mxevent, target, value, rowStr, event
						.getAdditionalEvent(), event
						.getAdditionalEventValue(), event.getUniqueId(), wcs);
			}

			wcs.queueEvent(wce);
		}

		String linkedFocusId = getProperty("linkedfocusid");
		if (WebClientRuntime.isNull(linkedFocusId) == false)
		{
			// Clearing currentfocusid lets determineFocus pick a new focus inside the linked
			// container on the next render.
			getPage().remove("currentfocusid");			
			getPage().put("focuscontainerid", linkedFocusId);
		}

		return 1;
	}

	/**
	 * The label is argument {0} of a MessageFormat pattern, so the pattern "{0}:" turns "Name"
	 * into "Name:". With no pattern found, the label is returned unchanged.
	 */
	public String formatLabel(String settingKey, String label)
	{
		if (labelFormat == null)
			setLabelFormat(settingKey);
		if (labelFormat == null)
		{
			return label;
		} else
		{
			java.text.MessageFormat fmt = new java.text.MessageFormat(
					labelFormat);
			String[] param =
			{ label };
			return fmt.format(param);
		}
	}

	/**
	 * The setting key is the control descriptor name plus labelformat, so the name "abc" gives
	 * "abclabelformat".
	 */
	public String formatLabel(String label)
	{
		String settingKey = getControl().getDescriptor().getName();
		return formatLabel(settingKey + "labelformat", label);
	}

	public void setLabelFormat(String settingKey)
	{
		//Store the labelFormat to avoid redundant property searches
		if (WebClientRuntime.isNull(labelFormat))
		{
			try
			{
				// A missing inttype is "", which makes parseInt throw. The catch then leaves
				// labelFormat null, so such components fall straight through to the default
				// pattern.
				int dataType = Integer.parseInt(getProperty("inttype"));
				// 12: yes/no (checkbox) data type
				if (settingKey != null
						&& !settingKey
								.equalsIgnoreCase("tablecolYORNlabelformat")
						&& dataType == 12)
					labelFormat = webClientSession.getSettingsProperty(
							"checkboxlabelformat", null);
				else
					labelFormat = webClientSession
							.getSettingsProperty(settingKey);
			} catch (Throwable ex)
			{
			}
			if (labelFormat == null)
			{
				// A null from the settings lookup is not remembered, so the lookup is repeated on
				// a later call.
				if (defaultFormat == null)
					defaultFormat = webClientSession.getSettingsProperty(
							"defaultlabelformat", null);
				labelFormat = defaultFormat;
			}
		}
	}

	public void setChangedFlag()
	{
		setChangedFlag(true);
	}

	public void setChangedFlag(boolean flag)
	{
		changedFlag = flag;
	}

	public void clearChangedFlag()
	{
		setChangedFlag(false);
	}

	public void setFocus() throws MXException
	{
		control.getPage().remove("defaultfocusid");
		control.getPage().put("currentfocusid", getProperty("id"));		
		control.setFocusTable();
	}

	/**
	 * The method named by clickablestate is looked up with no arguments, first on this component,
	 * then on the control, then on the data bean named by datasrc. A null result, a missing bean,
	 * or a failed bean call counts as clickable. Otherwise only a result whose text is "true"
	 * counts as on.
	 */
	public int getClickState()
	{
		boolean hasEvent = (WebClientRuntime.isNull(getProperty("mxevent")) == false);
		boolean hasLink = (WebClientRuntime.isNull(getProperty("link")) == false);

		if (!hasEvent && !hasLink)
		{
			return NOT_CLICKABLE;
		}

		Object returnValue = null;
		String methodName = getProperty("clickablestate");
		if (methodName.equals(""))
		{
			return 1;// CLICKABLE_ON;
		}
		try
		{
			Class componentClass = getClass();
			Method m = componentClass.getMethod(methodName, (Class[]) null);
			returnValue = m.invoke(this, (Object[]) null);
		} catch (NoSuchMethodException e)
		{
			try
			{
				ControlInstance control = getControl();
				Class controlClass = control.getClass();
				Method m = controlClass.getMethod(methodName, (Class[]) null);
				returnValue = m.invoke(control, (Object[]) null);
			} catch (Exception e1)
			{
				// try to get it from containing bean.

				WebClientSession wcs = getWebClientSession();
				AppInstance app = wcs.getCurrentApp();
				DataBean thisBean = app.getDataBean(getProperty("datasrc"));

				try
				{
					if (thisBean != null)
					{
						Class controlClass = thisBean.getClass();
						Method m = controlClass.getMethod(methodName, (Class[]) null);
						returnValue = m.invoke(thisBean, (Object[]) null);
					}
				} catch (Exception e2)
				{
					return 1; //CLICKABLE_ON;
				}
			}
		} catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		} catch (IllegalAccessException e)
		{
			e.printStackTrace();
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

		Object ret = returnValue;
		if (ret == null)
		{
			ret = "true";
		}

		if (ret.toString().equalsIgnoreCase("true"))
		{
			return 1;// CLICKABLE_ON;
		}
		return 0;// CLICKABLE_OFF;
	}

	/**
	 * Never returns null. The order is local or base property (trimmed key), then the render
	 * cache, then the descriptor through findProperty. A missing property becomes "", and during a
	 * render that "" is cached too.
	 */
	public String getProperty(String key)
	{
		String value = super.getProperty(key.trim());
		if (value == null)
		{
			// only use caching for renders...
			if (renderPropertyCache != null) 
			{
				value = renderPropertyCache.get(key);
			}
			if (value == null)
			{
				// only bother to search if not found.
				// always look below base class in case has been asked for by base class
				value = findProperty(key);
				if (value == null)
				{
					value = "";
				}
			
				// only get cached strings
				if (renderPropertyCache != null && value != null) 
				{
					renderPropertyCache.put(key, value);
				}
			}
		}
		return value;
	}
	
	/**
	 * Reads only the descriptor, skipping local overrides and the render cache.
	 */
	public String getOriginalProperty(String key)
	{
		String value = null;
		value = findProperty(key.trim());
		return (value == null) ? "" : value; //no "" check to bypass double searching
	}
	
	/**
	 * Each parameterized value is built from the owning control's properties, in the order of the
	 * parameter list. If the result is empty, the default value of the descriptor registered for
	 * this component's type is used instead.
	 */
	public String findProperty(String key)
	{
		String value = null;
		ComponentDescriptor cd = (ComponentDescriptor)getDescriptor();
		if (cd != null)
		{
			HashMap prop = cd.getProperties();
			Property dprop = (Property) prop.get(key.trim());
			if (dprop != null)
			{
				boolean hasParameter = dprop.isParameterized();
				if (hasParameter)
				{
					// look at parent control to resolve parameterized properties.				
					List<String> controlPropValues = new ArrayList<String>();
					Iterator params = dprop.getParameterList().iterator();
					while (params.hasNext())
					{
						String controlProp = (String) params.next();
						String controlPropValue = getControl()
								.getProperty(controlProp);
						controlPropValues.add(controlPropValue);
					}
					value = dprop.getValue(controlPropValues);
					// if ALL values empty use default
					if (value.equals("") || value.length() == 0) 
					{
						ComponentDescriptor orgcd = WebClientRuntime 
							.getWebClientRuntime().getComponentDescriptor(type);
						dprop = (Property) orgcd.getProperties().get(key);//get the default
						value = dprop.getDefaultValue();						
					}
				} else
				{
					value = dprop.getValue();
				}
			}
		}
		return (value == null) ? "" : value;
	}

	public ComponentInstance getLinkedComponentInstance()
	{
		// get component to be triggered.
		return getControl()
				.getComponent(getProperty("linkedcomponent"));
	}

	public String getMenuType()
	{
		return getProperty("menutype");
	}

	public String getLookupName()
	{
		return getProperty("lookup");
	}

	public String getApplink()
	{
		return getProperty("applink");
	}

	public boolean isOnTableRow()
	{
		return getControl().isOnTableRow();
	}

	public boolean isOnTableFilterRow()
	{
		return getControl().isOnTableFilterRow();
	}

	public boolean isOnTableTitleRow()
	{
		return getControl().isOnTableTitleRow();
	}

	public void setComponentContainerId(String id)
	{
		componentContainerId = id;
	}

	public String getComponentContainerId()
	{
		return componentContainerId;
	}

	/**
	 * Nulling linkedProps means a later createChangedPropList rebuilds the map from the
	 * descriptor.
	 */
	public void cleanup()
	{
		this.control = null;
		this.linkedProps = null;
		super.cleanup();
	}

	/**
	 * Only parameterized component properties react. They are marked changed through the base
	 * class and their local override is dropped so they re-resolve.
	 */
	public void controlPropertyChanged(String property)
	{
		ComponentDescriptor cd = (ComponentDescriptor)getDescriptor();
		HashMap prop = cd.getProperties();
		Property dprop = (Property) prop.get(property.trim());
		if (dprop != null)
		{
			if (dprop.isParameterized())
			{
				super.propertyChanged(property);
				if (this.hasLocalProperty(property))
					removeProperty(property);
			}
		}
	}

	public boolean isVisible()
	{
		return getControl().isVisible() && super.isVisible();
	}

	public boolean hasLocalProperty(String key)
	{
		return super.hasLocalProperty(key);
	}

	/**
	 * A masked input mode also counts as disabled.
	 */
	public boolean isDisabled()
	{
		return getControl().isDisabled() || isMasked()
				|| getBoolean("disabled");
	}

	public boolean isMasked()
	{
		return getProperty("inputmode").equalsIgnoreCase("masked");
	}

	public boolean hasMaskedChanged()
	{
		return getControl().hasMaskedChanged();
	}

	/**
	 * Change tracking is skipped while the owning control already needs a render.
	 * createChangedPropList and controlPropertyChanged call the base method directly to get around
	 * this.
	 */
	protected void propertyChanged(String property)
	{
		if (!needsRender())
			super.propertyChanged(property);
	}

	public boolean getDesignerSelected()
	{
		return control.getDesignerSelected();
	}
	/**
	 * Skips rendering when the control is not flagged for render, the app is not designer, and
	 * this component's page is not the session's current page.
	 */
	public boolean skipRender()
	{
		return !needsRender() && 
        !getWebClientSession().getCurrentAppId().equals("designer") && 
        getPage() != getWebClientSession().getCurrentPage();
	}
	public String getIdWithoutRow()
	{
		return super.getId();
	}
	/**
	 * rowNum stays -5 when the control has no row number. A TableDataRow control still gets a row
	 * marker, even with that value. Other controls get one only on a table row with a row of 0 or
	 * more, so row "3" makes addRowMarker(renderId, 3).
	 */
	public String getRenderId()
	{
		String renderId = super.getRenderId();
		String row = getControl().getRowNum();
		int rowNum = -5;
		if (WebClientRuntime.isNull(row) == false)
		{
			rowNum = Integer.parseInt(row);
		}
		if (getControl() instanceof TableDataRow
				|| (isOnTableRow() && rowNum >= 0))
		{
			renderId = WebClientRuntime.addRowMarker(renderId, rowNum);
		}
		return renderId;
	}
	public String getId()
	{
		return getId(true);
	}
	/**
	 * With useRow false, or outside a table row, this is the plain base id, the same value
	 * getIdWithoutRow returns. The row marker follows the same rule as getRenderId.
	 */
	public String getId(boolean useRow)
	{
		String id = super.getId();
		if (useRow)
		{
			String row = getControl().getRowNum();
			int rowNum = -5;
			if (WebClientRuntime.isNull(row) == false)
			{
				rowNum = Integer.parseInt(row);
			}
			if (getControl() instanceof TableDataRow
					|| (isOnTableRow() && rowNum >= 0))
			{
				id = WebClientRuntime.addRowMarker(id, rowNum);
			}
		}
		return id;
	}

	public DataBean getDataBean()
	{
		return getControl().getDataBean();
	}

	public boolean isIncluded()
	{
		return control.isIncluded();
	}

}
