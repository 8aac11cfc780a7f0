/*
 * Job plan row with no behavior beyond the base business object.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A job plan (JOBPLAN). */
public class JobPlan extends Mbo implements JobPlanRemote {

	public JobPlan(MboSet ms) throws RemoteException {
		super(ms);
	}
}
