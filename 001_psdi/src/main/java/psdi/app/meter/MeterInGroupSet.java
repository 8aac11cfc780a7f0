/*
 * Set of meters in meter groups. getMboInstance builds each row as a MeterInGroup, which adds no
 * behavior of its own.
 */
package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The meters of meter groups. */
public class MeterInGroupSet extends MboSet {

	public MeterInGroupSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new MeterInGroup(ms);
	}
}
