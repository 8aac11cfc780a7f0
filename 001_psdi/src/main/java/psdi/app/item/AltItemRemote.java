package psdi.app.item;

/** An alternate item of an item. */
public interface AltItemRemote extends psdi.mbo.MboRemote {
}
