package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.app.inventory.MatRecTransRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A cost distribution of an invoice line (INVOICECOST): its percentage of the line's quantity and
 * cost, charged to a work order, asset, location or GL debit account. It makes the receipts of
 * its share and records the matches of its line.
 */
public class InvoiceCost extends Mbo implements InvoiceCostRemote {

	public InvoiceCost(MboSet ms) throws RemoteException {
		super(ms);
	}

	public void add() throws MXException, RemoteException {
		// Owner values are set after super.add, so they replace any defaults it gave.
		super.add();
		MboRemote line = getOwner();
		// A cost added without an owning line keeps only what super.add set.
		if (line == null)
			return;
		long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
		setValue("invoicenum", line.getString("invoicenum"), access);
		setValue("invoicelinenum", line.getInt("invoicelinenum"), access);
		setValue("siteid", line.getString("siteid"), access);
		setValue("orgid", line.getString("orgid"), access);
		// Next number after the highest in the set: with costs 1 and 2 this one becomes 3.
		setValue("costlinenum", (int) getThisMboSet().max("costlinenum") + 1, access);
	}

	private InvoiceLine line() throws MXException {
		return (InvoiceLine) getOwner();
	}

	/**
	 * A new receipt of the line (InvoiceLine.createDefaultReceipt) for this cost's share: its
	 * quantity and line cost, the line's taxes and loaded cost in the percentage, in the base
	 * currency at the invoice's exchange rate, charged where this cost is charged.
	 */
	public MboRemote createReceipt() throws MXException, RemoteException {
		InvoiceLine line = line();
		MboRemote receipt = line.createDefaultReceipt();
		long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
		double share = getDouble("percentage") / 100d;
		// A null or zero exchange rate counts as 1, so base amounts equal the line's.
		double rate = line.getOwner().isNull("exchangerate") || line.getOwner().getDouble("exchangerate") == 0d ? 1d : line.getOwner().getDouble("exchangerate");
		// A quantity or line cost entered on the cost replaces the line's percentage share.
		double qty = isNull("quantity") ? line.getDouble("invoiceqty") * share : getDouble("quantity");
		double cost = isNull("linecost") ? line.getDouble("linecost") * share : getDouble("linecost");
		receipt.setValue("quantity", qty, access);
		receipt.setValue("currencylinecost", cost, access);
		// For 25 percent of a line with quantity 8 and cost 400 at rate 1.5: quantity 2, currency
		// cost 100, base cost 150, unit costs 50 and 75.
		receipt.setValue("linecost", cost * rate, access);
		// Unit costs stay unset on a zero quantity instead of dividing by zero.
		if (qty != 0d) {
			receipt.setValue("currencyunitcost", cost / qty, access);
			receipt.setValue("unitcost", cost * rate / qty, access);
		}
		// Loaded cost, prorate cost and taxes always take the percentage share, even when quantity
		// or cost was entered on the cost.
		receipt.setValue("loadedcost", line.getDouble("loadedcost") * share * rate, access);
		receipt.setValue("proratecost", line.getDouble("proratecost") * share * rate, access);
		for (int i = 1; i <= 5; i++)
			receipt.setValue("tax" + i, line.getDouble("tax" + i) * share * rate, access);
		String[] charged = { "wonum", "refwo", "assetnum", "location", "gldebitacct", "glcreditacct" };
		// Only charged fields set on the cost are copied; the others keep what
		// createDefaultReceipt gave.
		for (int i = 0; i < charged.length; i++)
			if (!isNull(charged[i]))
				receipt.setValue(charged[i], getString(charged[i]), access);
		return receipt;
	}

	/** A receipt of no quantity that carries the line's prorate cost only. */
	public void createReceiptForProrate() throws MXException, RemoteException {
		MboRemote receipt = createReceipt();
		long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
		// Clears the quantity and costs that createReceipt set, then moves the prorate cost,
		// already shared and converted, into the loaded cost.
		receipt.setValue("quantity", 0d, access);
		receipt.setValue("linecost", 0d, access);
		receipt.setValue("currencylinecost", 0d, access);
		receipt.setValue("loadedcost", receipt.getDouble("proratecost"), access);
		receipt.setValue("prorated", true, access);
	}

	public MboRemote writeToInvoiceMatch(MboRemote receipt) throws MXException, RemoteException {
		InvoiceLine line = line();
		// A null or zero conversion counts as 1; a receipt quantity of 24 with conversion 12
		// matches 2 invoice units.
		double conversion = line.isNull("conversion") || line.getDouble("conversion") == 0d ? 1d : line.getDouble("conversion");
		return writeToInvoiceMatch(receipt, receipt.getDouble("quantity") / conversion, receipt.getDouble("currencylinecost"));
	}

	/** A match row of the line for the receipt with the quantity (in invoice units) and cost. */
	public MboRemote writeToInvoiceMatch(MboRemote receipt, double qty, double cost) throws MXException, RemoteException {
		InvoiceLine line = line();
		long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
		MboRemote match = line.getMboSet("INVOICEMATCH").add(NOACCESSCHECK);
		String[] fromLine = { "invoicenum", "invoicelinenum", "siteid", "orgid", "ponum", "polinenum", "conversion" };
		for (int i = 0; i < fromLine.length; i++)
			if (!line.isNull(fromLine[i]))
				match.setValue(fromLine[i], line.getString(fromLine[i]), access);
		match.setValue("costlinenum", getInt("costlinenum"), access);
		match.setValue("quantity", qty, access);
		match.setValue("linecost", cost, access);
		// Any receipt that is not a material receipt is taken as a service receipt.
		String id = receipt instanceof MatRecTransRemote ? "matrectransid" : "servrectransid";
		match.setValue(id, receipt.getString(id), access);
		return match;
	}

	/**
	 * A cost charged to a work order, asset or location must debit that record's GL account,
	 * when it has one.
	 */
	public void checkWOAssetLocGLDebitForCost() throws MXException, RemoteException {
		String[][] charged = { { "wonum", "WORKORDER", "wonum = :wonum and siteid = :siteid" },
				{ "assetnum", "ASSET", "assetnum = :assetnum and siteid = :siteid" },
				{ "location", "LOCATIONS", "location = :location and siteid = :siteid" } };
		for (int i = 0; i < charged.length; i++) {
			// Fields are tried in the order work order, asset, location.
			if (isNull(charged[i][0]))
				continue;
			// The query binds wonum, assetnum or location, and siteid, from this cost.
			MboSetRemote set = getMboSet("$gldebit" + charged[i][1], charged[i][1], charged[i][2]);
			MboRemote rec = set.getMbo(0);
			if (rec != null && !rec.isNull("glaccount") && !rec.getString("glaccount").equals(getString("gldebitacct")))
				throw new MXApplicationException("invoice", "GLDebitNotCharged", new Object[] { getString("gldebitacct"), rec.getString("glaccount") });
			// Only the first charged field that is set is checked; a record without a GL account
			// passes.
			return;
		}
	}
}
