package psdi.app.inventory.virtual;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** One received rotating unit waiting for its asset number. */
public interface AssetInputRemote extends MboRemote {
	/**
	 * Leaves a non-empty asset number unchanged.
	 */
	public void setAutoKey() throws MXException, RemoteException;
}
