package psdi.app.jobplan;

/** Job plans. */
public interface JobPlanSetRemote extends psdi.mbo.MboSetRemote {
}
