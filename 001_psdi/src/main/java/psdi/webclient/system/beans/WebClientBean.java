package psdi.webclient.system.beans;

import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.SessionContext;
import psdi.webclient.system.session.WebClientSession;

/**
 * The base of the beans: the session, the control that created the bean and the bean's id.
 */
public class WebClientBean {

	protected WebClientSession clientSession = null;
	protected SessionContext sessionContext = null;
	protected ControlInstance creator = null;
	protected String id = null;

	public WebClientBean() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ControlInstance getCreator() {
		return creator;
	}

	public void setCreator(ControlInstance creator) {
		this.creator = creator;
	}

	/**
	 * Drops session, context and creator so a finished bean holds no controls; the id is kept.
	 */
	protected void cleanup() {
		clientSession = null;
		sessionContext = null;
		creator = null;
	}
}
