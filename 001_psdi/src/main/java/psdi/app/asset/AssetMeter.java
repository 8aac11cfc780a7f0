package psdi.app.asset;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.meter.DeployedMeterRemote;
import psdi.app.meter.MeterInGroupRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/** A meter deployed on an asset (ASSETMETER) or a location (LOCATIONMETER), with its last reading. */
public class AssetMeter extends Mbo implements AssetMeterRemote, DeployedMeterRemote {

	public AssetMeter(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** Takes the meter of a meter group: its name and order, and with copyAll its rollover too. */
	public void meterInGroupToDeployedMeter(MeterInGroupRemote meterInGroup, boolean copyAll) throws MXException, RemoteException {
		// Skips access checks, validation and field actions, so copying from the group fires none
		// of them.
		long access = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;
		setValue("metername", meterInGroup.getString("metername"), access);
		setValue("sequence", meterInGroup.getInt("sequence"), access);
		// Rollover is taken only with copyAll and when the group has one; otherwise the current
		// value stays.
		if (copyAll && !meterInGroup.isNull("rollover"))
			setValue("rollover", meterInGroup.getDouble("rollover"), access);
		setValue("active", true, access);
	}

	/**
	 * A new reading entered (NEWREADING at NEWREADINGDATE, else now; neither stored) is recorded as
	 * a METERREADING row of the meter's asset or location and becomes the meter's last reading.
	 */
	public void save() throws MXException, RemoteException {
		// Without a new reading, save changes nothing.
		if (isNull("newreading"))
			return;
		Date date = isNull("newreadingdate") ? MXServer.getMXServer().getDate() : getDate("newreadingdate");
		// LOCATIONMETER rows belong to a location; all others belong to an asset number.
		String owner = getName().equals("LOCATIONMETER") ? "location" : "assetnum";
		// "1=0" gives an empty set to add the reading to.
		MboRemote reading = getMboSet("$NEWREADING", "METERREADING", "1=0").add();
		reading.setValue(owner, getString(owner), 11L);
		reading.setValue("siteid", getString("siteid"), 11L);
		reading.setValue("metername", getString("metername"), 11L);
		reading.setValue("reading", getDouble("newreading"), 11L);
		// Delta is set only when there is a last reading. For example, last 120 and new 150 give a
		// delta of 30.
		if (!isNull("lastreading"))
			reading.setValue("delta", getDouble("newreading") - getDouble("lastreading"), 11L);
		reading.setValue("readingdate", date, 11L);
		setValue("lastreading", getDouble("newreading"), 11L);
		setValue("lastreadingdate", date, 11L);
		// Cleared once recorded, so a second save does not record the reading again.
		setValueNull("newreading", 11L);
		setValueNull("newreadingdate", 11L);
	}
}
