package psdi.app.workorder;

/** A planned material of a work order. */
public interface WPItemRemote extends psdi.mbo.MboRemote {
}
