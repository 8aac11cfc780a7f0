package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import psdi.app.common.AncMbo;
import psdi.app.location.LocationRemote;
import psdi.app.pm.PMServiceRemote;
import psdi.app.workorder.AutoAttrUpdateRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.LinkedMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Asset extends StatefulMbo implements AssetRemote, MboRemote, LinkedMboRemote, HierarchicalMboRemote, AncMbo {

public boolean newAssetForAssetMove = false;
public boolean createNewAssetNum = false;
private MboRemote loc = null;
public Vector assetsMovedDirectly = null;

private MoveDetails moveInfo = null;

private void setAssetAttributesForWO(AutoAttrUpdateRemote autoAttrUpdate)
    throws MXException, RemoteException
{
	int k = 0;

	MboSetRemote assetSpecSet = (MboSetRemote)getMboSet("ASSETSPECCLASS");//get the AssetSpec set
	if(!assetSpecSet.isEmpty()){
		MboRemote assetSpec = null;
		// Walks the spec set until getMbo returns null; every spec whose attribute id matches the
		// update row is rewritten, so duplicate attribute ids all get the same new values.
		for(k = 0; (assetSpec = assetSpecSet.getMbo(k)) != null; k++){
			if( assetSpec.getString("assetattrid").equals(autoAttrUpdate.getString("attribute")) ) {

				// Clears numvalue before the new value is set, so a blank newnumvalue leaves the
				// spec with no number.
				assetSpec.setValueNull("numvalue", 11L);
				assetSpec.setValue("numvalue",autoAttrUpdate.getString("newnumvalue"),3L);
				assetSpec.setValue("alnvalue",autoAttrUpdate.getString("newalnvalue"),3L);
				assetSpec.setValue("tablevalue",autoAttrUpdate.getString("newtablevalue"),3L);
			}
		}
	}

}

//  Looks up warranties of contract type WARRANTY
public List<Mbo> getWarrantyInfo(Date woDate, boolean isParent) throws MXException, RemoteException
{
	return getWarrantyInfo(woDate,  isParent, "WARRANTY");
}
/**
 * Returns any applicable warranties
 *
 * @return Warranty
 */
public List<Mbo> getWarrantyInfo(Date woDate,  boolean isParent,  String type) throws MXException, RemoteException
{
	List<Mbo> ctrctAssts = null;
	Mbo asset = null;

	//lets get the warranty that belongs to the parent and add it to ctrctAssts
	if ((asset = (Mbo) getParentAsset(woDate)) != null)
	{
		ctrctAssts = ((Asset)asset).getWarrantyInfo(woDate,true, type);
	}
	else
		ctrctAssts = new ArrayList<Mbo>();

	String sql = "";
	String apprstatuses = getTranslator().toExternalList("CONTRACTSTATUS", "APPR");
	String contracttype = getTranslator().toExternalList("CONTRACTTYPE", type);

	sql += "assetid=:assetid  ";
	// Both ends of the warranty period are inclusive and a null end is open; bind variable 1 is
	// used twice and both take woDate.
	sql = sql + " and ((warrantystartdate is null or warrantystartdate <=:1) and (warrantyenddate is null or warrantyenddate >=:1)) " +
	" and contractnum in (select b.contractnum from warrantyview b where b.contractnum=contractnum and b.revisionnum=revisionnum and b.orgid=orgid " +
	" and b.contracttype in ("+ contracttype +") and b.status in ("+ apprstatuses +"))";

	// Limits the lines to those flagged as covering children, which is how a parent's warranty
	// reaches this asset.
	if(isParent)
		sql += " and coverschildren =:yes";

	SqlFormat sqlf = new SqlFormat(this, sql);
	sqlf.setDate(1, woDate);

	MboSetRemote mboSet = getMboSet("$CONTLINEASSET", "CONTLINEASSET",sqlf.format());

	if(!mboSet.isEmpty())
	{
		Mbo ctrtAsst = null;
		// Matches any meter on this contract line whose summed reading deltas fall outside its
		// start and end readings; a line with such a meter is dropped as exceeded.
		String sql1 = "assetid=:assetid and contractnum=:contractnum and revisionnum=:revisionnum  " +
			"and exists ( select metername from meterreading where  assetnum=(select assetnum from asset where assetid=contassetmeter.assetid and moved=0 ) " +
			"and metername=contassetmeter.metername " +
			"group by metername having ( sum(delta) <contassetmeter.startreading or  sum(delta) >contassetmeter.endreading ))";
		SqlFormat sqlf1 = null;
		MboSetRemote exceedMeterSet = null;

		for(int i=0; (ctrtAsst = (Mbo) mboSet.getMbo(i)) != null; i++){
			sqlf1 = new SqlFormat(ctrtAsst, sql1);
			exceedMeterSet = ctrtAsst.getMboSet("$CONTASSETMETER", "CONTASSETMETER", sqlf1.format());
			// A contract line is kept only if none of its meters is out of range; a line with no
			// meters at all is kept.
			if(exceedMeterSet.isEmpty()){
				ctrctAssts.add(ctrtAsst);
			}
		}
	}

	return ctrctAssts;
}

//get the parent asset
public MboRemote getParentAsset(Date date)
    throws MXException, RemoteException
{
	//get the parent from the asset trans table
	SqlFormat sqlf1 = new SqlFormat
	(this,"orgid =:orgid and assetnum=:assetnum and toparent<>fromparent "+
	 " and datemoved<=:1 order by datemoved desc");

	sqlf1.setTimestamp(1,date);

	MboSetRemote assetTxSet = getMboSet("$ASSETTRANS", "ASSETTRANS",sqlf1.format());

	SqlFormat sqlf2 = new SqlFormat
	(this,"orgid =:orgid and assetnum=:assetnum and datemoved<=:1 order by datemoved desc");

	sqlf2.setTimestamp(1,date);
	MboRemote ctrctAsst = null;

	// With no parent change recorded, falls back to the latest transaction of any kind up to the
	// date; with none at all the asset had no parent then and null is returned.
	if(assetTxSet.isEmpty()){
		assetTxSet = getMboSet("$ASSETTRANS", "ASSETTRANS",sqlf2.format());
		if(assetTxSet.isEmpty())
			return null;
	}

	//only the first element is important
	ctrctAsst = assetTxSet.getMbo(0);

	// A null or unmatched toparent makes getAsset return null, which callers read as no parent.
	return getAsset(ctrctAsst.getString("toparent"));
}

private MboRemote getAsset(String assetNum)
    throws MXException, RemoteException
{
	SqlFormat sqlf = new SqlFormat(this,"assetnum=:1 and orgid=:orgid");

	sqlf.setObject(1,"ASSET", "ASSETNUM", assetNum);

	//only one asset is expected
	return (MboRemote) getMboSet("$ASSETLOOKUP", "ASSET",sqlf.format()).getMbo(0);
}

/**
 * Climbs PARENT one level at a time until a record with no parent is reached; returns this asset
 * when it has no parent.
 */
public MboRemote getRootParent()
throws MXException, RemoteException
{
    Asset top = this;
    MboSetRemote parentSet = top.getMboSet("PARENT");

    while (parentSet.isEmpty() == false)
    {
        top = (Asset) parentSet.getMbo(0);
        parentSet = top.getMboSet("PARENT");
    }

    return top;
}

protected void setAncestorForChildren(MboRemote rootParent)
throws MXException, RemoteException
{
    Asset childAsset = null;

    MboSetRemote assetChildren = getChildren();

    int currentIndex = 0;

    // Guards against an empty child set before the loop; the loop itself would also end at once.
    if (assetChildren.getMbo(0) != null)
    {
        while ((childAsset = (Asset) assetChildren.getMbo(currentIndex)) != null)
        {
            currentIndex++;

            // Children in assetsMovedDirectly are skipped with their whole subtree; entries are
            // assetnum joined to siteid with no separator. When assetsMovedDirectly is null no
            // child is updated.
            if (assetsMovedDirectly != null && !assetsMovedDirectly.contains
                (childAsset.getString("assetnum") + childAsset.getString("siteid")))
            {
                childAsset.setValue("ancestor", rootParent.getString("assetnum"), 11L);

                // Recurses so every descendant gets the same root asset number as ancestor.
                childAsset.setAncestorForChildren(rootParent);
            }
        }
    }
}

public void assetMoved()  throws MXException, RemoteException
{
    if (getBoolean("moved"))
    {
        String [] params = {getString("siteid")};
        throw new MXApplicationException("asset", "movedAsset", params);
    }
}

public void childInBundle()
    throws MXException, RemoteException
{
    // Throws when the asset has a parent and mainthierchy is set, since such a child cannot be
    // handled on its own.
    if (!isNull("parent") && getBoolean("mainthierchy"))
    {
        String [] params = {getString("assetnum"), getString("siteid")};
        throw new MXApplicationException("asset", "childAssetInHierarchy", params);
    }
}

/**
 * Copy in the extra details and select all of them
 */
public void addMoreAssetsToSet(MboSetRemote selectedMoreMboSet, MboSetRemote selectedMboSet)
throws RemoteException, MXException
{
    if (selectedMoreMboSet == null)
    {
        return;
    }

    AssetSetRemote selectedMoreAssetSet = (AssetSetRemote) selectedMoreMboSet;
    AssetSetRemote selectedAssetSet     = (AssetSetRemote) selectedMboSet;

    // Combines the already selected rows with the new selection by OR, so both sets stay selected
    // after the reset.
    String selectedAssetsWhere = selectedAssetSet.getCompleteWhere();

    if (selectedAssetsWhere != null)
    {
        String selectedMoreAssetsWhere = selectedMoreAssetSet.getSelectionWhere();

        if (selectedMoreAssetsWhere != null && !selectedMoreAssetsWhere.equals(""))
        {
            // An empty current where means nothing was selected yet, so the new selection is used
            // alone.
            if (!selectedAssetsWhere.equals(""))
            {
                selectedMoreAssetsWhere = selectedAssetsWhere + " OR " + selectedMoreAssetsWhere;
            }

            selectedAssetSet.resetQbe();

            // apply a filter
            SqlFormat sqf1 = new SqlFormat(getUserInfo(), selectedMoreAssetsWhere);
            selectedAssetSet.setWhere(sqf1.format());
            selectedAssetSet.reset();
        }

        // Set whenever a complete where exists, even if the new selection was empty.
        selectedAssetSet.setMoveAssetPageFlag(true);
    }
}

public void hasMeters()
		throws MXException, RemoteException
{
	if(getMboSet("ACTIVEASSETMETER").isEmpty())
	{
		String[] param = new String [] {getString("assetnum")};
		throw new MXApplicationException("asset", "noMeterForAsset", param);
	}
}

public void hasReadings()
		throws MXException, RemoteException
{
	// Fails only when both meter readings and measurements are empty.
	if(getMboSet("METERREADINGS").isEmpty() && getMboSet("MEASUREMENTS").isEmpty())
	{
		String[] param = new String [] {getString("assetnum")};
		throw new MXApplicationException("asset", "noReadingsForAsset", param);
	}
}

protected void validateInventoryExists(String location) throws MXException, RemoteException{
	// Nothing to check when the asset has no item or no location is given.
	if(isNull("itemnum") || location == null || location.equals(""))
		return;

	SqlFormat sqf = new SqlFormat(this, "location=:1 and siteid=:siteid");
	sqf.setObject(1, "Locations", "Location", location);
	MboSetRemote locSet = (MboSetRemote)getMboSet("$locset", "LOCATIONS", sqf.format());
	//Get the inventory bin
	MboRemote loc = (MboRemote)getMboSet( "$locset", "LOCATIONS", sqf.format()).getMbo(0);

	//if location not an inventory bin then return
	if(!((LocationRemote)loc).isInventory()){
		locSet.reset();
		return;
	}
	locSet.reset();
	SqlFormat sqf1 = new SqlFormat(this, "itemnum=:itemnum and itemsetid=:itemsetid and location=:1 and siteid=:siteid");
	sqf1.setObject(1, "Locations", "Location", location);
	MboSetRemote inventorySet = (MboSetRemote)getMboSet("$invset", "INVENTORY", sqf1.format());
	// An inventory bin with no inventory row for the item is an error, carrying the item and
	// location.
	if(inventorySet.isEmpty()){
		inventorySet.reset();
		//asset.noinventory = there is no inventory entry for the existing inventory bin.
		Object[] param = new Object [] {getString("itemnum"), location};
		throw new MXApplicationException("asset", "noInventory", param);
	}
	inventorySet.reset();
	return;
}

/**
 * returns the Issue unit.
 */
public String getIssueUnitForItem(String location) throws MXException, RemoteException{
	return getIssueUnitForItem(location, getString("siteid"));
}

/**
 * Returns the issue unit of the item in the given storeroom location of the given site.
 */
protected String getIssueUnitForItem(String location, String siteid) throws MXException, RemoteException{
	String issueUnit = null;
	// Returns null with no item or location, and also when the location is missing or not an
	// inventory bin; only a bin without an inventory row throws.
	if(isNull("itemnum") || location == null || location.equals("")){
		return null;
	}
	SqlFormat sqf = new SqlFormat(this, "location=:1 and siteid=:2");
	sqf.setObject(1, "Locations", "Location", location);
	sqf.setObject(2, "Locations", "Siteid", siteid);

	MboSetRemote locSet = (MboSetRemote)getMboSet("$locset", "LOCATIONS", sqf.format());
	//Get the inventory bin
	LocationRemote loc = (LocationRemote)getMboSet( "$locset", "LOCATIONS", sqf.format()).getMbo(0);

	//if valid location and is an inventory bin
	if(loc != null && loc.isInventory()){
		locSet.reset();

		SqlFormat sqf1 = new SqlFormat(this, "itemnum=:itemnum and itemsetid=:itemsetid and location=:1 and siteid=:2");
		sqf1.setObject(1, "INVENTORY", "Location", location);
		sqf1.setObject(2, "INVENTORY", "Siteid", siteid);

		MboSetRemote inventorySet = (MboSetRemote)getMboSet("$invset", "INVENTORY", sqf1.format());
		if(inventorySet.isEmpty()){
			inventorySet.reset();
			//asset.noinventory = there is no inventory entry for the existing inventory bin.
			Object[] param = new Object [] {getString("itemnum"), location};
			throw new MXApplicationException("asset", "noInventory", param);
		}
		MboRemote inventory = inventorySet.getMbo(0);
		issueUnit = inventory.getString("issueunit");
		inventorySet.reset();
		return issueUnit;
	}
	locSet.reset();
	return null;
}

/**
 * Returns lease contract for this asset for todays date and for site or org
 *
 * @return MboSetRemote
 */
public MboSetRemote getLeaseContractForAsset() throws MXException, RemoteException{

	// Lease lines are those whose start and end dates include the server date, both ends
	// inclusive.
	SqlFormat sql = new SqlFormat("orgid = :2 and contractnum in " +
			"(select contractnum from contractasset where assetid=:1 and ("+SqlFormat.getDateFunction(MXServer.getMXServer().getDate())+" between startdate and enddate)) ");
	sql.setInt(1, getInt("assetid"));
    sql.setObject(2, "ASSET", "orgid", getString("orgid"));
	MboSetRemote leaseViewSetRemote = getMboSet("$leaseContract", "LEASEVIEW", sql.format());

	return leaseViewSetRemote;
}
/**
 * Returns warranty for this asset for todays date and for site or org
 *
 * @return MboSetRemote
 */
public MboSetRemote getWarrantyContractForAsset() throws MXException, RemoteException{

	// Only lines that cover children and whose warranty period includes the server date are
	// returned.
	SqlFormat sql = new SqlFormat("orgid = :2 and contractnum in " +
			"(select contractnum from warrantyasset where assetid=:1 and exists (select * from contlineasset where assetid=:1 and contlineasset.contractnum = warrantyasset.contractnum and contlineasset.revisionnum = warrantyasset.revisionnum and contlineasset.orgid = warrantyasset.orgid and coverschildren=:yes and warrantyview.revisionnum = warrantyasset.revisionnum and ("+
			SqlFormat.getDateFunction(MXServer.getMXServer().getDate())+" between warrantystartdate and warrantyenddate))) ");
	sql.setInt(1, getInt("assetid"));
    sql.setObject(2, "ASSET", "ORGID", getString("orgid"));
	MboSetRemote warrantyViewSetRemote = getMboSet("$warrantyContract", "WARRANTYVIEW", sql.format());

	return warrantyViewSetRemote;
}

/**
 * Returns purchase contract for this asset for site or org
 *
 * @return MboSetRemote
 */
public MboSetRemote getPurchaseContractForAsset() throws MXException, RemoteException{

	SqlFormat sql = new SqlFormat("orgid = :2 and contractnum in " +
			"(select contractnum from contractasset where assetid=:1)");
	sql.setInt(1, getInt("assetid"));
    sql.setObject(2, "ASSET", "orgid", getString("orgid"));
	MboSetRemote purchViewSetRemote = getMboSet("$purchContract", "PURCHVIEW", sql.format());

	return purchViewSetRemote;
}

/**
 * Returns warranty for this asset for todays date and for site or org
 *
 * @return MboSetRemote
 */
public MboSetRemote getWarranty() throws MXException, RemoteException{

	// Same as getWarrantyContractForAsset but without the covers-children restriction.
	SqlFormat sql = new SqlFormat("orgid = :2 and contractnum in " +
			"(select contractnum from warrantyasset where assetid=:1 and exists (select * from contlineasset where assetid=:1 and contlineasset.contractnum = warrantyasset.contractnum and contlineasset.revisionnum = warrantyasset.revisionnum and contlineasset.orgid = warrantyasset.orgid and warrantyview.revisionnum = warrantyasset.revisionnum and ("+
			SqlFormat.getDateFunction(MXServer.getMXServer().getDate())+" between warrantystartdate and warrantyenddate)))");
	sql.setInt(1, getInt("assetid"));
	sql.setObject(2, "ASSET", "ORGID", getString("orgid"));
	MboSetRemote warrantySetRemote = getMboSet("$warranty", "WARRANTYVIEW", sql.format());

	return warrantySetRemote;
}

public void autoWogen()  throws MXException, RemoteException
 {
      // Meter-based work order generation runs only when AutoWogen is set on the asset.
      if (!getBoolean("AutoWogen")) return;
      PMServiceRemote pmserv = (PMServiceRemote)MXServer.getMXServer().lookup("PM");
      pmserv.meterBasedAutoWogen(this);
 }

/*
 * This method should ONLY be called for copying attributes from carrier mbo to newly created asset
*/
protected void blindCopyFromMboToMbo(AssetRemote mbo) throws MXException, RemoteException {
	// Copies only modified attributes, with flags 11, so unchanged fields on the target keep their
	// defaults.
	for (Enumeration e = this.getMboSetInfo().getMboValuesInfo(); e.hasMoreElements();) {
		MboValueInfo mv = (MboValueInfo) e.nextElement();
		String columnName = mv.getAttributeName();
		String fieldname = mv.getName();
		
		// Only modified values are copied
		MboValue mvalue = (MboValue)this.getMboValue(columnName);
		String val = null;
		try {
			if (mvalue.isModified()) {
				val = getString(fieldname);
				mbo.setValue(fieldname, val, 11L);
			}
		}
		catch (Exception ex) {
			// Catch the exception and log it. This will at least
			// prevent object copy failure
			if (getMboLogger().isErrorEnabled()) {
				getMboLogger().error("Mbo copy, failed to set value " + val + " to field :" + fieldname + " for object " + mbo.getName() + " from object, ignoring error", ex);
			}
		}
	}
	
	//AssetUserCust relationship has mbo 
	MboSetRemote assetUserCustSet = getMboSet("ASSETUSERCUST");
    MboSetRemote mboAssetUserCustSet = mbo.getMboSet("ASSETUSERCUST");

	// primary records whether any copied or updated user/custodian row ended as primary.
	boolean found = false;
    boolean primary = false;

    if(!assetUserCustSet.isEmpty()) {
		MboRemote assetUserCust = null;
		MboRemote mboAssetUserCust = null;

		for(int j = 0; (assetUserCust = assetUserCustSet.getMbo(j)) != null; j++) {
			found = false;

			for(int k = 0; (mboAssetUserCust = mboAssetUserCustSet.getMbo(k)) != null; k++) {

				// A person already on the target is deleted there if the source row is marked for
				// deletion, otherwise updated; the inner loop stops at the first match.
				if(mboAssetUserCust.getString("personid").equals( assetUserCust.getString("personid") )) {
					if( assetUserCust.toBeDeleted())
					{
						  if( assetUserCust.getBoolean("isprimary"))
							{
								primary = false;
							}
						  mboAssetUserCust.delete(2L);
						  found = true;
					}
                    else
                    {
						 

		                // Every row must be a user, a custodian or both; a row that is neither
		                // aborts the copy.
		                if (assetUserCust.getBoolean("isuser"))
		                {
							mboAssetUserCust.setValue("isuser",assetUserCust.getBoolean("isuser") , 2L);
							mboAssetUserCust.setValue("iscustodian",assetUserCust.getBoolean("iscustodian") , 2L);
		                }
		                else if(assetUserCust.getBoolean("iscustodian"))
		                {
		                    mboAssetUserCust.setValue("iscustodian",assetUserCust.getBoolean("iscustodian") , 2L);
		                    mboAssetUserCust.setValue("isuser",assetUserCust.getBoolean("isuser") , 2L);
		                }
			            else
		                {
			                throw new MXApplicationException("locations", "neitherusernorcustodian");
		                }



                          if( assetUserCust.getBoolean("isprimary"))
                              {
			                        mboAssetUserCust.setValue("isprimary",assetUserCust.getBoolean("isprimary"), 2L);
                                      primary = true;
                              }

											found = true;
                    }
					break;
				}
			}
			// if no personid found then this mbo have sensible values the copy should be done.

			if(!assetUserCust.isNull("personid") && found == false && !assetUserCust.toBeDeleted())
			{

				if (!assetUserCust.getBoolean("isuser") && !assetUserCust.getBoolean("iscustodian"))
		            throw new MXApplicationException("locations", "neitherusernorcustodian");

				AssetUserCustRemote newAssetUserCust;

				newAssetUserCust = (AssetUserCustRemote) mbo.getMboSet("ASSETUSERCUST").add(2L);

				newAssetUserCust.setValue("personid",assetUserCust.getString("personid"), 2L);
				newAssetUserCust.setValue("isuser",assetUserCust.getBoolean("isuser"), 2L);
				newAssetUserCust.setValue("iscustodian",assetUserCust.getBoolean("iscustodian"), 2L);

                                if( assetUserCust.getBoolean("isprimary"))
                                {
			                  newAssetUserCust.setValue("isprimary",assetUserCust.getBoolean("isprimary"), 2L);
                                   primary = true;
                                }
			}

           }
                 //  if not found a primary and if number of records is more than 1
           //  then the primary must be set
          if(primary == false && assetUserCustSet.count() > 1  )
          {
             throw new MXApplicationException("locations", "exactlyOnePrimaryAllowed");
          }       

            // When the target moves to another site its user/custodian set is flagged with 8.
            if(!mbo.getString("siteid").equals(mbo.getString("newsite"))) {
				mboAssetUserCustSet.setFlag(8L, true);
            }

	}

	//AssetSpec relationship has mbo
	MboSetRemote assetSpecSet = getMboSet("ASSETSPECCLASS");
    MboSetRemote mboAssetSpecSet = mbo.getMboSet("ASSETSPECCLASS");

	if(!assetSpecSet.isEmpty()) {
		MboRemote assetSpec = null;
		MboRemote mboAssetSpec = null;

		for(int j = 0; (assetSpec = assetSpecSet.getMbo(j)) != null; j++) {
			found = false;

			for(int k = 0; (mboAssetSpec = mboAssetSpecSet.getMbo(k)) != null; k++) {

				// Matching spec attributes have numeric and text values overwritten; unmatched
				// ones with an attribute id are copied into the target set.
				if(mboAssetSpec.getString("assetattrid").equals(assetSpec.getString("assetattrid")) ) {
					mboAssetSpec.setValueNull("numvalue", 11L);
                    mboAssetSpec.setValue("numvalue",assetSpec.getString("numvalue"),11L);
                    mboAssetSpec.setValue("alnvalue",assetSpec.getString("alnvalue"),11L);
                    found = true;

                    break;
				}
			}
			if(!assetSpec.isNull("assetattrid") && found==false)
				assetSpec.copy(mboAssetSpecSet);
		}

        if(!mbo.getString("siteid").equals(mbo.getString("newsite"))) {
			mboAssetSpecSet.setFlag(8L, true);
        }
    }
}

/**
 * Carries the move state to another Asset instance so both act on the same move; the vector and
 * move details are shared, not copied.
 */
protected void copyAssetClassVariables(Asset tempAsset)
    throws MXException, RemoteException
{
    tempAsset.assetsMovedDirectly = assetsMovedDirectly;
    tempAsset.createNewAssetNum = createNewAssetNum;
    tempAsset.loc = loc;
    tempAsset.newAssetForAssetMove = newAssetForAssetMove;
    tempAsset.moveInfo = moveInfo;
}

/**
* Default site and storeroom location, set by callers and read back
* through the getters below.
*/
private String defaultSiteid = null;
private String defaultStoreloc = null;

public void setDefaults(String siteid, String storeloc) throws MXException, RemoteException {
	defaultSiteid = siteid;
	defaultStoreloc = storeloc;
}

public String getDefSiteId() throws MXException, RemoteException{
	return defaultSiteid;
}

public String getDefStoreloc() throws MXException, RemoteException{
	return defaultStoreloc;
}

//Fills in the ticket from its owner asset
 public void createTicket (MboRemote tkMbo) throws MXException, RemoteException{

	// Org, site and asset come from the ticket's owner, which is taken to be an asset; the
	// reporter is the current user.
	tkMbo.setValue("orgid", tkMbo.getOwner().getString("orgid"), 2L);
	tkMbo.setValue("siteid", tkMbo.getOwner().getString("siteid"), 2L);
	tkMbo.setValue("reportedbyid", getUserInfo().getUserName(), 2L);
	tkMbo.setValue("assetnum", tkMbo.getOwner().getString("assetnum"), 2L);
	// assettckt is set without the flags the other fields use.
	tkMbo.setValue("assettckt",tkMbo.getOwner().getString("assetnum"));
	}
 
}
