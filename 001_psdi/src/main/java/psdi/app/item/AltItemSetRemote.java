package psdi.app.item;

/** The alternate items of an item. */
public interface AltItemSetRemote extends psdi.mbo.MboSetRemote {
}
