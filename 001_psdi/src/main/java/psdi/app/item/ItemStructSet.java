package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** The set of ITEMSTRUCT. */
public class ItemStructSet extends MboSet implements ItemStructSetRemote {

	public ItemStructSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ItemStruct(ms);
	}

	/**
	 * Copies the components of the selected top entry's structure to the owning item: the new
	 * item's structure gets the same components, under the new item number as ITEMID and as the
	 * parent of the former top-level components.
	 */
	public void copyIAS() throws MXException, RemoteException {
		MboRemote item = getOwner();
		// When several rows are selected, the last one selected is taken as the top.
		MboRemote top = null;
		for (int i = 0; getMbo(i) != null; i++)
			if (getMbo(i).isSelected())
				top = getMbo(i);
		// Nothing is copied without an owning item or a selected row.
		if (item == null || top == null)
			return;
		String newItem = item.getString("itemnum");
		// Entries with a null PARENT are left out, since the new item itself stands in for them.
		MboSetRemote components = top.getMboSet("$iascopy", "ITEMSTRUCT", "itemid = :itemid and itemsetid = :itemsetid and parent is not null");
		MboSetRemote target = item.getMboSet("ITEMSTRUCT");
		MboRemote comp;
		for (int i = 0; (comp = components.getMbo(i)) != null; i++) {
			MboRemote copy = target.add(NOACCESSCHECK);
			// Null attributes are not set, so the copy keeps its own defaults for them.
			String[] attrs = { "itemnum", "itemsetid", "instance", "quantity", "remark", "glaccount", "rotsuspacct" };
			for (int a = 0; a < attrs.length; a++)
				if (!comp.isNull(attrs[a]))
					copy.setValue(attrs[a], comp.getString(attrs[a]), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
			// Every copy gets the new item number as ITEMID, which ties it to the new structure.
			copy.setValue("itemid", newItem, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
			String parent = comp.getString("parent");
			// Example: with top A100 and new item B200, a component under A100 gets parent B200,
			// and one under C300 keeps C300.
			copy.setValue("parent", parent.equals(top.getString("itemnum")) ? newItem : parent, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		}
	}
}
