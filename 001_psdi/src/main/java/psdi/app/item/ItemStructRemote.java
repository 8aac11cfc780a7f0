package psdi.app.item;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** An entry of an item assembly structure. */
public interface ItemStructRemote extends MboRemote {
	/**
	 * Nothing in ItemStruct clears the flag once it is set.
	 */
	public void setAutoKey() throws MXException, RemoteException;

	public void applyIAS(MboRemote asset, ItemRemote item) throws MXException, RemoteException;
}
