/*
 * Set of a classification's specification attribute rows, each created as a ClassSpec so callers
 * can reach its table domain and attribute.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of the ClassSpec rows. */
public class ClassSpecSet extends MboSet {

	public ClassSpecSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ClassSpec(ms);
	}
}
