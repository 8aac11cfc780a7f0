/*
 * Declares the remote calls of an invoice line: copying or clearing its PO line, currency, match
 * and tolerance checks, receipt creation, and post-approval transactions and work order costs.
 */
package psdi.app.invoice;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A line of an invoice. */
public interface InvoiceLineRemote extends MboRemote {
	public void copyPOLine() throws MXException, RemoteException;
	public void clearPOLine() throws MXException, RemoteException;
	public void validateCurrency(String invoiceCurrency) throws MXException, RemoteException;
	/**
	 * InvoiceStatusHandler calls this on each line not marked for deletion before that line's
	 * receipts or variances are handled.
	 */
	public void validateInvoiceMatchForApproval() throws MXException, RemoteException;
	public void checkForPOLineTolerance(Double upperPct, Double lowerPct, Double upperAmt, Double lowerAmt) throws MXException, RemoteException;
	public void createReceipts() throws MXException, RemoteException;
	public void createTransactionsAfterAppr(double currencyVar, double priceVar) throws MXException, RemoteException;
	/**
	 * Approval calls this once, on the first line only, after all lines are handled.
	 */
	public void updateWOCosts() throws MXException, RemoteException;
}
