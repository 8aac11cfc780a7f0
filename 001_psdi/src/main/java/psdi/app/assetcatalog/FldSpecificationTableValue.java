/*
 * Handles a specification's table value, which must be a row of a table domain defined by its
 * classification attribute. getLookupName, getAppLink and validate fetch that domain object
 * through the ClassSpec and cache it on the SpecificationMbo. getList only reads this cache and
 * returns null until one of them has filled it. validate points the base domain check at the
 * domain's object, filtered on the column named by tableattribute. action marks the value as
 * changed, refreshes the description and keeps the measure unit in step.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldSpecificationTableValue extends MAXTableDomain
{

    public FldSpecificationTableValue(psdi.mbo.MboValue mbv)
        throws MXException
    {
        super(mbv);
    }

    public void action()
    throws MXException, RemoteException
	{
    	SpecificationMbo theMbo = (SpecificationMbo)getMboValue().getMbo();
    	theMbo.setCopyValueChanged(true);

        // Returning here also skips the measure unit sync below, so the unit is only adjusted when
        // a description can be generated.
        if(theMbo.canGenerateDesc() == null){
        	//  no description can be generated here so return
        	return;
        }

        theMbo.notifyDescChange();
        
        //If table value is null then assetspec characteristic mesure unit should be set null
        if(getMboValue().isNull() && !getMboValue("measureunitid").isNull())
        {
        	getMboValue("measureunitid").setValueNull(MboValue.NOACCESSCHECK);
        }
        else if(!getMboValue().isNull() && getMboValue("measureunitid").isNull()){
        	//copy default mesure unit from table to AssetSpecification
        	String muID = theMbo.getMeasureUnitId();
        	if(muID != null && muID != ""){
        		getMboValue("measureunitid").setValue(muID, MboValue.NOACCESSCHECK);
        	}
        }
	}

 	public MboSetRemote getList()
        throws MXException, RemoteException
    {
		SpecificationMbo theMbo = (SpecificationMbo)getMboValue().getMbo();
		MboRemote maxTable = theMbo.getMaxTableDomainObject();
		if ( maxTable != null ) {
		    String objectName = maxTable.getString( "objectname" );
		    MboSetRemote listSet = null;
		    // A null LISTWHERECLAUSE uses "1=1", which lists every row of the domain object. reset
		    // makes the named set load its rows again on the next access.
		    if(maxTable.isNull("LISTWHERECLAUSE"))
		        listSet = theMbo.getMboSet( "$_getMboSet" + objectName, objectName, "1=1");
		    else
	            listSet = theMbo.getMboSet( "$_getMboSet" + objectName, objectName, maxTable.getString("LISTWHERECLAUSE"));
		    listSet.reset();
		    return listSet;
		}
		else
		    return null;
    }

    public String getLookupName()
        throws MXException, RemoteException
    {
        MboRemote maxTable = null;
        SpecificationMbo theMbo = (SpecificationMbo)getMboValue().getMbo();
        String domainid = theMbo.getDomainId();
        if ( domainid == null || domainid.equals("") )
            return null;

         ClassSpec classSpec = (ClassSpec)theMbo.getClassSpecRecord();
         if ( classSpec == null )
             return null;
         maxTable = classSpec.getTableDomainObject();
         theMbo.setMaxTableDomainObject(maxTable);

        if ( maxTable != null ) {
            String objectname = maxTable.getString("objectname");
            // The empty where clause leaves the lookup unfiltered. The key map copies the
            // ClassSpec's tableattribute column of the picked row into tablevalue.
            setRelationship(objectname, "");
            String target[] = {"tablevalue"};
            String source[] = {classSpec.getString("tableattribute")};
            setLookupKeyMapInOrder( target, source );
            // The ClassSpec's own lookupname takes precedence over the domain object's name, and
            // both are lowercased.
            if ( !classSpec.isNull( "lookupname" ) )
                return classSpec.getString("lookupname").toLowerCase();
            else
                return maxTable.getString("objectname").toLowerCase();
        }
        else
            return null;

    }

    public String[] getAppLink()
        throws MXException, RemoteException
    {
        MboRemote maxTable = null;
        SpecificationMbo theMbo = (SpecificationMbo)getMboValue().getMbo();
        String domainid = theMbo.getDomainId();
        if ( domainid == null || domainid.equals("") )
            return null;

         ClassSpec classSpec = (ClassSpec)theMbo.getClassSpecRecord();
         if ( classSpec == null )
             return null;
         maxTable = classSpec.getTableDomainObject();
         theMbo.setMaxTableDomainObject(maxTable);
        
        if ( maxTable != null ) {
            // This reads the MAXAPPS rows whose maintbname matches the domain object. Three rows
            // give three app names in set order, one row gives a one-element array, and no rows
            // give null.
            MboSetRemote maxAppSet = maxTable.getMboSet( "$MAXAPPP_" + maxTable.getString("objectname"), "MAXAPPS", "maintbname=:objectname");
            MboRemote maxApp = maxAppSet.getMbo(0);
            if ( maxApp == null )
                return null;
            int count = maxAppSet.count();
            if ( count > 1){
                String[] apps =  new String[count];
                for(int i = 0; i<count; i++){
                    maxApp = maxAppSet.getMbo(i);
                    apps[i] = maxApp.getString("app");
                }
                return apps;
            }
            else{
                String[] apps =  new String[1];
                apps[0] = maxApp.getString("app");
                return apps;
            }
        }
        else
            return null;

    }

    public void validate()
        throws MXException, RemoteException
    {
        // An empty value is not checked against the domain.
        if ( getMboValue().isNull() )
            return;
        SpecificationMbo theMbo = (SpecificationMbo)getMboValue().getMbo();
        String domainid = theMbo.getDomainId();
        if ( domainid == null || domainid.equals("") )
            return;

        MboRemote maxTable = theMbo.getMaxTableDomainObject();
        // The table domain is looked up only while none is cached; relationship and key map
        // are set on every call so the check filters on the entered value.
        ClassSpec classSpec = (ClassSpec)theMbo.getClassSpecRecord();
        if(maxTable == null){

            if ( classSpec == null )
                return;
            maxTable = classSpec.getTableDomainObject();
            theMbo.setMaxTableDomainObject(maxTable);
            if(maxTable == null )
            	return;
        }
        // When a domain object was cached but no ClassSpec is found, the relationship is not
        // reset, so the base check runs with whatever was set before.
        if ( classSpec != null ) {
            String objectname = maxTable.getString("objectname");
            String tableAttr = classSpec.getString("tableattribute");
            // For a tableattribute of ITEMNUM the relationship becomes "ITEMNUM=:tablevalue", so
            // the base check looks for a row whose column equals the entered value.
            setRelationship(objectname, tableAttr +"=:tablevalue");
            String target[] = {"tablevalue"};
            String source[] = {classSpec.getString("tableattribute")};
            setLookupKeyMapInOrder( target, source );
        }
        super.validate();
    }
}
