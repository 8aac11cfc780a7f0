/*
 * Declares the two PM service calls a remote client can make, each working on one asset passed in.
 */
package psdi.app.pm;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/** The preventive maintenance service. */
public interface PMServiceRemote {
	/**
	 * Returns the asset's PM set with the new rows added but not saved.
	 */
	public MboSetRemote genPMsFromMasterAsset(MboRemote asset) throws MXException, RemoteException;
	/**
	 * Reports nothing back; its work orders show up through the PMs.
	 */
	public void meterBasedAutoWogen(MboRemote asset) throws MXException, RemoteException;
}
