package psdi.app.mr;

/** A material requisition. */
public interface MRRemote extends psdi.mbo.MboRemote {
}
