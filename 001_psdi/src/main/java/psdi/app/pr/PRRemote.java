/*
 * Remote view of a purchase requisition.
 */
package psdi.app.pr;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A purchase requisition. */
public interface PRRemote extends MboRemote {
	/**
	 * Returns the status as its PRSTATUS internal value.
	 */
	public String getInternalStatus() throws MXException, RemoteException;
}
