package psdi.app.faconfig;

import java.rmi.RemoteException;

import psdi.app.scconfig.SCConfigUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A favorite application of a start center portlet (FACONFIG).
 */
public class FAConfig extends Mbo implements FAConfigRemote {

	/**
	 * Rows are built by FAConfig.Set.getMboInstance.
	 */
	public FAConfig(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to FACONFIG. */
	public static class Set extends MboSet implements FAConfigSetRemote {

		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row of the set is an FAConfig.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new FAConfig(ms);
		}

		/** Adds a row for each selected row of the selection that is not in yet and deletes the rest. */
		public void updateFavApps(MboSetRemote selection) throws MXException, RemoteException {
			// Rows are matched to the selection by the app attribute on both sides, so one row per
			// application is kept.
			SCConfigUtil.updatePortletRows(this, selection, new String[] { "app" }, new String[] { "app" });
		}
	}
}
