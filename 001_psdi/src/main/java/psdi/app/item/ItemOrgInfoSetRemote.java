package psdi.app.item;

/** The organization rows of items. */
public interface ItemOrgInfoSetRemote extends psdi.mbo.MboSetRemote {
}
