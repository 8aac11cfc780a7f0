package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * A line of a purchase order (POLINE). Its uninvoiced quantity and cost are what the invoice
 * matches of the line do not take yet.
 */
public class POLine extends Mbo implements POLineRemote {

	public POLine(MboSet ms) throws RemoteException {
		super(ms);
	}

	public void init() throws MXException {
		super.init();
		try {
			// New lines, and objects without an UNINVOICEDQUANTITY attribute, are left untouched.
			if (toBeAdded() || getMboSetInfo().getMboValueInfo("UNINVOICEDQUANTITY") == null)
				return;
			double[] open = calculateUnInvoicedQtyCost();
			// The derived values are written with no access check, validation or action.
			setValue("uninvoicedquantity", open[0], NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
			setValue("uninvoicedcost", open[1], NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		} catch (RemoteException e) {
			// init may only throw MXException, so the remote failure is wrapped.
			throw new psdi.util.MXSystemException("system", "remoteexception", e);
		}
	}

	/** Service and standard service lines. */
	public boolean isServiceType() throws MXException, RemoteException {
		String type = getTranslator().toInternalString("LINETYPE", getString("linetype"));
		return "SERVICE".equalsIgnoreCase(type) || "STDSERVICE".equalsIgnoreCase(type);
	}

	/** A service line ordered by cost, without a quantity. */
	public boolean isServicePOLineByCost() throws MXException, RemoteException {
		// A null or zero order quantity counts as ordered by cost.
		return isServiceType() && (isNull("orderqty") || getDouble("orderqty") == 0d);
	}

	public double[] calculateUnInvoicedQtyCost() throws MXException, RemoteException {
		MboSetRemote matches = getMboSet("$polinematches", "INVOICEMATCH", "ponum = :ponum and polinenum = :polinenum and siteid = :siteid");
		double qty = 0d;
		for (int i = 0; matches.getMbo(i) != null; i++) {
			// A zero conversion counts as 1. For example, matches of 2 at conversion 12 and 3 at
			// conversion 0 give 27.
			double conversion = matches.getMbo(i).getDouble("conversion");
			qty += matches.getMbo(i).getDouble("quantity") * (conversion == 0d ? 1d : conversion);
		}
		// The results go negative when the matches take more than the line orders or costs.
		return new double[] { getDouble("orderqty") - qty, getDouble("linecost") - matches.sum("linecost") };
	}
}
