package psdi.webclient.beans.common;

import psdi.webclient.system.beans.AppBean;

/**
 * The bean of an application whose records have a status (work orders, tickets).
 */
public class StatefulAppBean extends AppBean {

	/**
	 * Behaves as AppBean; it has no members of its own.
	 */
	public StatefulAppBean() {
	}
}
