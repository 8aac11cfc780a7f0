package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import psdi.app.common.AncMbo;
import psdi.app.meter.DeployedMeterRemote;
import psdi.app.meter.MeterInGroupRemote;
import psdi.app.pm.PM;
import psdi.app.po.POLine;
import psdi.app.po.PORemote;
import psdi.app.pr.PRLine;
import psdi.app.pr.PRRemote;
import psdi.app.site.SiteServiceRemote;
import psdi.app.workorder.WORemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.server.event.EventMessage;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote, AncMbo 
{

  public boolean createNewAssetNum = false;
  public Vector assetsMovedDirectly = null;
  private MoveDetails moveInfo = null;
  /**
   * Checks for existence of the asset at the specified site. If exists,
   * throws an exception
   * @param asset_type, the type of the asset (asset/child asset), used in the message
   * @param siteid, site at which the existence is to be checked
   */
  public void validateAssetSite(String asset_type, String siteid) throws MXException, RemoteException {
    //Construct an SQL format to query for checking if the asset at the new site exists.
    SqlFormat sql = new SqlFormat(this, "assetnum=:assetnum and siteid=:1");
    sql.setObject(1, "ASSET", "SITEID", siteid);
    AssetSetRemote assetSiteSet = (AssetSetRemote) getMboSet("$assetsite", "ASSET", sql.format());
    String[] params = {asset_type, getString("assetnum"), siteid};
    if (!assetSiteSet.isEmpty()) {
      throw new MXApplicationException("asset", "assetsiteexists", params);
    }
    else {
     assetSiteSet.reset();
    }

    //Check if this asset has any children. If so, call check method for each child.
    MboSetRemote assetChildren = getChildren();
    // The collection is walked until getMbo returns null. Any child found at the target site stops
    // the whole check with an exception naming that child.
    if (assetChildren.getMbo(0) != null) {
      int n = 0;
      for (Asset childAsset = (Asset) assetChildren.getMbo(n); childAsset != null;
           childAsset = (Asset) assetChildren.getMbo(n)) {
        childAsset.validateAssetSite("Child Asset", siteid);
        n++;
      }
    }

  }

  public void checkForAssetSite(String siteid) throws MXException, RemoteException {
    //Call the validate method to check the asset and its children for existence at new site.
    validateAssetSite("asset", siteid);
  }

  //Checks that none of the children of this asset already exists at the new site
  public void checkForChildrenAssetSite(String siteid) throws MXException, RemoteException {
    //Check if this asset has any children. If so, call check method for each child.
    MboSetRemote assetChildren = getChildren();
    int n = 0;
    if (assetChildren.getMbo(0) != null) {
      Asset childAsset = null;
      while ((childAsset = (Asset) assetChildren.getMbo(n)) != null) {
        //Construct an SQL format to query for checking if the asset at the new site exists.
        SqlFormat sql = new SqlFormat(childAsset, "assetnum=:assetnum and siteid=:1");
        sql.setObject(1, "ASSET", "SITEID", siteid);
        // Each child gets its own set name, built with the loop index, such as "$asset0" and
        // "$asset1", so the queries do not overwrite one another.
        AssetSetRemote assetSiteSet = (AssetSetRemote) getMboSet("$asset" + n, "ASSET", sql.format());
        String[] params = {getString("assetnum"), childAsset.getString("assetnum"), siteid};
        if (!assetSiteSet.isEmpty()) {
          throw new MXApplicationException("asset", "childassetsiteexists", params);
        }
        else {
          assetSiteSet.reset();
        }

        //Recurse into the child's own children.
        childAsset.checkForChildrenAssetSite(siteid);
        n++;
      }
    }
  }

  /** 
  * Checks if the asset (or replace asset, if replaceAssetFlag is true) exists
  * at the new site. If the asset exists, an exception is thrown providing the
  * operator with an ability to change the asset number for the (replace) asset
  * on the new site.
  */
  public void checkForNewAssetSite(boolean replaceAssetFlag) throws MXException, RemoteException {
    AssetSetRemote assetSiteSet = (AssetSetRemote) getMboSet("NEWASSETSITE");
    String assetType;
    String newAssetType;
    if (replaceAssetFlag) {
      assetType = "Replacing asset";
      newAssetType = " new replace asset number";
    }
    else {
      assetType = "Asset";
      newAssetType = "new asset number";
    }

    String[] params = {assetType, getString("newassetnum"), getString("newsite"), newAssetType};
    // The flag is set before the operator is asked. It stays true whatever the answer is.
    if (!assetSiteSet.isEmpty()) {
      //The new asset number already exists at the new site: remember this and ask the operator
      //how to go on.
      createNewAssetNum = true;
      UserInfo ui = getUserInfo();
      // The return value -1 means no answer has been given yet. The exception is thrown to show
      // the yes/no/cancel prompt, and the call runs again once the operator answers. The answer 2
      // returns at once, and any other answer falls through to the same end.
      int userInput = psdi.util.MXApplicationYesNoCancelException.getUserInput("AssetSiteInteractionId",
                                                                               MXServer.getMXServer(), ui);
      switch (userInput) {
        case -1:
          throw new MXApplicationYesNoCancelException("AssetSiteInteractionId", "asset",
                                                      "parentassetsiteexists", params);
        case 2:
          return;
        default:
          break;
      }

    }

  }

  /**
   * The move details are created lazily and shared by the work-order and purchase-order setters.
   * Whichever setter runs first creates them.
   */
  public void setWoNumAssetMv(String wonum) throws MXException, RemoteException {
    if (moveInfo == null) {
      moveInfo = new MoveDetails(this);
    }
    moveInfo.setWonum(wonum);
  }

  public void setPoNumAssetMv(String ponum) throws MXException, RemoteException {
    if (moveInfo == null) {
      moveInfo = new MoveDetails(this);
    }
    moveInfo.setPonum(ponum);
  }

  protected Asset setAssetLocationNull(String oldSiteId) throws MXException, RemoteException {
    MboRemote rootParent = null;
    SiteServiceRemote siteService = (SiteServiceRemote) MXServer.getMXServer().lookup("SITE");
    String org = siteService.getOrgForSite(this.getString("newsite"), this.getUserInfo());

    //figure out the root parent used to set the ancestor of the moved assets
    if (!isNull("newparent") && (isNull("parent") || !(getString("newparent").equals(getString("parent"))))) {
      //user has changed the parent asset number
      MboSetRemote ParentSet = getMboSet("NEWPARENT");
      if (!ParentSet.isEmpty()) {
        //user has set a new value for the parent
        rootParent = ((AssetRemote) ParentSet.getMbo(0)).getRootParent();
      }
    }

    // Removing the parent makes this asset the root of its own hierarchy.
    if (isNull("newparent") && !isNull("parent")) {
      //user is taking the asset out of the parent's hierarchy.
      rootParent = this;
    }

    setAssetLocationNullForChild(org, oldSiteId, getString("newassetnum"), rootParent);

    Asset asset;
    //Create the asset to be moved if the siteid has been changed.
    if (!(this.getString("siteid").equals(this.getString("newsite")))) {
      asset = createAssetToBeMoved();
    }
    else {
      asset = this;
    }

    //pass on the assets that have been moved out already so they are not moved again.
    asset.assetsMovedDirectly = this.assetsMovedDirectly;

    asset.setValueNull("Location", 2L);
    if (!isNull("MovedBy")) {
      asset.setValue("ChangeBy", getString("MovedBy"), 2L);
    }
    else {
      asset.setValue("ChangeBy", getUserName(), 2L);
    }

    if (!isNull("MoveDate")) {
      asset.setValue("ChangeDate", getString("MoveDate"), 2L);
    }
    else {
      asset.setValue("ChangeDate", MXServer.getMXServer().getDate(), 2L);
    }

    if (!isNull("newassetnum") && !(this.getString("newassetnum").equals(getString("assetnum")))) {
      asset.setValue("assetnum", this.getString("newassetnum"), 11L);
    }

    // Key propagation is turned off while the site and org are rewritten, then turned back on.
    // This stops the key change from being carried into related records partway through the
    // update.
    if (!(this.getString("siteid").equals(this.getString("newsite")))) {
      asset.setPropagateKeyFlag(false);
      asset.setValue("Siteid", this.getString("newsite"), 11L);
      asset.setValue("Orgid", org, 11L);
      asset.setPropagateKeyFlag(true);
    }

    if (!(asset.getString("status").equals(asset.getString("newstatus")))) {
      asset.changeStatus(asset.getString("newstatus"), false, true, true, true);
    }

    //Set the new parent if it differs from the current one
    if (!(asset.isNull("newparent")) &&
        (asset.isNull("parent") || !(asset.getString("newparent").equals(asset.getString("parent"))))) {
      //user has changed the parent asset number
      asset.setValue("Parent", asset.getString("newparent"), 3L);
      // The ancestor is read from rootParent, which the earlier block set only when NEWPARENT was
      // found on this record. This relies on NEWPARENT giving the same result on the moved copy.
      MboSetRemote ParentSet = asset.getMboSet("NEWPARENT");
      if (!ParentSet.isEmpty()) {
        //user has set a new value for the parent
        asset.setValue("ancestor", rootParent.getString("assetnum"), 11L);
      }
    }

    if (asset.isNull("newparent") && !(asset.isNull("parent"))) {
      //user is taking the asset out of the parent's hierarchy.
      asset.setValueNull("Parent", 2L);
      asset.setValueNull("ancestor", 11L);
    }

    return asset;
  }

  //The oldSiteId is the original siteid of the asset.
  private void setAssetLocationNullForChild(String org, String oldSiteId, String newAssetNum, MboRemote rootParent) throws MXException, RemoteException {
    MboSetRemote assetChildren = null;
    // On the first call the site id still equals the old site, so all children are taken. Deeper
    // in the recursion, only children still at the old site are queried, because those at the new
    // site have already been handled.
    if (getString("siteid").equals(oldSiteId)) {
      assetChildren = getChildren();
    }
    else { //just want children in the old site, since we already took care of the ones in the new site
      SqlFormat childrenSet = new SqlFormat(this, "parent = :assetnum and siteid = :1");
      childrenSet.setObject(1, "ASSET", "SITEID", oldSiteId);
      assetChildren = getMboSet("$assetchildren", "ASSET", childrenSet.format());
    }

    if (assetChildren.isEmpty()) {
      return;
    }

    int childCount = assetChildren.count();
    int n = 0;
    Asset childAsset = null;
    Asset asset = null;

    // Both the index and the count advance when a skipped entry repeats the asset number of the
    // asset just handled, so the loop still visits every distinct child. The count is read once
    // before the loop, and a null entry also stops it.
    while (n < childCount && (childAsset = (Asset) assetChildren.getMbo(n)) != null) {
      //Skip an entry with the same asset number as the asset just handled, and extend the count
      if (asset != null && (childAsset.getString("assetnum").equals(asset.getString("assetnum")))) {
        childCount++;
        n++;
        continue;
      }
      //If the new asset number for the asset is the same as one of its children, then we throw
      //an exception to the effect that a child asset at the new site cannot have the same asset number
      //as the asset's new asset number.
      if (childAsset.getString("assetnum").equals(newAssetNum)) {
        String[] params = {childAsset.getString("assetnum"), getString("assetnum"), newAssetNum, getString("newsite")};
        throw new MXApplicationException("asset", "childAssetExists", params);
      }
      String childKey = childAsset.getString("assetnum") + childAsset.getString("siteid");
      // The key is asset number followed by site id, with no separator. Children already moved
      // directly under that key are skipped, so the same asset is never moved twice in one
      // operation.
      if ((assetsMovedDirectly == null || !assetsMovedDirectly.contains(childKey))) {

        //Set the "propagated" new site and location values from the parent to the child, so that the checks for assets and asset
        //meter at the siteid of the child can be performed.
        childAsset.setValue("newsite", getString("newsite"), 11L);
        childAsset.setValue("newlocation", getString("newlocation"), 11L);
        childAsset.setValue("newstatus", getString("newstatus"), 11L);
        //Now create the asset transaction to move the child asset out to a new location
        childAsset.createAssetTransNewLocNull(true);
        //Here's the recursion.  If the child asset has its own child, call this method again for it
        childAsset.setAssetLocationNullForChild(org, oldSiteId, newAssetNum, rootParent);

        //If the siteid of the child has not been changed, then the child itself is updated.
        //If the siteid of the child has been changed, then we need to create a new asset for that one as well.
        if (!(childAsset.getString("siteid").equals(childAsset.getString("newsite")))) {

          // When the child's site changes, the moved copy created here receives the move values,
          // and the child read above stays as it was. The next iteration compares against this
          // copy's asset number to detect a repeated entry.
          asset = childAsset.createAssetToBeMoved();
        }
        else {
          asset = childAsset;
        }

        asset.assetsMovedDirectly = this.assetsMovedDirectly;
        
        if (!isNull("MovedBy")) {
          asset.setValue("ChangeBy", getString("MovedBy"), 2L);
        }
        else {
          asset.setValue("ChangeBy", getUserName(), 2L);
        }


        if (!isNull("MoveDate")) {
          asset.setValue("ChangeDate", getString("MoveDate"), 2L);
        }
        else {
          asset.setValue("ChangeDate", MXServer.getMXServer().getDate(), 2L);
        }


        asset.setValueNull("Location", 2L);

        // The parent link is repointed only when the parent is renumbered and the child's parent
        // was not changed by the user. It is also skipped when the link already holds the new
        // number.
        if (!getString("newassetnum").equals(getString("assetnum"))) {
          if (asset.getString("newparent").equalsIgnoreCase(asset.getString("parent")) &&
              !asset.getString("parent").equalsIgnoreCase(getString("newassetnum"))) {
            asset.setValue("parent", getString("newassetnum"), 11L);
          }
        }

        asset.setValue("newstatus", getString("newstatus"), 11L);

        if (!(asset.getString("status").equals(asset.getString("newstatus")))) {
          asset.changeStatus(asset.getString("newstatus"), false, true, true, true);
        }

        if (!(asset.getString("siteid").equals(asset.getString("newsite")))) {
          asset.setPropagateKeyFlag(false);
          asset.setValue("Siteid", getString("newsite"), 11L);
          asset.setValue("Orgid", org, 11L);
          asset.setPropagateKeyFlag(true);
        }

        //set the ancestor only for assets that were not moved directly
        if (rootParent != null
            && assetsMovedDirectly != null && !assetsMovedDirectly.contains(asset.getString("assetnum") +
                                                                            asset.getString("siteid"))) {
          asset.setValue("ancestor", rootParent.getString("assetnum"), 11L);
        }

      }
      n++;

    }
  }

  protected void createAssetTransNewLocNull(boolean assetChild) throws MXException, RemoteException {
    MoveDetails moveInfoParent = new MoveDetails(this);
    if (assetChild == true) {
      moveInfoParent.isChild = true;
    }
    moveInfoParent.createAssetTransactionForNullLocation();
  }


  protected void checkWOPOPRStatus() throws MXException, RemoteException {
    this.validateWOPOPRStatus("asset");
  }


  //*****************************************************************************************
  //passes in a string indicating whether the Asset being checked is parent or child
  //*****************************************************************************************
  private void validateWOPOPRStatus(String assettype) throws MXException, RemoteException {
    //Check MULTIASSETLOCCI for any work orders which involve this asset at its site.
    SqlFormat siteSqf = new SqlFormat(this, "assetnum = :assetnum and siteid = :siteid");
    MboSetRemote multiSet = getMboSet("$multi_assetmv", "MULTIASSETLOCCI", siteSqf.format());

    String theWOClass = "";
    int k = 0;
    MboRemote multi;
    while ((multi = multiSet.getMbo(k)) != null) {
      // Rows from this asset's own multi-asset entry are ignored. Only other work orders that are
      // not yet in history block the move.
      if (!(getString("multiid")).equals(multi.getString("multiid"))) {
        SqlFormat sqlf = new SqlFormat(multi, "wonum=:recordkey and woclass=:recordclass and siteid=:worksiteid");
        MboSetRemote workorderSet = multi.getMboSet("$getWorkOrder", "WORKORDER", sqlf.format());
        if (!workorderSet.isEmpty()) {
          MboRemote workorder = workorderSet.getMbo(0);
          if (workorder.getBoolean("historyflag") == false) {
            theWOClass = ((WORemote) workorder).getWOClassDescription(workorder);
            String[] params = {assettype, getString("assetnum"), workorder.getString("wonum"), theWOClass};
            throw new MXApplicationException("asset", "openwoexists", params);
          }
        }
      }
      k++;
    }

    //Check PRLINE for any purchase requisitions which involve this asset at its site.
    MboSetRemote prLineSet = getMboSet("$prline_assetmv", "PRLINE", siteSqf.format());
    if (!prLineSet.isEmpty()) {
      PRLine prLine = null;
      for (int i = 0; (prLine = (PRLine) prLineSet.getMbo(i)) != null; i++) {
        PRRemote PR = (PRRemote) ((MboSetRemote) prLine.getMboSet("PR")).getMbo(0);
        // Requisitions that are cancelled or complete are ignored. Any other requisition status
        // blocks the move.
        if (!PR.getInternalStatus().equals("CAN") && !PR.getInternalStatus().equals("COMP")) {
          String[] params = {assettype, getString("assetnum"), PR.getString("prnum")};
          throw new MXApplicationException("asset", "openprexists", params);
        }
      }
    }

    //Check POLINE for any purchase orders which involve this asset at its site.
    MboSetRemote poLineSet = getMboSet("$poline_assetmv", "POLINE", siteSqf.format());
    if (!poLineSet.isEmpty()) {
      POLine poLine = null;
      for (int i = 0; (poLine = (POLine) poLineSet.getMbo(i)) != null; i++) {
        PORemote PO = (PORemote) ((MboSetRemote) poLine.getMboSet("PO")).getMbo(0);
        // For purchase orders the closing statuses are CAN and CLOSE, not COMP as for
        // requisitions.
        if (!PO.getInternalStatus().equals("CAN") && !PO.getInternalStatus().equals("CLOSE")) {
          String[] params = {assettype, getString("assetnum"), PO.getString("ponum")};
          throw new MXApplicationException("asset", "openpoexists", params);
        }
      }
    }

    //Check if this asset has any children. If so, call check method for each child.
    MboSetRemote assetChildren = getChildren();
    int n = 0;
    if (assetChildren.getMbo(0) != null) {
      for (Asset childAsset = (Asset) assetChildren.getMbo(n); childAsset != null;
           childAsset = (Asset) assetChildren.getMbo(n)) {
        // Children are checked with the label "child", so the message tells which level of the
        // hierarchy is blocking.
        childAsset.validateWOPOPRStatus("child");
        n++;
      }
    }
  }

  /**
   * ********************************************************************************************
   *   Adds an asset meter for each meter in the asset's meter group and
   *   populates it from the meter group entry.
   * **********************************************************************************************
   */
  private void generateAssetMetersForMeterGroup() throws MXException, RemoteException {
    MboSetRemote metersInGroup = getMboSet("METERINGROUP");
    MboSetRemote setToGrow = getMboSet("ASSETMETER");

    MboRemote meter = null;

    // One asset meter is added per meter-group entry, with no check for meters already on the
    // asset. Calling this twice adds duplicates.
    for (int m = 0; (meter = metersInGroup.getMbo(m)) != null; m++) {
      //turns metergroup into assetmeter mbo
      DeployedMeterRemote newDM = (DeployedMeterRemote) setToGrow.add();
      //move all info from metergroup to assetmeter
      newDM.meterInGroupToDeployedMeter((MeterInGroupRemote) meter, true);
    }
  }

  /**
   * ********************************************************************************************
   *  Rolls the maintenance heirarchy from parent to all its successive children
   * ***********************************************************************************************
   */
  protected void rollMaintHierarchyToAllChildren(boolean mainthierchy) throws MXException, RemoteException {
    //Get the list of all the children and roll the flag to each one of them
    MboSetRemote assetChildren = getChildren();
    if (!assetChildren.isEmpty()) {
      Asset asset = null;
      for (int i = 0; (asset = (Asset) assetChildren.getMbo(i)) != null; i++) {
        // The flag is written with the same access modifier used elsewhere for internal updates,
        // then pushed down to every descendant one level at a time.
        asset.setValue("MAINTHIERCHY", mainthierchy, 11L);
        asset.rollMaintHierarchyToAllChildren(mainthierchy);
      }
    }
  }

  /**
   * Returns the status history set for the object
   */
  protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
      return (MboSetRemote) getMboSet("ASSETSTATUSDUMMY");
  }


  /*
   * Returns the StatusHandler for the asset
   */
  protected StatusHandler getStatusHandler() {
    return new AssetStatusHandler(this);
  }

  public String getStatusListName() {
    return "LOCASSETSTATUS";
  }

  /**
   * Checks whether the Asset is allowed to change to the specified status
   * If a modifier is passed in, consider only restrictions/rights compatible with this modifier
   */
  public void canChangeStatus(String chgToStatus, long modifier) throws MXException, RemoteException {
    String currStatus = getString("status");
    // don't change status if old status is same as new status, unless
    // we are to roll the status to descendants
    if (!rollStatusToChildren && currStatus.equals(chgToStatus)) {
      throw new MXAccessException("access", "samestatus");
    }

    String value = getTranslator().toInternalString(getStatusListName(), chgToStatus, this);
    if (value == null) {
      Object[] param = {chgToStatus};
      throw new MXAccessException("access", "UnrecogStatus", param);
    }

    String currentValue = getTranslator().toInternalString(getStatusListName(), currStatus, this);
    String newValue = getTranslator().toInternalString(getStatusListName(), chgToStatus, this);



    //Only status changes are interesting
    if (newValue.equals(currentValue)) {
      return;
    }

    // The event name is built from the object name and the requested status in lower case, for
    // example "maximo.asset.statuschange.active".
    String name = "maximo." + getName().toLowerCase() + ".statuschange." + chgToStatus.toLowerCase();
    MXServer.getEventTopicTree().eventValidate(name, new EventMessage(name, this));

    //Call the StatusHandler (if any) implementation unique to this class
    StatusHandler statusHandler = getStatusHandler();
    statusHandler.canChangeStatus(currStatus, chgToStatus, modifier);
  }

  /**
   * Changes the Asset status, without a table of changed PM statuses.
   */
  public void changeStatus(String status, boolean rollStatusToChildren, boolean removeFromActiveRoutes,
                           boolean removeFromActiveSP, boolean changePMStatus) throws MXException, RemoteException {
    changeStatus(status, rollStatusToChildren, removeFromActiveRoutes, removeFromActiveSP, changePMStatus, null);
  }

  public boolean rollStatusToChildren = false;
  private MboRemote owner = null;


  public void changeStatus(String status, boolean rollToAllChildren, boolean removeFromActiveRoutes,
  		                       boolean removeFromActiveSP, boolean changePMStatus,
  		                       Hashtable changedStatusPMs)
      throws MXException, RemoteException {
    String currStatus = getTranslator().toInternalString("LOCASSETSTATUS", getString("status"));

    //A moved asset that is decommissioned is ok.
    if (getBoolean("moved") && currStatus.equals("DECOMMISSIONED")) {
      return;
    }

    String internalStatus = getTranslator().toInternalString("LOCASSETSTATUS", status);
    psdi.util.MXException caughtException = null;
    UserInfo userInfo = getUserInfo();

    // These checks run only for non-interactive requests. Decommissioning then always rolls to all
    // children, because no user was asked how to treat them.
    if (!userInfo.isInteractive()) {
      //don't do the following checks for interactive requests.  The user has already said how to handle the 
      //assets below it.  They already know what the current status is so we should just continue.
      if (!isNull("parent") && currStatus.equals("DECOMMISSIONED")) {
        MboSetRemote parentSet = getMboSet("PARENT");
        if (!parentSet.isEmpty()) {
          MboRemote parent = parentSet.getMbo(0);
          String parentStatus = getTranslator().toInternalString("LOCASSETSTATUS", parent.getString("status"));
          if (parentStatus.equals("DECOMMISSIONED")) {
            Object[] params = {getString("assetnum"), parent.getString("assetnum"), parent.getString("status")};
            throw new MXApplicationException("asset", "cannotChangeStatus", params);
          }

        }
      }

      if (internalStatus.equals("DECOMMISSIONED")) {
        rollToAllChildren = true;
      }
    } //end not interactive checks

    Date currentDate = ((AppService) getMboServer()).getMXServer().getDate();


    MboSet thisMboSet = (MboSet) getThisMboSet();
    // The owner is cached on the first call and reused for later status changes.
    if (owner == null) {
      owner = getOwner();
    }

    // The change is allowed when the owner is a location, when the target is decommissioned, or
    // when the asset's location is not decommissioned. Because && binds tighter than ||, the first
    // test is the owner check alone.
    if (owner != null && owner.isBasedOn("LOCATIONS")|| 
    		(internalStatus.equals("DECOMMISSIONED")) || !(isDecommissionedLocation())) {
    	// The status is changed, and rolled to the children, before the route, safety-plan and PM
    	// checks below. When one of those checks throws, the earlier changes are left for the
    	// caller's transaction to discard.
    	super.changeStatus(status, currentDate, "");
    	if (rollToAllChildren) {
    		rollStatusToAllChildren(status, removeFromActiveRoutes, removeFromActiveSP, changePMStatus, changedStatusPMs);
    	}
    	MboSetRemote collectDetailsSet = getMboSet("COLLECTDETAILS");
    	if (internalStatus.equals("DECOMMISSIONED") && (!collectDetailsSet.isEmpty())) {
    		//Can't decommission an asset that has associated MeterCollectDetails rows
    		Object[] param = {getString("assetnum")};
    		throw new MXApplicationException("asset", "CannotDecommission", param);
    	}


    	if (removeFromActiveRoutes) {
    		removeReferenceFromActiveRoutes();
    	} else if (internalStatus.equals("DECOMMISSIONED") && isActiveRoutes()) {
    		Object[] param = {getString("assetnum")};
    		caughtException = new MXApplicationException("asset", "assetinroute", param);
    		throw caughtException;
    	}

    	if (removeFromActiveSP) {
    		removeReferenceFromActiveSP();
    	} else if (internalStatus.equals("DECOMMISSIONED") && isActiveSP()) {
    		Object[] param = {getString("assetnum")};
    		caughtException = new MXApplicationException("asset", "assetinsp", param);
    		throw caughtException;
    	}

    	if (changePMStatus) {
    		changeStatusPMStatus(changedStatusPMs);
    	} else if (internalStatus.equals("DECOMMISSIONED") && isActivePM()) {
    		Object[] param = {getString("assetnum")};
    		caughtException = new MXApplicationException("asset", "assetinactivepm", param);
    		throw caughtException;
    	}
    } 
    else 
    {
    	String assetType = "asset";
    	// The label reads from the rollStatusToChildren field, not from the rollToAllChildren
    	// parameter.
    	if (rollStatusToChildren) {
    		assetType = "child asset";
    	}
    	Object[] param = {assetType, getString("assetnum"), getString("location")};
    	caughtException = new MXApplicationException("asset", "indecommissionedlocation", param);
    	// The error is added to the set's warnings and is also thrown.
    	thisMboSet.addWarning(caughtException);
    	throw caughtException;
    }
  }


  /**
   *  This method will check to see if the asset is used in any active routes.
   */
  public boolean isActiveRoutes() throws MXException, RemoteException {
    if (!((MboSetRemote) getMboSet("ROUTE_STOP")).isEmpty()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   *  This method will check to see if the asset is used in any active Safety Plans.
   */
  public boolean isActiveSP() throws MXException, RemoteException {

    if (((MboSetRemote) getMboSet("SAFETYLEXICON")).isEmpty() &&
        ((MboSetRemote) getMboSet("SPRELATEDASSETRELASSET")).isEmpty() &&
        ((MboSetRemote) getMboSet("SPWORKASSET")).isEmpty()) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * This method will check to see if the asset is used in any associated PM records and if any of those is active
   */
  public boolean isActivePM() throws MXException, RemoteException {

    PM pm = null;
    MboSetRemote pmSet = getMboSet("PM");
    if (!pmSet.isEmpty()) {
      //check for any Associated PM records
      int i = 0;
      // The first PM whose internal status is ACTIVE decides the answer. An empty PM set returns
      // false.
      while ((pm = (PM) pmSet.getMbo(i)) != null) {
        String internalStatus = pm.getTranslator().toInternalString("PMSTATUS", pm.getString("status"));
        if (internalStatus.equals("ACTIVE")) {
          return true;
        }
        i++;
      }
    }
    return false;
  }
}
