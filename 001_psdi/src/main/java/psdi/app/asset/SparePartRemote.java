package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A spare part of an asset. */
public interface SparePartRemote extends MboRemote {
}
