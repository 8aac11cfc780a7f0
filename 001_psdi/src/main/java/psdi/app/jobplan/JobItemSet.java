/*
 * Set of job plan items. getMboInstance makes each row a JobItem, and the class adds nothing else.
 */
package psdi.app.jobplan;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of JOBITEM. */
public class JobItemSet extends MboSet {

	public JobItemSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new JobItem(ms);
	}
}
