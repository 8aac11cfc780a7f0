package psdi.webclient.system.controller;

import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.session.WebClientSession;

/**
 * The session as the beans see it; every call goes to the web client session.
 */
public class SessionContext {

	private WebClientSession wcs;

	public SessionContext(WebClientSession wcs) {
		this.wcs = wcs;
	}

	public WebClientSession getMasterInstance() {
		// The session itself is returned, so anything done through it acts on the live session.
		return wcs;
	}

	public MXSession getMXSession() {
		return wcs.getMXSession();
	}

	public String getCurrentAppId() {
		return wcs.getCurrentAppId();
	}

	public String getCurrentPageId() {
		return wcs.getCurrentApp().getCurrentPageId();
	}

	public WebClientEvent getCurrentEvent() {
		return wcs.getCurrentEvent();
	}

	public void queueEvent(WebClientEvent event) {
		wcs.queueEvent(event);
	}

	/**
	 * Asks for the page to be drawn again after this request.
	 */
	public void queueRefreshEvent() {
		// The refresh is targeted at the current application id and carries no value.
		wcs.queueEvent(new WebClientEvent("refresh", wcs.getCurrentAppId(), null, wcs));
	}

	public boolean haslongOpStarted() {
		return wcs.hasLongOpStarted();
	}

	public boolean haslongOpCompleted() {
		return wcs.hasLongOpCompleted();
	}

	public boolean runLongOp(DataBean bean, String method) {
		// The other two arguments are always false and an empty string.
		return wcs.runLongOpQuery(bean, method, false, "");
	}
}
