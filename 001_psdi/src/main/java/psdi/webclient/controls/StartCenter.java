/*
 * Root control of the Start Center page. On initialize it loads the user's start centers and
 * portlet layout from the StartCenterAppBean, narrowing the bean to the start center id carried by
 * the event when there is one. It then builds its runtime children in order: tabs (only with two
 * or more start centers), help messages, the options bar, and a portlets container holding a left
 * and a right pane. It also owns the layout-row data bean that portlets write through, where
 * deletePortlet and setPortletState find a row by unique id, change it and save. Template and
 * update events go straight to the app bean.
 */
package psdi.webclient.controls;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.beans.startcntr.StartCenterAppBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class StartCenter extends DatasrcInstance
{
    /**
     * Cached by initialize and getCurrentStartCenterId; the template and update event methods use
     * it directly, so they rely on one of these having run first.
     */
    private StartCenterAppBean scAppBean = null;

    public void initialize()
	{
        super.initialize();

        try
        {
        	scAppBean = getAppBean();
            ArrayList scList = scAppBean.getStartCenters();
            scAppBean.getUserStartCenter();
            // A unique id of -1 means the event names no start center; any other id filters the
            // app bean by exact match on scconfigid and resets it to that start center.
            long newSCid = getWebClientSession().getCurrentEvent().getUniqueId();            

            if (newSCid != -1L)
            {
                scAppBean.setQbeExactMatch(true);
                scAppBean.setQbe("scconfigid", Long.toString(newSCid));                
                scAppBean.reset();
            }
            
            HashSet scPortlets = scAppBean.getAllowedPortlets();
            TreeMap portlets = scAppBean.getAllPortletsByColumns();

            // Layout rows are ordered by column number, then order number, before the reset.
            getDataBean().setOrderBy("columnnum asc,ordernum");
            getDataBean().reset();
            
            createTabs(scList);
            boolean noPortletsDefined = false;

            // noPortletsDefined becomes true only when the outer map has entries and both column
            // maps are empty; a null or empty outer map leaves it false.
            if ((portlets != null) && !portlets.isEmpty())
            {
        		if (((TreeMap)portlets.get("leftcolumn")).isEmpty() && ((TreeMap)portlets.get("rightcolumn")).isEmpty())        		
                {
                	noPortletsDefined = true;
                }
            }
            
            /*
             * Show the help messages for the current Start Center state
             */
            createHelp(scList.isEmpty(), scPortlets.isEmpty(), noPortletsDefined, scAppBean.isTemplate(), portlets);
            // The options bar is created in every case, even with no start centers.
            createOptions(scList);
            
            // Panes are created only when the outer layout map has entries.
            if (!portlets.isEmpty())
            {
                createPortlets(portlets);
            }
        }
        catch (RemoteException e)
		{
            e.printStackTrace();
		}
        catch (MXException e)
		{
            getWebClientSession().showMessageBox(getWebClientSession().getCurrentEvent(), e);
		}
		catch (Throwable t)
		{
		    t.printStackTrace();
		}
	}

	private void createTabs(ArrayList scList)
	{
        if (scList.size() <= 1)
        {
            return;
        }
	    
        // The tab group is a runtime child of this control, with the id suffix "_sctabgroup", and
        // receives the full start center list.
        StartCenterTabs sctabs = (StartCenterTabs) getPage().createRuntimeControlInstance(getId() + "_sctabgroup", "startcenter-tabs", this);
        sctabs.setStartCenters(scList);        
	}
	
	/**
	 * Adds a group-association message when the app bean returns one. With no start centers it
	 * then adds only "nosc" as "_schelp_2". Otherwise "_schelp_3" holds one of: no access, not
	 * configured (template or normal), or "noportlets" when showPortlet hides every configured
	 * portlet.
	 */
	private void createHelp(boolean isEmpty, boolean denyPortlets, boolean nothingDefined, boolean isTemplate, TreeMap allPortlets)
	{
        String displayText = getAppBean().checkGroupAssociation();
        
        if (!displayText.equals(""))
        {
            createHelpComponent("_schelp_1", "", displayText);        
        }
        if (isEmpty)
        {
            createHelpComponent("_schelp_2", "nosc", "");        
        }		
	    if (!isEmpty)
	    {
	        if (denyPortlets)
	        {
	            createHelpComponent("_schelp_3", "scnoaccess", "");
	        }
	        else if (nothingDefined)
	        {
	            if (isTemplate)
	            {
		            createHelpComponent("_schelp_3", "sctemplatenotconfigured", "");	                
	            }
	            else
	            {
		            createHelpComponent("_schelp_3", "scnotconfigured", "");
	            }	
            }
            else
            {
                // Starts true and is cleared once any portlet in either column passes showPortlet;
                // the loops run to the end but only this flag is used.
                boolean nothingToDisplay = true;
                TreeMap portlets = null;

                if (allPortlets.containsKey("leftcolumn"))
                {
                    portlets = (TreeMap)allPortlets.get("leftcolumn");
                    Set keys = portlets.keySet();
                    Hashtable htPortlet = null;   
                    String portletName = "";
                    
                    Iterator it = keys.iterator();
                    Integer iKey;
                    
                    while (it.hasNext())
                    {
                        iKey = (Integer)it.next();
                        htPortlet = (Hashtable)portlets.get(iKey);
                        portletName = htPortlet.get("portletid").toString();
                        if (!getAppBean().showPortlet(portletName)) continue;
                        nothingToDisplay = false;
                    }
                }

                if (allPortlets.containsKey("rightcolumn"))
                {
                    portlets = (TreeMap)allPortlets.get("rightcolumn");
                    Set keys = portlets.keySet();
                    Hashtable htPortlet = null;   
                    String portletName = "";
                    
                    Iterator it = keys.iterator();
                    Integer iKey;
                    
                    while (it.hasNext())
                    {
                        iKey = (Integer)it.next();
                        htPortlet = (Hashtable)portlets.get(iKey);
                        portletName = htPortlet.get("portletid").toString();
                        if (!getAppBean().showPortlet(portletName)) continue;
                        nothingToDisplay = false;
                    }
                }
                
                if (nothingToDisplay)
                {
                    createHelpComponent("_schelp_3", "noportlets", "");
                }
            }
        }
    }	

	private void createPortlets(TreeMap allPortlets)
	{
	    // The container is a child of this control and both panes are children of the container;
	    // PortletDataInstance walks back up this same chain to reach this control. Each pane gets
	    // its column's map and its width percentage from the app bean.
	    ControlInstance portlets = getPage().createRuntimeControlInstance(getId() + "_scportlets", "startcenter-portlets", this);
	    StartCenterPane leftPane = (StartCenterPane) getPage().createRuntimeControlInstance(getId() + "_pane1", "startcenter-pane", portlets);
	    leftPane.setProperty("column", "leftcolumn");
	    leftPane.setProperty("width", scAppBean.getPageLeftLayoutPercent());
	    leftPane.setPortlets((TreeMap)allPortlets.get("leftcolumn"));
	    StartCenterPane rightPane = (StartCenterPane) getPage().createRuntimeControlInstance(getId() + "_pane2", "startcenter-pane", portlets);
	    rightPane.setProperty("column", "rightcolumn");
	    rightPane.setProperty("width", scAppBean.getPageRightLayoutPercent());
	    rightPane.setPortlets((TreeMap)allPortlets.get("rightcolumn"));
	}
	
	public StartCenterAppBean getAppBean()
	{
		// Returns the cached bean when set; otherwise reads the current app's bean without caching
		// it.
		if (scAppBean != null) return scAppBean;

		AppInstance curApp = getWebClientSession().getCurrentApp();
	    return (StartCenterAppBean)(Object)curApp.getAppBean();	    
	}

	public String getCurrentStartCenterId()
	{
	    if (scAppBean == null)
	    	scAppBean = getAppBean();

	    return scAppBean.getCurrentStartCenterUId();
	}
	
	private ControlInstance createHelpComponent(String suffixId, String key, String displayText)
	{
	    // An empty text is replaced by the message for key in group "startcntr". Text that is
	    // passed in is used as inner HTML unchanged.
	    if (displayText.equals(""))
	    {
	        displayText = getWebClientSession().getMessage("startcntr", key);
	    }
	    ControlInstance scHelp = getPage().createRuntimeControlInstance(getId() + suffixId, "startcenter-help", this);
	    scHelp.setProperty("innerhtml", displayText);
	    
	    return scHelp;
	}
	
	public void changelayout() // event changelayout
	{
	    // The event value must be a start center id that parses as a long; it becomes the unique
	    // id of a changeapp event to "scconfig".
	    long scId = Long.parseLong(getWebClientSession().getCurrentEvent().getValueString());
	    getWebClientSession().queueEvent(new WebClientEvent("changeapp", getWebClientSession().getCurrentAppId(), "scconfig", null, null, scId, getWebClientSession()));
	}
	
	/**
	 * Called from a portlet's confirmed delete: a missing row is ignored, a remote error is only
	 * printed and an MXException is shown in a message box.
	 */
	public void deletePortlet(long uniqueId)
	{
	    try
	    {
	        MboRemote mbo = getDataBean().getMboForUniqueId(uniqueId);
	        
	        if (mbo != null)
	        {
	            mbo.delete();
	            getDataBean().save();
	        }
	    }
	    catch (RemoteException e)
	    {
	        e.printStackTrace();
	    }
	    catch (MXException e)
	    {
	        getWebClientSession().showMessageBox(e);
	    }
	}

	/**
	 * Stores the min/max flag on the layout row and saves, then resets the data bean, which
	 * deletePortlet does not do.
	 */
	public void setPortletState(long uniqueId, boolean state)
	{
	    try
	    {
	        MboRemote mbo = getDataBean().getMboForUniqueId(uniqueId);
	        
	        if (mbo != null)
	        {
	            mbo.setValue("minormax", state);
	            getDataBean().save();
	            getDataBean().reset();
	        }
	    }
	    catch (RemoteException e)
	    {
	        e.printStackTrace();
	    }
	    catch (MXException e)
	    {
	        getWebClientSession().showMessageBox(getWebClientSession().getCurrentEvent(), e);
	    }
	}

	public void changestartcenter()
	{
	}	
	
	private void createOptions(ArrayList scList)
	{
	    StartCenterOptions sco = (StartCenterOptions) getPage().createRuntimeControlInstance(getId() + "_scoptions", "startcenter-options", this);
	    sco.setStartCenters(scList);
	}

	/**
	 * The app bean's result is passed back as the event result; scAppBean must already be cached.
	 */
	public int createtemplate()
	{
	    return scAppBean.createtemplate();
	}
	
	public void savetemplate()	// EVENT methodname
	{
	    scAppBean.savetemplate();
	}	

	public void deletetemplate() throws MXException, RemoteException	// EVENT methodname
	{
	   scAppBean.deletetemplate();
	}
	
	public void updatestartcenter() throws MXException, RemoteException	// EVENT methodname
	{
		scAppBean.updatestartcenter();
	}
	
	public void cancelchanges() throws MXException, RemoteException	// EVENT methodname
	{
		scAppBean.cancelchanges();
	}	
}
