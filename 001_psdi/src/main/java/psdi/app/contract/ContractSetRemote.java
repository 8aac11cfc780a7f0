package psdi.app.contract;

/** Contracts. */
public interface ContractSetRemote extends psdi.mbo.MboSetRemote {
}
