package psdi.app.pr;

/** Purchase requisitions. */
public interface PRSetRemote extends psdi.mbo.MboSetRemote {
}
