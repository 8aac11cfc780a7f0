package psdi.app.invoice;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import psdi.app.inventory.MatRecTransRemote;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXException;

/**
 * An invoice (INVOICE, status list IVSTATUS). Its lines match the receipts of their PO lines;
 * approval (InvoiceStatusHandler) matches them, creates the receipts of lines without a PO line
 * and posts the variances.
 */
public class Invoice extends StatefulMbo implements InvoiceRemote {

	/** Rates the lines share: PO currency to invoice currency and to base currency, invoice to base. */
	double poToInvCur;
	double poToBase1Cur;
	double invToBase1Cur;

	/** Bits of the totals the user entered himself (2 pre-tax total, 4..64 taxes 1..5, 128 a line added). */
	private long syscode;
	/**
	 * Keyed by ponum and siteid joined by a slash, so one ponum at two sites gives two entries.
	 */
	private final Hashtable poHash = new Hashtable();
	private final Hashtable woHash = new Hashtable();

	/** A receipt with the quantity and cost of it that a match takes. */
	public static class MatchResult {
		private final MboRemote receipt;
		private final double qty;
		private final double cost;

		public MatchResult(MboRemote receipt, double qty, double cost) {
			this.receipt = receipt;
			this.qty = qty;
			this.cost = cost;
		}

		public MboRemote getReceipt() {
			return receipt;
		}

		public double getQty() {
			return qty;
		}

		public double getCost() {
			return cost;
		}
	}

	public Invoice(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * A new handler on each call, bound to this invoice.
	 */
	protected StatusHandler getStatusHandler() {
		return new InvoiceStatusHandler(this);
	}

	protected MboSetRemote getStatusHistory() throws MXException, RemoteException {
		return getMboSet("INVOICESTATUS");
	}

	public String getStatusListName() {
		return "IVSTATUS";
	}

	public String getInternalStatus() throws MXException, RemoteException {
		return getTranslator().toInternalString("IVSTATUS", getString("status"));
	}

	public boolean isCreditInvoice() throws MXException, RemoteException {
		return "CREDIT".equals(getTranslator().toInternalString("INVTYPE", getString("documenttype")));
	}

	public void setSyscode(long bits) {
		// Bits add up: setting 2 and then 4 leaves 6.
		syscode |= bits;
	}

	public void clearSyscode(long bits) {
		syscode &= ~bits;
	}

	public boolean isSyscodeSet(long bits) {
		// True only when every given bit is set: with 6 set, isSyscodeSet(2 | 4) is true and
		// isSyscodeSet(2 | 8) is false; isSyscodeSet(0) is always true.
		return (syscode & bits) == bits;
	}

	/** The cost of the PO's lines that no invoice line of a valid invoice has taken yet. */
	public double calculateUnInvoicedTotal() throws MXException, RemoteException {
		// An invoice without a PO has nothing uninvoiced.
		if (isNull("ponum"))
			return 0d;
		MboSetRemote poLines = getMboSet("$uninvpolines", "POLINE", "ponum = :ponum and siteid = :siteid");
		// This invoice's saved lines are left out here because the loop below subtracts its lines
		// as they stand in memory, unsaved edits included. Lines of cancelled invoices count as
		// uninvoiced.
		MboSetRemote invoiced = getMboSet("$uninvlines", "INVOICELINE",
				"ponum = :ponum and siteid = :siteid and invoicenum <> :invoicenum and invoicenum in (select invoicenum from invoice where status not in (select value from synonymdomain where domainid = 'IVSTATUS' and maxvalue = 'CANCEL'))");
		// PO lines of 1000, other valid invoices of 600 and this invoice's kept lines of 150 leave
		// 250.
		double total = poLines.sum("linecost") - invoiced.sum("linecost");
		MboSetRemote lines = getMboSet("INVOICELINE");
		// Lines marked for deletion and lines of another PO do not reduce the total.
		for (int i = 0; lines.getMbo(i) != null; i++)
			if (!lines.getMbo(i).toBeDeleted() && getString("ponum").equals(lines.getMbo(i).getString("ponum")))
				total -= lines.getMbo(i).getDouble("linecost");
		return total;
	}

	/** Keeps the PO so that the receipts of the invoice share one object of it. */
	public void setPOHash(PORemote po) throws MXException, RemoteException {
		if (po != null)
			poHash.put(po.getString("ponum") + "/" + po.getString("siteid"), po);
	}

	/** The work order the receipts of the invoice charge, one object per work order. */
	public MboRemote getWOReference(String refwo) throws MXException, RemoteException {
		MboRemote wo = (MboRemote) woHash.get(refwo);
		if (wo == null) {
			// :siteid binds this invoice's site, so the work order is looked up in that site only.
			SqlFormat sqf = new SqlFormat(this, "wonum = :1 and siteid = :siteid");
			sqf.setObject(1, "WORKORDER", "wonum", refwo);
			// One named set per work order number keeps the lookups apart.
			wo = getMboSet("$woref" + refwo, "WORKORDER", sqf.format()).getMbo(0);
			// A work order that is not found is not cached and is queried again on the next call.
			if (wo != null)
				woHash.put(refwo, wo);
		}
		return wo;
	}

	public Vector<MboRemote> getAllUninvoicedServReceipts(String ponum, String polinenum, String siteid, boolean negative) throws MXException, RemoteException {
		return uninvoiced("SERVRECTRANS", "servrectransid", ponum, polinenum, siteid, negative);
	}

	public Vector<MboRemote> getAllUninvoicedMatReceipts(String ponum, String polinenum, String siteid, boolean negative) throws MXException, RemoteException {
		return uninvoiced("MATRECTRANS", "matrectransid", ponum, polinenum, siteid, negative);
	}

	/** The receipts of the PO line with the given sign whose quantity is not matched in full; null when none. */
	private Vector<MboRemote> uninvoiced(String object, String id, String ponum, String polinenum, String siteid, boolean negative) throws MXException, RemoteException {
		// Only receipts with no belongsto and of the requested sign; zero-quantity receipts are
		// never returned.
		SqlFormat sqf = new SqlFormat(this, "ponum = :1 and polinenum = :2 and positeid = :3 and belongsto is null and quantity " + (negative ? "<" : ">") + " 0");
		sqf.setObject(1, object, "ponum", ponum);
		sqf.setObject(2, object, "polinenum", polinenum);
		sqf.setObject(3, object, "positeid", siteid);
		// The set name carries every query value, so different PO lines or signs never share a
		// set.
		MboSetRemote receipts = getMboSet("$uninv" + object + ponum + "/" + polinenum + "/" + siteid + (negative ? "/neg" : "/pos"), object, sqf.format());
		receipts.setOrderBy(id);
		// The candidates come back in ascending id order, which is the order findMatch uses them
		// in.
		receipts.reset();
		Vector<MboRemote> open = new Vector<MboRemote>();
		MboRemote r;
		for (int i = 0; (r = receipts.getMbo(i)) != null; i++)
			if (openQty(r, id) > 0d)
				open.addElement(r);
		// Callers get null, not an empty vector, when nothing is open.
		return open.isEmpty() ? null : open;
	}

	/** The quantity of the receipt no invoice match takes yet, in absolute value. */
	private double openQty(MboRemote receipt, String id) throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(this, id + " = :1");
		sqf.setObject(1, "INVOICEMATCH", id, receipt.getString(id));
		// Matches from every invoice count, not only this one's.
		double matched = getMboSet("$matched", "INVOICEMATCH", sqf.format()).sum("quantity");
		// Absolute values let negative receipts work too: a receipt of -5 with -2 matched leaves
		// 3. Zero or less means fully matched.
		return Math.abs(receipt.getDouble("quantity")) - Math.abs(matched);
	}

	/**
	 * Takes the receipts in order until they cover the unmatched quantity (or cost, by cost):
	 * each gives its open part, at most what is still unmatched. A user match (auto false) has
	 * its receipt first. Null when the receipts do not cover it.
	 */
	public Vector findMatch(boolean auto, Vector<MboRemote> candidates, double unmatched, boolean byCost, InvoiceLine line, POLineRemote poLine) throws MXException, RemoteException {
		Vector matches = new Vector();
		double left = unmatched;
		// Stops once nothing is left, so later candidates are not touched.
		for (int i = 0; i < candidates.size() && left > 0d; i++) {
			MboRemote r = candidates.elementAt(i);
			String id = r instanceof MatRecTransRemote ? "matrectransid" : "servrectransid";
			double open = openQty(r, id);
			// A zero-quantity receipt gets unit cost 0 instead of a division by zero; a linecost
			// of 50 over a quantity of 5 gives 10.
			double unit = r.getDouble("quantity") == 0d ? 0d : Math.abs(r.getDouble("linecost") / r.getDouble("quantity"));
			if (byCost) {
				// By cost, a receipt gives at most its open quantity times its unit cost: open 4
				// at 10 gives up to 40. A zero-unit receipt adds nothing and left stays.
				double cost = Math.min(open * unit, left);
				matches.addElement(new MatchResult(r, unit == 0d ? 0d : cost / unit, cost));
				left -= cost;
			} else {
				// By quantity, open parts of 4 and 6 against 7 unmatched give 4 and then 3.
				double qty = Math.min(open, left);
				matches.addElement(new MatchResult(r, qty, qty * unit));
				left -= qty;
			}
		}
		// The small tolerance absorbs floating-point residue from the subtractions.
		return left > 0.0000001d ? null : matches;
	}

	/** The matched receipts record the invoice that takes them. */
	public void confirmMatch(InvoiceLine line, Vector matches) throws MXException, RemoteException {
		for (int i = 0; i < matches.size(); i++) {
			MboRemote r = ((MatchResult) matches.elementAt(i)).getReceipt();
			// Only receipt objects that have an INVOICENUM attribute get it set; others are
			// skipped.
			if (r.getThisMboSet().getMboSetInfo().getMboValueInfo("INVOICENUM") != null)
				r.setValue("invoicenum", line.getString("invoicenum"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
		}
	}
}
