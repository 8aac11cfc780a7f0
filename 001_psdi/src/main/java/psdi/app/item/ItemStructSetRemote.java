package psdi.app.item;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** Entries of item assembly structures. */
public interface ItemStructSetRemote extends MboSetRemote {
	/** Copies the selected structure with its components to the owning item. */
	public void copyIAS() throws MXException, RemoteException;
}
