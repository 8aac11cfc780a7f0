package psdi.app.financial;

/** A tax type of an organization. */
public interface TaxTypeRemote extends psdi.mbo.MboRemote {
}
