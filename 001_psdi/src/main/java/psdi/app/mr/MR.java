/*
 * Material requisition row with only the base business object behavior.
 */
package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** A material requisition (MR). */
public class MR extends psdi.mbo.Mbo implements MRRemote {

	public MR(MboSet ms) throws RemoteException {
		super(ms);
	}
}
