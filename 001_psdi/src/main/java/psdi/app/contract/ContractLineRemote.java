package psdi.app.contract;

/** A contract line. */
public interface ContractLineRemote extends psdi.mbo.MboRemote {
}
