package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The linear referencing method of a linear asset (LINEARREFMETHOD): its measure units and offset
 * references.
 */
public class LinearRefMethod extends Mbo {

	public LinearRefMethod(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to LINEARREFMETHOD. */
	public static class Set extends MboSet {
		/**
		 * Set bound to LINEARREFMETHOD.
		 */
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row is a LinearRefMethod.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new LinearRefMethod(ms);
		}
	}
}
