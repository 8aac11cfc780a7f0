package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.inventory.InventoryRemote;
import psdi.app.location.LocationRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * One move of an asset to another location, parent or bin. The asset's move methods set the
 * parameters, setupMove checks the target, doMove changes the asset and the assets below it,
 * moves the storeroom balances, updates the open work orders and writes the ASSETTRANS rows; a
 * target in another site moves a copy of the asset there.
 */
public class MoveDetails {

	/**
	 * Skips access checks, validation and field actions, so the move writes its values directly.
	 */
	private static final long NOCHECK = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;

	/** The asset is moved as a child of a moved asset. */
	public boolean isChild = false;

	private final Asset asset;
	private String wonum;
	private String ponum;
	private String memo;
	private Date moveDate;
	private String enterBy;
	private String matUseTransId;
	private String matRecTransId;
	private String toParent;
	private String toBin;
	private String glCreditAcct;
	private String glDebitAcct;
	private boolean checkItemMismatch;
	private boolean checkLocationOccupied;
	private boolean updateWorkorders;
	/**
	 * Cast to LocationRemote in setupMove, moveToSite and moveOne, so it must be a location.
	 */
	private MboRemote toLocation;

	public MoveDetails(Asset asset) {
		this.asset = asset;
	}

	public void setWonum(String wonum) {
		this.wonum = wonum;
	}

	public void setPonum(String ponum) {
		this.ponum = ponum;
	}

	/** Memo, date and the transaction ids of an issue or a receipt; enterby is left as it is. */
	public void setCommonParameters(String memo, Date moveDate, String matUseTransId, String matRecTransId) {
		this.memo = memo;
		this.moveDate = moveDate;
		this.matUseTransId = matUseTransId;
		this.matRecTransId = matRecTransId;
	}

	/** Memo, date and who entered the move; the transaction ids are left as they are. */
	public void setCommonParameters(String memo, Date moveDate, String enterBy) {
		this.memo = memo;
		this.moveDate = moveDate;
		this.enterBy = enterBy;
	}

	public void setToParent(String toParent) {
		this.toParent = toParent;
	}

	/** The bin and the GL accounts of a move into an inventory location. */
	public void setToInvLocParameters(String bin, String glCreditAcct, String glDebitAcct) {
		toBin = bin;
		this.glCreditAcct = glCreditAcct;
		this.glDebitAcct = glDebitAcct;
	}

	public void checkForItemMismatch(boolean check) {
		checkItemMismatch = check;
	}

	public void checkForLocationOccupied(boolean check) {
		checkLocationOccupied = check;
	}

	public void updateOpenWorkorders(boolean update) {
		updateWorkorders = update;
	}

	/** The target of the move, without checks (the move page fills its fields from it). */
	public void setMoveDetails(MboRemote targetLocation) {
		toLocation = targetLocation;
	}

	/**
	 * Takes the target and checks the move: the new parent must be another asset of the target
	 * site and not below the asset; with the mismatch check it must be in the target location;
	 * with the occupancy check an operating location must not hold another asset.
	 */
	public void setupMove(MboRemote targetLocation) throws MXException, RemoteException {
		// Taken first, because parentAsset reads the target's site.
		toLocation = targetLocation;
		// A null or empty parent means no new parent, and none of the parent checks run.
		if (toParent != null && toParent.length() > 0) {
			// A parent that is the asset itself or lies below it would close a loop in the
			// hierarchy.
			if (toParent.equals(asset.getString("assetnum")) || isBelow(asset, toParent))
				throw new MXApplicationException("asset", "childAssetInHierarchy", new Object[] { toParent });
			MboRemote parent = parentAsset();
			if (parent == null)
				throw new MXApplicationException("asset", "parentnotfound", new Object[] { toParent });
			if (checkItemMismatch && !parent.getString("location").equals(targetLocation.getString("location")))
				throw new MXApplicationException("asset", "parentlocmismatch",
						new Object[] { toParent, parent.getString("location"), targetLocation.getString("location") });
		}
		LocationRemote loc = (LocationRemote) targetLocation;
		// An inventory location may hold many assets, and staying in the asset's own location
		// never counts as occupied.
		if (checkLocationOccupied && !loc.isInventory() && !loc.getString("location").equals(asset.getString("location"))
				&& loc.isLocationOccupied(asset))
			throw new MXApplicationException("asset", "locisoccupied", new Object[] { loc.getString("location") });
	}

	private MboRemote parentAsset() throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(asset, "assetnum = :1 and siteid = :2");
		sqf.setObject(1, "ASSET", "ASSETNUM", toParent);
		// The parent is looked up in the target site, not the asset's.
		sqf.setObject(2, "ASSET", "SITEID", toLocation.getString("siteid"));
		return asset.getMboSet("$moveparent", "ASSET", sqf.format()).getMbo(0);
	}

	/** Whether the asset number is found below the asset. */
	private static boolean isBelow(Asset a, String assetnum) throws MXException, RemoteException {
		// Recurses through every level below the asset.
		MboSetRemote children = a.getMboSet("ASSETCHILDREN");
		for (int i = 0; children.getMbo(i) != null; i++) {
			Asset child = (Asset) children.getMbo(i);
			if (child.getString("assetnum").equals(assetnum) || isBelow(child, assetnum))
				return true;
		}
		return false;
	}

	/** Moves the asset and the assets below it to the target set up before. */
	public void doMove() throws MXException, RemoteException {
		// setupMove or setMoveDetails must be called first.
		if (toLocation == null)
			throw new MXApplicationException("asset", "movelocationnotfound");
		// Without a given date, the move takes the server date.
		if (moveDate == null)
			moveDate = MXServer.getMXServer().getDate();
		// Another site goes through moveToSite only, so the parent flags and open work orders
		// below are not updated.
		if (!toLocation.getString("siteid").equals(asset.getString("siteid"))) {
			moveToSite();
			return;
		}
		String oldParent = asset.getString("parent");
		// An empty toParent becomes null, which clears the parent.
		moveOne(asset, toParent == null || toParent.length() == 0 ? null : toParent, false);
		// Flags change only when the parent changed. The old parent is rechecked for remaining
		// children, and the new parent gets the flag.
		if (!oldParent.equals(asset.getString("parent"))) {
			if (oldParent.length() > 0)
				setChildrenFlag(oldParent, false);
			if (!asset.isNull("parent"))
				setChildrenFlag(asset.getString("parent"), true);
		}
		if (updateWorkorders) {
			MboSetRemote wos = asset.getMboSet("OPENWO");
			for (int i = 0; wos.getMbo(i) != null; i++)
				wos.getMbo(i).setValue("location", toLocation.getString("location"), NOCHECK);
		}
	}

	/**
	 * A move to a location of another site: the asset leaves its storeroom balance,
	 * setAssetLocationNull copies it (and the assets below it) into the site and decommissions the
	 * original, and the copy takes the target location.
	 */
	private void moveToSite() throws MXException, RemoteException {
		String fromLoc = asset.getString("location");
		String fromBin = asset.getString("binnum");
		String fromParent = asset.getString("parent");
		// One unit leaves the old storeroom only for an item asset in an inventory location.
		if (!asset.isNull("itemnum") && !asset.isNull("location") && asset.isInventoryLocation())
			updateBalance(asset, fromLoc, fromBin, -1);
		asset.setValue("newsite", toLocation.getString("siteid"), NOCHECK);
		// The asset number and status are kept unless new ones were given.
		if (asset.isNull("newassetnum"))
			asset.setValue("newassetnum", asset.getString("assetnum"), NOCHECK);
		if (asset.isNull("newstatus"))
			asset.setValue("newstatus", asset.getString("status"), NOCHECK);
		// Work after this goes to the copy in the new site.
		Asset moved = asset.setAssetLocationNull(asset.getString("siteid"));
		moved.setValue("location", toLocation.getString("location"), NOCHECK);
		// A bin and a balance apply only in an inventory location.
		if (((LocationRemote) toLocation).isInventory()) {
			setOrNull(moved, "binnum", toBin);
			if (!moved.isNull("itemnum"))
				updateBalance(moved, toLocation.getString("location"), moved.getString("binnum"), 1);
		}
		writeTrans(moved, fromLoc, fromParent, fromBin, false);
	}

	private void moveOne(Asset a, String parent, boolean child) throws MXException, RemoteException {
		LocationRemote target = (LocationRemote) toLocation;
		String fromLoc = a.getString("location");
		String fromBin = a.getString("binnum");
		String fromParent = a.getString("parent");
		// The from values were read above, before anything changes, for the history row.
		if (!a.isNull("itemnum") && !a.isNull("location") && a.isInventoryLocation())
			updateBalance(a, fromLoc, fromBin, -1);
		a.setValue("location", target.getString("location"), NOCHECK);
		// Children keep their own bin; only the moved asset takes toBin. A non-inventory target
		// clears the bin.
		if (target.isInventory())
			setOrNull(a, "binnum", child ? fromBin : toBin);
		else
			a.setValueNull("binnum", NOCHECK);
		// Children keep their parent, the moved asset, so the hierarchy below moves intact.
		if (!child)
			setOrNull(a, "parent", parent);
		// Runs after the bin is set, so the unit is added to the new bin.
		if (!a.isNull("itemnum") && target.isInventory())
			updateBalance(a, target.getString("location"), a.getString("binnum"), 1);
		writeTrans(a, fromLoc, fromParent, fromBin, child);
		MboSetRemote children = a.getMboSet("ASSETCHILDREN");
		for (int i = 0; children.getMbo(i) != null; i++)
			moveOne((Asset) children.getMbo(i), null, true);
	}

	private static void setOrNull(MboRemote m, String attr, String value) throws MXException, RemoteException {
		// Null and empty both clear the attribute.
		if (value == null || value.length() == 0)
			m.setValueNull(attr, NOCHECK);
		else
			m.setValue(attr, value, NOCHECK);
	}

	/** Changes the balance of the asset's item at the storeroom by one unit. */
	private void updateBalance(Asset a, String location, String bin, double change) throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(a, "itemnum = :itemnum and itemsetid = :itemsetid and siteid = :siteid and location = :1");
		sqf.setObject(1, "INVENTORY", "LOCATION", location);
		// The set name includes the location, so the old and new storerooms of one move use
		// separate sets.
		InventoryRemote inv = (InventoryRemote) a.getMboSet("$moveinv" + location, "INVENTORY", sqf.format()).getMbo(0);
		if (inv == null)
			throw new MXApplicationException("asset", "nosuchinventory", new Object[] { a.getString("itemnum"), location });
		// The change is -1 when the asset leaves a storeroom and +1 when it arrives.
		inv.updateCurrentBalance(bin, null, a.getString("conditioncode"), change);
	}

	/** Sets the children flag of the parent asset: whether it keeps or gets a child. */
	private void setChildrenFlag(String parentnum, boolean gets) throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(asset, "assetnum = :1 and siteid = :siteid");
		sqf.setObject(1, "ASSET", "ASSETNUM", parentnum);
		// The set name includes the parent number, so the old and new parents use separate sets.
		MboRemote parent = asset.getMboSet("$moveparent" + parentnum, "ASSET", sqf.format()).getMbo(0);
		if (parent == null)
			return;
		// The moved asset is left out, so only the other children decide the old parent's flag.
		SqlFormat others = new SqlFormat(parent, "parent = :assetnum and siteid = :siteid and assetnum <> :1");
		others.setObject(1, "ASSET", "ASSETNUM", asset.getString("assetnum"));
		// A parent that gets the child is always flagged; otherwise the flag holds only while
		// other children remain.
		parent.setValue("children", gets || !parent.getMboSet("$otherchildren", "ASSET", others.format()).isEmpty(), NOCHECK);
	}

	private void writeTrans(Asset a, String fromLoc, String fromParent, String fromBin, boolean child) throws MXException, RemoteException {
		// "1>2" gives an empty set to add the history row to.
		MboRemote trans = a.getMboSet("$assettrans_move", "ASSETTRANS", "1>2").add(MboConstants.NOACCESSCHECK);
		trans.setValue("transtype", a.getTranslator().toExternalDefaultValue("ASSETTRANSTYPE", "MOVED", a), NOCHECK);
		trans.setValue("datemoved", moveDate, NOCHECK);
		setOrNull(trans, "fromloc", fromLoc);
		setOrNull(trans, "toloc", a.getString("location"));
		setOrNull(trans, "fromparent", fromParent);
		setOrNull(trans, "toparent", a.getString("parent"));
		setOrNull(trans, "frombin", fromBin);
		setOrNull(trans, "tobin", a.getString("binnum"));
		trans.setValue("tositeid", toLocation.getString("siteid"), NOCHECK);
		setOrNull(trans, "memo", memo);
		// enterby is set only when given; otherwise the new row keeps its own value.
		if (enterBy != null && enterBy.length() > 0)
			trans.setValue("enterby", enterBy, NOCHECK);
		setOrNull(trans, "wonum", wonum);
		setOrNull(trans, "ponum", ponum);
		setOrNull(trans, "matusetransid", matUseTransId);
		setOrNull(trans, "matrectransid", matRecTransId);
		setOrNull(trans, "glcreditacct", glCreditAcct);
		setOrNull(trans, "gldebitacct", glDebitAcct);
		// A row counts as a child when moved below another asset here or when the whole move is
		// for a child.
		trans.setValue("ischild", child || isChild, NOCHECK);
	}

	/** History row of an asset whose location is cleared (moved to another site). */
	public void createAssetTransactionForNullLocation() throws MXException, RemoteException {
		MboRemote trans = asset.getMboSet("$assettrans_null", "ASSETTRANS", "1>2").add(MboConstants.NOACCESSCHECK);
		trans.setValue("transtype", asset.getTranslator().toExternalDefaultValue("ASSETTRANSTYPE", "MOVED", asset), NOCHECK);
		trans.setValue("datemoved", MXServer.getMXServer().getDate(), NOCHECK);
		setOrNull(trans, "fromloc", asset.getString("location"));
		setOrNull(trans, "fromparent", asset.getString("parent"));
		// The target site is newsite when set, else the asset's own site.
		trans.setValue("tositeid", asset.isNull("newsite") ? asset.getString("siteid") : asset.getString("newsite"), NOCHECK);
		trans.setValue("ischild", isChild, NOCHECK);
	}
}
