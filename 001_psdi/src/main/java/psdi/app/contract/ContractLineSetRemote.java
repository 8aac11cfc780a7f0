package psdi.app.contract;

/** Lines. */
public interface ContractLineSetRemote extends psdi.mbo.MboSetRemote {
}
