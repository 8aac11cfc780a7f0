/*
 * Remote operations on a storeroom item row, implemented by Inventory: balance changes per bin,
 * lot and condition, the capitalized flag and status changes.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** An item in a storeroom. */
public interface InventoryRemote extends MboRemote {
	/**
	 * Inventory adds change to CURBAL of the matching INVBALANCES row, first creating it at 0; a
	 * new bin given 5 ends at 5.
	 */
	public void updateCurrentBalance(String binnum, String lotnum, String conditionCode, double change) throws MXException, RemoteException;
	public boolean isCapitalized() throws MXException, RemoteException;
	/**
	 * Same as the three-argument form with no capital account and no memo.
	 */
	public void changeCapitalizedStatus(boolean capitalized) throws MXException, RemoteException;
	public void changeCapitalizedStatus(boolean capitalized, String capitalAcc, String memo) throws MXException, RemoteException;
	/**
	 * Inventory throws itemInUse for PLANNING or OBSOLETE while the balances sum above zero.
	 */
	public void validateChangeStatus(String status, Date date, String memo) throws MXException, RemoteException;
	public void changeStatus(String status, Date date, String memo) throws MXException, RemoteException;
	public void changeStatus(String status, Date date, String memo, long accessModifier) throws MXException, RemoteException;
}
