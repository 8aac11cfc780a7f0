package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;
import psdi.app.common.AncMbo;
import psdi.app.financial.FinancialServiceRemote;
import psdi.app.inventory.MatUseTransRemote;
import psdi.app.item.ItemRemote;
import psdi.app.item.ItemStruct;
import psdi.app.item.ItemStructRemote;
import psdi.app.location.LocationRemote;
import psdi.app.workorder.WOServiceRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote, AncMbo

{
    private boolean assetBeingCreatedViaApplyIAS = false;
    
    private boolean drilldownDeleteOnly = false;
	private MboRemote loc = null;
	private Vector<Asset> parentVector = new Vector<Asset>();
	protected boolean ifNewChild_ThisEqMustAlreadyExist = true;

	private MoveDetails moveInfo = null;

	/**
	 * Issues an asset to a non-inventory location.
	 * 
	 * When called from a material usage transaction, the enterby, cost and
	 * condition code are taken from that transaction.
	 */
	public void issueAsset(String newLocation, String memo, Date dateMoved,
			String wonum, boolean checkMismatch, boolean checkOccupied,boolean updateWo,String matUseTransID)
			throws MXException, RemoteException {
		// Work order, PO and PR status is checked only when the move changes site.
		if (!getString("siteid").equals(getString("newsite"))) {
			checkWOPOPRStatus();
		}

		// Determine enterby, cost and condition code from the owning
		// material usage transaction, if any.
		String enterby = "";
		MboRemote owner = getOwner();
		if (owner != null && owner instanceof MatUseTransRemote) {
							
			enterby = owner.getString("enterby");
			
			// An issue of an item-backed asset carries no inventory cost;
			// otherwise the transaction's line cost is used.
			if (!isNull("itemnum") && ((MatUseTransRemote) owner).isIssue()) {
				setValue("invcost", 0, NOACCESSCHECK);
			}
			else {
			    setValue("invcost", Math.abs(owner.getDouble("linecost")), NOACCESSCHECK);
			}
			
			// 11L is the access modifier value already used elsewhere in this class for setValue
			// calls.
			setValue("conditioncode", owner.getString("conditioncode"), 11L);
        } 
		else {
		    // issuing to another location, set the invcost to 0
		    if (!isNull("itemnum")){
			    setValue("invcost", 0, NOACCESSCHECK);
		    }
        }
		// The cost and condition code must be set before the move is prepared, because MoveDetails
		// is built from this asset's current values.
		canIssueAsset(newLocation, memo, dateMoved, wonum, checkMismatch, checkOccupied, 
				updateWo, matUseTransID, enterby);
		// doMove uses the moveInfo that canIssueAsset has just built. It must not be called before
		// that step, or moveInfo is null or left over from an earlier move.
		moveInfo.doMove();
	}

	private void canIssueAsset(String newLocation, String memo, Date dateMoved,
			String wonum, boolean checkMismatch, boolean checkOccupied,boolean updateWo,String matUseTransID, String enterby)
			throws MXException, RemoteException {
		checkTargetLocation(newLocation);
		moveInfo = new MoveDetails(this);
		if (wonum != null)
			moveInfo.setWonum(wonum);
		
		// A second overload of setCommonParameters runs right after this one, this time passing
		// enterby.
		moveInfo.setCommonParameters(memo, dateMoved, matUseTransID, null);

        moveInfo.setCommonParameters(memo, dateMoved, enterby);

		moveInfo.setToParent(getString("newparent"));

		moveInfo.checkForItemMismatch(checkMismatch);

		moveInfo.checkForLocationOccupied(checkOccupied);

		moveInfo.updateOpenWorkorders(updateWo);
        
        moveInfo.setupMove(loc);
		
	}

	/**
	 * Returns the asset to an inventory location.
	 */
	public void returnAsset(String newLocation, String memo, Date dateMoved,
			String wonum, String newBinnum, String ponum, String glCreditAcct,
			String glDebitAcct,boolean updateWo,String matRecTransID) throws MXException, RemoteException {
		canReturnAsset(newLocation, memo, dateMoved, wonum, newBinnum, ponum,
						glCreditAcct, glDebitAcct,updateWo,matRecTransID);
		moveInfo.doMove();
	}
	
	void moveToInventorySubAssembly() throws MXException, RemoteException {
	    canMoveToInventorySubAssembly();
	    moveInfo.doMove();
	}

	
    private void canMoveToInventorySubAssembly() throws MXException, RemoteException {
        checkTargetLocation(getString("newlocation"));
        if (isStoreDestinationLocation()) {
            isLocAuthorized(loc);
        }

        // Only assets within the child subset can move into an inventory subassembly.
        if (!inChildSubSet())
            throw new MXApplicationException("asset", "notinventory");
        moveInfo = new MoveDetails(this);

        moveInfo.setCommonParameters(null, getDate("changedate"), null, null);
        moveInfo.setToInvLocParameters(getString("binnum"), null, null);
        moveInfo.setToParent(getString("newparent"));
        moveInfo.setupMove(loc);
    }
	
	public void canReturnAsset(String newLocation, String memo, Date dateMoved,
			String wonum, String newBinnum, String ponum, String glCreditAcct,
			String glDebitAcct,boolean updateWo,String matRecTransID) throws MXException, RemoteException {
		checkTargetLocation(newLocation);
		if (isStoreDestinationLocation()) {
			isLocAuthorized(loc);
		}
		checkOpenChargeToStore();
		isGLAccountValid(glCreditAcct, "GL Credit Account");
		isGLAccountValid(glDebitAcct, "GL Debit Account");
		// The rotating check runs after the store, charge-to-store and GL checks, so any of those
		// errors is reported first.
		if (!isRotating()) {
			throw new MXApplicationException("asset", "notinventory");
		}
		moveInfo = new MoveDetails(this);
		if (wonum != null) {
			moveInfo.setWonum(wonum);
		}

		if (ponum != null) {
			moveInfo.setPonum(ponum);
		}
		moveInfo.setCommonParameters(memo, dateMoved, null, matRecTransID);
		moveInfo.setToParent(getString("newparent"));
		moveInfo.setToInvLocParameters(newBinnum, glCreditAcct, glDebitAcct);
		moveInfo.updateOpenWorkorders(updateWo);
        
        moveInfo.setupMove(loc);
	}
	
	public void returnAssetForAsset(String newLocation, String memo,
			Date dateMoved, String wonum, String newBinnum, String ponum,
			String glCreditAcct, String glDebitAcct, boolean updateWo) throws MXException, RemoteException {
		returnAsset(newLocation, memo, dateMoved, wonum, 
				newBinnum, ponum, glCreditAcct, glDebitAcct,updateWo,null);
	}
	
	/**
	 * Moves the asset between non-inventory locations.
	 */
	public void moveAssetWithinNonInventory(String newLocation, String memo,
			Date dateMoved, String enterBy, String wonum,String toParent, boolean checkMismatch,boolean checkOccupied,boolean updateWo)
			throws MXException, RemoteException 
	{
	    canMoveAssetWithinNonInventory(newLocation, memo, dateMoved, enterBy, wonum, 
	            toParent, checkMismatch, checkOccupied, updateWo);
	    
	    moveInfo.doMove();		
	}
	
    public void canMoveAssetWithinNonInventory(String newLocation, String memo,
            Date dateMoved, String enterBy, String wonum,String toParent, boolean checkMismatch,boolean checkOccupied,boolean updateWo)
            throws MXException, RemoteException {
        
        checkTargetLocation(newLocation);
        moveInfo = new MoveDetails(this);
        
        if (wonum != null) {
            moveInfo.setWonum(wonum);
        }
        moveInfo.setCommonParameters(memo, dateMoved, enterBy);
        moveInfo.setToParent(toParent);
        moveInfo.checkForItemMismatch(checkMismatch);
        moveInfo.checkForLocationOccupied(checkOccupied);
        moveInfo.updateOpenWorkorders(updateWo);
        
        moveInfo.setupMove(loc);
    }
	
	/**
	 * Moves the asset between non-inventory locations.
	 */
	public void moveAssetWithinNonInventory(String newLocation, String memo,
			Date dateMoved, String wonum,String toParent, boolean checkMismatch,boolean checkOccupied,boolean updateWo)
			throws MXException, RemoteException {

	    canMoveAssetWithinNonInventory(newLocation, memo, dateMoved, wonum, toParent, checkMismatch, 
	            checkOccupied, updateWo);
	    moveInfo.doMove();      
	}
	
	   public void canMoveAssetWithinNonInventory(String newLocation, String memo,
	            Date dateMoved, String wonum,String toParent, boolean checkMismatch,boolean checkOccupied,boolean updateWo)
	            throws MXException, RemoteException {

        checkTargetLocation(newLocation);
        moveInfo = new MoveDetails(this);
        
        if (wonum != null) {
            moveInfo.setWonum(wonum);
        }
        moveInfo.setCommonParameters(memo, dateMoved, null);
        moveInfo.setToParent(toParent);
        moveInfo.checkForItemMismatch(checkMismatch);
        moveInfo.checkForLocationOccupied(checkOccupied);
        moveInfo.updateOpenWorkorders(updateWo);
        
        moveInfo.setupMove(loc);
	
	   }
	/**
	 * Moves the asset between inventory locations.
	 */
	public void moveAssetWithinInventory(String newLocation, String memo,
			Date dateMoved, String newBinnum, String ponum, String glCreditAcct,
			String glDebitAcct,String matRecTransID) throws MXException, RemoteException {

		if (!getString("siteid").equals(getString("newsite"))) {
			checkWOPOPRStatus();
		}

		canMoveAssetWithinInventory(newLocation,memo,dateMoved,newBinnum,ponum,glCreditAcct,
				glDebitAcct, matRecTransID);
        
		moveInfo.doMove();
	}

	public void canMoveAssetWithinInventory(String newLocation, String memo,
	        Date dateMoved, String newBinnum, String ponum, String glCreditAcct,
	        String glDebitAcct,String matRecTransID) throws MXException, RemoteException {

		checkTargetLocation(newLocation);

		isLocAuthorized(loc);

		checkOpenChargeToStore();
		
		isGLAccountValid(glCreditAcct, "GL Credit Account");
		
	        // the debit account is validated against the organization of the new site
	        if(!getString("siteid").equals(getString("newsite"))){
	            MboRemote newSiteMbo = getMboSet("NEWSITE").getMbo(0);
	            if(newSiteMbo!=null){
	                isGLAccountValid(glDebitAcct, "GL Debit Account",newSiteMbo.getString("orgid"));
	            }
	        }
	        else{
	            isGLAccountValid(glDebitAcct, "GL Debit Account");
	        }
	        
		moveInfo = new MoveDetails(this);
		if (ponum != null) {
			moveInfo.setPonum(ponum);
		}
		moveInfo.setCommonParameters(memo, dateMoved, null, matRecTransID);
		moveInfo.setToInvLocParameters(newBinnum, glCreditAcct, glDebitAcct);
		moveInfo.setupMove(loc);
	}
	
	
	/**
	 * Prepares the move details for the current target location and parent.
	 */
	MoveDetails initMove() throws MXException, RemoteException {
	         
		if (moveInfo == null)
			moveInfo = new MoveDetails(this);

		// The target is newlocation only when newlocation is both set and modified. Otherwise the
		// asset's current location is checked, so loc always matches the target used below.
		if ((!getMboValue("newlocation").isNull()) && (getMboValue("newlocation").isModified()))
            checkTargetLocation(getString("newlocation"));        
        
		else  checkTargetLocation(getString("location"));
                                               
		moveInfo.setToParent(getString("newparent"));

		moveInfo.setMoveDetails(loc);
		return moveInfo;
	}
	
	private void checkTargetLocation (String newLocation) throws MXException, RemoteException 
	{
	    SqlFormat locLookup;
	    // When newsite or newlocation is null, the site falls back to this asset's own siteid.
	    // Otherwise the location is looked up in newsite, and newLocation is matched against that
	    // site.
	    if(isNull("newsite") || isNull("newlocation"))
	        {
	        locLookup = new SqlFormat(this,
	        "location = :1 and siteid=:siteid");
	        locLookup.setObject(1, "Locations" , "Location" , newLocation);
	        }
	    else {
	        locLookup = new SqlFormat(this,
	        "location = :1 and siteid = :2");
	        locLookup.setObject(1, "Locations" , "Location" , newLocation);
	        locLookup.setObject(2, "Locations" , "siteid" , getString("newsite"));
	    }
	    // The first lookup is done again on the next two lines, and loc is taken from that second
	    // lookup.
	    loc = getMboSet("$locLookup","Locations",locLookup.format()).getMbo(0);
        MboSetRemote locSet = getMboSet("$locLookup","Locations",locLookup.format());
        loc = locSet.getMbo(0);
		if (loc==null) {	
		    // Both paths reset the lookup set, so a later call with another location does not
		    // reuse stale rows.
		    locSet.reset();
			throw new MXApplicationException("asset", "movelocationnotfound");
		}
		locSet.reset();
	}

	/**
	 * An Asset may not be moved to a Location with a locType
	 * of STOREROOM, COURIER or LABOR.
	 */
	private void isLocOperating() throws MXException, RemoteException {
		String locType;
		locType = getTranslator().toInternalString("LOCTYPE",
				getString("locations.type"), this);
		if (locType == null) {
			MXApplicationException maxE = new MXApplicationException("asset", "badsynonym");

			throw (maxE);
		}
		if (locType.equals("STOREROOM") || locType.equals("COURIER")
				|| locType.equals("LABOR")) {
			MXApplicationException maxE = new MXApplicationException("asset", "invalidoper");
			throw (maxE);
		}
	}

	public void isLocAuthorized(MboRemote ofloc) throws MXException, RemoteException {
	
		String loginUserName = getUserInfo().getUserName();
	
		if(((LocationRemote)ofloc).isStore()) {		
		  ((LocationRemote)ofloc).authorizeUserStore(loginUserName);
		}
	
	    }

	/**
	 * Throws an exception if the full GL account is not valid for this
	 * asset's organization. A null or empty account is not checked.
	 */

	public void isGLAccountValid(String glAccount,String glType) throws MXException,
			RemoteException {
						
		// A null or empty account is skipped. Every other value must validate as a full account in
		// the asset's orgid.
		if(!(glAccount == null || glAccount.equals("")))
		{
			FinancialServiceRemote financial = (FinancialServiceRemote) 
			((FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL"));
			
			if (!financial.validateFullGLAccount(getUserInfo(), glAccount,
						 getString("orgid")))
			{
                Object [] params = { glType };
                throw new MXApplicationException("asset", "glaccountnotfull", params);

			}
		}
	
	}
	
	public void isGLAccountValid(String glAccount,String glType,String orgId) throws MXException,
	RemoteException {

if(!(glAccount == null || glAccount.equals("")))
{
FinancialServiceRemote financial = (FinancialServiceRemote) 
((FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL"));
String org = orgId;
// A null or empty orgId falls back to this asset's orgid.
if(org==null || org.equals("")){
org = getString("orgid");
    }

if (!financial.validateFullGLAccount(getUserInfo(), glAccount,
         org))
{
Object [] params = { glType };
throw new MXApplicationException("asset", "glaccountnotfull", params);

}
}

}
	
	
	/**
	 * Unlike the full-account checks, a null or empty account is passed to the partial validator
	 * as it is.
	 */
	public void isGLAccountPartialValid(String glAccount) throws MXException,
	RemoteException {

FinancialServiceRemote financial = (FinancialServiceRemote) 
((FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL"));

if (!financial.validatePartialGLAccount(getUserInfo(), glAccount,
		 getString("orgid")))
{
        Object [] params = { glAccount };
        throw new MXApplicationException("asset", "glaccountnotfull", params);

}


}


	/**
	 * Throws an exception if an open charge-to-store work order or
	 * purchase order exists for this asset.
	 */

	private void checkOpenChargeToStore() throws MXException, RemoteException {
		//Query wo table
		WOServiceRemote woServ =
		    (WOServiceRemote) MXServer.getMXServer().lookup("WORKORDER");
		SqlFormat sqf = new SqlFormat(this,"assetnum = :assetnum and chargestore = :yes and "+woServ.getCriteria("NOTCOMPLETE"));
		MboSetRemote woMboSet = getMboSet("$wolookup", "WORKORDER", sqf.format());
		if (woMboSet.isEmpty() == false) {
			throw new MXApplicationException("asset", "chargestorewo");
		}

		//Query poline table
		sqf = new SqlFormat(this,"assetnum = :assetnum and chargestore = :yes and linecost > receivedtotalcost");
		MboSetRemote pol = getMboSet("$pollookup", "POLINE", sqf.format());

		// None?, continue with execution
		if (pol.isEmpty())
			return;

		int n = 0;
		MboRemote polMbo = pol.getMbo(n);

		// Lines belong to an open PO when its status is anything other than CAN or CLOSE, given
		// through their external synonyms.
		String[] poStatus = { "CAN", "CLOSE" };
		String statusList = getTranslator().toExternalList("POSTATUS",poStatus, polMbo);

		// if PO status Open? throw exception
		sqf = new SqlFormat(this,"ponum = :1 and status not in (" + statusList + ")");

		// Each matching line's PO is checked in turn. The first open PO found throws an error, so
		// more than one check may run against the same PO.
		while(polMbo != null)
		{
		    sqf.setObject(1, "POLINE", "PONUM", polMbo.getString("ponum"));
	        MboSetRemote po = getMboSet("$polookup", "PO", sqf.format());
	        
	        if(!po.isEmpty()){
	            throw new MXApplicationException("asset", "chargestorepo");
	        }
	        n++;
		    polMbo = pol.getMbo(n);
		}
	}

	public void incrInvCost(double amount) throws MXException, RemoteException {
		double invCost = getDouble("invcost");
		setValue("invcost", amount + invCost, NOACCESSCHECK);
	}
	
	/**
	 * If this asset has a parent, the parent's children flag is set to true.
	 * The owner is used as the parent when it is that parent asset.
	 */

	private void updateParentChildren()
			throws MXException, RemoteException {
		if (isNull("parent"))
			return;
		MboSetRemote assetParentSet = getParents();
		if (assetParentSet.isEmpty()) {
			 
			return;
		}
		
		MboRemote assetParent = null;
		MboRemote owner = getOwner();
		// The owner is preferred when it is the parent asset, so the flag is set on the mbo the
		// caller already holds rather than on a fresh copy from the PARENT set.
		if (owner != null && owner instanceof AssetRemote 
				&& ((AssetRemote) owner).getString("assetnum").equals(getString("parent"))) {
			assetParent = owner;
		}
		else {
			assetParent = assetParentSet.getMbo(0);
		}
		if (assetParent.getBoolean("children")) {
			return;
		}
		assetParent.setValue("children", true, NOACCESSCHECK);
	}

	/**
	 * If this asset is being deleted and is the parent's only child, the
	 * parent's children flag is set to false; otherwise it is set to true.
	 */

	private void updateParentChildrenOnDelete() throws MXException,
			RemoteException {
		if (isNull("parent"))
			return;

		MboSetRemote assetParentSet = getParents();
		if (assetParentSet.isEmpty()) {
			 
			return;
		}
		
		AssetRemote assetParent = (AssetRemote) assetParentSet.getMbo(0);

		MboSetRemote thisEqObjectAndAnySiblingsSet = assetParent.getChildren();
		// On delete, the children flag stays true only if siblings remain. The count includes this
		// asset, so a count of 1 means this was the only child.
		assetParent.setValue("children", 
				(toBeDeleted()) ? (thisEqObjectAndAnySiblingsSet.count()>1) : true
				, NOACCESSCHECK);
		 
	}

	/**
	 * 
	 * 
	 *  ====================================================================== **
	 * ==========================Asset Hierarchy Interface=================================
	 * ====================================================================== **
	 */

    public boolean isTop()
    throws MXException, RemoteException
	{
		return isNull("parent");
	}

	public boolean hasChildren() throws MXException, RemoteException {
		        return getBoolean("children");  
	}

	public boolean hasParents() throws MXException, RemoteException {
		return (!isNull("parent"));
	}

	protected MboSetRemote children = null;
        
    /**
     * The children set is fetched once and then cached for the life of this mbo.
     */
    public MboSetRemote getChildren() throws MXException, RemoteException { 
        if(children==null) {
            children = getMboSet("ASSETCHILDREN"); 
        }
        return children;
    }

    public MboSetRemote getParents() throws MXException, RemoteException {
        return getMboSet("PARENT");
    }

	/*
	 * Returns a set holding copies of this asset and its ancestors, each
	 * marked for deletion. The set is cached and reused while not empty.
	 */
	public MboSetRemote showHierarchy() throws MXException, RemoteException {
		
		// The cached set is keyed by assetnum, so an asset with a different number gets its own
		// set. An empty cached set is rebuilt rather than returned.
		MboSetRemote assetSet = getInstanciatedMboSet("$emptyAssetSet"+ getString("assetnum"));
		if(assetSet != null && !assetSet.isEmpty()) {
		    return assetSet;
		}
		
		MboRemote newAsset;
		// getTop fills parentVector, and the loop below copies every entry, so a chain recorded by
		// an earlier call is copied again.
		getTop();
		int size = parentVector.size();
		// The where clause 1=2 matches no rows, so the set starts empty and holds only the copies
		// added below.
		assetSet = getMboSet("$emptyAssetSet" + getString("assetnum"), "ASSET","1=2");
		Asset a;
		for (int i = 0; i < size; i++) {
			a = ((Asset) parentVector.elementAt(i));
			newAsset = a.copy(assetSet);
			newAsset.setValue("assetnum",a.getString("assetnum"), 11L);
			newAsset.setValue("location", a.getString("location"), 11L);
			newAsset.setValue("binnum", a.getString("binnum"), 11L);
			newAsset.setValue("ROTSUSPACCT",a.getString("ROTSUSPACCT"), 11L);
			((Asset)newAsset).drilldownDeleteOnly = true;
			newAsset.delete(NOACCESSCHECK);      
		}
		return assetSet;	    
	}
		    
		    
	/*
	 * Returns this asset followed by its ancestors up to the top.
	 */
public Vector walkUpHierarchy()
    throws MXException, RemoteException
    {
        // The returned vector is the shared parentVector field, not a copy, and it also holds the
        // entries of any earlier getTop or showHierarchy call on this asset.
        getTop();
        return parentVector;
    }

	/*
	 * Walks up the parent chain, recording each asset, and returns the set
	 * of the top asset.
	 */
	public MboSetRemote getTop() throws MXException, RemoteException
	{
        Asset top = this;
 		parentVector.addElement(top);
		// Each pass adds the first mbo of the current top's PARENT set and repeats until that set
		// is empty, so the chain runs this asset first, then each ancestor, with the top asset
		// last. parentVector is never cleared, so a second call appends the whole chain again
		// after the first.
		for (MboSetRemote parentSet = top.getParents(); !(parentSet.isEmpty()); parentSet = top.getParents()) {
		    top = (Asset)parentSet.getMbo(0);
			parentVector.addElement(top);
		}

		return (top.getThisMboSet());

	}
	
    /**
     * This always returns null.
     */
    public String[] getHierarchies() throws MXException, RemoteException {
        return null;
    }


	private MboSetRemote mySparePartSet = null;

	private MboSetRemote myPMSet = null;
	private MboSetRemote myChildAssetSet = null;

	   //TRUE if there are children, spareparts or PMs
	   public boolean alreadyAppliedIAS()
	            throws MXException, RemoteException
	   {
	       if(getBoolean("children"))
	           return true;
	       MboSetRemote sparepartSet = getMboSet("SPAREPART");
	       if(!(sparepartSet.isEmpty()))
	           return true;
	       MboSetRemote childSet = getMboSet("ASSETCHILDREN");
	       if(!(childSet.isEmpty()))
	           return true;
	       MboSetRemote pmSet = getMboSet("PM");
	       if(!(pmSet.isEmpty()))
	           return true;
	       return false;
	   }

    public void canApplyIAS()	throws MXException, RemoteException	{
    	if (isNull("itemnum")){
    		 throw new MXApplicationException("asset", "cannotApplyIAS");
    	}
    }
	   public void applyIAS(boolean autokey)
	            throws MXException, RemoteException
	   {
	       MboSetRemote myItemMboSet = getMboSet("ITEM");
	       ItemRemote myItemMbo = (ItemRemote)myItemMboSet.getMbo(0);
	       myItemMbo.applyIAS(this);
	       
           if (!isNull("assetnum")) {
               setAssetnumOnRelated();
           }

	       if (autokey) {
	           autoKeyAll(true);
	       }
	   }
	   
       public void applyIASAutoNumAll()
       throws MXException, RemoteException
       {   
           // If there is no top item structure, nothing is keyed.
           MboRemote topItemStruct = getMboSet("TOPITEMSTRUCT").getMbo(0);
           if(topItemStruct == null)
               return;
           ((ItemStructRemote) topItemStruct).setAutoKey();
           MboSetRemote rotatingChildren = topItemStruct.getMboSet("CHILDREN_ROTATING_ASSET");
           applyIASAutoKeyChildren(rotatingChildren);
       }
       
       private void applyIASAutoKeyChildren(MboSetRemote rotatingChildren)
       throws MXException, RemoteException{
           int index = 0;
           MboRemote rotatingChild = null;
           // Each rotating child is marked for auto-keying and given assetnum 0, and then its own
           // rotating children are handled the same way, recursing down the whole structure depth
           // first.
           while((rotatingChild = rotatingChildren.getMbo(index))!=null) {
               ((ItemStructRemote) rotatingChild).setAutoKey();
               rotatingChild.setValue("assetnum", "0", NOACCESSCHECK);
               applyIASAutoKeyChildren(rotatingChild.getMboSet("CHILDREN_ROTATING_ASSET"));
               index++;
           }
       }
	   
    public MboRemote applyIASCreateChild(MboRemote itemStruct, boolean autokey)
    throws MXException, RemoteException
    {
        // The set name combines itemnum, itemsetid, parent, instance and the input mbo. Each
        // structure entry therefore gets its own set, and a repeated call finds the unkeyed asset
        // it created earlier instead of adding a second one.
        MboSetRemote newAssetSet = 
            getMboSet("$_newASSET_" + itemStruct.getString("itemnum") + itemStruct.getString("itemsetid") +
                itemStruct.getString("parent") + itemStruct.getString("instance") + ((ItemStruct) itemStruct).getMyAssetInputMbo(), "ASSET",
                "assetnum is null");
		// reuse an already created child asset for this item structure entry
		MboRemote newAsset = newAssetSet.getMbo(0);

		// No child is created for a structure entry that is marked for deletion. In that case the
		// method returns null.
		if (newAsset==null && !itemStruct.toBeDeleted()){
        	newAsset = newAssetSet.add();
            ((Asset) newAsset).assetBeingCreatedViaApplyIAS = true;
            newAsset.setValue("location", getString("location"), NOACCESSCHECK);
            newAsset.setValue("parent", getString("assetnum"), NOACCESSCHECK);
            newAsset.setValue("glaccount", itemStruct.getString("glaccount"), 11L); 
            newAsset.setValue("rotsuspacct", itemStruct.getString("rotsuspacct"), 11L); 
            newAsset.setValue("itemnum", itemStruct.getString("itemnum"), NOACCESSCHECK);
            newAsset.setValue("itemsetid", itemStruct.getString("itemsetid"), 11L);
            newAsset.setValue("description_longdescription", itemStruct.getString("item.description_longdescription"));
            // The parent's children flag is set as soon as a child is added.
            setValue("children", true, NOACCESSCHECK);
            if(!newAsset.isNull("groupname")) {
                ((Asset) newAsset).generateAssetMetersForMeterGroup();                
            }            
        }

		if(newAsset == null){
			return null;
		}
		
		((Asset) newAsset).ifNewChild_ThisEqMustAlreadyExist = false;
			if(autokey) {
                ((Mbo) newAsset).getMboValue("assetnum").autoKey();
            } else {
                newAsset.setValue("assetnum",itemStruct.getString("assetnum"), NOACCESSCHECK);
            }		
			newAsset.setValue("description", itemStruct.getString("IASDescription"));
            return newAsset;
        }
}
