/*
 * Backs one Start Center portlet as a data source control. It fixes the portlet bean class before
 * the data source is built and reads its minimised or maximised state from the "minormax"
 * property. It then answers portlet events such as toggle, delete, sort, scroll, refresh and
 * opening records or reports. Paging and sorting state lives in the control properties "start",
 * "sorttype" and "sortattribute"; each handler rewrites them and calls setChangedFlag so the
 * portlet is drawn again. Lasting changes (delete, min/max) go up to the StartCenter three parent
 * levels above, which saves them through its own data bean, while the StartCenterPane parent owns
 * the child list the portlet is removed from.
 */
package psdi.webclient.controls;

import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.beans.startcntr.StartCenterAppBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class PortletDataInstance extends DatasrcInstance
{
	/**
	 * Installed as the "beanclass" property in instantiatedatasrc, so the data source is built
	 * with this bean class.
	 */
	private final String DATABEANCLASS = "psdi.webclient.beans.startcntr.PortletBean";
	
	/**
	 * Values of reportkpilinkflag: 0 no links, 1 report, 2 KPI, 3 both; REPORTLINKED and KPILINKED
	 * are also returned as event results by several handlers.
	 */
	private static final int REPORTLINKED = 1;
	private static final int KPILINKED = 2;
	private static final int REPORTKPILINKED = 3;
	private int reportkpilinkflag = 0;

    /**
     * Starts true and changes only through setHasData.
     */
    private boolean hasData = true;

	/**
	 * Its initial value is replaced in initialize from the "minormax" property; toggleportlet
	 * flips it and saves it.
	 */
	private boolean maximised = true;
	private boolean filterOpen = true;
	/**
	 * Set to true by togglefilter and cleared only through setFilterToggled.
	 */
	boolean filterToggled = false;
	private boolean filtered = false;
	
	// indicates if the user has changed the state of the portlet (min, max)
	private boolean portletStateChanged = false;

	public void instantiatedatasrc() 
	{
	    // The bean class must be set before the base call so the base class builds the data bean
	    // from it.
	    setProperty("beanclass", DATABEANCLASS);
		super.instantiatedatasrc();
		
		try
		{
		// The new bean's MBO set is reset at once; any exception here is only printed, so the
		// portlet still gets created.
		if (getDataBean() != null)
		{
		    MboSetRemote ms = getDataBean().getMboSet();
		    ms.reset();
		}
		}
		catch (Exception exc)
		{
		    exc.printStackTrace();
		}
	}

	public void initialize() 
	{
		super.initialize();
		
		// Boolean.valueOf gives true only for the text "true" in any case, so a missing property
		// or a raw "1" gives false; StartCenterPane turns the stored "1" into "true" for this
		// reason.
		maximised = Boolean.valueOf(getProperty("minormax")).booleanValue();
		// Runs after the min/max state is known, so the hook can depend on it.
		createRenderData();
	}
		
	public String getAppId()
	{
		return getWebClientSession().getCurrentApp().getId();
	}

	// hook for subclasses that need additional processing
	public void createRenderData()
	{
	}

	public boolean hasData()
	{
		return hasData;
	}
	
	public void setHasData(boolean newFlag)
	{
		hasData = newFlag;
	}
	
	/**
	 * Takes the raw stored flag, not the "true"/"false" property: "1" gives "inline", anything
	 * else, including "true", gives "none".
	 */
	public String isPortletVisible(String sMinOrMax)
	{
	    // return CSS for portlet visibility
	    if (sMinOrMax.equals("1"))
	        return "inline";
	    else
	        return "none";
	}
	
	/**
	 * Only "warning" gets "kda"; "caution" and every other status get "kdn". A null status throws
	 * NullPointerException.
	 */
	public String getKPIClass(String status)
	{
	    if(status.equals("warning"))
	        return "kda";
	    else if (status.equals("caution"))
	        return "kdn";
	    else 
	        return "kdn";
	}
	
	/**
	 * Example: status "warning" and trend "up" give "kpi_warning_up.gif"; if either part is empty,
	 * the blank image is used.
	 */
	public String getKPIImage(String status, String trend)
	{
	    if (status.equals("") || trend.equals(""))
	        return "kpi_blank.gif";
	    else
	        return "kpi_" + status + "_" + trend + ".gif";
	}
	
	public String percentKPIMark()
	{
	    return "<font class=\"percent\"> (%)</font>";
	}
	
	/**
	 * The argument must be a Double or the cast throws ClassCastException. Grouping size 0 turns
	 * off thousands grouping, at most two decimals are kept, and the session locale picks the
	 * decimal separator, so 1234.5 under a German locale becomes "1234,5".
	 */
	public String formatNumber(Object objNumber)
	{
	    Locale userLocale = getWebClientSession().getLocale();
	    Double dNumber = (Double)objNumber;
	    DecimalFormat nf = new DecimalFormat();
	    nf.setGroupingSize(0);
	    nf.setMaximumFractionDigits(2);
	    DecimalFormatSymbols dfs = new DecimalFormatSymbols(userLocale);
	    nf.setDecimalFormatSymbols(dfs);
	    char separator = dfs.getDecimalSeparator();
	    String sNumber = nf.format(dNumber);
	    // strip off the separator if the decimals are "0"
	    if (sNumber.indexOf(separator) != -1)
	    {
	        // A lone zero after the separator is cut together with the separator, so "5,0" becomes
	        // "5".
	        if (sNumber.endsWith(separator + "0"))
	        {
	            sNumber = sNumber.substring(0, sNumber.indexOf(separator));
	        }
	        else if (sNumber.endsWith("0"))
	        {
	            sNumber = sNumber.substring(0, sNumber.indexOf("0"));
	        }
	    }

	    return sNumber;
	}
	
	public String[] getLabels(String group, String[] keys)
	{
		return getWebClientSession().getMessages(group, keys);
	}

	public StartCenterAppBean getAppBean()
	{
		AppInstance curApp = getWebClientSession().getCurrentApp();
	    // The cast through Object turns the generic app bean into the Start Center bean; it throws
	    // ClassCastException when the current app holds another bean type.
	    return (StartCenterAppBean)(Object)curApp.getAppBean();	    
	}
		
	/**
	 * Runs twice per deletion: with no answer yet (negative return) it shows the "deleteportlet"
	 * confirmation; when the event returns with answer 8 it deletes the layout row, records the
	 * layout id on the pane and removes this control from the pane's children. Any other answer
	 * changes nothing.
	 */
	public int deleteportlet()
	{
	    WebClientEvent currentEvent = getWebClientSession().getCurrentEvent();
	    int msgRet = currentEvent.getMessageReturn();
	    
	    if (msgRet < 0)
	    {
	        getWebClientSession().showMessageBox(currentEvent, new MXApplicationException("startcntr", "deleteportlet"));
	        return PortletDataInstance.KPILINKED;
	    }
	    else if (msgRet == 8)
	    {
	        getStartCenter().deletePortlet(Long.parseLong(getProperty("layoutid")));
	        getStartCenterPane().setPortletDeleted(getProperty("layoutid"));
	        getStartCenterPane().removePortletInstance(this);	// remove entry from java control list		    
	    }
	    return PortletDataInstance.REPORTLINKED; 
	}

	public void editportlet()
	{
	    // Example: portletid "kpi" and layoutid "12" give "?event=loadapp&value=KPI&uniqueid=12",
	    // so the app named by the upper-cased portlet id is loaded.
	    String queryString = "?event=loadapp&value=" + getProperty("portletid").toUpperCase() + "&uniqueid=" + getProperty("layoutid");
		getWebClientSession().gotoApplink(queryString);	    
	}
		
	private StartCenter getStartCenter()
	{
	    // portlet -> pane -> portlets container -> start center
	    return (StartCenter) (getParentInstance().getParentInstance().getParentInstance());
	}
    
	public StartCenterPane getStartCenterPane()
	{
	    // return the pane that the portlet belongs to
	    return (StartCenterPane) getParentInstance();
	}
	
	/**
	 * The new state goes into the property first so the next render reads it, then the layout row
	 * keyed by layoutid is saved through StartCenter; the event value is set to the layout id.
	 */
	public void toggleportlet() // event toggleportlet
	{
	    maximised = !maximised;
	    setProperty("minormax", Boolean.toString(maximised));
	    WebClientEvent currentEvent = getWebClientSession().getCurrentEvent();
	    currentEvent.setValue(getProperty("layoutid"));
	    getStartCenter().setPortletState(Long.parseLong(getProperty("layoutid")), maximised);
	    setPortletStateChanged(true);
	    setChangedFlag();
	}
	
	public void togglefilter()
	{
	    filterOpen = !filterOpen;
	    filterToggled = true;
	    setChangedFlag();
	}

	public void filter()
	{
	    setChangedFlag();
	}
	
	/**
	 * Goes back to the first page and drops any sort before the next render.
	 */
	public void refreshdata() // event refreshdata 
	{
	    setProperty("start", "0");
	    setProperty("sorttype", "");
	    setProperty("sortattribute", "");
	    setChangedFlag();
	}
	
	/**
	 * Each click on one column cycles none, asc, desc, none, and the last step also clears the
	 * attribute; a click on another column restarts at asc. Example: "status" sorted "asc" and
	 * clicked again gives "desc", while a click on "priority" gives "asc" on "priority".
	 */
	public int sort() // event sort 
	{
	    String currentSort = getProperty("sorttype");
	    String attribute = getWebClientSession().getCurrentEvent().getValueString();
	    
	    if (!attribute.equals(getProperty("sortattribute")))
	    {
	        currentSort = "";	// reset the sort if this is a new column click
	    }
	    
	    if (currentSort.equals(""))
	    {
	        currentSort = "asc";
	    }
	    else if (currentSort.equals("asc"))
	    {
	        currentSort = "desc";
	    }
	    else if (currentSort.equals("desc"))
	    {
	        currentSort = "";
	        attribute = "";
	    }
	    
	    setProperty("sorttype", currentSort);
	    setProperty("sortattribute", attribute);
	    setChangedFlag();
	    
		return PortletDataInstance.REPORTLINKED; 
	}

	/**
	 * Moves the first shown row by one page: with start 10 and rowstodisplay 10, "next" gives 20
	 * and "previous" gives 0, and any other value keeps 10. Both properties must parse as ints or
	 * NumberFormatException is thrown.
	 */
	public void scroll() // event scroll 
	{
	    String scrollType = getWebClientSession().getCurrentEvent().getValueString();
	    int start = Integer.parseInt(getProperty("start"));
	    int rowsToDisplay = Integer.parseInt(getProperty("rowstodisplay"));
	    
	    if (scrollType.equals("next"))
	    {
	        start = start + rowsToDisplay;
	    }
	    else if (scrollType.equals("previous"))
	    {
	        start = start - rowsToDisplay;
	    }
	    
	    setProperty("start", Integer.toString(start));
	    setChangedFlag();
	}

    public String isMaximised()
    {
        return Boolean.toString(maximised);
    }
    
    public String isFilterOpen()
    {
        return Boolean.toString(filterOpen);
    }

    public boolean isFilterToggled()
    {
        return filterToggled;
    }
    
    public void setFilterToggled(boolean flag)
    {
        filterToggled = flag;
    }
    
    public boolean isFiltered()
    {
        return filtered;
    }
    
    public void setFiltered(boolean newFlag)
    {
        filtered = newFlag;
    }
    
    public boolean isPortletStateChanged()
    {
    	return portletStateChanged;
    }
    
    public void setPortletStateChanged(boolean newPortletState)
    {
    	portletStateChanged = newPortletState;
    }

	// opens the record with the given unique id in the given application
	public int openrecord(String gotoApp, String uniqueId ) // event openrecord 
	{
		// uniqueId must parse as a long; it travels in the queued changeapp event from the current
		// app to gotoApp.
		getWebClientSession().queueEvent(new WebClientEvent("changeapp", getWebClientSession().getCurrentAppId(), gotoApp, null, null, 
											Long.parseLong(uniqueId), getWebClientSession()));
	    return PortletDataInstance.REPORTLINKED; 
	}
	
	/**
	 * Adds to the flag per entry: a non-empty reportnum sets the report state and a non-empty
	 * linkto the KPI state, and once both have been seen the flag becomes REPORTKPILINKED and the
	 * loop stops. Example: {reportnum "R1"} then {linkto "wo"} give 1, then 3. Each entry needs
	 * both keys, since toString on a missing value throws.
	 */
	public void setHasLinkedReportsOrKPIs(Vector kpis)
	{
	    int len = kpis.size();
	    
	    for (int i=0;i < len;i++) 
	    {
	        Hashtable kpi = (Hashtable) kpis.elementAt(i);
	        String reportnum = kpi.get("reportnum").toString();
	        String linkto = kpi.get("linkto").toString();
	        
	        if (reportnum != null && !reportnum.equals(""))
	        {
	            if (reportkpilinkflag == PortletDataInstance.KPILINKED)
	            {
	                reportkpilinkflag = PortletDataInstance.REPORTKPILINKED;
	                break;
	            }
	            else
	                reportkpilinkflag = PortletDataInstance.REPORTLINKED;
	        }
	        if (linkto != null && !linkto.equals(""))
	        {
	            if (reportkpilinkflag == PortletDataInstance.REPORTLINKED)
	            {
	                reportkpilinkflag = PortletDataInstance.REPORTKPILINKED;
	                break;
	            }
	            else
	                reportkpilinkflag = PortletDataInstance.KPILINKED;
	        }
	    }
	}

	/**
	 * True for REPORTLINKED or REPORTKPILINKED.
	 */
	public boolean isLinkedToReport()
	{
	    if ((reportkpilinkflag != PortletDataInstance.REPORTLINKED) && (reportkpilinkflag != PortletDataInstance.REPORTKPILINKED))
	        return false;
	    else
	        return true;
	}

	/**
	 * True for KPILINKED or REPORTKPILINKED.
	 */
	public boolean isLinkedToKPI()
	{
	    if ((reportkpilinkflag != PortletDataInstance.KPILINKED) && (reportkpilinkflag != PortletDataInstance.REPORTKPILINKED))
	        return false;
	    else
	        return true;
	}

	public int openreport() throws MXException, RemoteException // event openreport
	{
	    String reportNumber = getWebClientSession().getCurrentEvent().getValueString();
	    // The event value is the report number, so report 42 opens dialog "reportd42".
	    String reportDialogName = "reportd" + reportNumber;
	    ControlInstance lookup = getWebClientSession().findDialog(reportDialogName);
	    
	    // When no dialog of that name exists, a "repappnoxml" message naming it is shown instead.
	    if (lookup == null)
	    {
	        String[] reportParams = {reportDialogName};
	        getWebClientSession().showMessageBox(getWebClientSession().getCurrentEvent(), "reports", "repappnoxml", reportParams);
	        return PortletDataInstance.REPORTLINKED;
	    }
	  
	    getWebClientSession().loadDialog(reportDialogName);
	    return PortletDataInstance.REPORTLINKED;
	}
}
