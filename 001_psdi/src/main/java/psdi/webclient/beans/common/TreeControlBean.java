package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The bean of a tree of records: the node the user clicks (its unique id is the event's value)
 * becomes the current record.
 */
public class TreeControlBean extends DataBean {

	private long uniqueIdValue = -1;

	public TreeControlBean() {
	}

	public int selectnode() throws MXException {
		try {
			// A value that is not a number throws NumberFormatException before the assignment, so
			// the old id is kept.
			uniqueIdValue = Long.parseLong(clientSession.getCurrentEvent().getValueString());
			getMboForUniqueId(uniqueIdValue);
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
		return 1;
	}

	/**
	 * The unique id of the node last selected; -1 before any.
	 */
	public long getuniqueidvalue() {
		return uniqueIdValue;
	}
}
