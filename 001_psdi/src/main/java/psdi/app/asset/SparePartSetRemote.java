package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** The spare parts of an asset. */
public interface SparePartSetRemote extends MboSetRemote {
}
