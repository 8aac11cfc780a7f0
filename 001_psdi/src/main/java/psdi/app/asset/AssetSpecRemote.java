package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.app.assetcatalog.SpecificationMboRemote;
import psdi.util.MXException;

/** A specification attribute of an asset. */
public interface AssetSpecRemote extends SpecificationMboRemote {
}
