package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An asset, location or CI of a work order (MULTIASSETLOCCI); the primary row holds the work
 * order's own asset and its linear measures.
 */
public class MultiAssetLocCI extends Mbo implements MultiAssetLocCIRemote {

	public MultiAssetLocCI(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The set class bound to MULTIASSETLOCCI. */
	public static class Set extends MboSet implements MultiAssetLocCISetRemote {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row is built as a MultiAssetLocCI. That is the type the primary-row methods of WO
		 * take as MultiAssetLocCIRemote.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new MultiAssetLocCI(ms);
		}
	}
}
