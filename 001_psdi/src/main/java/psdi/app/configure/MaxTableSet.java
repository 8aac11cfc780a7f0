package psdi.app.configure;

import java.rmi.RemoteException;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The tables of the data dictionary (MAXTABLE), read by the result set portlets for the unique id
 * column of a table.
 */
public class MaxTableSet extends MboSet implements MaxTableSetRemote {

	/**
	 * Built by the server for MAXTABLE rows; it adds nothing to MboSet.
	 */
	public MaxTableSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}
}
