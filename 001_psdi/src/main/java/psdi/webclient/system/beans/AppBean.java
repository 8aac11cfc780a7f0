package psdi.webclient.system.beans;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.controller.SessionContext;
import psdi.webclient.system.session.WebClientSession;

/**
 * The bean of an application's main record (id MAINRECORD), with the application's list bean
 * (the results bean), save and tab switching.
 */
public class AppBean extends DataBean {

	protected ResultsBean resultsBean = null;
	protected int queryOption = -1;
	private MboSetRemote quickFind = null;
	private boolean filterCleared = false;

	public AppBean() {
	}

	/**
	 * The set works for the application (its saved queries, its rights).
	 */
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		MboSetRemote set = super.getMboSetRemote();
		// The app id is upper-cased, e.g. myapp sets MYAPP.
		if (set != null)
			set.setApp(clientSession.getCurrentAppId().toUpperCase());
		return set;
	}

	/**
	 * Starts the application's data: the first record of the main set, or the record a start
	 * where clause or unique id names (the session sets them before).
	 */
	public void initializeApp() throws MXException, RemoteException {
		getMboSet();
	}

	public ResultsBean getResultsBean() {
		return resultsBean;
	}

	public void setResultsBean(ResultsBean bean) {
		resultsBean = bean;
	}

	/**
	 * Saves the main record and what belongs to it.
	 */
	public int SAVE() throws MXException, RemoteException {
		// Validation comes first, so a failing record throws before anything is saved.
		validate();
		save();
		// The list is reset after saving so it shows the saved values; skipped when no list has
		// registered.
		if (resultsBean != null)
			resultsBean.reset();
		return 1;
	}

	/**
	 * True when the user may save in this application (its SAVE option).
	 */
	public boolean hasSaveAccess() {
		return app != null && app.hasSigOptionAccess("SAVE");
	}

	/**
	 * True when there is nothing to save or the user answered yes (8, saved) or no (16) to the
	 * question whether to save first; asks the question on the first pass.
	 */
	public boolean saveYesNoInteractionCheck() throws MXException, RemoteException {
		// With nothing unsaved, no question is asked.
		if (!toBeSaved())
			return true;
		int answer = clientSession.getCurrentEvent().getMessageReturn();
		if (answer == 8) {
			SAVE();
			return true;
		}
		if (answer == 16)
			return true;
		// With no answer yet (-1), the question is raised as an exception.
		if (answer == -1)
			throw new MXApplicationYesNoCancelException("savecontinue", "jspmessages", "savecontinue");
		// Any other answer stops the caller's action.
		return false;
	}

	/**
	 * A set of the application's object to try a where clause on.
	 */
	public MboSetRemote getQuickFindRemote() throws MXException, RemoteException {
		// Made once and then reused; a set of the same object as the main set, but separate from
		// it.
		if (quickFind == null)
			quickFind = getMXSession().getMboSet(getMboSet().getName());
		return quickFind;
	}

	public void setQueryOption(int option) {
		queryOption = option;
	}

	public int getQueryOption() {
		return queryOption;
	}

	public void setFilterCleared() {
		filterCleared = true;
	}

	public boolean isFilterCleared() {
		return filterCleared;
	}

	public void gotoTab(WebClientSession wcs, String tab) {
		wcs.getCurrentApp().getApplicationPage().gotoTab(tab);
	}

	public void gotoTab(SessionContext sc, String tab) {
		// Passes the context's master instance to the session overload.
		gotoTab(sc.getMasterInstance(), tab);
	}
}
