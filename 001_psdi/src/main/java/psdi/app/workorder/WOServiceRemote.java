package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Remote interface of the work order service.
 */
public interface WOServiceRemote {

	/**
	 * Only NOTCOMPLETE is known, in any letter case. Other names throw.
	 */
	public String getCriteria(String name) throws MXException, RemoteException;
}
