/*
 * Handles edits to a work order's location field by asking follow-up questions in interactive
 * sessions and then applying the answers. validate runs super.validate and then a location-change
 * confirmation. It then calls determineAssetNumAction, determineGLAccountAction and
 * determineSafetyPlanAction, and each records its decision in the string fields below as
 * "DIDNOTASK", "CHANGE", "NOCHANGE", "CANCEL" or "REMOVE". A prompt is raised by throwing, so
 * validate can run several times for one edit, and the boolean fields keep answered questions from
 * being asked again. action applies the recorded decisions through coordinateAssetLocChange,
 * resets the asset and dialog state, and adds warranty or contract notices.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.app.location.FldLocation;
import psdi.app.location.LocationRemote;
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

public class FldWOLoc extends FldLocation
{

	/**
	 * Decision fields shared by validate, the determine helpers and coordinateAssetLocChange;
	 * "DIDNOTASK" means the question has not been settled yet.
	 */
	String changeSafetyPlan = "DIDNOTASK";
	String newSafetyPlanID = "";
	/**
	 * Set by determineSafetyPlanAction from wo.hasSafetyPlan(); coordinateAssetLocChange passes
	 * its negation to applyAssetLoc and honours a safety-plan CANCEL only while it is true.
	 */
	boolean hadSafetyPlan = true;
	boolean locDialogShown = false;
	boolean glDialogShown = false;
	String changeAssetNum = "DIDNOTASK";
	String changeGL = "CHANGE";
	String newAssetNum = "";
	/**
	 * True while an asset prompt waits for a reply. The next validate pass then calls
	 * determineAssetNumAction again, even though changeAssetNum was preset to CANCEL before the
	 * throw.
	 */
	boolean needuserchoice = false;

  public FldWOLoc(MboValue mbv)
    throws MXException
  {
    super(mbv);
  }

  public void validate()
    throws MXException, RemoteException
  {
  	WO thisWO   = (WO)(((Object)(getMboValue().getMbo())));
    super.validate();
    UserInfo userInfo = thisWO.getUserInfo();
    // Non-interactive updates stop after base validation; coordinateAssetLocChange makes their
    // asset and GL decisions later, without prompts.
    if(!userInfo.isInteractive())
      return;
    MboSetRemote primaryAssetSet = thisWO.getMboSet("LINEARRELATED");
    MboRemote primaryAsset = null;
    if(!primaryAssetSet.isEmpty())
       primaryAsset = primaryAssetSet.getMbo(0);
   // Precedence groups this as: not yet decided, and either the primary linear asset is flagged
   // performmoveto or AUTOATTRUPDATE rows exist. Only then is the general location-change
   // confirmation needed.
   if((changeAssetNum.equals("DIDNOTASK")) && (primaryAsset != null && primaryAsset.getBoolean("performmoveto") || !thisWO.getMboSet("AUTOATTRUPDATE").isEmpty())) {
   	
   int userInput = MXApplicationYesNoCancelException.getUserInput("wolocationchange",
          MXServer.getMXServer(), userInfo);
     // -1 means no reply is on record yet, so the exception is thrown to raise the prompt, and
     // validate runs again once the user has answered.
     if(userInput == -1) {
            throw new MXApplicationYesNoCancelException("wolocationchange", "workorder", "locationchange");
          } 

   	    }
     	int userInput = MXApplicationYesNoCancelException.getUserInput("WOGL",
          MXServer.getMXServer(), userInfo);
     	if(userInput != -1 && userInput != 4) // kept for determineGLAccountAction, which reads it again
     		MXApplicationYesNoCancelException.setUserInput("WOGL", userInfo, userInput);
  		// A stored WOGL reply of 4 puts the previous location back and resets the asset, GL and
  		// dialog state, so the next edit starts from scratch.
  		if(userInput==4){
  					   		
  					   		getMboValue().setValue(getMboValue().getPreviousValue().toString(), 11L);
  					   		
  					   		needuserchoice=false;
  					  		locDialogShown = false;
  					   		glDialogShown = false;
  					   		changeGL = "CHANGE";
  					   		changeAssetNum = "DIDNOTASK";
  					   		return;
  					   		}
  				   		
  				   		else {
  				   
    // Precedence: (!locDialogShown && DIDNOTASK) || needuserchoice.
    if(!locDialogShown && changeAssetNum.equals("DIDNOTASK") || needuserchoice) 
        determineAssetNumAction();
    // The asset is written here, not only in action, so that calcMergedGLAccount, reached next
    // through determineGLAccountAction, reads the GL or suspense account of the new asset.
    if(changeAssetNum.equals("CHANGE"))
       thisWO.setValue("AssetNum", newAssetNum, 11L); 
    if(!glDialogShown && (changeAssetNum.equals("CHANGE") || changeGL.equals("CHANGE"))) 
          determineGLAccountAction();
     	
      // If the AssetNum attribute's domain has a type listed under the CROSSOVER value of DOMTYPE
      // and has CROSSOVERDOMAIN rows, that domain's action runs for the new asset value. A null
      // domain ID or no matching domain skips this step.
      if(changeAssetNum.equals("CHANGE")){
                  MboValue value = getMboValue("AssetNum");
				   String domainid = getMboValue("AssetNum").getMboValueInfo().getDomainId();
				   if(domainid !=null){
					    
					   SqlFormat sqf = new SqlFormat("domainid=:1 and domaintype in (select value from synonymdomain where domainid='DOMTYPE' and maxvalue='CROSSOVER')");
						     sqf.setObject(1, "MAXDOMAIN", "DOMAINID", domainid);
						     MboRemote domain = getMboValue().getMbo().getMboSet("$MAXDOMAIN", "MAXDOMAIN", sqf.format()).getMbo(0);
				   if((domain!=null)&&(!domain.getMboSet("CROSSOVERDOMAIN").isEmpty())){
					    DomainInfo info = MXServer.getMXServer().getMaximoDD().getDomainInfo(domainid);
					    info.getDomainObject(value).action();
					  }
				  }
     }
    // Runs last because its prompts set locDialogShown and glDialogShown, so re-running validate
    // after answering it does not repeat the asset and GL questions.
    determineSafetyPlanAction();
      }}

	  public void action() throws MXException, RemoteException {
		    // The key stays posted for the whole of coordinateAssetLocChange, so a location action
		    // triggered while values are being applied does not start a nested coordination.
		    if(!MXServer.getBulletinBoard().isPosted("WO.ApplyingAssetLoc"))
		    	     coordinateAssetLocChange();
		    // Reset after applying so the next location edit asks the asset questions again;
		    // changeGL and changeSafetyPlan keep their values.
		    locDialogShown = false;
		    glDialogShown = false;
		    changeAssetNum = "DIDNOTASK";
		    needuserchoice=false;
		     
		    WO wo = (WO)((Object)(getMboValue().getMbo()));
		    performWarrantyContractCheck(wo);
		    wo.clearMoveandDeleteAttrUpdate();
		  }

   private void performWarrantyContractCheck(WO wo)
      throws RemoteException, MXException
   {
     // Contracts are refreshed on every location action; only the notices below depend on the
     // WARREXPDATE setting for the work order's org and site.
     wo.updateWarrantyContracts();
     boolean checkWarr = wo.getMboServer().getMaxVar().getBoolean("WARREXPDATE", wo.getOrgSiteForMaxvar("WARREXPDATE"));
     if(!checkWarr)
       return;
     if(wo.isNull("LOCATION"))
       return;
     if(wo.IsCreatingChild())
       return;
     // No notice is given when the location is empty, when a child is being created, or for a new
     // work order that carries an ORIGRECORDID.
     if(wo.toBeAdded() && !wo.isNull("ORIGRECORDID"))
       return;
     // A location counts as under warranty when its LocOper warranty expiry date is set and later
     // than the server's current date; a date equal to now counts as expired.
     boolean underWarr = !wo.isNull("Location.LocOper.WARRANTYEXPDATE") && wo.getDate("Location.LocOper.WARRANTYEXPDATE").after(MXServer.getMXServer().getDate());
     if(underWarr)
     {
       Object params[] = {
         getMboValue().getString()
      };
      ((WOSet)((Object)wo.getThisMboSet())).addWarning(new MXApplicationException("workorder", "LocWarrantyNotice", params));
      return;
    }
    // Otherwise one notice is added for the first contract row that has a location. The scan ends
    // at the end of the set or at the first row marked for deletion.
    MboSetRemote woContractSet = wo.getMboSet("WOCONTRACT");
    MboRemote woContract = null;
    for(int i = 0; (woContract = woContractSet.getMbo(i)) != null && !woContract.toBeDeleted(); i++)
      if(!woContract.isNull("location"))
      {
        Object params[] = {
          getMboValue().getString()
       };
       ((WOSet)((Object)wo.getThisMboSet())).addWarning(new MXApplicationException("workorder", "LocWarrantyNotice", params));
       break;
     }

   }


  private void coordinateAssetLocChange()
    throws RemoteException, MXException
  {
    // Posted before any value is set and removed in finally, so an exception from a setter or from
    // applyAssetLoc never leaves the key posted.
    MXServer.getBulletinBoard().post("WO.ApplyingAssetLoc");
    try
    {
      MboValue locValue = getMboValue();
      WO wo = (WO)((Object)locValue.getMbo());
     
      if(locValue.isNull())
        return;
      UserInfo userInfo = wo.getUserInfo();
      // validate returned before any prompt for non-interactive users, so their asset and GL
      // decisions are made here.
      if(!userInfo.isInteractive())
      {
        determineAssetNumAction();
        determineGLAccountAction();
      }
      // A CANCEL left by a prompt aborts the whole apply, including safety-plan changes; a
      // safety-plan CANCEL counts only when the work order had a safety plan.
      if(((changeSafetyPlan.equals("CANCEL")) & (hadSafetyPlan)) || (changeAssetNum.equals("CANCEL")))
			return;
      if(changeSafetyPlan.equals("CHANGE"))
        wo.setValue("SafetyPlanID", newSafetyPlanID, 2L);
      else
      if(changeSafetyPlan.equals("REMOVE"))
      {
        wo.setValue("SafetyPlanID", "", 2L);
        wo.removeSafetyPlan();
      }
      if(changeAssetNum.equals("CHANGE"))
        wo.setValue("AssetNum", newAssetNum, 2L);
      // Runs even when every decision is NOCHANGE; the argument is true when the work order had no
      // safety plan.
      wo.applyAssetLoc(!hadSafetyPlan);
    }
    finally
    {
      MXServer.getBulletinBoard().remove("WO.ApplyingAssetLoc");
    }
  }


  /**
   * Decides whether the work order should take the asset of the newly entered location, read into
   * newAssetNum from the first record of this field's MBO set.
   */
  private void determineAssetNumAction()
    throws MXException, RemoteException
  {
    
	  if(getMboValue().isNull())
      return;

	  	String assetsLoc;
	  	WO wo = (WO)((Object)getMboValue().getMbo());
	  	MboValue assetAttr = getMboValue("assetnum");
	  	LocationRemote Location = (LocationRemote)getMboSet().getMbo(0);
		newAssetNum = Location.getAssetForLocation();
      // With no asset on the work order, a non-blank location asset is adopted without asking; a
      // blank one leaves changeAssetNum as it was.
      if(assetAttr.isNull()) {
    	  if(newAssetNum != null && !newAssetNum.equals("") ) {
    		 changeAssetNum = "CHANGE"; 
    		  } 
    	  }
      else {
    	  assetsLoc = wo.getString("ASSET.LOCATION");
    	  // The current asset already sits at this location, so nothing changes.
    	  if(wo.getString("LOCATION").equals(assetsLoc))
          return;
        	 UserInfo userInfo = wo.getUserInfo();
    	         	 
	         if(!userInfo.isInteractive())
	         {
	         // Non-interactive: the location's asset is written directly only during PM work
	         // generation; otherwise nothing is decided.
	         if(MXServer.getBulletinBoard().isPosted("PM.GeneratingWork"))
	            wo.setValue("AssetNum", newAssetNum, 2L);
	       } else 
	          if(newAssetNum != null && !newAssetNum.equals("") ) {
	            		  // Preset to CANCEL so any reply other than 8 or 16 cancels the edit in
	            		  // coordinateAssetLocChange. Reply 8 adopts newAssetNum and 16 keeps the
	            		  // current asset; both mark the GL account for recalculation.
	            		  changeAssetNum = "CANCEL";
	                      int userInput = MXApplicationYesNoCancelException.getUserInput("wolocationasset_change",
	                         MXServer.getMXServer(), userInfo);
	                      switch(userInput)
	                       {
	                         case -1:
	                        	 	needuserchoice = true;
	                        	 	Object params[] = {
                                         newAssetNum
                                      };
                                    // The prompt message gets the location's asset number as its
                                    // parameter.
                                    throw new MXApplicationYesNoCancelException("wolocationasset_change", "workorder", "LocationChangeAsset",params);
	                         
	                         case 8: // '\b'
	                        	 changeAssetNum = "CHANGE";
	                        	 changeGL = "CHANGE";
	                        	needuserchoice = false;
	                           break;
	                         case 16: // '\020'
	                        	 changeAssetNum = "NOCHANGE";
	                        	 changeGL = "CHANGE";
	                        	needuserchoice = false;
	                           break;
	                         default:
	                           break;
	                          }
	                       }else{
	                    	    // Same choices when the location's asset is null or blank, shown
	                    	    // with a different message that takes no parameter.
	                    	    changeAssetNum = "CANCEL";
	                    	   int userInput = MXApplicationYesNoCancelException.getUserInput("wolocationasset_change",
						                         MXServer.getMXServer(), userInfo);
		                      switch(userInput)
		                       {
		                         case -1:
		                        	 	needuserchoice = true;
		                        	 	throw new MXApplicationYesNoCancelException("wolocationasset_change", "workorder", "LocationChangeAssetMultiple");
		                         
		                         case 8: // '\b'
		                           changeAssetNum = "CHANGE";
		                           changeGL = "CHANGE";
		                        	needuserchoice = false;
		                           break;
		                         case 16: // '\020'
		                        	 changeAssetNum = "NOCHANGE";
		                        	 changeGL = "CHANGE";
		                        	needuserchoice = false;
		                           break;
		                         default:
		                           break;
		                          }
	                     }
	                       
    	  
      }  
	}
	       
 

  private void determineSafetyPlanAction()

    throws MXException, RemoteException
  {
    WO wo = (WO)((Object)getMboValue().getMbo());
    // Recorded before the null check so coordinateAssetLocChange sees a current value even when
    // the location is cleared.
    hadSafetyPlan = wo.hasSafetyPlan();
    if(getMboValue().isNull())
      return;
    if(hadSafetyPlan)
    {
      // With no JPNum nothing is decided, and changeSafetyPlan keeps its previous value.
      if(wo.isNull("JPNum"))
        return;
      newSafetyPlanID = wo.getSafetyPlanID();
      // When the computed ID differs from the current safetyplanid, a non-interactive user gets it
      // written directly and an interactive user is asked whether to change it; the branch below
      // asks about removal instead.
      if((newSafetyPlanID != "") & !newSafetyPlanID.equals(wo.getString("safetyplanid")))
      {
        UserInfo userInfo = wo.getUserInfo();
        if(!userInfo.isInteractive())
        {
          wo.setValue("SafetyPlanID", newSafetyPlanID, 2L);
        } else
        {
          // Preset to CANCEL so an unexpected reply blocks coordinateAssetLocChange. Both dialogs
          // are marked shown so the asset and GL questions are not repeated when validate re-runs
          // for this prompt.
          changeSafetyPlan = "CANCEL";
          int userInput = MXApplicationYesNoCancelException.getUserInput("wolocationsafety_change",
             MXServer.getMXServer(), userInfo);
          locDialogShown = true;
          glDialogShown = true;
          switch(userInput)
          {
          case -1:
            throw new MXApplicationYesNoCancelException("wolocationsafety_change", "workorder", "LocationChangeSafety");
          case 8: // '\b'
            changeSafetyPlan = "CHANGE";
            break;
          case 16: // '\020'
            changeSafetyPlan = "NOCHANGE";
            break;
          default:
            break;
          }
        }
      } else
      if((newSafetyPlanID == "") & !newSafetyPlanID.equals(wo.getString("safetyplanid")))
      {
        UserInfo userInfo = wo.getUserInfo();
        if(!userInfo.isInteractive())
        {
          wo.setValue("SafetyPlanID", newSafetyPlanID, 2L);
        } else
        {
          // Reply 8 here selects REMOVE, which makes coordinateAssetLocChange clear SafetyPlanID
          // and call removeSafetyPlan.
          changeSafetyPlan = "CANCEL";
          int userInput = MXApplicationYesNoCancelException.getUserInput("wolocation_change_not_required",
             MXServer.getMXServer(), userInfo);
          locDialogShown = true;
          glDialogShown = true;
          switch(userInput)
          {
          case -1:
            throw new MXApplicationYesNoCancelException("wolocation_change_not_required", "workorder", "LocationSafetyPlanNotRequired");
          case 8: // '\b'
            changeSafetyPlan = "REMOVE";
            break;
          case 16: // '\020'
            changeSafetyPlan = "NOCHANGE";
            break;
          default:
            break;
          }
        }
      }
    } else
    	changeSafetyPlan = "NOCHANGE";
  }


	/**
	 * Decides the GL account from calcMergedGLAccount. That call runs first, even when the
	 * location is null, and may itself set GLAccount and its read-only state.
	 */
	private void determineGLAccountAction()
	    throws MXException, RemoteException
	  {
	    MboValue glValue = getMboValue("GLAccount");
	    String glAccount = getMboValue("GLAccount").getString();
	    String mergedGLAccount = calcMergedGLAccount();
	    UserInfo userInfo = getMboValue().getMbo().getUserInfo();
	    MboValue locValue = getMboValue();
	    if(locValue.isNull())
	      return;
	    // Interactive with an empty GL account: the merged value is filled in without asking. A
	    // non-empty account that equals the merged one needs no prompt.
	    if(glAccount.equals("") && userInfo.isInteractive()) {
	      	glValue.setValue(mergedGLAccount, 2L);
	    } else
	    if(!glAccount.equals("") && userInfo.isInteractive()) {
	      if(userInfo.isInteractive() && !glAccount.equals(mergedGLAccount))
	      {
	        int userInput = MXApplicationYesNoCancelException.getUserInput("WOGL",
	           MXServer.getMXServer(), userInfo);
	        switch(userInput)
	        {
	        case -1:
	          throw new MXApplicationYesNoCancelException("WOGL", "workorder", "ChangeGLAccount");
	        case 8: // '\b'
	          // Reply 8 takes the merged account and 16 writes back the existing one; any other
	          // reply leaves the field and changeGL unchanged.
	          glValue.setValue(mergedGLAccount, 2L);
	          changeGL = "CHANGE";
	          needuserchoice = false;
	          break;
	        case 16: // '\020'
	          glValue.setValue(glAccount, 2L);
	          changeGL = "NOCHANGE";
	          needuserchoice = false;
	          break;
	        }
	      }
	    } else
	    if(MXServer.getBulletinBoard().isPosted("PM.GeneratingWork"))
	      glValue.setValue(mergedGLAccount, 2L);
	  }


  /**
   * Builds the GL account implied by the asset and location, changing the GLAccount field as a
   * side effect.
   */
  private String calcMergedGLAccount()
    throws RemoteException, MXException
  { 					
	  
	  // Implement GL Structure logic
	  MboValue glValue = getMboValue("GLAccount");
	  GLFormat fmt = null;
	  // Charged to store with an asset: the asset's rotating suspense account is forced into
	  // GLAccount, the field is made read-only, and that value is returned.
	  if(getMboValue("ChargeStore").getBoolean())
	  {
	      if(!getMboValue("assetnum").isNull())
	      {
	          String rotSusp = getMboValue().getMbo().getString("asset.rotsuspacct");
	          glValue.setValue(rotSusp, 2L);
	          glValue.setReadOnly(true);
	          return rotSusp;
	      }
	  } else
	  {
	      // Not charged to store: the field becomes editable again. The asset's GL account is the
	      // base, and GLFormat merges the location's account into it for the work order's org.
	      glValue.setReadOnly(false);
	      String assetGl = "";
	      String locGl = "";
	      if(!getMboValue("assetnum").isNull()){
	    	  assetGl = getMboValue().getMbo().getString("asset.glaccount");
	      }
	      if(!getMboValue("location").isNull())
	          locGl = getMboValue().getMbo().getString("location.glaccount");
	      // Neither the asset nor the location has an account, so there is nothing to merge and
	      // the result is empty.
	      if(assetGl.equals("") && locGl.equals("")){
	    	  return "";
	      }
	      else
	      {
	          fmt = new GLFormat(assetGl, getMboValue("orgid").getString());
	          fmt.mergeString(locGl);
	      }
	  }
	  // Charged to store without an asset: nothing to merge
	  if(fmt == null)
	      return "";
	  return fmt.toDisplayString();  
  }  
}  // End FldWOLoc
