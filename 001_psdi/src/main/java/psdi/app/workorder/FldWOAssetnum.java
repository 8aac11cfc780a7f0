/*
 * Validates and applies a change to a work order's asset number. During validate, an interactive
 * user is asked through yes/no/cancel prompts whether the location, GL account and safety plan
 * should follow the new asset, and the answers are kept in instance fields. A -1 answer means the
 * question has not been answered yet, so the prompt exception is thrown and validate runs again
 * once the user replies. The later action step resets the dialog flags and applies the stored
 * choices while a bulletin board marker is posted. It then checks warranties, keeps the primary
 * linear record and the haslinear flag in step with the asset, and copies the asset to failure
 * reports. Callers that are not interactive get no prompts, and their location and GL are derived
 * directly during action.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.asset.FldAssetnum;
import psdi.app.asset.LinearRefMethod;
import psdi.mbo.DomainInfo;
import psdi.mbo.GLFormat;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * Field class for work order asset.
 */
public class FldWOAssetnum extends FldAssetnum
{
    /**
     * Safety plan choice, which stays "CANCEL" until a prompt answer sets "CHANGE", "REMOVE" or
     * "NOCHANGE". coordinateAssetLocChange reads it together with hadSafetyPlan to decide how to
     * apply the asset and location.
     */
    String changeSafetyPlan   = "CANCEL";
    /**
     * Plan ID computed by determineSafetyPlanAction from wo.getSafetyPlanID(). It is written to
     * SafetyPlanID when the choice is "CHANGE" or when the caller is not interactive.
     */
    String newSafetyPlanID    = "";
    /**
     * Starts true, so until determineSafetyPlanAction refreshes it from wo.hasSafetyPlan(),
     * coordinateAssetLocChange treats the order as having a plan.
     */
    boolean hadSafetyPlan     = true;
    /**
     * Set together with glDialogShown once a safety plan prompt has been asked, so later validate
     * passes skip the location and GL prompts. Both are cleared by action and by input 4.
     */
    boolean assetDialogShown  = false;
    boolean glDialogShown     = false;
    /**
     * "DIDNOTASK" until determineLocationAction decides, then "CHANGE" or "NOCHANGE". validate
     * writes newLocation only on "CHANGE".
     */
    String changeLocation     = "DIDNOTASK";
    /**
     * Defaults to "CHANGE", so the GL check runs on the first validate even when no location
     * question is asked.
     */
    String changeGL           = "CHANGE";
    String newLocation        = "";
    /**
     * Set while the location prompt is pending (input -1), so the next validate asks again even
     * though changeLocation is no longer "DIDNOTASK". Any answer clears it.
     */
    boolean needuserchoice    = false;

    public FldWOAssetnum(MboValue mbv) throws MXException
    {
        super(mbv);
    }

    /**
     * Overrides validate to handle derivation of many work order that is dependent on asset and location. 
     */
    @Override
    public void validate() throws MXException, RemoteException
    {
        WO thisWO = (WO)getMboValue().getMbo();
				
        // Don't allow asset changes if there are any actuals
        if (thisWO.getBoolean("CHARGESTORE") && thisWO.hasActuals())
        {
        	Object[] p = { thisWO.getString("WONUM") };
            throw new MXApplicationException("workorder", "AssetCSActuals", p);
        }
        // The superclass validation runs only after the actuals check, so an order charged to
        // store that already has actuals is refused before any asset lookup.
        super.validate();
        
        UserInfo userInfo = thisWO.getUserInfo();
        // Callers that are not interactive skip every prompt below; their location and GL are set
        // in coordinateAssetLocChange during action.
        if (!userInfo.isInteractive()) return;

        // Check if asset is changed or linear/moved asset is being deleted
        MboSetRemote primaryAssetSet = thisWO.getMboSet("LINEARRELATED");
        MboRemote primaryAsset = null;
		if (!primaryAssetSet.isEmpty()) 
			primaryAsset = primaryAssetSet.getMbo(0);

        // Confirmation is needed only when the primary linear record is flagged performmoveto or
        // attribute updates exist. Input -1 raises the question and ends this pass.
        if ((primaryAsset != null && primaryAsset.getBoolean("performmoveto")) || !thisWO.getMboSet("AUTOATTRUPDATE").isEmpty())
        {
            int userInput = MXApplicationYesNoCancelException.getUserInput("woassetchange", MXServer.getMXServer(), userInfo);
            if (userInput == -1)
            {
                throw new MXApplicationYesNoCancelException(
                    "woassetchange", "workorder", "assetchange");
            }
        }               
        // The GL answer is read before the branches. Input 4 puts the asset back to its previous
        // value and resets every choice and flag to its default, so the next change starts fresh.
        int userInput = MXApplicationYesNoCancelException.getUserInput("WOGL", MXServer.getMXServer(), userInfo);
        if (userInput != -1 && userInput != 4) // kept for determineGLAccountAction, which reads it again
            MXApplicationYesNoCancelException.setUserInput("WOGL", userInfo, userInput);
        if (userInput == 4 )
        {
            getMboValue().setValue(getMboValue().getPreviousValue().toString(), 11L);
            needuserchoice = false;
            assetDialogShown = false;
            glDialogShown = false;
            changeGL = "CHANGE";
            changeLocation = "DIDNOTASK";
        }
        else
        {
            // Location is asked on the first pass, or again when the previous pass stopped on an
            // unanswered location prompt.
            if ((!assetDialogShown && changeLocation.equals("DIDNOTASK")) || needuserchoice == true)
                determineLocationAction();

            // The GL question follows the location decision because the merged GL depends on the
            // asset and its location. It is skipped once the safety prompt has been shown.
            if ((!glDialogShown && (changeLocation.equals("CHANGE") || changeGL.equals("CHANGE"))))
                determineGLAccountAction();

            if (changeLocation.equals("CHANGE"))
            {
                // newLocation is the asset's location, captured by determineLocationAction. The
                // asset's CI number is copied right after.
                thisWO.setValue("Location", newLocation, 11L);

                //Al cambiar el activo se debe actualizar el campu de valor de cItem obtenido del Ativo relacionado

                setCIForAsset();

                //Orders whose location domain has no cross-over skip the domain action.
                MboValue location = getMboValue("Location");
                // The domain id of the Location attribute is used to look up a MAXDOMAIN row whose
                // domain type is listed under the CROSSOVER synonym. When that row has
                // CROSSOVERDOMAIN entries, the domain object's action runs against the new
                // Location value.
                String orgId = getMboValue("Location").getMboValueInfo().getDomainId();
                if(orgId != null) {
                    SqlFormat sqf = null;
                    String clausula = "domainid=:1 and domaintype in (select value from synonymdomain "
                            + "where domainid='DOMTYPE' and maxvalue='CROSSOVER')";
                    sqf = new SqlFormat(clausula);
                    sqf.setObject(1, "MAXDOMAIN", "DOMAINID", orgId);
                    MboSetRemote msDomain = getMboValue().getMbo().getMboSet("$MAXDOMAIN", "MAXDOMAIN", sqf
                            .format());
                    // getMbo(0) returns null when no row matches, and a null result skips the
                    // domain action.
                    MboRemote domain = (MboRemote)msDomain.getMbo(0);
                    if (domain != null){
                        if (!domain.getMboSet("CROSSOVERDOMAIN").isEmpty()){
                        	DomainInfo domInfo = MXServer.getMXServer().getMaximoDD().getDomainInfo(orgId);
                            domInfo.getDomainObject(location).action();
                        }
                    }
                }
            }
            // The safety plan is decided last. Its prompts set both dialog flags, so a rerun after
            // answering does not ask about location or GL again.
            determineSafetyPlanAction();
        }
    }

    /**
     * Applies the asset change to the work order's location, linear asset and failure report records. 
     */
    public void action() throws MXException, RemoteException
    {
        // Clearing these lets the next asset change prompt anew. changeGL and changeSafetyPlan
        // keep their values.
        assetDialogShown = false;
        glDialogShown = false;
        changeLocation = "DIDNOTASK";
        // The marker is posted only inside coordinateAssetLocChange, so an action that runs while
        // it is posted does not start the coordination a second time.
        if (!MXServer.getBulletinBoard().isPosted("WO.ApplyingAssetLoc"))
            coordinateAssetLocChange();

        WO wo = (WO)getMboValue().getMbo();

        performWarrantyContractCheck(wo);
        wo.clearMoveandDeleteAttrUpdate();

        // Check if we need to create primary asset record in LinearRelated mbo set
        MboRemote assetMbo = wo.getMboSet("ASSET").getMbo(0);
        // For a linear asset, the primary LINEARRELATED record is created or refreshed. haslinear
        // is set only on plain work orders, not on changes, releases or activities.
        if (assetMbo != null && assetMbo.getBoolean("IsLinear")) {
            createPrimaryMultiAssetRecord(assetMbo);
            if (wo != null && wo.isBasedOn("WORKORDER") && 
                !wo.isBasedOn("WOCHANGE") && 
                !wo.isBasedOn("WORELEASE") && 
                !wo.isBasedOn("WOACTIVITY")) {
                wo.setValue("haslinear", true);
            }
        }
        else {
            // For a non-linear or missing asset, the existing primary record's linear fields are
            // cleared and made read-only.
            MultiAssetLocCISetRemote multiAssetSet = (MultiAssetLocCISetRemote)wo.getMboSet("LINEARRELATED");
            MultiAssetLocCIRemote multiAssetMbo = (MultiAssetLocCIRemote)multiAssetSet.getMbo(0);
            if (multiAssetMbo != null) {
                wo.clearPrimaryLinearAssetFields(multiAssetMbo);
                wo.setPrimaryLinearAssetFieldsReadOnly(multiAssetMbo, true);
            }    

            if (wo != null && wo.isBasedOn("WORKORDER") && 
                !wo.isBasedOn("WOCHANGE") && 
                !wo.isBasedOn("WORELEASE") && 
                !wo.isBasedOn("WOACTIVITY")) {
                // Scans the MULTIASSETLOCCI rows until one has a linear asset, and haslinear is
                // cleared only if none does. For example, rows with a non-linear asset and then a
                // linear one set done at the second row, so haslinear keeps its value.
                boolean done = false;
                MultiAssetLocCIRemote multiAsset = null;
                multiAssetSet = (MultiAssetLocCISetRemote)wo.getMboSet("MULTIASSETLOCCI");
                for (int ii=0; (multiAsset = (MultiAssetLocCIRemote)multiAssetSet.getMbo(ii)) != null && !done; ii++) {
                    if (!multiAsset.isNull("assetnum")) {
                        assetMbo = multiAsset.getMboSet("ASSET").getMbo(0);
                        if (assetMbo.getBoolean("islinear")) {
                            done = true;
                        }
                    }
                }
                if (!done) {
                    wo.setValue("haslinear", false);
                }
            }
        }

        // Set the assetnum in the failure report to wo asset
        if (!wo.getMboDataSet("FAILUREREPORT").isEmpty())
            updateFailureReportAssetNum(wo.getMboDataSet("FAILUREREPORT"), wo.getString("assetnum"));
    }

    /**
     * Sets the asset number on each failure report record.
     * @param failureReportSet the failure report set
     * @param assetNum the asset number
     * @throws MXException
     * @throws RemoteException
     */
    private void updateFailureReportAssetNum(Vector failureReportSet, String assetNum) throws MXException, RemoteException {
        // Walks the loaded FailureReport objects in the data set vector and gives each the work
        // order's asset number.
        for (int i=0; i < failureReportSet.size(); i++) {
            FailureReport failureCodeMbo = (FailureReport)failureReportSet.elementAt(i);
            failureCodeMbo.setValue("assetnum", assetNum, 2L);
        }
    }
    
    /**
     *  Create the primary multi location asset record and set the start measure/end measure  
     * @param assetMbo the asset mbo
     * @throws MXException
     * @throws RemoteException
     */
    private void createPrimaryMultiAssetRecord(MboRemote assetMbo) throws MXException, RemoteException {
        // Reuses row 0 after clearing its fields, or adds a row when the set is empty, then marks
        // it primary. It fills the row from the work order and then takes the measures from the
        // asset. If the order is being deleted or its asset is empty, every LINEARRELATED row is
        // deleted instead.
        WO woMbo = (WO)getMboValue().getMbo();
        MboSetRemote multiAssetSet = woMbo.getMboSet("LINEARRELATED");
        MultiAssetLocCIRemote multiAssetMbo;
        if (!woMbo.toBeDeleted() && !woMbo.isNull("assetnum")) {
            if (multiAssetSet.isEmpty()) 
                multiAssetMbo = (MultiAssetLocCIRemote)multiAssetSet.add();
            else {
                multiAssetMbo = (MultiAssetLocCIRemote)multiAssetSet.getMbo(0);
                woMbo.clearPrimaryLinearAssetFields(multiAssetMbo);
            }
            multiAssetMbo.setValue("isprimary", true, 11L);
            woMbo.copyWOFieldsToMultiAsset(multiAssetMbo);
            woMbo.setPrimaryLinearAssetFieldsReadOnly(multiAssetMbo, false);
            multiAssetMbo.setValue("startmeasure", assetMbo.getDouble("startmeasure"), 2L);
            multiAssetMbo.setValue("endmeasure", assetMbo.getDouble("endmeasure"), 2L);
            multiAssetMbo.setFieldFlag("startoffset", 7L, true);
            multiAssetMbo.setFieldFlag("endoffset", 7L, true);
            // Units come from the asset's linear referencing method. Both offsets share
            // offsetmeasureunitid, both measures share measureunitid, and the y and z offset
            // references go to both start and end.
            LinearRefMethod lrmMbo = (LinearRefMethod)assetMbo.getMboSet("LINEARREFMETHOD").getMbo(0);
            multiAssetMbo.setValue("basemeasureunitid", lrmMbo.getString("basemeasureunitid"), 11L);
            multiAssetMbo.setValue("startoffsetunitid", lrmMbo.getString("offsetmeasureunitid"), 11L);
            multiAssetMbo.setValue("endoffsetunitid", lrmMbo.getString("offsetmeasureunitid"), 11L);
            multiAssetMbo.setValue("startmeasureunitid", lrmMbo.getString("measureunitid"), 11L);
            multiAssetMbo.setValue("endmeasureunitid", lrmMbo.getString("measureunitid"), 11L);
            multiAssetMbo.setValue("startyoffsetref", lrmMbo.getString("yoffsetref"), 11L);
            multiAssetMbo.setValue("endyoffsetref", lrmMbo.getString("yoffsetref"), 11L);
            multiAssetMbo.setValue("startzoffsetref", lrmMbo.getString("zoffsetref"), 11L);
            multiAssetMbo.setValue("endzoffsetref", lrmMbo.getString("zoffsetref"), 11L);
        }
        else 
            if (!multiAssetSet.isEmpty()) multiAssetSet.deleteAll();
    }

    /**
     * Copies the CI number of the asset's configuration item to the work order.
     * @throws MXException / RemoteException
     */
     public void setCIForAsset() throws MXException, RemoteException {
        //Executed when user change the value of the asset number of the work order
        WO mbo = (WO)getMboValue().getMbo();
        // Only the first ASSETCI row is used; without one, cinum is left unchanged.
        MboRemote ci = mbo.getMboSet("ASSETCI").getMbo(0);
        if (ci != null) {
            String cinum = ci.getString("cinum");
            mbo.setValue("cinum", cinum, 11L);
        }
    }


    private void performWarrantyContractCheck(WO wo) throws RemoteException, MXException
    {
    	// Contracts are updated before the WARREXPDATE option is read, so this happens even when
    	// warranty warnings are turned off.
    	wo.updateWarrantyContracts();

        // No warning is added when the option is off, the asset is empty, a child is being
        // created, or a new record carries ORIGRECORDID.
        boolean checkWarr = wo.getMboServer().getMaxVar().getBoolean("WARREXPDATE", wo.getOrgSiteForMaxvar("WARREXPDATE"));
    	if (!checkWarr) return; 
    	
        if (wo.isNull("ASSETNUM")) return;
        if (wo.IsCreatingChild()) return;
        if (wo.toBeAdded() && !wo.isNull("ORIGRECORDID")) return;
        
        boolean assetUnderWarr = false;
        
        //if the asset is under warranty, add a warning
        if(!wo.isNull("Asset.WARRANTYEXPDATE"))
        {
        	// The asset counts as under warranty only when its expiry date is strictly after the
        	// server date. The warning is added to the set rather than thrown, so the change still
        	// goes through, and the contract scan is skipped.
        	assetUnderWarr = wo.getDate("Asset.WARRANTYEXPDATE").after(MXServer.getMXServer().getDate());		
        }

        if (assetUnderWarr) {
        	Object [] params = {getMboValue().getString()};
            ((WOSet)wo.getThisMboSet()).addWarning(
                    new MXApplicationException("workorder","AssetWarrantyNotice",params));
        	return;
        }

        //Else look if there is a warranty associated with a warranty contract
        MboSetRemote woContractSet = wo.getMboSet("WOCONTRACT");
        MboRemote woContract = null;
        // The WOCONTRACT rows are scanned until a null or deleted row; the first row with an
        // ASSETNUM adds one warning and ends the scan.
        for (int i = 0; (woContract = woContractSet.getMbo(i)) != null && !woContract.toBeDeleted(); i++)
        {
            if(!woContract.isNull("ASSETNUM"))
            {
                // there is a warranty contract - warn the user and stop checking
            	Object [] params = {getMboValue().getString()};
                ((WOSet)wo.getThisMboSet()).addWarning(
                		new MXApplicationException("workorder","AssetWarrantyNotice",params));
                break;
            }
        }

    }

    /*
     * Applies the asset/location change to the work order, using the user's
     * saved choices for the safety plan and location.
     */
    private void coordinateAssetLocChange() throws RemoteException, MXException
    {
        // The marker stays posted for the whole update and is removed in finally, even when
        // applying fails.
        MXServer.getBulletinBoard().post("WO.ApplyingAssetLoc");
        try
        {
            WO wo = (WO) getMboValue().getMbo();
            // Clearing the asset also turns ChargeStore off.
            if (getMboValue().isNull())
            {
                wo.setValue("ChargeStore", false
                            , 2L);
            }
            else
            {
                UserInfo userInfo = wo.getUserInfo();
                if (!userInfo.isInteractive())    // batch job or web services
                {
                	// With no user to answer prompts, location and GL are derived directly from
                	// the asset.
                	determineLocationAction();
                	determineGLAccountAction();
                }
                else    // A person is changing the work order's asset or location
                {
                    // When the safety choice is still "CANCEL" on an order that had a plan, or the
                    // location choice is "CANCEL" without one, applyAssetLoc runs without applying
                    // any stored choice.
                    if ((changeSafetyPlan.equals("CANCEL") && hadSafetyPlan) ||
                        (changeLocation.equals("CANCEL") && !hadSafetyPlan))
                    {
                        wo.applyAssetLoc(hadSafetyPlan);
                    }
                    else
                    {
                        if (changeSafetyPlan.equals("CHANGE"))
                        {
                            wo.setValue("SafetyPlanID", newSafetyPlanID, 2L);
                        }
                        else if (changeSafetyPlan.equals("REMOVE"))
                        {
                            wo.setValue("SafetyPlanID", "", 2L);
                            wo.removeSafetyPlan();
                        }
                        if (changeLocation.equals("CHANGE"))
                            wo.setValue("Location", newLocation, 2L);

                        wo.setValue("ChargeStore", false, 11L);
                        // A "NOCHANGE" answer turns hadSafetyPlan false before the apply. For
                        // example, an order that had a plan and was answered NO passes false.
                        hadSafetyPlan = (hadSafetyPlan && !changeSafetyPlan.equals("NOCHANGE"));
                        wo.applyAssetLoc(hadSafetyPlan);
                    }

                }
            }
        }
        finally
        {
            MXServer.getBulletinBoard().remove("WO.ApplyingAssetLoc");
        }
    }

    public void determineLocationAction() throws MXException, RemoteException {
        // A cleared asset offers no location, so no choice is made.
        if (getMboValue().isNull()) return; // clearing the asset

        WO wo = (WO)getMboValue().getMbo();
        
        // Only when the asset has a location
        if (!wo.isNull("asset.LOCATION"))
        {
            // The asset's location becomes the candidate. An empty order location is marked
            // "CHANGE" without asking, and during PM work generation it is written at once.
            newLocation = wo.getString("asset.LOCATION");

            UserInfo userInfo = wo.getUserInfo();

            if (wo.isNull("LOCATION")) // location is null
            {
                changeLocation = "CHANGE";
                if (!userInfo.isInteractive())
                {
                    if(MXServer.getBulletinBoard().isPosted("PM.GeneratingWork"))
                        // no previous Location
                        wo.setValue("LOCATION", newLocation, 2L);    
                }
            }
            else if (!newLocation.equals(wo.getString("LOCATION")) 
                     && !wo.IsCreatingChild())
            {
                if (!userInfo.isInteractive())
                {
                    // IF generating work, change the location of the work order
                    if (MXServer.getBulletinBoard().isPosted("PM.GeneratingWork"))
                        wo.setValue("LOCATION", newLocation, 2L);
                }
                else
                {
                	Object [] params = {newLocation};
                    // Input -1 raises the question. 8 adopts the asset's location and 16 keeps the
                    // current one; both leave changeGL at "CHANGE", so the GL is checked next. 2
                    // changes nothing.
                    int userInput = MXApplicationYesNoCancelException.getUserInput("woassetlocation_change", MXServer.getMXServer(), userInfo);
                    switch (userInput)
                    {
                        case 2:
                            break;
                            
                        case -1:
                            needuserchoice = true;
                            throw new MXApplicationYesNoCancelException("woassetlocation_change", "workorder", "AssetChangeLocation",params);
                        case 8: //YES
                            needuserchoice = false;
                            changeLocation = "CHANGE";
                            changeGL = "CHANGE";
                            break;
                        case 16: //NO
                            needuserchoice = false;
                            changeLocation = "NOCHANGE";
                            changeGL = "CHANGE";
                            break;
                    }
                }
            }
        }        
    }

    public void determineSafetyPlanAction() throws MXException, RemoteException
    {
        WO wo = (WO)getMboValue().getMbo();
        
        // hadSafetyPlan is refreshed before the null check, so even clearing the asset updates it.
        hadSafetyPlan = wo.hasSafetyPlan();
        
        if (getMboValue().isNull()) return; // clearing the asset
        
        // Without a JPNUM, no safety plan choice is made.
        if(wo.isNull("JPNUM"))
            return;
            
        newSafetyPlanID = wo.getSafetyPlanID();
        // This branch handles a new, different, non-empty plan on an order with no plan, and
        // offers to set it. The else branch handles an order that has a plan when the new one is
        // empty or different, and offers removal. Callers that are not interactive just get the
        // new ID written.
        if (!(newSafetyPlanID.equals("")) &&
            !newSafetyPlanID.equals(wo.getString("safetyplanid"))
            && !hadSafetyPlan)
        { 
            UserInfo userInfo = wo.getUserInfo();
            if (!userInfo.isInteractive())
            {
                wo.setValue("SafetyPlanID", newSafetyPlanID, 2L);
            }
            else
            {
                int userInput = MXApplicationYesNoCancelException.getUserInput(
                    "woassetsafety_change", MXServer.getMXServer(), userInfo);
                // Showing this prompt marks both dialogs as shown, so reruns of validate skip the
                // location and GL questions.
                assetDialogShown = true;
                glDialogShown = true;
                switch (userInput)
                {
                    case 2:
                        break;
                    case -1:
                        throw new MXApplicationYesNoCancelException(
                            "woassetsafety_change", "workorder", "AssetChangeSafety");
                    case 8: //YES
                        changeSafetyPlan = "CHANGE";
                        break;
                    case 16: //NO
                        changeSafetyPlan = "NOCHANGE";
                        break;
                }
            }
        }
        else if (hadSafetyPlan && newSafetyPlanID.equals("") || 
           !newSafetyPlanID.equals(wo.getString("safetyplanid")) && hadSafetyPlan)
        {
            UserInfo userInfo = wo.getUserInfo();
            if (!userInfo.isInteractive())
            {
                wo.setValue("SafetyPlanID", newSafetyPlanID, 2L);
            }
            else
            {
                int userInput = MXApplicationYesNoCancelException.getUserInput(
                    "woasset_change_not_required", MXServer.getMXServer(), userInfo);
                assetDialogShown = true;
                glDialogShown = true;
                switch (userInput)
                {
                    case 2:
                        break;
                    case -1:
                        throw new MXApplicationYesNoCancelException(
                            "woasset_change_not_required", "workorder", "AssetSafetyPlanNotRequired");
                    case 8: //YES
                        changeSafetyPlan = "REMOVE";
                        break;
                    case 16: //NO
                        changeSafetyPlan = "NOCHANGE";
                        break;
                }
            }
        }
    }
    
    private void determineGLAccountAction() throws MXException, RemoteException {
    	// An empty GL takes the merged value without asking. A GL that differs from it triggers
    	// the WOGL prompt: 8 adopts the merged value, 16 writes the current value back, and -1
    	// raises the question. Callers that are not interactive get the merged value only during
    	// PM work generation.
    	MboValue glValue = getMboValue("GLAccount");
        String glAccount = getMboValue("GLAccount").getString();
        String mergedGLAccount = calcMergedGLAccount();
        UserInfo userInfo = getMboValue().getMbo().getUserInfo();
        MboValue assetValue = getMboValue();
    	
        if (assetValue.isNull()) return; // clearing the asset
    	
        if (glAccount.equals("") && userInfo.isInteractive())
			glValue.setValue(mergedGLAccount, 2L);
		else if (!glAccount.equals("") && userInfo.isInteractive()) {
			if (userInfo.isInteractive()) {
				if (!glAccount.equals(mergedGLAccount)) {
					int userInput = MXApplicationYesNoCancelException.getUserInput("WOGL", MXServer.getMXServer(), userInfo);
					
					switch (userInput) {
					case -1: {
						throw new MXApplicationYesNoCancelException("WOGL", "workorder", "ChangeGLAccount");
					}
					case 8: {	//-- Yes --//				
						glValue.setValue(mergedGLAccount, 2L);
						changeGL = "CHANGE";
						needuserchoice = false;
						break;
					}
					case 16: {	//-- No --//
						glValue.setValue(glAccount, 2L);
						changeGL = "NOCHANGE";
						needuserchoice = false;
						break;
					}					
					default:
						break;
					}
				}
			}
        } else
			if (MXServer.getBulletinBoard().isPosted("PM.GeneratingWork")) {
				// PM work generation always takes the merged account, overriding any GL already
				// present.
				glValue.setValue(mergedGLAccount, 2L);
			}
    }
    
    /**
     * With ChargeStore on and an asset set, the GL becomes the asset's rotating suspense account
     * and the field is locked. Otherwise the field is unlocked and the asset GL is merged with the
     * location GL. Both empty, or ChargeStore on with no asset, returns "".
     */
    private String calcMergedGLAccount() throws RemoteException, MXException {
        MboValue glValue = getMboValue("GLAccount");
    	GLFormat fmt = null;
    	
    	if (getMboValue("ChargeStore").getBoolean()) {
            if (!(getMboValue("assetnum").isNull())) {
                String rotSusp = getMboValue().getMbo().getString("asset.rotsuspacct");
                glValue.setValue(rotSusp, 2L);
                glValue.setReadOnly(true);
                return rotSusp;
            }
        }
        else {
            glValue.setReadOnly(false);

            String assetGl = "";
            String locGl = "";
            
            if (!(getMboValue("assetnum").isNull()))
                assetGl = getMboValue().getMbo().getString("asset.glaccount");

            if ((!(getMboValue().getMbo().isNull("asset.location"))) ||
				(!(getMboValue().getMbo().getString("asset.location").equals("")))) {
                locGl = getGLforLocation(getMboValue().getMbo().getString("asset.location"));                
            }
            
            if (assetGl.equals("") && locGl.equals("")) 
                return "";
            
            // The asset GL is parsed in the order's org format, the location GL is merged into it,
            // and the display string is returned.
            fmt = new GLFormat(assetGl, getMboValue("orgid").getString());
            fmt.mergeString(locGl);
        }
    	
        return (fmt == null) ? "" : fmt.toDisplayString();
    }
    
    private String getGLforLocation(String location) throws RemoteException, MXException { 	
        // The ALLLOCATIONS set is re-queried for the given location, and the first row's glaccount
        // is returned.
        MboSetRemote locationSet = getMboValue().getMbo().getMboSet("ALLLOCATIONS"); 
        SqlFormat sqf = new SqlFormat(getMboValue().getMbo().getUserInfo(), "location = :1");

        sqf.setObject(1, "LOCATIONS", "LOCATION", location);
        locationSet.setWhere(sqf.format());
        locationSet.reset();

        String gl = locationSet.getMbo(0).getString("glaccount");

        return gl;
    }
}
