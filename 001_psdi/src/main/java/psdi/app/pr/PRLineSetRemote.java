package psdi.app.pr;

/** Lines. */
public interface PRLineSetRemote extends psdi.mbo.MboSetRemote {
}
