package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.inventory.MatRecTransRemote;
import psdi.app.location.LocationRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The set of assets. It knows whether it serves the move-asset page, gives the where clause of
 * the selected rows, and remembers the storeroom a receipt puts its assets in, so that the
 * assets of one receipt check that location once.
 */
public class AssetSet extends MboSet implements AssetSetRemote {

	private boolean moveAssetPage = false;
	private String checkedLocation = null;	// "location/siteid" of the inventory location already checked

	public AssetSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Asset(ms);
	}

	public boolean getMoveAssetPageFlag() throws MXException, RemoteException {
		return moveAssetPage;
	}

	public void setMoveAssetPageFlag(boolean flag) throws MXException, RemoteException {
		moveAssetPage = flag;
	}

	/** "assetid in (...)" for the selected rows; a clause that matches nothing when none is selected. */
	public String getSelectionWhere() throws MXException, RemoteException {
		Vector selected = getSelection();
		StringBuffer ids = new StringBuffer();
		for (int i = 0; i < selected.size(); i++)
			ids.append(i == 0 ? "" : ",").append(((MboRemote) selected.elementAt(i)).getLong("assetid"));
		// "1=2" matches no row, so an empty selection never selects every asset.
		return ids.length() == 0 ? "1=2" : "assetid in (" + ids + ")";
	}

	/**
	 * Whether the location of the next asset must still be checked: always, except for the
	 * assets of one receipt once its inventory location was checked.
	 */
	public boolean toCheckInventoryLocation() throws MXException, RemoteException {
		// The check is skipped only under a receipt (a MatRecTransRemote owner) once a location
		// has been recorded. Only whether one was recorded counts, not which one.
		return checkedLocation == null || !(getOwner() instanceof MatRecTransRemote);
	}

	/** Records a checked location; only an inventory location is kept as checked. */
	public void inventoryLocationHasChecked(String location, String siteid) throws MXException, RemoteException {
		// The values are bound through setObject, so they are formatted as LOCATIONS.LOCATION and
		// LOCATIONS.SITEID.
		SqlFormat sqf = new SqlFormat(getUserInfo(), "location = :1 and siteid = :2");
		sqf.setObject(1, "LOCATIONS", "LOCATION", location);
		sqf.setObject(2, "LOCATIONS", "SITEID", siteid);
		LocationRemote loc = (LocationRemote) getSharedMboSet("LOCATIONS", sqf.format()).getMbo(0);
		// A location that is not found, or is not an inventory location, clears the record, so the
		// next asset is checked again.
		checkedLocation = loc != null && loc.isInventory() ? location + "/" + siteid : null;
	}
}
