package psdi.app.invoice;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A match of an invoice line against a receipt. */
public interface InvoiceMatchRemote extends MboRemote {
	/**
	 * The material receipt when matrectransid is set, otherwise the service receipt.
	 */
	public MboRemote getReceipt() throws MXException, RemoteException;
}
