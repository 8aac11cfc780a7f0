package psdi.app.mr;

/** Material requisitions. */
public interface MRSetRemote extends psdi.mbo.MboSetRemote {
}
