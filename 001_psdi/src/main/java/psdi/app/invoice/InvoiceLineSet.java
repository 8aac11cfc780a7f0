/*
 * A set of invoice lines.
 */
package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of INVOICELINE. */
public class InvoiceLineSet extends MboSet implements InvoiceLineSetRemote {

	public InvoiceLineSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row is built as an InvoiceLine, the class approval casts the lines to.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new InvoiceLine(ms);
	}
}
