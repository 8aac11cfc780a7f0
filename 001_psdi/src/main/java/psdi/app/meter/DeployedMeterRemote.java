package psdi.app.meter;

import java.rmi.RemoteException;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A meter deployed on an asset or location. */
public interface DeployedMeterRemote extends MboRemote {
	public void meterInGroupToDeployedMeter(MeterInGroupRemote meterInGroup, boolean copyReadings) throws MXException, RemoteException;
}
