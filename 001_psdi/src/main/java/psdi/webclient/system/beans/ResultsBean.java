package psdi.webclient.system.beans;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.session.WebClientSession;

/**
 * The bean of an application's list: it registers with the application bean, and the record
 * chosen in the list becomes the application's main record.
 */
public class ResultsBean extends DataBean {

	private boolean resetFromQbeclearInit = false;

	public ResultsBean() {
	}

	/**
	 * The set works for the application (its saved queries, its rights).
	 */
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		MboSetRemote set = super.getMboSetRemote();
		if (set != null)
			set.setApp(clientSession.getCurrentAppId().toUpperCase());
		return set;
	}

	public void setupBean(WebClientSession wcs) {
		super.setupBean(wcs);
		// Registers so that AppBean.SAVE resets this list; this happens only when the app bean is
		// an AppBean.
		if (app.getAppBean() instanceof AppBean)
			((AppBean) app.getAppBean()).setResultsBean(this);
	}

	/**
	 * Throws a message when no row of the list is selected for an action on many records.
	 */
	public boolean hasRecordsForAction() throws MXException, RemoteException {
		Vector selection = getSelection();
		// A null selection and an empty one both throw.
		if (selection == null || selection.isEmpty())
			throw new MXApplicationException("jspmessages", "norecordsselected");
		return true;
	}

	public void setResetFromQbeclearInit(boolean reset) {
		resetFromQbeclearInit = reset;
	}

	public boolean isResetFromQbeclearInit() {
		return resetFromQbeclearInit;
	}

	/**
	 * Makes the clicked row the application's main record and shows it on the main tab.
	 */
	public int selectrecord() throws MXException, RemoteException {
		int row = getRowIndexFromEvent(clientSession.getCurrentEvent());
		MboRemote mbo = getMbo(row);
		if (mbo == null)
			return 1;
		// The list row moves before the app bean does, so both point at the same record.
		setCurrentRow(row);
		// Switches to the main tab only if the app bean found the record.
		if (showInApp(mbo.getUniqueIDValue()))
			((AppBean) app.getAppBean()).gotoTab(clientSession, "main");
		return 1;
	}

	/**
	 * Moves the list to the record, and the application's main record with it.
	 */
	public MboRemote getMboForUniqueId(long uid) throws MXException, RemoteException {
		MboRemote mbo = super.getMboForUniqueId(uid);
		if (mbo != null)
			showInApp(uid);
		return mbo;
	}

	private boolean showInApp(long uid) throws MXException, RemoteException {
		DataBean appBean = app.getAppBean();
		// Nothing moves with no app bean or when the record is not in it; the self check stops
		// getMboForUniqueId from calling itself back.
		if (appBean == null || appBean == this || appBean.getMboForUniqueId(uid) == null)
			return false;
		// The app bean's listeners learn that its rows changed, so they show the new record.
		appBean.fireStructureChangedEvent();
		return true;
	}
}
