package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** The specification attributes of a classified record. */
public interface SpecificationMboSetRemote extends MboSetRemote {
	/**
	 * Throws when another row not marked for deletion has the same attribute and section.
	 */
	public void checkCommonSpecDuplicates(MboRemote spec) throws MXException, RemoteException;
}
