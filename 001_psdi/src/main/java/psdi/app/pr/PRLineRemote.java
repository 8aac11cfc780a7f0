package psdi.app.pr;

/** A purchase requisition line. */
public interface PRLineRemote extends psdi.mbo.MboRemote {
}
