package psdi.app.kpilconfig;

import java.rmi.RemoteException;

import psdi.app.scconfig.SCConfigUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A key performance indicator of a list portlet (KPILISTCONFIG).
 */
public class KPILConfig extends Mbo implements KPILConfigRemote {

	public KPILConfig(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to KPILISTCONFIG. */
	public static class Set extends MboSet implements KPILConfigSetRemote {

		/**
		 * Inside KPILConfig the simple name Set means this class, not java.util.Set.
		 */
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new KPILConfig(ms);
		}

		/** Adds a row for each selected row of the selection that is not in yet and deletes the rest. */
		public void updateSelectedKPIs(MboSetRemote selection) throws MXException, RemoteException {
			// Rows are matched on KPINAME alone, this set's KPINAME against the selection's
			// KPINAME.
			SCConfigUtil.updatePortletRows(this, selection, new String[] { "kpiname" }, new String[] { "kpiname" });
		}
	}
}
