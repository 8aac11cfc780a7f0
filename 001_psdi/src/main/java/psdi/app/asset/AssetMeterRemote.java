package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A meter of an asset. */
public interface AssetMeterRemote extends MboRemote {
}
