package psdi.app.item;

/** The vendors of an item. */
public interface InvVendorSetRemote extends psdi.mbo.MboSetRemote {
}
