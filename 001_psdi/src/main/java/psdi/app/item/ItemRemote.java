/*
 * Remote contract of an item. It covers rotating and condition flags, status changes, stocking
 * into a storeroom, capitalization, applying the assembly structure to an asset, and the item's
 * spare-part rows on assets.
 */
package psdi.app.item;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.app.inventory.InventoryRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** An item. */
public interface ItemRemote extends MboRemote {
	public boolean isRotating() throws MXException, RemoteException;
	public boolean isConditionEnabled() throws MXException, RemoteException;
	public void applyIAS(MboRemote asset) throws MXException, RemoteException;
	/**
	 * Has the same argument shape as the organization-level changeStatus in ItemOrgInfoRemote.
	 */
	public void changeStatus(String status, boolean rolldown, Date date, String memo, long accessModifier) throws MXException, RemoteException;
	public InventoryRemote addToStore(String store, String category, boolean validateLocationLater) throws MXException, RemoteException;
	public MboSetRemote changeCapitalizedStatus(boolean capitalized) throws MXException, RemoteException;
	public void toggleRotating() throws MXException, RemoteException;
	public boolean removeSpecialOrderItems(java.util.Vector storeLoc) throws MXException, RemoteException;
	public MboRemote addSparePart(String assetnum, String siteid) throws MXException, RemoteException;
	/**
	 * Takes the same asset number and site pair as addSparePart.
	 */
	public boolean sparePartExists(String assetnum, String siteid) throws MXException, RemoteException;
}
