package psdi.app.sets;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** An item or company set (SETS). */
public class Sets extends Mbo implements SetsRemote {

	/**
	 * SetsSet builds every row of SETS through this constructor.
	 */
	public Sets(MboSet ms) throws RemoteException {
		super(ms);
	}
}
