package psdi.app.common;

import java.rmi.RemoteException;

import psdi.app.financial.FinancialServiceRemote;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * Loaded cost of a transaction: its line cost and prorate cost with the taxes that the tax type of
 * the organization includes. The TAXTYPE row is the one of type code ISSUE for a direct issue,
 * else STOCK; its INCLUDETAX1..5 flags say which of the five taxes are loaded.
 */
public class Cost {

	public Cost() {
	}

	/** @param tax the five taxes at indexes 1..5 (index 0 is not used) */
	public double calcLoadedCost(UserInfo user, double lineCost, double prorateCost, double[] tax, boolean issue, String orgid, MboRemote txn)
			throws MXException, RemoteException {
		FinancialServiceRemote fs = (FinancialServiceRemote) MXServer.getMXServer().lookup("FINANCIAL");
		// The flags are indexed like tax, 1 to 5.
		boolean[] include = fs.getIncludeTax(user, issue ? "ISSUE" : "STOCK", orgid, txn);
		double loaded = MXMath.add(lineCost, prorateCost);
		for (int i = 1; i < include.length && i < tax.length; i++)
			if (include[i])
				loaded = MXMath.add(loaded, tax[i]);
		return loaded;
	}
}
