/*
 * Remote contract of a meter definition that exposes a single type test.
 */
package psdi.app.meter;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A meter definition. */
public interface MeterRemote extends MboRemote {
	public boolean isCharacteristic() throws MXException, RemoteException;
}
