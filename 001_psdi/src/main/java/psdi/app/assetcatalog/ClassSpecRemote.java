package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** An attribute of a classification. */
public interface ClassSpecRemote extends MboRemote {
}
