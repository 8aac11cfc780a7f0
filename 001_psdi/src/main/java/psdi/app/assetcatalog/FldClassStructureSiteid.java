/*
 * Checks and defaults the site of a classification record. When the site is cleared, only a record
 * reached through a parent's CHILDREN relation is passed to canChangeOrgSite. When the site is
 * set, the site list is narrowed to the record's organization and the base site check runs. Save
 * authority is then checked when the set has no application name, and finally the dependent
 * records are checked. action fills an empty organization from the first record of the field's
 * set, and getList applies the same organization filter.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.app.site.FldSiteID;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class FldClassStructureSiteid extends FldSiteID
{

    public FldClassStructureSiteid(psdi.mbo.MboValue mbv)
        throws MXException
    {
        super(mbv);
    }

    public void validate() throws MXException, RemoteException {
        MboValue mbv = getMboValue();
    	ClassStructure classStruct = (ClassStructure)mbv.getMbo();
    	if(getMboValue().isNull()) 
    	{
            MboRemote owner = classStruct.getOwner();
            if(owner != null)
    		{
    			if(owner instanceof ClassStructure) 
    			{
    				String relation = classStruct.getThisMboSet().getRelationName();
    				if(relation.equalsIgnoreCase("CHILDREN"))
    					classStruct.canChangeOrgSite(mbv);
    			}
    		}
    	} 
    	else
    	{        		
    		
    		// The criteria must be set before super.validate() so the base check accepts only
    		// sites of the chosen organization; the empty string clears a filter left by an
    		// earlier call.
    		if(!getMboValue("orgid").isNull())
    		{
    			setListCriteria("orgid=:orgid");
    		}
    		else
    		{
    			setListCriteria("");
    		}
    		
    		 super.validate();
    		 
	         MboRemote remoteMbo = getMboValue().getMbo();
	         
	         String appName = remoteMbo.getThisMboSet().getApp();
	         // A null application name falls back to the application of a ClassStructure owner,
	         // while an empty name is kept and skips the authority check.
	         if(appName == null || appName.trim().length() <= 0)
	         {
	        	 String siteOrg = getMboValue().getString();
	             String siteObject = getMboSet().getName().toUpperCase();
	             // A set named SITE and a value A1 give the error argument "SITE:A1".
	             String siteOrgError = siteObject + ":" + siteOrg;
	             
	             if(appName == null)
	             {
	                 MboRemote owner = remoteMbo.getOwner();
	                 if(owner != null)
	                 	if(owner instanceof ClassStructure)
	                 		appName = owner.getThisMboSet().getApp();
	             }
	             
		             if(appName != null && !remoteMbo.getThisMboSet().getProfile().
		                 getNonStandardAppOptionAuth(appName, "SAVE", null, siteOrg))
	                 {
		                 Object p[] = {
		                     siteOrgError
		                 };
		                 throw new MXApplicationException("access", "objectreadonly", p);
	                 }
	         }
    		
    		MboRemote owner = classStruct.getOwner();
    		// A top-level record checks both its CLASSSPEC and its CHILDREN relations, while a
    		// child only checks itself, and only when it was reached through CHILDREN.
    		if(owner == null)
    		{
    			classStruct.canChangeOrgSite("CLASSSPEC",mbv);
    			classStruct.canChangeOrgSite("CHILDREN",mbv);
    		}
    		else
    		{
    			if(owner instanceof ClassStructure) 
    			{
    				String relation = classStruct.getThisMboSet().getRelationName();
    				if(relation.equalsIgnoreCase("CHILDREN"))
    					classStruct.canChangeOrgSite(mbv);
    			}
    		}
    	}
    }
    
    public void action() throws MXException, RemoteException {
    	// The organization is filled only when a site is present and no organization is set yet,
    	// so an organization the user chose is never overwritten.
    	if(!getMboValue().isNull() && getMboValue("orgid").isNull())
		{
			MboRemote site = (MboRemote)getMboSet().getMbo(0);
			if(site != null)
			{
				getMboValue("orgid").setValue(site.getString("orgid"),2L);
			}
		}
    	else
    	{
    		return;
    	}
    }
    
    public MboSetRemote getList()
            throws MXException, RemoteException
        {
        	String addWhere = "";
        	
        	// With no organization the criteria become empty, so every site is listed.
        	if(!getMboValue("orgid").isNull()){
                addWhere = addWhere + " orgid = :orgid";
             }

        	setListCriteria(addWhere);
            return super.getList();
        }
}
