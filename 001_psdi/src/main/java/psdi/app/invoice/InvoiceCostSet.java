package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/** The cost distribution of an invoice line (INVOICECOST). */
public class InvoiceCostSet extends MboSet implements InvoiceCostSetRemote {

	public InvoiceCostSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new InvoiceCost(ms);
	}

	/** The costs not marked for deletion must exist and their percentages add up to 100. */
	public void validateInvoiceCost() throws MXException, RemoteException {
		double total = 0d;
		int count = 0;
		MboRemote cost;
		for (int i = 0; (cost = getMbo(i)) != null; i++)
			if (!cost.toBeDeleted()) {
				total += cost.getDouble("percentage");
				count++;
			}
		// An empty distribution fails before the percentage check.
		if (count == 0)
			throw new MXApplicationException("invoice", "AtLeastOneCost");
		// The 0.001 tolerance lets thirds pass: three rows of 33.3333 total 99.9999.
		if (Math.abs(total - 100d) > 0.001d)
			throw new MXApplicationException("invoice", "PercentNot100", new Object[] { new Double(total) });
	}
}
