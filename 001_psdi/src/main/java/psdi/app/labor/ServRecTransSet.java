/*
 * Set of service receipts. getMboInstance makes each row a ServRecTrans, so approval and receipt
 * rules come from that class.
 */
package psdi.app.labor;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of SERVRECTRANS. */
public class ServRecTransSet extends MboSet {

	public ServRecTransSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ServRecTrans(ms);
	}
}
