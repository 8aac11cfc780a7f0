package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A failure code reported on a work order (FAILUREREPORT).
 */
public class FailureReport extends Mbo {

	public FailureReport(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to FAILUREREPORT. */
	public static class Set extends MboSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row this set reads or adds is built as a FailureReport.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new FailureReport(ms);
		}
	}
}
