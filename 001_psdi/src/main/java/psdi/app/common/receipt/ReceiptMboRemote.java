package psdi.app.common.receipt;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A receipt of a PO line (material or service). */
public interface ReceiptMboRemote extends MboRemote {
	/** Shares the work order object that the receipt charges. */
	public void setWOReference(MboRemote wo) throws MXException, RemoteException;
}
