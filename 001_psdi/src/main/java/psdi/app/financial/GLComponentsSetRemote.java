package psdi.app.financial;

/** GL component values. */
public interface GLComponentsSetRemote extends psdi.mbo.MboSetRemote {
}
