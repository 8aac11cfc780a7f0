package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A user or custodian of an asset. */
public interface AssetUserCustRemote extends MboRemote {
}
