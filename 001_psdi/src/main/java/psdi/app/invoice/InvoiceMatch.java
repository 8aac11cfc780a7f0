package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A match of an invoice line against a material or service receipt (INVOICEMATCH). */
public class InvoiceMatch extends Mbo implements InvoiceMatchRemote {

	public InvoiceMatch(MboSet ms) throws RemoteException {
		super(ms);
	}

	public MboRemote getReceipt() throws MXException, RemoteException {
		// A set material receipt id takes precedence; otherwise the service receipt is fetched,
		// which can be null.
		if (!isNull("matrectransid"))
			return getMboSet("MATRECTRANS").getMbo(0);
		return getMboSet("SERVRECTRANS").getMbo(0);
	}
}
