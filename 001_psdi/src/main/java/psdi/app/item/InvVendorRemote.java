package psdi.app.item;

/** A vendor of an item. */
public interface InvVendorRemote extends psdi.mbo.MboRemote {
}
