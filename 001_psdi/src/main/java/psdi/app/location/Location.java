package psdi.app.location;

import java.rmi.RemoteException;

import psdi.app.inventory.InventoryRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A location (LOCATIONS). Its type (LOCTYPE) tells an operating place from the inventory
 * locations (storeroom, courier, labor), of which the storeroom keeps bins and balances.
 */
public class Location extends Mbo implements LocationRemote {

	public Location(MboSet ms) throws RemoteException {
		super(ms);
	}

	private String type() throws MXException, RemoteException {
		String t = getTranslator().toInternalString("LOCTYPE", getString("type"), this);
		// A type with no internal value reads as an empty string, so the type checks below return
		// false instead of failing on null.
		return t == null ? "" : t;
	}

	/** Storeroom, courier and labor locations hold inventory. */
	public boolean isInventory() throws MXException, RemoteException {
		String t = type();
		// Every other type, operating places included, holds no inventory.
		return t.equals("STOREROOM") || t.equals("COURIER") || t.equals("LABOR");
	}

	public boolean isStore() throws MXException, RemoteException {
		return type().equals("STOREROOM");
	}

	public boolean isDecommissioned() throws MXException, RemoteException {
		// The constant is on the left, so a status with no internal value gives false.
		return "DECOMMISSIONED".equals(getTranslator().toInternalString("LOCASSETSTATUS", getString("status"), this));
	}

	/**
	 * An operating location holds one top asset: it is occupied for the asset when another
	 * asset without a parent is already in it.
	 */
	public boolean isLocationOccupied(MboRemote asset) throws MXException, RemoteException {
		// Inventory locations hold any number of assets, and an asset with a parent goes with that
		// parent, so neither case can occupy the location.
		if (isInventory() || !asset.isNull("parent"))
			return false;
		// The asset itself is excluded, so checking an asset already in the location does not
		// count it against itself.
		SqlFormat sqf = new SqlFormat(this, "location = :location and siteid = :siteid and parent is null and assetnum <> :1");
		sqf.setObject(1, "ASSET", "ASSETNUM", asset.getString("assetnum"));
		return !getMboSet("$occupied", "ASSET", sqf.format()).isEmpty();
	}

	/** The asset of an operating location: its one top asset, "" when it has none or several. */
	public String getAssetForLocation() throws MXException, RemoteException {
		MboSetRemote top = getMboSet("$locasset", "ASSET", "location = :location and siteid = :siteid and parent is null");
		// Zero top assets and two or more both give an empty string; only exactly one gives its
		// ASSETNUM.
		return top.count() == 1 ? top.getMbo(0).getString("assetnum") : "";
	}

	/** The user must be allowed to use the site of the storeroom. */
	public void authorizeUserStore(String userName) throws MXException, RemoteException {
		// The site checked is that of this location row, through the session's profile.
		if (!getProfile().getSite(getString("siteid")))
			throw new MXAccessException("access", "nositeaccess", new Object[] { getString("siteid"), getString("location") });
	}

	public MboRemote receiveRotableAssetOnMoveFromNonInventory(MboRemote asset, String binnum, String memo) throws MXException, RemoteException {
		// Same receipt as the method below, with no receipt row passed.
		return receiveRotableAsset(asset, binnum, memo, null);
	}

	public MboRemote receiveRotableAssetOnMoveFromNonInventoryWithPOLine(MboRemote asset, String binnum, String memo, MboRemote receipt)
			throws MXException, RemoteException {
		return receiveRotableAsset(asset, binnum, memo, receipt);
	}

	/**
	 * Receives a rotating asset into this storeroom: a MATRECTRANS row of one unit of its item
	 * (a transfer from its former place) and one more unit in the storeroom balance.
	 */
	private MboRemote receiveRotableAsset(MboRemote asset, String binnum, String memo, MboRemote receipt) throws MXException, RemoteException {
		// The format is built on the asset, so ITEMNUM and ITEMSETID come from the asset while
		// location and site come from this storeroom.
		SqlFormat sqf = new SqlFormat(asset, "itemnum = :itemnum and itemsetid = :itemsetid and siteid = :2 and location = :1");
		sqf.setObject(1, "INVENTORY", "LOCATION", getString("location"));
		sqf.setObject(2, "INVENTORY", "SITEID", getString("siteid"));
		InventoryRemote inv = (InventoryRemote) getMboSet("$rotinv", "INVENTORY", sqf.format()).getMbo(0);
		// The asset's item must already be stocked in this storeroom; no inventory row is made
		// here.
		if (inv == null)
			throw new MXApplicationException("asset", "nosuchinventory", new Object[] { asset.getString("itemnum"), getString("location") });
		long access = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
		// 1>2 fetches no rows, so the set serves only to add the new receipt.
		MboSetRemote recs = getMboSet("$rotrec", "MATRECTRANS", "1>2");
		MboRemote rec = recs.add(MboConstants.NOACCESSCHECK);
		rec.setValue("itemnum", asset.getString("itemnum"), access);
		rec.setValue("itemsetid", asset.getString("itemsetid"), access);
		rec.setValue("tostoreloc", getString("location"), access);
		rec.setValue("siteid", getString("siteid"), access);
		rec.setValue("orgid", getString("orgid"), access);
		rec.setValue("fromsiteid", asset.getString("siteid"), access);
		// An asset with no location leaves FROMSTORELOC null.
		if (!asset.isNull("location"))
			rec.setValue("fromstoreloc", asset.getString("location"), access);
		// A rotating asset is one unit, so both quantities are 1.
		rec.setValue("quantity", 1.0, access);
		rec.setValue("receiptquantity", 1.0, access);
		rec.setValue("issuetype", getTranslator().toExternalDefaultValue("ISSUETYP", "TRANSFER", this), access);
		String itemType = getTranslator().toInternalString("ITEMTYPE", asset.getString("itemtype"), asset);
		// Tools get line type TOOL; every other item type gets ITEM.
		rec.setValue("linetype", getTranslator().toExternalDefaultValue("LINETYPE", "TOOL".equals(itemType) ? "TOOL" : "ITEM", this), access);
		rec.setValue("transdate", MXServer.getMXServer().getDate(), access);
		rec.setValue("enterby", getUserInfo().getUserName(), access);
		// A null or empty bin leaves TOBIN unset.
		if (binnum != null && binnum.length() > 0)
			rec.setValue("tobin", binnum, access);
		// A null or empty memo leaves MEMO unset.
		if (memo != null && memo.length() > 0)
			rec.setValue("memo", memo, access);
		if (!asset.isNull("conditioncode"))
			rec.setValue("conditioncode", asset.getString("conditioncode"), access);
		// The balance of the bin and the asset's condition code rises by one unit, after the
		// receipt row is filled.
		inv.updateCurrentBalance(binnum, null, asset.getString("conditioncode"), 1.0);
		return rec;
	}
}
