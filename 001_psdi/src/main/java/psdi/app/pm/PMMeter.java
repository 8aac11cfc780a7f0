package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A meter that triggers a PM by its readings (PMMETER). */
public class PMMeter extends Mbo {

	/**
	 * Built by PMMeterSet for each of its rows.
	 */
	public PMMeter(MboSet ms) throws RemoteException {
		super(ms);
	}
}
