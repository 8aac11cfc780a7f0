/*
 * Set of the use-with rows of classification attributes; each row is a ClassSpecUseWith, the type
 * SpecificationMboSet checks for when it finds its owner.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the ClassSpecUseWith rows. */
public class ClassSpecUseWithSet extends MboSet {

	public ClassSpecUseWithSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ClassSpecUseWith(ms);
	}
}
