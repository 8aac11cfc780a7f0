package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** The move and change history of assets. */
public interface AssetTransSetRemote extends MboSetRemote {
}
