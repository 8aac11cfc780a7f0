/*
 * Turns one column's portlet map, passed in through setPortlets, into portlet controls during
 * initialize. For each entry the app bean allows, it looks up the registered control name for the
 * lower-cased portlet id and creates that control with properties copied from the entry. If no map
 * is set when initialize runs, no portlets are created. It also records the layout id of a deleted
 * portlet and removes a portlet child on request.
 */
package psdi.webclient.controls;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import psdi.webclient.beans.startcntr.StartCenterAppBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * Container for the portlets. The properties determine the layout (width) of the pane.
 */
public class StartCenterPane extends ControlInstance
{
    /**
     * Maps the lower-cased portlet id to the control registry name; filled from the app bean in
     * initialize before createPortlets uses it.
     */
    private Hashtable<String, String> portletNameMap = null;
    private String portletDeleted = null;
    private TreeMap portletsInPane = null;

    public void initialize()
	{
	   super.initialize();
	   createPortletNameMap();
	   createPortlets();
	}

    public String getCurrentStartCenterId()
    {
        return getAppBean().getCurrentStartCenterUId();
    }
    
	private void createPortlets()
	{
		try
		{
			if (portletsInPane == null)
			{
				return;
			}
			
		    Set pKeys = portletsInPane.keySet();
	    	Hashtable htPortlet = null;    	    
	    	String portletName = "";
	    	String layoutId = "";
	    	Iterator pit = pKeys.iterator();
	    	Integer iKey;
	    
	    	while (pit.hasNext())
	    	{
	    		// Keys are Integers in a TreeMap, so portlets are created in ascending key order.
	    		iKey = (Integer)pit.next();
	    		htPortlet = (Hashtable)portletsInPane.get(iKey);
	    		portletName = htPortlet.get("portletid").toString();
	    		
	    		if (!getAppBean().showPortlet(portletName)) continue;
	    		
	    		layoutId = htPortlet.get("layoutid").toString();
		    	// Lower-cased both for the name-map lookup and for the "portletid" property set
		    	// below.
		    	portletName = portletName.toLowerCase();
		    	String portletRegistryName = "";
		
		    	if (portletNameMap.containsKey(portletName))
		    	{
		        	portletRegistryName = portletNameMap.get(portletName);        
		    	}
		
		    	// Example: pane id "sc_pane1", registry name "kpiportlet" and layout id 7 give
		    	// "sc_pane1_kpiportlet_7", or "sc_pane1_kpiportlet_[7]" with automation on.
		    	String cid = getId() + "_" + portletRegistryName;
		
		    	if (getWebClientSession().isAutomationOn())
		    	{
		        	cid = cid + "_[" + layoutId + "]";
		    	}
		    	else
		    	{
		        	cid = cid + "_" + layoutId;
		    	}
		    
		    // skip portlets that have no registered control
		    	if (!portletRegistryName.equals(""))
		    	{        
		        	DatasrcInstance portlet = (DatasrcInstance)getPage().createRuntimeControlInstance(cid, portletRegistryName, this);
		        	portlet.setProperty("portletid", portletName);
		        	portlet.setProperty("layoutid", htPortlet.get("layoutid").toString());
		       		portlet.setProperty("datasrc", portletRegistryName + "_" + layoutId);	//name of datasrc needs to be unique per portlet instance
		        	portlet.setProperty("label", htPortlet.get("description").toString());
		        	portlet.setProperty("pagelayout", getAppBean().getPageLayout());
		        	portlet.setProperty("columnnum", htPortlet.get("columnnum").toString());
		        	// The stored "1" becomes "true" and any other value "false", because
		        	// PortletDataInstance reads this property with Boolean.valueOf.
		        	String flag = htPortlet.get("minormax").toString();
		        	if (flag.equals("1")) 
		        	{
		            	flag = "true";
		        	}
		        	else
		        	{
		            	flag = "false";
		        	}
		        	portlet.setProperty("minormax", flag);
		        	portlet.setProperty("sortby", "");
		        	portlet.setProperty("rowstodisplay", htPortlet.get("rowstodisplay").toString());
		        	portlet.setProperty("sortattribute", "");
		        	// New portlets start on their first page with no sort.
		        	portlet.setProperty("start", "0");
		        	portlet.setProperty("view", "");
		        	portlet.setProperty("showchart", htPortlet.get("showchart").toString());
		        // send an initial instantiatedatasrc event
		        	portlet.broadcastEvent(new WebClientEvent("instantiatedatasrc", portletName, null, getWebClientSession()));
		    	}
	    	}
	    	
		}
		catch (Exception e)
		{
		    // Any failure, such as a missing key in an entry, is printed and stops creating the
		    // rest of this pane's portlets.
		    e.printStackTrace();
		}
	}

	private void createPortletNameMap()
	{
	    portletNameMap = getAppBean().getPortletControlNameMap();
	}

	public void removePortletInstance(DatasrcInstance portlet)
	{
		this.removeChild(portlet);
	}
	
	public StartCenterAppBean getAppBean()
	{
		AppInstance curApp = getWebClientSession().getCurrentApp();
	    return (StartCenterAppBean)(Object)curApp.getAppBean();	    
	}

	/**
	 * Holds the layout id passed to setPortletDeleted, or null until a portlet is deleted.
	 */
	public String portletDeleted()
	{
	    return portletDeleted;
	}
	
	public void setPortletDeleted(String portletDeleted)
	{
	    this.portletDeleted = portletDeleted;
	}
	
	public void setPortlets(TreeMap portlets)
	{
	    portletsInPane = portlets;
	}
}
