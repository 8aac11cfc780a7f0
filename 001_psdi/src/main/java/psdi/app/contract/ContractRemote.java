package psdi.app.contract;

/** A contract. */
public interface ContractRemote extends psdi.mbo.MboRemote {
}
