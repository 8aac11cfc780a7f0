/*
 * Builds the Start Center options bar as hyperlink children, choosing the links from the current
 * app bean's rights and template state. Each link fires its event at the parent StartCenter, found
 * by its id, with the current start center id as the event value, so the parent must be a
 * StartCenter.
 */
package psdi.webclient.controls;

import java.util.ArrayList;

import psdi.webclient.beans.startcntr.StartCenterAppBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;

/**
 * A container for several options and configuration hyperlinks.
 */
public class StartCenterOptions extends ControlInstance
{
    /**
     * Set by StartCenter after creation; createOptions uses a local list fetched from the app
     * bean, not this field.
     */
    private ArrayList startCenters = null;
    
    public void initialize()
	{
	   super.initialize();
	   createOptions();
	}

	public String getCurrentStartCenterId()
	{
	    return getAppBean().getCurrentStartCenterUId();
	}	

	private void createOptions()
	{
	    ArrayList startCenters = getAppBean().getStartCenters();
	    
		// Content and display-settings links need a current start center (non-empty id) and
		// configure rights; display settings are left out while a template is being edited.
		if (!getCurrentStartCenterId().equals("") && getAppBean().canConfigureSC())
		{
			createOption("_cs", "changecontentlbl", "changelayout", "btn_changecontent.gif", getCurrentStartCenterId());
			
			if (!getAppBean().isTemplate())
			{
				createOption("_ds", "displaystngslbl", "displaysettings", "btn_displaysettings.gif", getCurrentStartCenterId());	
			}
		}

	    // Admins get save, delete and cancel while on a template, or create and modify template
	    // when not on one and isEditingTemplates is false for the list.
	    if (getAppBean().isSCAdmin())
	    {
	    	if (getAppBean().isTemplate())
	    	{	    		
				createOption("_st", "savetemplatelbl", "savetemplate", "btn_savetemplate.gif", getCurrentStartCenterId());
				createOption("_dt", "deltemplatelbl", "deletetemplate", "btn_deletetemplate.gif", getCurrentStartCenterId());	
				createOption("_cc", "cancelchangeslbl", "cancelchanges", "btn_cancelchanges.gif", getCurrentStartCenterId());	
	    	}
	    	else
	    	{
	    		if (!getAppBean().isEditingTemplates(startCenters))
	    		{
					createOption("_ct", "createtemplatelbl", "createtemplate", "btn_createtemplate.gif", getCurrentStartCenterId());	

			    	createOption("_mt", "modifytemplatelbl", "modifytemplate", "btn_modifytemplate.gif", getCurrentStartCenterId());
	    		}
	    	}
	    }

		// The update link appears only outside a template and with update rights.
		if (!getAppBean().isTemplate() && getAppBean().canUpdateSC())
		{
			createOption("_us", "updatesclbl", "updatestartcenter", "btn_updatestartcenter.gif", getCurrentStartCenterId());	
		}
	}

	public StartCenterAppBean getAppBean()
	{
		AppInstance curApp = getWebClientSession().getCurrentApp();
	    return (StartCenterAppBean)(Object)curApp.getAppBean();	    
	}
		
	private void createOption(String IDsuffix, String msgKey, String mxEvent, String image, String eventValue)
	{
	    String msg = getWebClientSession().getMessage("startcntr", msgKey);
	    // The id is this control's id plus the suffix, such as "_cs", so each option gets its own
	    // id; the label text comes from the "startcntr" message group.
	    ControlInstance option = getPage().createRuntimeControlInstance(getId() + IDsuffix, "hyperlink", this);
	    option.setProperty("mxevent", mxEvent);
	    option.setProperty("label", msg);
	    option.setProperty("image", image);
	    option.setProperty("classname", "sco");
	    option.setProperty("eventvalue", eventValue);
	    // The cast throws ClassCastException if the parent is not a StartCenter.
	    option.setProperty("targetid", ((StartCenter)getParentInstance()).getId());
	}
	
	public void setStartCenters(ArrayList sc)
	{
	    startCenters = sc;
	}
}
