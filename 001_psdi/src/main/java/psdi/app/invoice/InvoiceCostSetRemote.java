package psdi.app.invoice;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** The cost distribution of an invoice line. */
public interface InvoiceCostSetRemote extends MboSetRemote {
	/** The percentages must add up to 100. */
	public void validateInvoiceCost() throws MXException, RemoteException;
}
