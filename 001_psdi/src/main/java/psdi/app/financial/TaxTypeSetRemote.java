package psdi.app.financial;

/** The tax types of the organizations. */
public interface TaxTypeSetRemote extends psdi.mbo.MboSetRemote {
}
