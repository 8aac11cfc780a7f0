package psdi.app.item;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.SpecificationMbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A specification attribute of an item (ITEMSPEC). */
public class ItemSpec extends SpecificationMbo implements ItemSpecRemote {

	/**
	 * ItemSpec adds no behaviour of its own to SpecificationMbo.
	 */
	public ItemSpec(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}
}
