package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * One received rotating unit (ASSETINPUT, not stored): the asset number and the values the
 * asset made for it will have.
 */
public class AssetInput extends Mbo implements AssetInputRemote {

	public AssetInput(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** Gives an empty asset number the next asset key. */
	public void setAutoKey() throws MXException, RemoteException {
		// A number already entered is kept; only an empty one gets a generated key.
		if (!isNull("assetnum"))
			return;
		getMboValue("assetnum").autoKey();
	}
}
