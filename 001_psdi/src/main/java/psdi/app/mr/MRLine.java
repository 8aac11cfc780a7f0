package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** A line of a material requisition (MRLINE). */
public class MRLine extends psdi.mbo.Mbo implements MRLineRemote {

	/**
	 * MRLINE rows get their own class here, with no added behaviour.
	 */
	public MRLine(MboSet ms) throws RemoteException {
		super(ms);
	}
}
