package psdi.app.signature;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A signature option of an application.
 */
public interface SigOption extends MboRemote {

	public Map getSigOptFlags() throws MXException, RemoteException;
}
