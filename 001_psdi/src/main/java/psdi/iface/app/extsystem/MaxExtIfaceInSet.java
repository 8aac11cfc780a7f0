/*
 * Set of enterprise services of external systems; getMboInstance makes each row a MaxExtIfaceIn,
 * whose importData loads message files as XML or flat data.
 */
package psdi.iface.app.extsystem;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The enterprise services of the external systems.
 */
public class MaxExtIfaceInSet extends MboSet {

	public MaxExtIfaceInSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new MaxExtIfaceIn(ms);
	}
}
