package psdi.app.sets;

/** An item or company set. */
public interface SetsRemote extends psdi.mbo.MboRemote {
}
