package psdi.app.item;

import java.rmi.RemoteException;
import psdi.app.assetcatalog.SpecificationMboRemote;
import psdi.util.MXException;

/** A specification attribute of an item. */
public interface ItemSpecRemote extends SpecificationMboRemote {
}
