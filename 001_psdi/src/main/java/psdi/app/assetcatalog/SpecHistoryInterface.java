package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** A specification attribute whose values keep a history (SpecificationMbo.save records it). */
public interface SpecHistoryInterface {

	/**
	 * The history rows of the attribute's values.
	 */
	public MboSetRemote getSpecHistory() throws MXException, RemoteException;

	/** Closes the open history entry of the attribute. */
	public void updateSpecHistory() throws MXException, RemoteException;

	/** Whether a value kept in the history changed. */
	public boolean isSpecModified() throws MXException, RemoteException;
}
