package psdi.app.inbxconfig;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A column of the inbox portlet of a start center (INBXCONFIG).
 */
public class InbxConfig extends Mbo implements InbxConfigRemote {

	/**
	 * Rows are built by InbxConfig.Set.getMboInstance.
	 */
	public InbxConfig(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to INBXCONFIG. */
	public static class Set extends MboSet implements InbxConfigSetRemote {

		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row of the set is an InbxConfig, so rows cast to InbxConfigRemote.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new InbxConfig(ms);
		}
	}
}
