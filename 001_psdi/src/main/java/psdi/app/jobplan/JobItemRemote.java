package psdi.app.jobplan;

/** An item of a job plan. */
public interface JobItemRemote extends psdi.mbo.MboRemote {
}
