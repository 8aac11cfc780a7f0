package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A job plan of a PM sequence (PMSEQUENCE). */
public class PMSequence extends Mbo {

	/**
	 * Built by PMSequenceSet for each of its rows.
	 */
	public PMSequence(MboSet ms) throws RemoteException {
		super(ms);
	}
}
