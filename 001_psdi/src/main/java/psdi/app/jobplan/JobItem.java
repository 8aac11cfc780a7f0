package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** An item of a job plan (JOBITEM). */
public class JobItem extends Mbo implements JobItemRemote {

	/**
	 * JOBITEM rows get their own class here, with no added behaviour.
	 */
	public JobItem(MboSet ms) throws RemoteException {
		super(ms);
	}
}
