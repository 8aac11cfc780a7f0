package psdi.app.invoice;

/** The lines of invoices. */
public interface InvoiceLineSetRemote extends psdi.mbo.MboSetRemote {
}
