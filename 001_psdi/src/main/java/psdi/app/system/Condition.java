package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * A condition (CONDITION): an expression that other records name by CONDITIONNUM.
 */
public class Condition extends Mbo {

	public Condition(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** Whether a record refers to this condition (CONDITIONREF rows name it). */
	public boolean hasReference() throws MXException, RemoteException {
		// The condition's own number is bound from this row into the query.
		SqlFormat sqf = new SqlFormat(this, "conditionnum = :conditionnum");
		// Any CONDITIONREF row naming the number counts as a reference.
		return !getMboSet("$CONDITIONREF", "CONDITIONREF", sqf.format()).isEmpty();
	}

	/** The set class bound to CONDITION. */
	public static class Set extends MboSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new Condition(ms);
		}
	}
}
