package psdi.app.common.receipt;

import java.rmi.RemoteException;

import psdi.app.po.PORemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A receipt of a PO line, material or service. It keeps the PO and work order objects it was made
 * for, so that the receipts of one invoice share them instead of fetching them again.
 */
public abstract class ReceiptMbo extends Mbo implements ReceiptMboRemote {

	protected PORemote poReference;
	protected MboRemote woReference;

	public ReceiptMbo(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The PO of the receipt; its site and organization become the receipt's PO site. */
	public void setPOReference(PORemote po) throws MXException, RemoteException {
		poReference = po;
		// Only objects with a POSITEID attribute get it; the flags skip access checks, validation
		// and actions, so setting it triggers nothing.
		if (po != null && getMboSetInfo().getMboValueInfo("POSITEID") != null)
			setValue("positeid", po.getString("siteid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
	}

	public void setWOReference(MboRemote wo) throws MXException, RemoteException {
		woReference = wo;
	}

	/** The PO of the receipt: the one given, else the one of its PO number and PO site. */
	public PORemote getPO() throws MXException, RemoteException {
		if (poReference == null)
			poReference = (PORemote) getMboSet("$receiptpo", "PO", "ponum = :ponum and siteid = :positeid").getMbo(0);
		return poReference;
	}
}
