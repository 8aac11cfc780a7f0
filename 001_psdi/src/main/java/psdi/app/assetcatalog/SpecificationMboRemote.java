package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A specification attribute of a classified record. */
public interface SpecificationMboRemote extends MboRemote {
	public void addDetailInfor(MboRemote owner, MboRemote classSpec) throws MXException, RemoteException;
}
