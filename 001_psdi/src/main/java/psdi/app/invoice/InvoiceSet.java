/*
 * A set of invoices.
 */
package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of INVOICE. */
public class InvoiceSet extends MboSet implements InvoiceSetRemote {

	public InvoiceSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row is an Invoice, whose status changes go through InvoiceStatusHandler.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Invoice(ms);
	}
}
