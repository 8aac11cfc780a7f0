package psdi.app.kpigconfig;

import java.rmi.RemoteException;

import psdi.app.scconfig.SCConfigUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A key performance indicator of a graph portlet (KPIGRAPHCONFIG).
 */
public class KPIGConfig extends Mbo implements KPIGConfigRemote {

	public KPIGConfig(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to KPIGRAPHCONFIG. */
	public static class Set extends MboSet implements KPIGConfigSetRemote {

		/**
		 * Inside KPIGConfig the simple name Set means this class, not java.util.Set.
		 */
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new KPIGConfig(ms);
		}

		/** Adds a row for each selected row of the selection that is not in yet and deletes the rest. */
		public void updateSelectedKPIs(MboSetRemote selection) throws MXException, RemoteException {
			// Rows are matched on KPINAME alone, this set's KPINAME against the selection's
			// KPINAME.
			SCConfigUtil.updatePortletRows(this, selection, new String[] { "kpiname" }, new String[] { "kpiname" });
		}
	}
}
