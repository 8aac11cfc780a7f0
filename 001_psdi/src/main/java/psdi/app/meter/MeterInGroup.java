package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A meter of a meter group (METERINGROUP), copied to the assets that take the group. */
public class MeterInGroup extends Mbo implements MeterInGroupRemote {

	/**
	 * METERINGROUP rows get their own class here, with no added behaviour.
	 */
	public MeterInGroup(MboSet ms) throws RemoteException {
		super(ms);
	}
}
