package psdi.app.appsetup;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A label of an application text (MAXLABELS): the value shown for an id and property.
 */
public class MaxLabels extends Mbo {

	public MaxLabels(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to MAXLABELS. */
	public static class Set extends MboSet {
		/**
		 * Set bound to MAXLABELS; its rows are MaxLabels.
		 */
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row of a MAXLABELS set is a MaxLabels.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new MaxLabels(ms);
		}
	}
}
