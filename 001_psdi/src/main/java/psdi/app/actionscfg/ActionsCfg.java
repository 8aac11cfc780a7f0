package psdi.app.actionscfg;

import java.rmi.RemoteException;

import psdi.app.scconfig.SCConfigUtil;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A quick insert action of a start center portlet (ACTIONSCFG).
 */
public class ActionsCfg extends Mbo implements ActionsCfgRemote {

	public ActionsCfg(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to ACTIONSCFG. */
	public static class Set extends MboSet implements ActionsCfgSetRemote {

		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row of an ACTIONSCFG set is an ActionsCfg.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new ActionsCfg(ms);
		}

		/** Adds a row for each selected row of the selection that is not in yet and deletes the rest. */
		public void updateActions(MboSetRemote selection) throws MXException, RemoteException {
			// This set is the target whose rows are added or deleted. Both lists name app,
			// optionname and description in the same order.
			SCConfigUtil.updatePortletRows(this, selection, new String[] { "app", "optionname", "description" }, new String[] { "app", "optionname", "description" });
		}
	}
}
