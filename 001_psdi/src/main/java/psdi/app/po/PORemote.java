package psdi.app.po;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A purchase order. */
public interface PORemote extends MboRemote {
	/** The internal value of the PO status. */
	public String getInternalStatus() throws MXException, RemoteException;
}
