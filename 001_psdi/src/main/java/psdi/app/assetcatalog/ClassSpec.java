package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A specification attribute of a classification (CLASSSPEC). */
public class ClassSpec extends Mbo implements ClassSpecRemote {

	public ClassSpec(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The MAXTABLEDOMAIN row of the attribute's table domain; null without one. */
	public MboRemote getTableDomainObject() throws MXException, RemoteException {
		// :domainid is bound from this row; only the first MAXTABLEDOMAIN row is returned.
		return getMboSet("$tabledomain", "MAXTABLEDOMAIN", "domainid = :domainid").getMbo(0);
	}

	/** The attribute (ASSETATTRIBUTE) the row specifies. */
	public MboRemote getAssetAttributeMbo() throws MXException, RemoteException {
		// Null when the ASSETATTRIBUTE relationship finds no row.
		return getMboSet("ASSETATTRIBUTE").getMbo(0);
	}
}
