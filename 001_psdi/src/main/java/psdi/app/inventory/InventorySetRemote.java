package psdi.app.inventory;

/** Inventory rows. */
public interface InventorySetRemote extends psdi.mbo.MboSetRemote {
}
