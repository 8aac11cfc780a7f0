package psdi.app.mr;

/** Lines. */
public interface MRLineSetRemote extends psdi.mbo.MboSetRemote {
}
