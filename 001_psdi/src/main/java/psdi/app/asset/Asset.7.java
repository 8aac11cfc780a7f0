package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.app.assetcatalog.ClassStructureSetRemote;
import psdi.app.common.AncMbo;
import psdi.app.pm.PM;
import psdi.app.pm.PMMeter;
import psdi.app.pm.PMSequence;
import psdi.app.site.SiteServiceRemote;
import psdi.app.workorder.AutoAttrUpdateRemote;
import psdi.app.workorder.AutoAttrUpdateSetRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Asset business object; the private copy helpers carry specs, meters, spare parts and PMs from
 * this asset onto the asset record created by a move to the site in "newsite".
 */
public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote,
        AncMbo {
	
	/**
	 * Copies spec values from this asset onto the moved asset, matching rows by assetattrid. Rows
	 * on this asset with no match on the moved asset are not added, and unmatched rows on the
	 * moved asset keep their values.
	 */
	private void copyAssetSpec(Asset movedAsset) throws MXException, RemoteException
    {
        MboSetRemote newAssetSpecSet = getMboSet("ASSETSPECCLASS");
        MboSetRemote movedAssetSpecSet = movedAsset.getMboSet("ASSETSPECCLASS");

        // When this asset has no specs, the moved asset must not keep any either: its
        // classification is cleared and its spec rows are deleted.
        if (newAssetSpecSet.isEmpty()) {
            if (movedAssetSpecSet.isEmpty()) {
                return;
            } else { //specs on moved asset have to be deleted for none
                movedAsset.setValueNull("classstructureid", 2L);
                movedAsset.getMboSet("ASSETSPECCLASS").deleteAll(2L);
                return;
            }
        }

        // A classification that the destination site cannot use is handled the same way as having
        // no specs.
        if (!validateCopySpecAcrossOrgSite(getString("newsite"))) {
            if (movedAssetSpecSet.isEmpty()) {
                return;
            } else { // specs on moved asset have to be deleted for none
                movedAsset.setValueNull("classstructureid", 2L);
                movedAsset.getMboSet("ASSETSPECCLASS").deleteAll(2L);
                return;
            }
        }

        // This check is always true here, because the empty case returned above.
        if (!newAssetSpecSet.isEmpty()) {
            int j = 0;
            AssetSpecRemote newAssetSpec = null;
            AssetSpecRemote movedAssetSpec = null;
            for (; (newAssetSpec = (AssetSpecRemote) newAssetSpecSet.getMbo(j)) != null; j++) {
                int k = 0;
                // Nested scan for each spec, costing specs times specs; the break stops at the
                // first moved spec with the same assetattrid.
                for (; (movedAssetSpec = (AssetSpecRemote) movedAssetSpecSet.getMbo(k)) != null; k++) {
                    if (movedAssetSpec.getString("assetattrid").equals(newAssetSpec.getString("assetattrid"))) {
                        movedAssetSpec.setValue("numvalue", newAssetSpec.getString("numvalue"), 3L);
                        movedAssetSpec.setValue("alnvalue", newAssetSpec.getString("alnvalue"), 3L);
                        // measureunitid is set with 11L, while the two values above use 3L, so the
                        // unit is applied under a different access flag.
                        movedAssetSpec.setValue("measureunitid", newAssetSpec.getString("measureunitid"), 11L);
                        break;
                    } else {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Copies the job plan and PM sequence rows from CurrentMbo to targetMbo. This happens only if
     * no sequenced job plan is tied to a site, or to an org other than the org of the new site.
     */
    private void copyPMSequence(MboRemote CurrentMbo, MboRemote targetMbo) throws MXException, RemoteException
    {
        MboSetRemote currentPMSequenceSet = CurrentMbo.getMboSet("PMSEQUENCE");
        if (currentPMSequenceSet.isEmpty()) {
            return;
        }
        PMSequence pmSequence = null;
        int i = 0;
        int count = currentPMSequenceSet.count();
        // One job plan that cannot be used in the new site blocks the whole sequence, and so it
        // also blocks jpnum and jpseqinuse.
        boolean copyJobplan = true;
        // The bound by count keeps the loop to the rows that were present before the copy.
        for (; ((pmSequence = (PMSequence) currentPMSequenceSet.getMbo(i)) != null) && i < count; i++) {
            MboSetRemote jobPlanSet = pmSequence.getMboSet("JOBPLAN");

            if (!jobPlanSet.isEmpty()) {
                MboRemote jobplan = jobPlanSet.getMbo(0);
                if (!jobplan.isNull("siteid")) {
                    copyJobplan = false;
                } else if (!jobplan.isNull("orgid")) {
                    String newOrg = getOrgForNewSite();
                    if (!newOrg.equals(jobplan.getString("orgid"))) {
                        copyJobplan = false;
                    }
                }
            }
        }

        if (copyJobplan) {
            targetMbo.setValue("jpnum", CurrentMbo.getString("jpnum"), 11L);
            targetMbo.setValue("jpseqinuse", CurrentMbo.getString("jpseqinuse"), 11L);
            // The "1>2" clause can never match, so this named set starts empty and acts only as a
            // target for the copy.
            MboSetRemote targetPMSeqenceSet = ((Mbo) targetMbo).getMboSet("$$PMSEQUENCE", "PMSEQUENCE", "1>2");
            // The set is closed before copy() fills it.
            targetPMSeqenceSet.close();
            currentPMSequenceSet.copy(targetPMSeqenceSet);
            setSiteOrgForMboSet(targetPMSeqenceSet);
        }
    }

    /**
     * Duplicates every PM meter of CurrentMbo onto targetMbo, then carries over the running
     * reading and next-work-order values.
     */
    private void copyPMMeters(MboRemote CurrentMbo, MboRemote targetMbo) throws MXException, RemoteException
    {
        MboSetRemote currentPMMeterSet = CurrentMbo.getMboSet("PMMETER");
        if (currentPMMeterSet.isEmpty()) {
            return;
        }

        // "1>2" matches nothing, so the set begins empty and receives only the copied rows.
        MboSetRemote targetPMMeterSet = ((Mbo) targetMbo).getMboSet("$$PMMETER", "PMMETER", "1>2");
        targetPMMeterSet.close();
        currentPMMeterSet.copy(targetPMMeterSet);
        setValuesForMboSet(targetPMMeterSet);
        setValuesForPMMeterSet(targetPMMeterSet, currentPMMeterSet);
    }

    /**
     * Pairs the rows by position, so newMboSet must hold the copies of mboSet in the same order.
     * If newMboSet has more rows than mboSet, getMbo returns null and the next line fails.
     */
    private void setValuesForPMMeterSet(MboSetRemote newMboSet, MboSetRemote mboSet) throws MXException, RemoteException
    {
        if (mboSet.isEmpty()) {
            return;
        }

        MboRemote newMbo = null;
        MboRemote mbo = null;
        for (int i = 0; (newMbo = newMboSet.getMbo(i)) != null; i++) {
            mbo = mboSet.getMbo(i);
            newMbo.setValue("LASTPMWOGENREAD", mbo.getString("LASTPMWOGENREAD"), 11L);
            newMbo.setValue("LASTPMWOGENREADDT", mbo.getString("LASTPMWOGENREADDT"), 11L);
            newMbo.setValue("READINGATNEXTWO", mbo.getString("READINGATNEXTWO"), 11L);
            newMbo.setValue("DATEOFNEXTWO", mbo.getString("DATEOFNEXTWO"), 11L);
            newMbo.setValue("UNITSTOGO", mbo.getString("UNITSTOGO"), 11L);
        }
    }

    /**
     * Creates a copy of each active PM in pmSet that has a masterpm, for the new site. PMs that
     * are inactive or have no master are skipped.
     */
    private void copyPMs(MboSetRemote pmSet) throws MXException, RemoteException
    {
        PM pm = null;
        PM newPM = null;
        String pmStatus = null;
        int count = pmSet.count();
        // This flag is set outside the loop and never reset, so once one PM sets it, every later
        // PM also gets its sequence copied.
        boolean copyPMSequenceFlag = false;

        // The bound by count stops the loop before it reaches the copies that pm.copy() adds to
        // the same set.
        for (int i = 0; (pm = (PM) pmSet.getMbo(i)) != null && i < count; i++) {
            pmStatus = pm.getTranslator().toInternalString("PMSTATUS", pm.getString("status"));
            if (pmStatus.equals("ACTIVE")) {
                if (pm.isNull("masterpm")) {
                } else {
                    newPM = (PM) pm.copy();
                    setValuesForMbo(newPM);
                    // The copy gets a new pmnum key so it does not clash with the source PM.
                    newPM.getMboValue("pmnum").autoKey();
                    newPM.setValue("siteid", getString("newsite"), 11L);
                    // Without a job plan sequence, the single job plan is kept only when it is not
                    // tied to a site and belongs to no org or to the new site's org.
                    if (!pm.getBoolean("jpseqinuse")) {
                        MboSetRemote jobPlanSet = pm.getMboSet("JOBPLAN");
                        if (!jobPlanSet.isEmpty()) {
                            MboRemote jobplan = jobPlanSet.getMbo(0);
                            if (!jobplan.isNull("siteid")) {
                                newPM.setValueNull("jpnum", 11L);
                            } else if (!jobplan.isNull("orgid")) {
                                String newOrg = getOrgForNewSite();
                                if (!newOrg.equals(jobplan.getString("orgid"))) {
                                    newPM.setValueNull("jpnum", 11L);
                                } else {
                                    copyPMSequenceFlag = true;
                                }
                            } else {
                                copyPMSequenceFlag = true;
                            }
                        }
                    } else { // remove jpnum for single job plan
                        newPM.setValueNull("jpnum", 11L);
                        newPM.setValue("jpseqinuse", false, 11L);
                        copyPMSequenceFlag = true;
                    }                    
                    if (copyPMSequenceFlag) {
                        copyPMSequence(pm, newPM);
                    }
                    copyPMMeters(pm, newPM); // duplicate all meters on the old PM
                }
            }
        }
    }

    /**
     * Brings this asset's meters to the moved asset. If the moved asset has no meters, all of them
     * are copied. Otherwise meters with the same metername get their readings and averages
     * updated, and unmatched meters are copied.
     */
    private void copyMovedMeters(Asset movedAsset) throws MXException, RemoteException
    {
        MboSetRemote newAssetMeterSet = getMboSet("ASSETMETER");
        MboSetRemote movedAssetMeterSet = movedAsset.getMboSet("ASSETMETER");

        if (movedAssetMeterSet.isEmpty() && !newAssetMeterSet.isEmpty()) {
            newAssetMeterSet.copy(movedAssetMeterSet);
            setValuesForMboSet(movedAssetMeterSet);
        } else if (!newAssetMeterSet.isEmpty()) {
            int j = 0;
            String metername = null;
            boolean found = false;
            AssetMeterRemote newAssetMeter = null;
            AssetMeterRemote movedAssetMeter = null;
            AssetMeterRemote newMovedAssetMeter = null;
            int count = newAssetMeterSet.count();            
            // The bound by count keeps the loop to the meters that were present before the copies
            // were added.
            for (int i = 0; (newAssetMeter = (AssetMeterRemote) newAssetMeterSet.getMbo(i)) != null && i < count; i++) {
                    j = 0;
                    found = false;
                    metername = newAssetMeter.getString("metername");
                    // Runs a linear search until the first match; when no row matches, found stays
                    // false.
                    while ((movedAssetMeter = (AssetMeterRemote) movedAssetMeterSet.getMbo(j)) != null && !found) {
                        if (metername.equals(movedAssetMeter.getString("metername"))){
                            movedAssetMeter.setValue("lastreadingdate", newAssetMeter.getString("lastreadingdate"), 11L);
                            movedAssetMeter.setValue("lastreading", newAssetMeter.getString("lastreading"), 11L);
                            movedAssetMeter.setValue("average", newAssetMeter.getString("average"), 11L);
                            movedAssetMeter.setValue("lastreadinginspctr", newAssetMeter.getString("lastreadinginspctr"), 11L);
                            movedAssetMeter.setValue("avgcalcmethod", newAssetMeter.getString("avgcalcmethod"), 11L);
                            movedAssetMeter.setValue("slidingwindowsize", newAssetMeter.getString("slidingwindowsize"), 11L);
                            movedAssetMeter.setValue("sincelastrepair", newAssetMeter.getString("sincelastrepair"), 11L);
                            movedAssetMeter.setValue("sincelastoverhaul", newAssetMeter.getString("sincelastoverhaul"), 11L);
                            movedAssetMeter.setValue("sincelastinspect", newAssetMeter.getString("sincelastinspect"), 11L);
                            movedAssetMeter.setValue("sinceinstall", newAssetMeter.getString("sinceinstall"), 11L);
                            found = true;
                        }
                        j++;
                    }

                    if (!found) {
                        // copy() adds the new meter to this asset's own meter set, and
                        // setValuesForMbo then sets its fields.
                        newMovedAssetMeter = (AssetMeterRemote) newAssetMeter.copy();
                        setValuesForMbo(newMovedAssetMeter);
                    }
            }
        }
    }

    /**
     * Spare parts are carried across only when the destination org uses the same item set as this
     * asset's org. Otherwise item numbers would point to another item set, so nothing is copied.
     */
    private void copyMovedSpareParts(Asset movedAsset) throws MXException, RemoteException
    {
        SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
        String org = siteService.getOrgForSite(getString("newsite"), getUserInfo());
        String newItemSetId = siteService.getItemSetIdForOrg(getUserInfo(), org);
        String itemSetId = siteService.getItemSetIdForOrg(getUserInfo(), getString("orgid"));

        if (!itemSetId.equals(newItemSetId)) {
            return;
        }
        MboSetRemote newAssetSparePartSet = getMboSet("SPAREPART");
        MboSetRemote movedAssetSparePartSet = movedAsset.getMboSet("SPAREPART");
        if (movedAssetSparePartSet.isEmpty() && !newAssetSparePartSet.isEmpty()) {
            newAssetSparePartSet.copy(movedAssetSparePartSet);
            setValuesForMboSet(movedAssetSparePartSet);
        } else if (!newAssetSparePartSet.isEmpty()) {
            int j = 0;
            String newItemnum = null;
            boolean found = false;
            SparePartRemote newAssetSparePart = null;
            SparePartRemote movedAssetSparePart = null;
            SparePartRemote newMovedAssetSparePart = null;
            int count = newAssetSparePartSet.count();
            // The bound by count stops the loop before it reaches the parts copied in below.
            for (int i = 0; (newAssetSparePart = (SparePartRemote) newAssetSparePartSet.getMbo(i)) != null && i < count; i++) {                
                    j = 0;
                    found = false;
                    newItemnum = newAssetSparePart.getString("itemnum");
                    // Matches parts by itemnum. Only description, long description and quantity
                    // are updated.
                    while ((movedAssetSparePart = (SparePartRemote) movedAssetSparePartSet.getMbo(j)) != null && !found) {
                        if (newItemnum.equals(movedAssetSparePart.getString("itemnum"))) {
                            movedAssetSparePart.setValue("description", newAssetSparePart.getString("description"), 11L);
                            movedAssetSparePart.setValue("description_longdescription", newAssetSparePart.getString("description_longdescription"), 11L);
                            movedAssetSparePart.setValue("quantity", newAssetSparePart.getString("quantity"), 11L);
                            found = true;
                        }
                        j++;
                    }

                    if (!found) {
                        newMovedAssetSparePart = (SparePartRemote) newAssetSparePart.copy();
                        setValuesForMbo(newMovedAssetSparePart);
                    }
            }
        }
    }

    /**
     * Brings PMs to the moved asset. A new active PM with a master PM updates the moved PM that
     * has the same masterpm; otherwise it is copied as a new PM. Active PMs with no master are
     * never carried across.
     */
    private void copyMovedPMs(Asset movedAsset) throws MXException, RemoteException
    {
        MboSetRemote pmSet = getMboSet("PM");
        MboSetRemote movedPMSet = movedAsset.getMboSet("PM");


        if (movedPMSet.isEmpty() && !pmSet.isEmpty()) {
            movedAsset.copyPMs(pmSet);
        }  else if (!pmSet.isEmpty()) {
            int i = 0;
            int j = 0;
            boolean found = false;
            PM newPM = null;
            PM movedPM = null;
            PM newMovedPM = null;
            int count = pmSet.count();
            String pmStatus = null;
            AssetSetRemote assetSet = (AssetSetRemote) movedAsset.getThisMboSet();
            // The move-asset flag is set while the PMs change and cleared after the loop. An
            // exception between the two leaves the flag set.
            assetSet.setMoveAssetPageFlag(true);
            for (; (newPM = (PM) pmSet.getMbo(i)) != null && i < count; i++) {                
                j = 0;
                found = false;
                // The return value is not used.
                newPM.getString("pmnum");
                // If a new active PM has the same master PM as a PM on the moved asset, copy the new PM values to that PM.
                while ((movedPM = (PM) movedPMSet.getMbo(j)) != null && !found) {
                    // Status is checked once for each moved PM while it is scanned. The value only
                    // depends on newPM, so an inactive newPM matches nothing.
                    pmStatus = newPM.getTranslator().toInternalString("PMSTATUS", newPM.getString("status"));
                    
                    if (pmStatus.equals("ACTIVE")) {
                        // The index has to advance here, because continue skips the increment at
                        // the bottom of the loop.
                        if (newPM.isNull("masterpm")) {
                            j++;
                            continue;
                        }
                        
                        if (newPM.getString("masterpm").equals(movedPM.getString("masterpm"))) {
                            // The moved PM is made ACTIVE before the values are copied, using the
                            // external value of the internal ACTIVE status.
                            pmStatus = movedPM.getTranslator().toExternalDefaultValue("PMSTATUS", "ACTIVE", movedPM);
                            movedPM.changeStatus(pmStatus, true);                            
                            movedPM.setValue("lastcompdate", newPM.getString("lastcompdate"), 11L);
                            movedPM.setValue("laststartdate", newPM.getString("laststartdate"), 11L);
                            movedPM.setValue("usetargetdate", newPM.getString("usetargetdate"), 11L);
                            movedPM.setValue("frequency", newPM.getString("frequency"), 11L);
                            movedPM.setValue("pmcounter", newPM.getString("pmcounter"), 11L);
                            movedPM.setValue("jpnum",newPM.getString("jpnum"), 11L);
                            movedPM.setValue("jpseqinuse",newPM.getString("jpseqinuse"), 11L);
                            movedPM.setValue("nextdate",newPM.getString("nextdate"), 11L);
                            movedPM.setValue("haschildren", newPM.getString("haschildren"), 11L);
                            movedPM.setValue("wosequence",newPM.getString("wosequence"), 11L);
                            movedPM.setValue("usefrequency",newPM.getString("usefrequency"), 11L);
                            movedPM.setValue("frequnit",newPM.getString("frequnit"), 11L);
                            movedPM.setValue("leadtime",newPM.getString("leadtime"), 11L);
                            movedPM.setValue("extdate",newPM.getString("extdate"), 11L);
                            
                            movedPM.setValue("adjnextdue", newPM.getString("adjnextdue"), 11L);
                            movedPM.setValue("overridemasterupd", newPM.getString("overridemasterupd"), 11L);
                            movedPM.setValue("parentchgsstatus", newPM.getString("parentchgsstatus"), 11L);
                            
                            // The old sequence is deleted first, so copyPMSequence does not add to
                            // old rows. When copyPMSequence declines to copy, the moved PM is left
                            // with no sequence.
                            movedPM.getMboSet("PMSEQUENCE").deleteAll(2L);
                            copyPMSequence(newPM, movedPM);
                            copyMovedPMMeters(newPM, movedPM);
                            found = true;
                        }                    
                    }                    
                    j++;
                }

                if (!found) {
                    pmStatus = newPM.getTranslator().toInternalString("PMSTATUS", newPM.getString("status"));
                    if (pmStatus.equals("ACTIVE")) {
                        if (newPM.isNull("masterpm")) {
                            // Skips PMs with no master; copies of them would have no link to a
                            // master in the new site.
                            continue;
                        }
                        newMovedPM = (PM) newPM.copy();
                        setValuesForMbo(newMovedPM);
                        copyPMSequence(newPM, newMovedPM);
                        copyPMMeters(newPM, newMovedPM);
                    }
                }
            }
            assetSet.setMoveAssetPageFlag(false);
        }
    }

    /**
     * Brings PM meters from newPM to movedPM. If movedPM has no meters, all are copied. Otherwise
     * meters with the same metername get their frequency and reading fields updated, and unmatched
     * meters are copied along with their running values.
     */
    private void copyMovedPMMeters(PM newPM, PM movedPM) throws MXException, RemoteException
    {
        MboSetRemote pmMeterSet = newPM.getMboSet("PMMETER");
        MboSetRemote movedPMMeterSet = movedPM.getMboSet("PMMETER");

        if (movedPMMeterSet.isEmpty() && !pmMeterSet.isEmpty()) {
            copyPMMeters(newPM, movedPM);
        } else if (!pmMeterSet.isEmpty()) {
            int j = 0;
            String metername = null;
            boolean found = false;
            PMMeter newPMMeter = null;
            PMMeter movedPMMeter = null;
            PMMeter newMovedPMMeter = null;
            int count = pmMeterSet.count();
            // The bound by count stops the loop before it reaches the meters copied in below.
            for (int i = 0; ((newPMMeter = (PMMeter) pmMeterSet.getMbo(i)) != null) && i < count; i++) {                
                    j = 0;
                    found = false;
                    metername = newPMMeter.getString("metername");
                    while ((movedPMMeter = (PMMeter) movedPMMeterSet.getMbo(j)) != null && !found) {
                        if (metername.equals(movedPMMeter.getString("metername"))) {
                            movedPMMeter.setValue("frequency", newPMMeter.getString("frequency"), 11L);
                            movedPMMeter.setValue("alertlead", newPMMeter.getString("alertlead"), 11L);
                            movedPMMeter.setValue("readingatnextwo", newPMMeter.getString("readingatnextwo"), 11L);
                            movedPMMeter.setValue("lastpmwogenread", newPMMeter.getString("lastpmwogenread"), 11L);
                            movedPMMeter.setValue("tolerance", newPMMeter.getString("tolerance"), 11L);
                            movedPMMeter.setValue("lastpmwogenreaddt", newPMMeter.getString("lastpmwogenreaddt"), 11L);                            
                            found = true;
                        }
                        j++;
                    }
                    if (!found) {
                        newMovedPMMeter = (PMMeter) newPMMeter.copy();
                        setValuesForMbo(newMovedPMMeter);
                        newMovedPMMeter.setValue("LASTPMWOGENREAD", newPMMeter.getString("LASTPMWOGENREAD"), 11L);
                        newMovedPMMeter.setValue("LASTPMWOGENREADDT", newPMMeter.getString("LASTPMWOGENREADDT"), 11L);
                        newMovedPMMeter.setValue("READINGATNEXTWO", newPMMeter.getString("READINGATNEXTWO"), 11L);
                        newMovedPMMeter.setValue("DATEOFNEXTWO", newPMMeter.getString("DATEOFNEXTWO"), 11L);
                        newMovedPMMeter.setValue("UNITSTOGO", newPMMeter.getString("UNITSTOGO"), 11L);
                    }
            }
        }
    }

    /**
     * Throws notAcrossOrg when an item-based asset would move to a site whose org uses another
     * item set. The same check runs recursively on every child, so one bad descendant blocks the
     * move.
     */
    public void validateMoveAcrossOrg(String siteid) throws MXException, RemoteException
    {
        // Assets without an itemnum skip the item-set check, but their children are still checked.
        if (getMboValue("itemnum").isNull()) {
        } else {
            SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
            String org = siteService.getOrgForSite(siteid, getUserInfo());
            String itemSetId = siteService.getItemSetIdForOrg(getUserInfo(), org);
            if (!itemSetId.equals(getString("itemsetid"))) {
                throw new MXApplicationException("asset", "notAcrossOrg");
            }
        }

     // check if children switch orgs.
        MboSetRemote assetChildren = getChildren();
        if (assetChildren.isEmpty()) {
        } else {
            Asset childAsset = null;
            int n = 0;
            for (; (childAsset = (Asset) assetChildren.getMbo(n)) != null; n++) {
                childAsset.validateMoveAcrossOrg(siteid);
            }
        }
    }

    // validate if destination site takes classspec work for manual asset 
    public boolean validateCopySpecAcrossOrgSite(String siteid) throws MXException, RemoteException
    {
        if (!getMboValue("itemnum").isNull()) {
            return true;
        }
        
        if (isNull("classstructureid")) { 
            return false;
        }
        
        ClassStructureSetRemote clsSet = (ClassStructureSetRemote) getMboSet("CLASSSTRUCTURE");
        
        if (clsSet.isEmpty()) {
            return false;
        }        
        
        MboRemote classMbo = clsSet.getMbo(0);

        SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
        String org = siteService.getOrgForSite(siteid, getUserInfo());
        if (!classMbo.isNull("siteid")) {
            // A classification with both a site and an org must match the target org first, and
            // then the site below.
            if (!classMbo.isNull("orgid") && !org.equals(classMbo.getString("orgid"))) { // site, org
                return false;
            } else if (!siteid.equals(classMbo.getString("siteid"))) { // site
                return false;
            }
        } else if (!classMbo.isNull("orgid") && !org.equals(classMbo.getString("orgid"))) {
            return false;
        }
        return true;
    }

    /**
     * Applies every auto attribute update row of this asset, whatever its completion state.
     */
    public void setAssetAttributesForWO() throws MXException, RemoteException
    {
        int j = 0;
        MboSetRemote autoAttrUpdateSet = getMboSet("AUTOATTRUPDATE");        
        if (!autoAttrUpdateSet.isEmpty()) {
            AutoAttrUpdateRemote autoAttrUpdate = null;
            while ((autoAttrUpdate = (AutoAttrUpdateRemote) autoAttrUpdateSet.getMbo(j)) != null) {
                setAssetAttributesForWO(autoAttrUpdate);
                j++;
            }
        }
    }

    /**
     * Applies only the rows of the given set that have no CompletedBy, so completed updates are
     * not applied again.
     */
    public void setAssetAttributesForWO(AutoAttrUpdateSetRemote autoAttrUpdateSet) throws MXException, RemoteException
    {
        int j = 0;
        if (!autoAttrUpdateSet.isEmpty()) {
            AutoAttrUpdateRemote autoAttrUpdate = null;
            while ((autoAttrUpdate = (AutoAttrUpdateRemote) autoAttrUpdateSet.getMbo(j)) != null) {
                if (autoAttrUpdate.isNull("CompletedBy")) {
                    setAssetAttributesForWO(autoAttrUpdate);
                }
                j++;
            }
        }
    }
}
