package psdi.app.inventory;

/** Inventory balances. */
public interface InvBalancesSetRemote extends psdi.mbo.MboSetRemote {
}
