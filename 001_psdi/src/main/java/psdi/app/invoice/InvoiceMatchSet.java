/*
 * A set of invoice matches.
 */
package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of INVOICEMATCH. */
public class InvoiceMatchSet extends MboSet implements InvoiceMatchSetRemote {

	public InvoiceMatchSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row is an InvoiceMatch, whose getReceipt gives the material receipt when MATRECTRANSID
	 * is set, else the service receipt.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new InvoiceMatch(ms);
	}
}
