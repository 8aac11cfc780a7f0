package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The condition rates of an item (ITEMCONDITION). */
public class ItemConditionSet extends MboSet {

	public ItemConditionSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/** The number of rows, not marked for deletion, whose condition rate is 100. */
	public int OneAndOnlyOne100PercentRate() throws MXException, RemoteException {
		// The result is a count, so no 100 rate gives 0 and several give more than 1. Rows marked
		// for deletion are skipped.
		int count = 0;
		MboRemote cond;
		for (int i = 0; (cond = getMbo(i)) != null; i++)
			if (!cond.toBeDeleted() && cond.getInt("condrate") == 100)
				count++;
		return count;
	}
}
