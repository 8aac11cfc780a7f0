package psdi.app.po;

/** Purchase orders. */
public interface POSetRemote extends psdi.mbo.MboSetRemote {
}
