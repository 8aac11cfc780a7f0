package psdi.app.inventory;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * An item in a storeroom (INVENTORY). Its balances per bin, lot and condition are the
 * INVBALANCES rows; its costs per condition the INVCOST rows, issued at the standard or the
 * average cost that COSTTYPE chooses.
 */
public class Inventory extends StatefulMbo implements InventoryRemote {

	public Inventory(MboSet ms) throws RemoteException {
		super(ms);
	}

	protected StatusHandler getStatusHandler() {
		return new StatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		return null;
	}

	/**
	 * Status changes are checked against the ITEMSTATUS list, as in validateChangeStatus.
	 */
	public String getStatusListName() {
		return "ITEMSTATUS";
	}

	/** Adds the change to the balance of the bin, lot and condition; the row is created when absent. */
	public void updateCurrentBalance(String binnum, String lotnum, String conditionCode, double change) throws MXException, RemoteException {
		StringBuffer where = new StringBuffer("itemnum = :itemnum and itemsetid = :itemsetid and location = :location and siteid = :siteid");
		String[] attrs = { "binnum", "lotnum", "conditioncode" };
		String[] vals = { binnum, lotnum, conditionCode };
		for (int i = 0; i < attrs.length; i++)
			where.append(" and ").append(attrs[i]).append(empty(vals[i]) ? " is null" : " = :" + (i + 1));
		SqlFormat sqf = new SqlFormat(this, where.toString());
		for (int i = 0; i < attrs.length; i++)
			if (!empty(vals[i]))
				sqf.setObject(i + 1, "INVBALANCES", attrs[i], vals[i]);
		// The values are part of the set name, so each bin, lot and condition gets its own set.
		MboSetRemote bals = getMboSet("$invbal" + binnum + "/" + lotnum + "/" + conditionCode, "INVBALANCES", sqf.format());
		MboRemote bal = bals.getMbo(0);
		long access = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
		if (bal == null) {
			bal = bals.add(MboConstants.NOACCESSCHECK);
			String[] keys = { "itemnum", "itemsetid", "location", "siteid" };
			for (int i = 0; i < keys.length; i++)
				bal.setValue(keys[i], getString(keys[i]), access);
			for (int i = 0; i < attrs.length; i++)
				if (!empty(vals[i]))
					bal.setValue(attrs[i], vals[i], access);
			// A new row starts at zero, so it ends up holding just the change.
			bal.setValue("curbal", 0.0, access);
		}
		// Example: an existing balance of 3 with a change of -2 becomes 1; a new row with a change
		// of 5 becomes 5.
		bal.setValue("curbal", bal.getDouble("curbal") + change, access);
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	/** The issue cost of the condition: standard or average cost of its INVCOST row (else the first). */
	public double getDefaultIssueCost(String conditionCode) throws MXException, RemoteException {
		MboSetRemote costs = getMboSet("INVCOST");
		MboRemote cost = null;
		// The first row is the fallback. Each row whose condition matches replaces it, so the last
		// match wins. A null condition matches an empty code.
		for (int i = 0; costs.getMbo(i) != null; i++)
			if (cost == null || costs.getMbo(i).getString("conditioncode").equals(conditionCode == null ? "" : conditionCode))
				cost = costs.getMbo(i);
		if (cost == null)
			return 0.0;
		String type = getTranslator().toInternalString("COSTTYPE", getString("costtype"), this);
		// Any cost type other than STANDARD uses the average cost.
		return "STANDARD".equals(type) ? cost.getDouble("stdcost") : cost.getDouble("avgcost");
	}

	/** A rotating asset is issued at its own inventory cost when it has one, else at the condition's cost. */
	public double getDefaultIssueCost(AssetRemote asset, String conditionCode) throws MXException, RemoteException {
		// An asset cost of zero or below falls back to the condition's cost.
		if (asset != null && asset.getDouble("invcost") > 0)
			return asset.getDouble("invcost");
		return getDefaultIssueCost(conditionCode);
	}

	// ---- capitalized flag and status (called by Item and ItemOrgInfo)

	public boolean isCapitalized() throws MXException, RemoteException {
		return getBoolean("capitalized");
	}

	public void changeCapitalizedStatus(boolean capitalized) throws MXException, RemoteException {
		changeCapitalizedStatus(capitalized, null, null);
	}

	/** A capitalized row carries no costs and books to the capital account when one is given. */
	public void changeCapitalizedStatus(boolean capitalized, String capitalAcc, String memo) throws MXException, RemoteException {
		long access = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
		setValue("capitalized", capitalized, access);
		// Clearing the flag leaves the costs and the account as they were; no costs are restored.
		if (capitalized) {
			setValue("stdcost", 0d, access);
			setValue("avgcost", 0d, access);
			setValue("lastcost", 0d, access);
			if (capitalAcc != null && capitalAcc.length() > 0)
				setValue("glaccount", capitalAcc, access);
		}
	}

	/** A row with stock on hand can go neither back to PLANNING nor to OBSOLETE. */
	public void validateChangeStatus(String status, java.util.Date date, String memo) throws MXException, RemoteException {
		String to = getTranslator().toInternalString("ITEMSTATUS", status);
		// The check uses the total of all balances. Example: bins at 2 and -2 total 0, so the
		// change is allowed.
		if (("PLANNING".equals(to) || "OBSOLETE".equals(to)) && getMboSet("INVBALANCES").sum("curbal") > 0)
			throw new psdi.util.MXApplicationException("item", "itemInUse", new Object[] { getString("itemnum"), getString("status"), status });
	}

	/** A new row is in the user's default site, when no site is given, and in that site's organization. */
	public void add() throws MXException, RemoteException {
		super.add();
		long access = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
		// A site given by the caller is kept. The default site fills only an empty one.
		if (isNull("siteid") && getProfile().getDefaultSite() != null)
			setValue("siteid", getProfile().getDefaultSite(), access);
		if (isNull("orgid") && !isNull("siteid")) {
			// The organization is set only when the site's row is found; otherwise orgid stays
			// null.
			MboRemote site = getMboSet("$invsite", "SITE", "siteid = :siteid").getMbo(0);
			if (site != null)
				setValue("orgid", site.getString("orgid"), access);
		}
	}

	/** A row saved without a status takes the status of its item in the organization. */
	public void save() throws MXException, RemoteException {
		super.save();
		if (isNull("status")) {
			MboRemote org = getMboSet("$invitemorg", "ITEMORGINFO", "itemnum = :itemnum and itemsetid = :itemsetid and orgid = :orgid").getMbo(0);
			if (org != null)
				setValue("status", org.getString("status"), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
		}
	}
}
