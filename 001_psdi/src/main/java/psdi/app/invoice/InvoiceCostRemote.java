package psdi.app.invoice;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A cost distribution of an invoice line. */
public interface InvoiceCostRemote extends MboRemote {
	/** A new receipt for this cost's share of the line. */
	public MboRemote createReceipt() throws MXException, RemoteException;

	/** A material receipt that carries only the line's prorate cost. */
	public void createReceiptForProrate() throws MXException, RemoteException;

	/**
	 * Quantity in invoice units: the receipt quantity over the line's conversion, which is 1 when
	 * unset or zero. Cost is the receipt's currency line cost.
	 */
	public MboRemote writeToInvoiceMatch(MboRemote receipt) throws MXException, RemoteException;

	/**
	 * The quantity is in invoice units, the cost in the line's currency.
	 */
	public MboRemote writeToInvoiceMatch(MboRemote receipt, double qty, double cost) throws MXException, RemoteException;

	/** The debit account must be the one of the work order, asset or location charged. */
	public void checkWOAssetLocGLDebitForCost() throws MXException, RemoteException;
}
