package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** A set of classifications. */
public interface ClassStructureSetRemote extends MboSetRemote {
}
