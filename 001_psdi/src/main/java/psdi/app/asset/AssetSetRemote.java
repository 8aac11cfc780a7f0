/*
 * Remote view of the asset set that AssetSet implements: the move-asset page flag and the
 * selection's where clause.
 */
package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** A set of assets. */
public interface AssetSetRemote extends MboSetRemote {
	public boolean getMoveAssetPageFlag() throws MXException, RemoteException;
	public void setMoveAssetPageFlag(boolean flag) throws MXException, RemoteException;
	/**
	 * AssetSet returns "1=2" when nothing is selected, so the clause then matches no rows.
	 */
	public String getSelectionWhere() throws MXException, RemoteException;
}
