/*
 * Set of asset move and change history rows; each row is an AssetTrans, which fills asset number,
 * site, organization, dates and user when added.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The move and change history of assets. */
public class AssetTransSet extends MboSet implements AssetTransSetRemote {

	public AssetTransSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new AssetTrans(ms);
	}
}
