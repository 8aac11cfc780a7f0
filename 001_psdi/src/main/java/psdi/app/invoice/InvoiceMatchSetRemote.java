package psdi.app.invoice;

/** The matches of invoice lines against receipts. */
public interface InvoiceMatchSetRemote extends psdi.mbo.MboSetRemote {
}
