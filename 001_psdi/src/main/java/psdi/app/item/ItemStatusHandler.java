package psdi.app.item;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Status rules of ITEM (ITEMSTATUS: PLANNING, ACTIVE, PENDOBS, OBSOLETE): an obsolete item keeps
 * its status; an item with balances or assets cannot go back to PLANNING; an item that open work,
 * purchasing, requisitions, contracts or job plans still use cannot become OBSOLETE.
 */
public class ItemStatusHandler extends StatusHandler {

	private final Item item;

	public ItemStatusHandler(StatefulMbo mbo) {
		super(mbo);
		// The cast throws ClassCastException unless the handler is made for an Item.
		item = (Item) mbo;
	}

	public void validateChangeStatus(String currentStatus, String desiredStatus, Date date, String memo) throws MXException, RemoteException {
		// Statuses are compared by internal ITEMSTATUS value, so any external name of a status
		// passes the same checks.
		String from = item.getTranslator().toInternalString("ITEMSTATUS", currentStatus);
		String to = item.getTranslator().toInternalString("ITEMSTATUS", desiredStatus);
		Object[] params = { item.getString("itemnum"), currentStatus, desiredStatus };
		// OBSOLETE is final: the only change allowed from it is to OBSOLETE again.
		if ("OBSOLETE".equals(from) && !"OBSOLETE".equals(to))
			throw new MXApplicationException("item", "invalidStatusChange", params);
		// Inventory balances or assets of the item keep it from going back to PLANNING.
		if ("PLANNING".equals(to) && (item.checkInvBalancesExists() || item.checkAssetExists()))
			throw new MXApplicationException("item", "itemInUse", params);
		// The checks stop at the first one that finds a use, so later ones do not run.
		if ("OBSOLETE".equals(to) && (item.checkWOExists() || item.checkPOExists() || item.checkPRExists() || item.checkMRExists()
				|| item.checkContractExists() || item.checkJPExists()))
			throw new MXApplicationException("item", "itemInUse", params);
	}
}
