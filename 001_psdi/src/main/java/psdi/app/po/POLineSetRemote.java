package psdi.app.po;

/** Lines. */
public interface POLineSetRemote extends psdi.mbo.MboSetRemote {
}
