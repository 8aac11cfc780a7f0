package psdi.app.serviceitem;

/** A service item. */
public interface ServiceItemRemote extends psdi.mbo.MboRemote {
}
