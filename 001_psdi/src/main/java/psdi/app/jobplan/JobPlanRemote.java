package psdi.app.jobplan;

/** A job plan. */
public interface JobPlanRemote extends psdi.mbo.MboRemote {
}
