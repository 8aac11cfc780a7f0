/*
 * Set of item specification rows. Each row it builds is an ItemSpec, so specification behavior
 * comes from the asset catalog base classes.
 */
package psdi.app.item;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.SpecificationMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of ITEMSPEC. */
public class ItemSpecSet extends SpecificationMboSet {

	public ItemSpecSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ItemSpec(ms);
	}
}
