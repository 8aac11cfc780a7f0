package psdi.app.mr;

/** A material requisition line. */
public interface MRLineRemote extends psdi.mbo.MboRemote {
}
