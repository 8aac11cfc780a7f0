package psdi.app.financial;

/** An account of the chart of accounts. */
public interface AccountRemote extends psdi.mbo.MboRemote {
}
