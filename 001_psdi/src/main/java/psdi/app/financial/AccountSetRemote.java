package psdi.app.financial;

/** Accounts of the chart of accounts. */
public interface AccountSetRemote extends psdi.mbo.MboSetRemote {
}
