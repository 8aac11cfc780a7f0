/*
 * Builds each member as a POLine, which fills in its uninvoiced quantity and cost when an existing
 * row is initialised.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of POLine. */
public class POLineSet extends MboSet implements POLineSetRemote {

	public POLineSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new POLine(ms);
	}
}
