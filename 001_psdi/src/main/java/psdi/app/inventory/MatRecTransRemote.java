/*
 * Declares the remote calls of a material receipt or transfer row: approval with a set of asset
 * inputs, and lookups of shared inventory and its cost record.
 */
package psdi.app.inventory;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** A material receipt or transfer. */
public interface MatRecTransRemote extends MboRemote {
	/**
	 * The asset inputs are a set of rows, one per received unit.
	 */
	public void approve(MboSetRemote assetInputs) throws MXException, RemoteException;
	public MboRemote getSharedInventory(String storeloc, String siteid) throws MXException, RemoteException;
	public MboRemote getInvCostRecord(MboRemote inventory) throws MXException, RemoteException;
}
