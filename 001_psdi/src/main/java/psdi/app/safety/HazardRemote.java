package psdi.app.safety;

/** A hazard. */
public interface HazardRemote extends psdi.mbo.MboRemote {
}
