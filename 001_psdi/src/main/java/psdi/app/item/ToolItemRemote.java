package psdi.app.item;

/** A tool. */
public interface ToolItemRemote extends psdi.mbo.MboRemote {
}
