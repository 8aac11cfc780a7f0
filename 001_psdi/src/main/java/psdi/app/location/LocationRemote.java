/*
 * Remote contract of a location. It offers type tests, occupancy and asset lookups for operating
 * places, a site access check, and receiving a rotating asset into a storeroom.
 */
package psdi.app.location;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A location: operating place, storeroom or other. */
public interface LocationRemote extends MboRemote {
	public boolean isInventory() throws MXException, RemoteException;
	public boolean isStore() throws MXException, RemoteException;
	public boolean isDecommissioned() throws MXException, RemoteException;
	/**
	 * In Location this answers false for inventory locations and for assets that have a parent.
	 */
	public boolean isLocationOccupied(MboRemote asset) throws MXException, RemoteException;
	public void authorizeUserStore(String userName) throws MXException, RemoteException;
	public String getAssetForLocation() throws MXException, RemoteException;
	/**
	 * Both receive methods share one implementation in Location, which adds a one-unit transfer
	 * receipt and raises the storeroom balance by one.
	 */
	public MboRemote receiveRotableAssetOnMoveFromNonInventory(MboRemote asset, String binnum, String memo) throws MXException, RemoteException;
	public MboRemote receiveRotableAssetOnMoveFromNonInventoryWithPOLine(MboRemote asset, String binnum, String memo, MboRemote poLine) throws MXException, RemoteException;
}
