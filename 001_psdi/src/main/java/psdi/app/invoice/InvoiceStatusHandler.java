package psdi.app.invoice;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Status changes of an invoice (IVSTATUS): ENTERED and WAPPR go on to WAPPR, APPR or CANCEL, an
 * approved invoice only to PAID; PAID and CANCEL are final. Approval matches each PO line to its
 * receipts, receives the lines without a PO line, posts the variances and updates the work
 * orders' costs.
 */
public class InvoiceStatusHandler extends StatusHandler {

	private final Invoice invoice;

	public InvoiceStatusHandler(Invoice invoice) {
		super(invoice);
		this.invoice = invoice;
	}

	public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException {
		// The base checks run first; this only narrows the allowed changes.
		super.canChangeStatus(currentStatus, desiredStatus, accessModifier);
		String from = invoice.getTranslator().toInternalString("IVSTATUS", currentStatus, invoice);
		String to = invoice.getTranslator().toInternalString("IVSTATUS", desiredStatus, invoice);
		// Allowed changes are from ENTERED or WAPPR to any status but PAID or ENTERED, and from
		// APPR to PAID only. Every other change is refused, including any change out of PAID or
		// CANCEL.
		boolean open = "ENTERED".equals(from) || "WAPPR".equals(from);
		if (!(open && !"PAID".equals(to) && !"ENTERED".equals(to) || "APPR".equals(from) && "PAID".equals(to)))
			throw new MXApplicationException("invoice", "InvalidStatusChange", new Object[] { invoice.getString("invoicenum"), currentStatus, desiredStatus });
	}

	public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo) throws MXException, RemoteException {
		// Approval work runs before the status is written, so an exception from it stops the
		// status change.
		if ("APPR".equals(invoice.getTranslator().toInternalString("IVSTATUS", desiredStatus, invoice)))
			approve();
		super.changeStatus(currentStatus, desiredStatus, date, memo);
	}

	private void approve() throws MXException, RemoteException {
		MboSetRemote lines = invoice.getMboSet("INVOICELINE");
		MboRemote line;
		for (int i = 0; (line = lines.getMbo(i)) != null; i++) {
			// Lines marked for deletion are neither validated nor received.
			if (line.toBeDeleted())
				continue;
			InvoiceLine l = (InvoiceLine) line;
			l.validateInvoiceMatchForApproval();
			// Lines without a PO line get receipts. Lines with one only get a receipt or
			// transaction for their variance, when one is needed.
			if (l.isNull("polinenum"))
				l.createReceipts();
			else if (l.needProcessVariance())
				l.createReceiptOrTransactionForVariance();
		}
		// Runs once, through the first line, after every line is processed; an invoice with no
		// lines skips it.
		if (lines.getMbo(0) != null)
			((InvoiceLine) lines.getMbo(0)).updateWOCosts();
	}
}
