/*
 * Set of locations. getMboInstance makes each row a Location, which holds the type, occupancy and
 * storeroom receipt logic.
 */
package psdi.app.location;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of locations. */
public class LocationSet extends MboSet {

	public LocationSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Location(ms);
	}
}
