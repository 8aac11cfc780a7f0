package psdi.app.reportlistcfg;

import java.rmi.RemoteException;

import psdi.app.scconfig.SCConfigUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A report of the report list portlet of a start center (REPORTLISTCFG).
 */
public class ReportListCfg extends Mbo implements ReportListCfgRemote {

	public ReportListCfg(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to REPORTLISTCFG. */
	public static class Set extends MboSet implements ReportListCfgSetRemote {

		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new ReportListCfg(ms);
		}

		/** Adds a row for each selected row of the selection that is not in yet and deletes the rest. */
		public void updateSelectedReports(MboSetRemote selection) throws MXException, RemoteException {
			// The two name lists pair up in order: reportname with reportname, and reportappname
			// with appname.
			SCConfigUtil.updatePortletRows(this, selection, new String[] { "reportname", "reportappname" }, new String[] { "reportname", "appname" });
		}
	}
}
