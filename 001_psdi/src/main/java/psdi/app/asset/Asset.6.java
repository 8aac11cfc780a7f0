package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;
import psdi.app.common.AncMbo;
import psdi.app.measurement.MeasurePointRemote;
import psdi.app.meter.MeterRemote;
import psdi.app.pm.PM;
import psdi.app.site.SiteServiceRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote,
        AncMbo {
    public boolean newAssetForAssetMove = false;
    public boolean createNewAssetNum = false;
    public Vector assetsMovedDirectly = null;

    public boolean rollStatusToChildren = false;
    private MboRemote owner = null;

        /**
     * Rolls the status change down to all child assets.
     */
    protected void rollStatusToAllChildren( String status, boolean removeFromActiveRoutes,
        boolean removeFromActiveSP, boolean changePMStatus, Hashtable changedStatusPMs) throws MXException, RemoteException
    {
        MboSetRemote assetChildren = getChildren();
        if (!assetChildren.isEmpty())
        {
            Asset asset = null;
            for (int i=0; (asset = (Asset)(assetChildren.getMbo(i)))!=null; i++)
            {
                asset.rollStatusToChildren = true;
                asset.owner = owner;
                asset.changeStatus(status, true,
                                    removeFromActiveRoutes, removeFromActiveSP, changePMStatus, changedStatusPMs);
                asset.rollStatusToChildren = false;
            }
        }
    }

    /**
     * Removes the reference of an asset from active routes.
     */
    protected void removeReferenceFromActiveRoutes() throws MXException, RemoteException {
        MboSetRemote routes = getMboSet("ROUTE_STOP");
        if (!routes.isEmpty()) {
            routes.deleteAll();
        }
    }

    /**
     * Removes the reference of an asset from active SafetyPlans.
     */
    protected void removeReferenceFromActiveSP() throws MXException, RemoteException {
        MboSetRemote mr = getMboSet("SAFETYLEXICON");
        if (!mr.isEmpty())
        {
            mr.deleteAll();
        }

        mr = getMboSet("SPRELATEDASSETRELASSET");
        if (!mr.isEmpty())
        {
            mr.deleteAll();
        }

        mr = getMboSet("SPWORKASSET");
        if (!mr.isEmpty())
        {
            mr.deleteAll();
        }

    }

    /**
     * Changes every PM of this asset that is not yet inactive to the INACTIVE status.
     */
    protected void changeStatusPMStatus(Hashtable changedStatusPMs) throws MXException, RemoteException {
        SqlFormat sqf = new SqlFormat(this, "assetnum=:assetnum and siteid=:siteid");
        MboSetRemote pmSet = getMboSet("$assetPMs", "PM", sqf.format());
        if (!pmSet.isEmpty()) {
            PM pm = null;
            String status = null;
            for (int i = 0; (pm = (PM) (pmSet.getMbo(i))) != null; i++) {
                String internalStatus = pm.getTranslator().toInternalString("PMSTATUS", pm.getString("status"));
                if ( ! internalStatus.equals("INACTIVE"))
                {
                    status = pm.getTranslator().toExternalDefaultValue("PMSTATUS", "INACTIVE", pm);
                    pm.changeStatus(status, true, changedStatusPMs);
                }
            }
        }
    }

    /**
     * Copies this asset into the new site, or updates the asset previously moved
     * there, and changes this asset's status to DECOMMISSIONED.
     */
    public Asset createAssetToBeMoved() throws MXException, RemoteException {
		boolean sameAssetMoved = false;
		Asset movedAsset = null;
		Asset newAsset = null;
		
        // A move to the same site is not a move; the caller gets null and no copy is made or
        // status changed.
        if (getString("siteid").equals(getString("newsite")))
            return null;

        SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
        String org = siteService.getOrgForSite(getString("newsite"), getUserInfo());
        
        String newItemSetId = siteService.getItemSetIdForOrg(getUserInfo(), org);
        String itemSetId = siteService.getItemSetIdForOrg(getUserInfo(), getString("orgid"));
        
        // A non-empty MOVEDASSET set means this asset was moved to the new site before, so that
        // record is updated instead of a second copy being created.
        AssetSetRemote movedAssetSet = (AssetSetRemote) getMboSet("MOVEDASSET");
		
		if(!movedAssetSet.isEmpty())
		{
			movedAsset = (Asset) movedAssetSet.getMbo(0);
			sameAssetMoved = true;
		}
		else
		{
			// The copy starts with costs and downtime at zero, so totals built up at the old site
			// are not carried into the new one.
			newAsset = (Asset) copy();
			
            newAsset.setValue("budgetcost" , 0, 11L); 
            newAsset.setValue("totalcost" , 0, 11L); 
            newAsset.setValue("ytdcost" , 0, 11L); 
            newAsset.setValue("totdowntime" , 0, 11L); 
            // Inventory cost and the rotating suspense account carry over only within one
            // organization; otherwise they and the GL account are cleared, since the accounts
            // belong to the old organization.
            if (org.equals(getString("orgid")))
            {
                newAsset.setValue("invcost" , getString("invcost"), 11L);
                newAsset.setValue("ROTSUSPACCT", getString("ROTSUSPACCT"), 11L);
            }
            else
            {
                newAsset.setValue("invcost" , 0, 11L);
                newAsset.setValueNull("GLACCOUNT", 11L); 
                newAsset.setValueNull("ROTSUSPACCT", 11L); 
            }
            newAsset.setValue("warrantyexpdate", getString("warrantyexpdate"), 11L);
            newAsset.setValue("children", getString("children"), 11L);
            newAsset.setValue("externalrefid", getString("externalrefid"), 11L);
            // The move date becomes the install date; with no move date, the server's current date
            // is used.
            if(! isNull("MoveDate"))
            	newAsset.setValue("installdate", getString("MoveDate"), 11L);
            else
            	newAsset.setValue("installdate", ((AppService) getMboServer()).getMXServer().getDate(), 11L);
            newAsset.setValue("isrunning", getString("isrunning"), 11L);
            newAsset.setValue("ownersysid", getString("ownersysid"), 11L);
            newAsset.setValue("parent", getString("parent"), 11L);
            newAsset.setValue("purchaseprice" , getString("purchaseprice"), 11L); 
            newAsset.setValue("replacecost" , getString("replacecost"), 11L); 
            newAsset.setValue("serialnum", getString("serialnum"), 11L);
            newAsset.setValue("sourcesysid", getString("sourcesysid"), 11L);
            newAsset.setValue("purchaseprice", getString("purchaseprice"), 11L);
            // Set before the location, bin and asset id are assigned, so the new asset's own field
            // logic can tell that it was created by a move.
            newAsset.newAssetForAssetMove = true;
            newAsset.setValue("location", getString("location"), 11L);
            newAsset.setValue("binnum", getString("binnum"), 11L);
            newAsset.setValue("assetid", getString("assetid"), 11L);
			newAsset.setValue("moved", false, 11L);
			// Both records get their moved flag: the copy is the live asset, the source is marked
			// as moved away.
			setValue("moved", true, 11L);
		}		

		// Compared as internal values, so the DECOMMISSIONED change further down happens only when
		// the asset is not already in that status, whatever synonym is shown.
		String currentStatus = getTranslator().toInternalString("LOCASSETSTATUS", getString("status"));
		String status = getTranslator().toExternalDefaultValue("LOCASSETSTATUS", "DECOMMISSIONED", this);
		if (sameAssetMoved)
		{
			MboSetRemote assetChildren = movedAsset.getChildren();
			// The flag is reset here and copied from the source later, so it matches the source's
			// child list once the parent links below are cleaned up.
			movedAsset.setValue("children", false, 2L);

			//Check if current existing children are there in moved asset children list otherwise remove the parent relationship
			MboRemote childAsset = null;
			// Each child of the earlier moved asset keeps its parent only if a child with the same
			// assetid is still under this asset; otherwise the link is cleared. This is a nested
			// scan, so its cost grows with the product of the two child counts.
			for(int h=0; (childAsset = assetChildren.getMbo(h)) != null; h++)
			{
				// The current child set is fetched again for each moved child, so the inner search
				// always starts from the first row.
				MboSetRemote currentAssetChildren = getChildren();

				//Get Child for the current Asset
				MboRemote curChildAsset = null;
				boolean found = false;
				for(int j=0;(curChildAsset = currentAssetChildren.getMbo(j)) != null && !found; j++)
				{
					if(curChildAsset.getString("assetid").equals(childAsset.getString("assetid")))
						found = true;
				}

				//If current child is not there in the new child for the asset, remove the parent relationship
				if(!found)
					childAsset.setValueNull("parent", 2L);
			}

			movedAsset.setValue("newsite", getString("newsite"), 11L);
			movedAsset.setValue("newlocation", getString("newlocation"), 11L);
			movedAsset.setValue("newparent", getString("newparent"), 11L);
			movedAsset.setValue("newstatus", getString("newstatus"), 11L);
			movedAsset.setValue("wonum", getString("wonum"), 11L);
			movedAsset.setValue("taskid", getString("taskid"), 11L);
			movedAsset.setValue("refwo", getString("refwo"), 11L);
			// The status is copied through changeStatus and not with setValue, so the usual status
			// side effects also run on the moved asset.
			if(!movedAsset.getString("status").equals(getString("status")))
			{
				movedAsset.changeStatus( getString("status"), false, true, true, true);
			}
            movedAsset.setValue("isrunning", getString("isrunning"), 11L);
			movedAsset.setValue("itemnum", getString("itemnum"), 11L);
			movedAsset.setValue("itemsetid", getString("itemsetid"), 11L);
			movedAsset.setValue("description", getString("description"), 11L);
			movedAsset.setValue("description_longdescription", getString("description_longdescription"), 11L);
			movedAsset.setValue("priority", getString("priority"), 11L);
			movedAsset.setValue("children", getString("children"), 11L);
			movedAsset.setValue("autowogen", getString("autowogen"), 11L);
			movedAsset.setValue("conditioncode", getString("conditioncode"), 11L);
			movedAsset.setValue("groupname", getString("groupname"), 11L);
			movedAsset.setValue("assettype", getString("assettype"), 11L);
			movedAsset.setValue("usage", getString("usage"), 11L);
			movedAsset.setValue("mainthierchy", getString("mainthierchy"), 11L);

			// Changing the classification comes first so that the specs copied next belong to the
			// new class; in both branches the specs are copied.
			if(!(movedAsset.getString("classstructureid").equals(getString("classstructureid"))))
			{
				movedAsset.setValue("classstructureid", getString("classstructureid"), 2L);
                copyAssetSpec(movedAsset);
			}
			else
				copyAssetSpec(movedAsset);
            
            // The moved asset's user-customer rows are removed and rebuilt from the source, so it
            // ends up with the same set and no leftovers.
            movedAsset.getMboSet("ASSETUSERCUST").deleteAll(2L);
            
            MboSetRemote assetUserCustSet = getMboSet("ASSETUSERCUST");
            if(! assetUserCustSet.isEmpty())
            {
                // The 1>2 filter gives an empty set that only receives the new rows; close() keeps
                // existing rows from being loaded into it.
                MboSetRemote newAssetUserCustSet = movedAsset.getMboSet("$NewAssetUserCust", "ASSETUSERCUST", "1>2");
                newAssetUserCustSet.close();
				assetUserCustSet.copy(newAssetUserCustSet);
				setValuesForMboSet(newAssetUserCustSet);
            } 

			copyMovedMeters(movedAsset);
            copyMovedSpareParts(movedAsset);
			copyMovedPMs(movedAsset);
            
            // Measure points are merged into the earlier moved asset rather than all copied, so
            // those it already has are not duplicated.
            MboSetRemote measurePointSet = getMboSet("MEASUREPOINT_ALL");
            if (!measurePointSet.isEmpty()) {
                copyConditionMonitoringBack(measurePointSet, movedAsset);
            }
            
            movedAsset.setValue("moved", false, 11L);
			setValue("moved", true, 11L);

			// The source is decommissioned only after everything has been copied from it, because
			// its status change can remove routes, safety plan links and PMs that the copy reads.
			if (!currentStatus.equals(status)) {
				changeStatus( status, false, true, true, true);
			}
            
            // When this asset is moved directly and still has a parent, the link to that parent is
            // cleared. The key is the assetnum followed by the siteid.
            if (assetsMovedDirectly != null){
                if (assetsMovedDirectly.contains(getString("assetnum") + getString("siteid")) && (!isNull("parent"))){
                    setValueNull("parent", 2L);
                }
            }
			return movedAsset;
		}
		else
		{
	        String newAssetAssetNum =  getString("assetnum");
	        
	        // A different newassetnum gives the copy a new number; otherwise it keeps the source
	        // number, which is allowed because the site is different.
	        if((!isNull("newassetnum")) && (!(getString("assetnum")).equals(getString("newassetnum"))))        
	           newAssetAssetNum  =  getString("newassetnum");
	        
	        newAsset.setValue("assetnum", newAssetAssetNum, 11L);
	        
	        MboSetRemote assetSpecSet = getMboSet("ASSETSPECCLASS");
	        // Specs are copied only if validateCopySpecAcrossOrgSite allows it for the target
	        // site.
	        if(! assetSpecSet.isEmpty() && validateCopySpecAcrossOrgSite(getString("newsite")))
	         {
	             MboSetRemote newAssetSpecSet = newAsset.getMboSet("$NewAssetSpec", "ASSETSPEC", "1>2");
	             newAssetSpecSet.close();
	             assetSpecSet.copy(newAssetSpecSet);
	             setValuesForMboSet(newAssetSpecSet);            
	         }
	        
            // Spare parts refer to items, so they are copied only when both organizations use the
            // same item set.
            if (itemSetId.equals(newItemSetId))
            {
    	        MboSetRemote sparePartSet = getMboSet("SPAREPART");
    	        if(! sparePartSet.isEmpty())
    	         {
    	             MboSetRemote newSparePartSet = newAsset.getMboSet("$NewAssetSparePart", "SPAREPART", "1>2");
    	             newSparePartSet.close();
    	             sparePartSet.copy(newSparePartSet);
    	             setValuesForMboSet(newSparePartSet); 
    	         }
            }

	        MboSetRemote assetUserCustSet = getMboSet("ASSETUSERCUST");
	        if(! assetUserCustSet.isEmpty())
	         {
	             MboSetRemote newAssetUserCustSet = newAsset.getMboSet("$NewAssetUserCust", "ASSETUSERCUST", "1>2");
	             newAssetUserCustSet.close();
	             assetUserCustSet.copy(newAssetUserCustSet);
	             setValuesForMboSet(newAssetUserCustSet);
	         }
	
	        MboSetRemote assetMeterSet = getMboSet("ASSETMETER");
            // Stays null when the source has no meters; the measure point copy then links no meter
            // points.
            MboSetRemote newAssetMeterSet = null;
	        if(! assetMeterSet.isEmpty())
	         {
	             newAssetMeterSet = newAsset.getMboSet("$NewAssetMeter", "ASSETMETER", "1>2");
	             newAssetMeterSet.close();
	             assetMeterSet.copy(newAssetMeterSet);
	             setValuesForMboSet(newAssetMeterSet); 
	         } 
            
            MboSetRemote pmSet = getMboSet("PM");
            if (!pmSet.isEmpty()) {
                copyPMs(pmSet);
            }
            
            MboSetRemote measurePointSet = getMboSet("MEASUREPOINT_ALL");
            if (!measurePointSet.isEmpty()) {
                copyConditionMonitoring(measurePointSet, newAssetMeterSet);
            }

            if (!currentStatus.equals(status)) {
	            changeStatus( status, false, true, true, true);
	        }
            if (assetsMovedDirectly != null){
                if (assetsMovedDirectly.contains(getString("assetnum") + getString("siteid")) && (!isNull("parent"))){
                    setValueNull("parent", 2L);
                }
            }
	        return newAsset;
		 }
        
    }

    // Copies to the earlier moved asset only the measure points whose meter name it does not have
    // yet. If it has none, every point is copied.
    private void copyConditionMonitoringBack(MboSetRemote measurePointSet, Asset movedAsset) throws MXException, RemoteException {
        MboSetRemote assetMeterSet = movedAsset.getMboSet("ASSETMETER");
        MboSetRemote movedMeasurePointSet = movedAsset.getMboSet("MEASUREPOINT_ALL");
        if (movedMeasurePointSet.isEmpty()) {
            copyConditionMonitoring(measurePointSet, assetMeterSet);
            return;
        }
        
        int j = 0;
        MboRemote measurePoint = null, movedMeasurePoint = null;
        String newMeterName = null;
        boolean found = false;
        int count = measurePointSet.count();
        // The loop is also limited by the count taken before it starts, so rows added to the set
        // while copying are not visited.
        for (int i = 0; ((measurePoint = measurePointSet.getMbo(i)) != null) && (i < count); i++) {
            j=0;
            found = false;
            newMeterName = measurePoint.getString("metername");
            // Starts again from the first moved point for each source point and stops at the first
            // meter name that matches.
            for (; ((movedMeasurePoint = movedMeasurePointSet.getMbo(j)) != null) && !found; j++) {
                if (newMeterName.equals(movedMeasurePoint.getString("metername"))) {
                    found = true;
                }
            }
            if (!found) {
                copySingleMeasurePoint(measurePoint, assetMeterSet);
            }
        }
        
        
    }
    
    private void copyConditionMonitoring(MboSetRemote measurePointSet, MboSetRemote newAssetMeterSet) throws MXException, RemoteException {
        MboRemote measurePoint = null;
        int count = measurePointSet.count();
        for (int i = 0; ((measurePoint = measurePointSet.getMbo(i)) != null) && (i < count); i++) {
            copySingleMeasurePoint(measurePoint, newAssetMeterSet);
        }
    }
 
    // Decides whether a single measure point can be copied. A non-characteristic point is copied
    // when its PM limits point to PMs that exist, or, with no PM limits, when at least one job
    // plan limit is set and each job plan that is set exists. A characteristic point is copied
    // when its actions point to existing PMs or job plans, or when it has no actions.
    private void copySingleMeasurePoint(MboRemote measurePoint, MboSetRemote newAssetMeterSet) throws MXException, RemoteException {
        MboSetRemote meterSet = measurePoint.getMboSet("METER");
        if (!meterSet.isEmpty()) {
            MeterRemote meter = (MeterRemote)meterSet.getMbo(0);
            if (!meter.isCharacteristic())
            {
                if (measurePoint.isNull("LLPMNUM") && measurePoint.isNull("ULPMNUM"))
                {
                    if ((!measurePoint.isNull("LLJPNUM") || (!measurePoint.isNull("ULJPNUM"))))
                    {
                        if (isJobPlanSystemLevel(measurePoint))
                        {
                            copyMeasurePoint(measurePoint, newAssetMeterSet);
                        }
                    }
                }
                else if (isPMReferMasterPM(measurePoint))
                {
                    copyMeasurePoint(measurePoint, newAssetMeterSet);
                }
            }
            else    // Characteristic
            {
                MboSetRemote charPointActionSet = measurePoint.getMboSet("CHARPOINTACTION");
                if (!charPointActionSet.isEmpty())
                {
                    if (canCopyMeasurePoint(charPointActionSet))
                    {
                        MboRemote newMeasurePoint = copyMeasurePoint(measurePoint, newAssetMeterSet);
                        // Actions are copied only after the new measure point exists; their site
                        // and organization are changed but the asset number is not, because the
                        // new point carries it.
                        MboSetRemote newCharPointActionSet = newMeasurePoint.getMboSet("$$CHARPOINTACTION", "CHARPOINTACTION", "1>2");
                        newCharPointActionSet.close();
                        charPointActionSet.copy(newCharPointActionSet);
                        setSiteOrgForMboSet(newCharPointActionSet);
                    }
                }
                else
                {
                    copyMeasurePoint(measurePoint, newAssetMeterSet);
                }
            }
        }
    }
    
    
    // Copies the point to the new site and marks it as created by an asset move. If its deployed
    // meter has a match by name among the new asset meters, the first match gets the new point
    // number.
    private MboRemote copyMeasurePoint(MboRemote measurePoint, MboSetRemote newAssetMeterSet) throws MXException, RemoteException {
        MboRemote newMeasurePoint = measurePoint.copy();
        setValuesForMbo(newMeasurePoint);
        ((MeasurePointRemote)newMeasurePoint).setMoveAssetFlag(true);
        if (newAssetMeterSet != null) {
            MboRemote deployedMeter = ((MeasurePointRemote)measurePoint).getDeployedMeter();
            if (deployedMeter != null) {
                for(int j=0; j<newAssetMeterSet.count(); j++)
                {
                    if(newAssetMeterSet.getMbo(j).getString("metername").equals(deployedMeter.getString("metername")))
                    {
                        newAssetMeterSet.getMbo(j).setValue("pointnum", newMeasurePoint.getString("pointnum"), 11L);
                        return newMeasurePoint;
                    }
                }
            }
        }
        return newMeasurePoint;
    }

     // Returns false when any action points to a PM or job plan that its relationship does not
     // find. An action with neither PMNUM nor JPNUM does not block the copy, and an action with a
     // PMNUM is never checked by JPNUM.
     private boolean canCopyMeasurePoint(MboSetRemote charPointActionSet) throws MXException, RemoteException {
        MboRemote charPointAction = null;
        for (int i=0; (charPointAction = charPointActionSet.getMbo(i))!=null; i++)
        {
            if (!charPointAction.isNull("PMNUM"))
            {
                MboSetRemote pmSet = charPointAction.getMboSet("PM");
                if (pmSet.isEmpty())
                {
                    return false;
                }
            }
            
            else if (!charPointAction.isNull("JPNUM"))
            {
                MboSetRemote jonPlanSet = charPointAction.getMboSet("JOBPLAN");
                if (jonPlanSet.isEmpty())
                {
                    return false;
                }
            }
        }
        return true;
    }

    // Each limit PM that is set must be found through its relationship. Limits that are not set
    // pass.
    private boolean isPMReferMasterPM(MboRemote measurePoint) throws MXException, RemoteException {
        if (!measurePoint.isNull("LLPMNUM"))
        {
            MboSetRemote pmSet = measurePoint.getMboSet("MP_LLPM");
            if (pmSet.isEmpty())
            {
                return false;
            }
        }
        
        if (!measurePoint.isNull("ULPMNUM"))
        {
            MboSetRemote pmSet = measurePoint.getMboSet("MP_ULPM");
            if (pmSet.isEmpty())
            {
                return false;
            }
        }

        return true;
    }


    // Each limit job plan that is set must be found through its relationship. Limits that are not
    // set pass.
    private boolean isJobPlanSystemLevel(MboRemote measurePoint) throws MXException, RemoteException {
        if (!measurePoint.isNull("LLJPNUM"))
        {
            MboSetRemote jobPlanSet = measurePoint.getMboSet("MP_LLJP");
            if (jobPlanSet.isEmpty())
            {
                return false;
            }
        }

        if (!measurePoint.isNull("ULJPNUM"))
        {
            MboSetRemote jobPlanSet = measurePoint.getMboSet("MP_ULJP");
            if (jobPlanSet.isEmpty())
            {
                return false;
            }
        }

        return true;
    
    }

    /**
     * Returns the organization of the new site.
     */
    private String getOrgForNewSite() throws MXException, RemoteException {
        SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
        String org = siteService.getOrgForSite(getString("newsite"), getUserInfo());
        return org;
    }
    
    /**
     * Moves every mbo of the set to the new site and organization and, where a
     * new asset number applies, to the new asset number.
     *
     * @param mboSet The set whose mbos are updated
     */
    public void setValuesForMboSet(MboSetRemote mboSet) throws MXException, RemoteException {
        if(mboSet.isEmpty())
            return;

        MboRemote mbo = null;
        for (int i = 0; ((mbo = (mboSet.getMbo(i))) != null); i++) 
        {
            // Key propagation is turned off while siteid and orgid change, so the change does not
            // spread to related records in the middle of the move.
            mbo.setPropagateKeyFlag(false);
            mbo.setValue("siteid", getString("newsite"), 11L);
            mbo.setValue("orgid", getOrgForNewSite(), 11L);
            mbo.setPropagateKeyFlag(true);
            // createNewAssetNum forces the number change even when newassetnum equals assetnum.
            if(createNewAssetNum || (!isNull("newassetnum") && !(getString("newassetnum").equals(getString("assetnum")))))
                mbo.setValue("assetnum", getString("newassetnum"), 11L);
        }
    }
    
    private void setSiteOrgForMboSet(MboSetRemote mboSet) throws MXException, RemoteException {
        if(mboSet.isEmpty())
            return;

        MboRemote mbo = null;
        for (int i = 0; ((mbo = (mboSet.getMbo(i))) != null); i++) 
        {
            mbo.setPropagateKeyFlag(false);
            mbo.setValue("siteid", getString("newsite"), 11L);
            mbo.setValue("orgid", getOrgForNewSite(), 11L);
            mbo.setPropagateKeyFlag(true);
        }
    }

    /**
     * Moves a single mbo to the new site and organization and, where a new
     * asset number applies, to the new asset number.
     *
     * @param mbo The mbo that is updated; nothing is done when it is null
     */
    private void setValuesForMbo(MboRemote mbo) throws MXException, RemoteException
    {
        if(mbo != null) 
        {
            mbo.setPropagateKeyFlag(false);
            mbo.setValue("siteid", getString("newsite"), 11L);
            mbo.setValue("orgid", getOrgForNewSite(), 11L);
            mbo.setPropagateKeyFlag(true);
            if(createNewAssetNum ||
                (!isNull("newassetnum") && !(getString("newassetnum").equals(getString("assetnum")))))
                mbo.setValue("assetnum", getString("newassetnum"), 11L);
        }
    }

}
