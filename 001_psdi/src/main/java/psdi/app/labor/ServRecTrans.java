/*
 * Service receipt row whose approval marks it complete and dates it. All three fields are written
 * without access checks, validation or field actions.
 */
package psdi.app.labor;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.common.receipt.ReceiptMbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A service receipt (SERVRECTRANS). */
public class ServRecTrans extends ReceiptMbo implements ServRecTransRemote {

	public ServRecTrans(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The receipt is complete (RECEIPTSTATUS COMP) as of the date. */
	public void approve(Date date, boolean skipPOLineCheck) throws MXException, RemoteException {
		long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
		// Stores the external value that the RECEIPTSTATUS domain maps to the internal value COMP.
		setValue("status", getTranslator().toExternalDefaultValue("RECEIPTSTATUS", "COMP", this), access);
		setValue("statusdate", date, access);
		// An existing transaction date is kept; only an empty one takes the approval date.
		if (isNull("transdate"))
			setValue("transdate", date, access);
	}
}
