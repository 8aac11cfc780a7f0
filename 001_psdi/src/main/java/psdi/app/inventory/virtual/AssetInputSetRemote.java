package psdi.app.inventory.virtual;

import java.rmi.RemoteException;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/** The units of a rotating receipt. */
public interface AssetInputSetRemote extends NonPersistentMboSetRemote {
}
