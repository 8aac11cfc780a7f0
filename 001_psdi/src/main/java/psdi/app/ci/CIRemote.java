/*
 * Remote interface of a configuration item; it adds a call that takes a collection number.
 */
package psdi.app.ci;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A configuration item. */
public interface CIRemote extends MboRemote {
	public void addCIToCollectDetails(String collectionNum) throws MXException, RemoteException;
}
