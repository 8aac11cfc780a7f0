package psdi.app.pr;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;

/** A line of a purchase requisition (PRLINE). */
public class PRLine extends psdi.mbo.Mbo implements PRLineRemote {

	/**
	 * Built by PRLineSet for each of its rows.
	 */
	public PRLine(MboSet ms) throws RemoteException {
		super(ms);
	}
}
