package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.app.ticket.TicketRemote;
import psdi.app.workorder.WORemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The dialog that confirms the labor transaction of a timer started on an earlier day
 * (confirmlabtrans, opened by Stop Timer of work orders and tickets): OK stops the timer of the
 * application's record, which records the labor transaction, and saves; Cancel leaves the timer
 * running.
 */
public class ConfirmLabTransBean extends DataBean {

	public synchronized int execute() throws MXException, RemoteException {
		DataBean appBean = app.getAppBean();
		// Any record other than a work order is cast to a ticket; another kind throws
		// ClassCastException.
		if (appBean.getMbo() instanceof WORemote)
			((WORemote) appBean.getMbo()).stopTimer();
		else
			((TicketRemote) appBean.getMbo()).stopTimer();
		// Reached only when stopTimer returns; if it throws, nothing is saved.
		appBean.save();
		return 1;
	}
}
