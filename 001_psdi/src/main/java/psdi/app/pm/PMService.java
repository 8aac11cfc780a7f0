package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The preventive maintenance service (PM): PMs of a new asset from the master PMs of its item,
 * and work orders of the asset's PMs whose meters have reached their next reading.
 */
public class PMService extends AppService implements PMServiceRemote {

	/**
	 * Copied values go in with no access check and with no field validation or action run.
	 */
	private static final long NOCHECK = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;

	public PMService(MXServer mxServer) {
		super(mxServer);
	}

	/** One PM of the asset for each master PM of its item (MASTERPM), in the asset's PM set. */
	public MboSetRemote genPMsFromMasterAsset(MboRemote asset) throws MXException, RemoteException {
		MboSetRemote pms = asset.getMboSet("PM");
		// The master PMs are those with the asset's item number and item set. When there are none,
		// no PMs are added.
		MboSetRemote masters = asset.getMboSet("$masterpms", "MASTERPM", "itemnum = :itemnum and itemsetid = :itemsetid");
		for (int i = 0; masters.getMbo(i) != null; i++) {
			MboRemote master = masters.getMbo(i);
			// Nothing is saved here, so the new rows stay pending in the returned set.
			MboRemote pm = pms.add(MboConstants.NOACCESSCHECK);
			pm.setValue("masterpm", master.getString("masterpmnum"), NOCHECK);
			pm.setValue("description", master.getString("description"), NOCHECK);
			pm.setValue("jpnum", master.getString("jpnum"), NOCHECK);
			pm.setValue("frequency", master.getInt("frequency"), NOCHECK);
			pm.setValue("frequnit", master.getString("frequnit"), NOCHECK);
			pm.setValue("assetnum", asset.getString("assetnum"), NOCHECK);
			pm.setValue("siteid", asset.getString("siteid"), NOCHECK);
			pm.setValue("orgid", asset.getString("orgid"), NOCHECK);
		}
		return pms;
	}

	/**
	 * For each active PM of the asset with a PM meter whose reading has reached the next
	 * reading (last reading + interval), a work order of the PM, and the meter's last reading
	 * moves on.
	 */
	public void meterBasedAutoWogen(MboRemote asset) throws MXException, RemoteException {
		MboSetRemote pms = asset.getMboSet("PM");
		for (int i = 0; pms.getMbo(i) != null; i++) {
			MboRemote pm = pms.getMbo(i);
			// The status is compared by its internal value, so any synonym of ACTIVE counts as
			// active.
			if (!"ACTIVE".equals(getMaximoDD().getTranslator().toInternalString("PMSTATUS", pm.getString("status"), pm)))
				continue;
			MboSetRemote meters = pm.getMboSet("PMMETER");
			for (int k = 0; meters.getMbo(k) != null; k++) {
				MboRemote m = meters.getMbo(k);
				// The meter name is bound as a value of ASSETMETER.METERNAME, so a quote in it
				// cannot change the clause.
				SqlFormat sqf = new SqlFormat(asset, "assetnum = :assetnum and siteid = :siteid and metername = :1");
				sqf.setObject(1, "ASSETMETER", "METERNAME", m.getString("metername"));
				// The set name carries the meter name, so each meter reads its own asset meter.
				MboRemote am = asset.getMboSet("$pmassetmeter" + m.getString("metername"), "ASSETMETER", sqf.format()).getMbo(0);
				// An asset without this meter is skipped. For example, a last reading of 500
				// against a last PM reading of 400 and a frequency of 100 is due, because 500 is
				// not below 500.
				if (am == null || am.getDouble("lastreading") < m.getDouble("lastpmwogenread") + m.getDouble("frequency"))
					continue;
				// "1>2" selects no rows, so the set holds only the new work order.
				MboRemote wo = pm.getMboSet("$pmwo", "WORKORDER", "1>2").add(MboConstants.NOACCESSCHECK);
				wo.setValue("siteid", pm.getString("siteid"), NOCHECK);
				wo.setValue("orgid", pm.getString("orgid"), NOCHECK);
				wo.setValue("assetnum", pm.getString("assetnum"), NOCHECK);
				wo.setValue("pmnum", pm.getString("pmnum"), NOCHECK);
				wo.setValue("description", pm.getString("description"), NOCHECK);
				if (!pm.isNull("jpnum"))
					wo.setValue("jpnum", pm.getString("jpnum"), NOCHECK);
				// The reading reached becomes the new base. A reading of 520 with a frequency of
				// 100 therefore puts the next point at 620, not 600.
				m.setValue("lastpmwogenread", am.getDouble("lastreading"), NOCHECK);
				// A PM gets at most one work order per call, even when several of its meters are
				// due.
				break;
			}
		}
	}
}
