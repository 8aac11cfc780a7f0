package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A ticket template (TKTEMPLATE): the values and activities a ticket takes when it is applied.
 */
public class TKTemplate extends Mbo implements MboRemote {

	/**
	 * The Set below builds every row of TKTEMPLATE through this constructor.
	 */
	public TKTemplate(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to TKTEMPLATE. */
	public static class Set extends MboSet implements TKTemplateSetRemote {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row of TKTEMPLATE comes back as a TKTemplate.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new TKTemplate(ms);
		}
	}
}
