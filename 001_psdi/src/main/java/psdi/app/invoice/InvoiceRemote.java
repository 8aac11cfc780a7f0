package psdi.app.invoice;

import java.rmi.RemoteException;
import java.util.Vector;
import psdi.app.po.POLineRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** An invoice. */
public interface InvoiceRemote extends MboRemote {
	/** The approved receipts of the PO line not yet matched in full, positive or negative ones. */
	public Vector<MboRemote> getAllUninvoicedServReceipts(String ponum, String polinenum, String siteid, boolean negative) throws MXException, RemoteException;

	/**
	 * Same as the service form, for material receipts. It returns null, not an empty vector, when
	 * no receipt is open, and candidates are ordered by ascending matrectransid.
	 */
	public Vector<MboRemote> getAllUninvoicedMatReceipts(String ponum, String polinenum, String siteid, boolean negative) throws MXException, RemoteException;

	/** The receipts (as Invoice.MatchResult) that cover the unmatched quantity or cost; null when they don't. */
	public Vector findMatch(boolean auto, Vector<MboRemote> candidates, double unmatched, boolean byCost, InvoiceLine line, POLineRemote poLine) throws MXException, RemoteException;

	/** Marks the matched receipts of the line as invoiced by it. */
	public void confirmMatch(InvoiceLine line, Vector matches) throws MXException, RemoteException;
}
