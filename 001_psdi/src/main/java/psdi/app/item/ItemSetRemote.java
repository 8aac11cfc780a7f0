package psdi.app.item;

/** A set of items. */
public interface ItemSetRemote extends psdi.mbo.MboSetRemote {
}
