package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.SpecHistoryInterface;
import psdi.app.assetcatalog.SpecificationMbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A specification attribute of an asset (ASSETSPEC). Its values keep a history in
 * ASSETSPECHIST: each entry is open (no end date) until the value changes again.
 */
public class AssetSpec extends SpecificationMbo implements AssetSpecRemote, SpecHistoryInterface {

	/**
	 * A change to any of these attributes counts as a new specification value.
	 */
	private static final String[] KEPT = { "alnvalue", "numvalue", "tablevalue", "measureunitid" };

	public AssetSpec(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	public MboSetRemote getSpecHistory() throws MXException, RemoteException {
		return getMboSet("ASSETSPECHIST");
	}

	public void updateSpecHistory() throws MXException, RemoteException {
		MboSetRemote hist = getSpecHistory();
		// Closes every open entry with the current date. Entries still to be added stay open, so
		// the new value's entry is not closed with the old ones.
		for (int i = 0; hist.getMbo(i) != null; i++)
			if (hist.getMbo(i).isNull("enddate") && !hist.getMbo(i).toBeAdded())
				hist.getMbo(i).setValue("enddate", MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION);
	}

	/**
	 * True as soon as one kept attribute changed.
	 */
	public boolean isSpecModified() throws MXException, RemoteException {
		for (int i = 0; i < KEPT.length; i++)
			if (isModified(KEPT[i]))
				return true;
		return false;
	}
}
