package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of ITEM. */
public class ItemSet extends MboSet implements ItemSetRemote {

	public ItemSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Item(ms);
	}

	/** New items are in the user's insert item set unless the set gives another. */
	public String getDefaultValue(String attribute) throws MXException, RemoteException {
		// A default the set already gives is kept; only a null default for ITEMSETID, matched in
		// any case, falls back to the user's insert item set.
		String value = super.getDefaultValue(attribute);
		if (value == null && attribute.equalsIgnoreCase("ITEMSETID"))
			value = getProfile().getInsertItemSet();
		return value;
	}
}
