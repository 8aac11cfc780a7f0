package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.app.workorder.WOSetRemote;
import psdi.mbo.MboRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The assign new parent dialog: the work order picked in it becomes the parent of the selected
 * work orders of the list (of all listed ones when none is selected) or, off the list tab, of the
 * work order shown.
 */
public class WONewParentBean extends DataBean {

	public WONewParentBean() {
	}

	public synchronized int execute() throws MXException, RemoteException {
		MboRemote parent = getMbo();
		// With no work order picked nothing is changed or saved.
		if (parent == null)
			return 1;
		// On the list tab the parent goes to the results set as a whole; otherwise the shown work
		// order takes its wonum.
		DataBean target = app.onListTab() ? app.getResultsBean() : app.getAppBean();
		if (app.onListTab())
			((WOSetRemote) target.getMboSet()).changeWorkOrderParent(parent);
		else
			target.getMbo().setValue("parent", parent.getString("wonum"));
		target.save();
		return 1;
	}
}
