package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.app.meter.DeployedMeterRemote;
import psdi.app.meter.MeterInGroupRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A meter deployed on an asset (ASSETMETER), with its last reading. */
public class AssetMeter extends Mbo implements AssetMeterRemote, DeployedMeterRemote {

	public AssetMeter(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** Takes the meter of a meter group: its name and order, and with copyAll its rollover too. */
	public void meterInGroupToDeployedMeter(MeterInGroupRemote meterInGroup, boolean copyAll) throws MXException, RemoteException {
		long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
		setValue("metername", meterInGroup.getString("metername"), access);
		setValue("sequence", meterInGroup.getInt("sequence"), access);
		if (copyAll && !meterInGroup.isNull("rollover"))
			setValue("rollover", meterInGroup.getDouble("rollover"), access);
		setValue("active", true, access);
	}
}
