/*
 * Set of requisition lines. getMboInstance makes each row an MRLine, which adds nothing to the
 * base business object.
 */
package psdi.app.mr;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of MRLine. */
public class MRLineSet extends MboSet implements MRLineSetRemote {

	public MRLineSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new MRLine(ms);
	}
}
