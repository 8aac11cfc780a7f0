/*
 * Remote view of a classification that exposes its CLASSIFICATION row, its description and its
 * use-with row for an object.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A classification. */
public interface ClassStructureRemote extends MboRemote {
	public MboRemote getClassificationMbo() throws MXException, RemoteException;

	public String genClassstructureDesc() throws MXException, RemoteException;

	/**
	 * Returns null when the classification is not used with the object.
	 */
	public MboRemote getUseWith(String objectName) throws MXException, RemoteException;
}
