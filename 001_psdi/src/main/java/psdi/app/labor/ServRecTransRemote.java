package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.app.common.receipt.ReceiptMboRemote;
import psdi.util.MXException;

/** A service receipt. */
public interface ServRecTransRemote extends ReceiptMboRemote {
	/** Approves the receipt on the date; the flag asks for the PO line check to be skipped. */
	public void approve(Date date, boolean skipPOLineCheck) throws MXException, RemoteException;
}
