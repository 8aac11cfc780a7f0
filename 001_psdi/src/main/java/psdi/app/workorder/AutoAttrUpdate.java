package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An attribute update a work order makes on its asset or CI when it completes (AUTOATTRUPDATE):
 * the attribute and its new value.
 */
public class AutoAttrUpdate extends Mbo implements AutoAttrUpdateRemote {

	public AutoAttrUpdate(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to AUTOATTRUPDATE. */
	public static class Set extends MboSet implements AutoAttrUpdateSetRemote {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row this set reads or adds is built as an AutoAttrUpdate, so it can be handed out
		 * as AutoAttrUpdateRemote.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new AutoAttrUpdate(ms);
		}
	}
}
