package psdi.webclient.system.beans;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.util.MXException;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The bean of a search dialog: it collects query-by-example values and runs them on the
 * application's list (the methods ending in Exec), clearing a field, all fields or the query.
 */
public class QbeBean extends DataBean {

	protected Hashtable qbeAttributesBeforeReviseAction = null;

	public QbeBean() {
	}

	public void setQbeAttributesBeforeReviseAction(Hashtable attributes) {
		// Keeps its own copy, so later changes to the caller's table don't change what
		// restoredefaultqry puts back.
		qbeAttributesBeforeReviseAction = attributes == null ? null : new Hashtable(attributes);
	}

	// the list the values go to
	protected DataBean getResults() {
		DataBean results = app.getResultsBean();
		// Falls back to the application bean when no list bean has registered.
		return results != null ? results : app.getAppBean();
	}

	/**
	 * Clears the value of the field that sent the event.
	 */
	public int clearfield() throws MXException, RemoteException {
		ComponentInstance source = clientSession.getCurrentEvent().getSourceComponentInstance();
		// Only bound components have a qbe name; for other sources the values stay as they are.
		if (source instanceof BoundComponentInstance)
			setQbe(((BoundComponentInstance) source).getQbeNameWithPrepend(), "");
		return 1;
	}

	public int clearfieldExec() throws MXException, RemoteException {
		clearfield();
		return runQbe();
	}

	/**
	 * Clears all the values and the list's query.
	 */
	public int clearqryandfld() throws MXException, RemoteException {
		resetQbe();
		// An empty user where drops the list's query along with the field values.
		getResults().setUserWhere("");
		return 1;
	}

	public int clearqryandfldExec() throws MXException, RemoteException {
		clearqryandfld();
		return runQbe();
	}

	public int qbeclear() throws MXException, RemoteException {
		resetQbe();
		return 1;
	}

	public int qbeclearClassificationExec() throws MXException, RemoteException {
		qbeclear();
		return runQbe();
	}

	/**
	 * Puts back the values the dialog had when it opened.
	 */
	public int restoredefaultqry() throws MXException, RemoteException {
		// Reset first, so fields missing from the saved values end up empty.
		resetQbe();
		if (qbeAttributesBeforeReviseAction != null)
			setQbe(qbeAttributesBeforeReviseAction);
		return 1;
	}

	public int restoredefaultqryExec() throws MXException, RemoteException {
		restoredefaultqry();
		return runQbe();
	}

	/**
	 * Runs the values on the list, shows the list and closes the dialog.
	 */
	protected int runQbe() throws MXException, RemoteException {
		DataBean results = getResults();
		// The list's old values are cleared before the new ones are set, so cleared fields don't
		// linger.
		results.resetQbe();
		results.setQbeAttributes(getQbeAttributes());
		results.reset();
		if (app.getAppBean() instanceof AppBean)
			((AppBean) app.getAppBean()).gotoTab(clientSession, "list");
		// The close is queued, so it runs after this event, on the page that is current now.
		clientSession.queueEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
		return 1;
	}
}
