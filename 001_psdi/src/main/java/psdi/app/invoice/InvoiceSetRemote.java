package psdi.app.invoice;

/** Invoices. */
public interface InvoiceSetRemote extends psdi.mbo.MboSetRemote {
}
