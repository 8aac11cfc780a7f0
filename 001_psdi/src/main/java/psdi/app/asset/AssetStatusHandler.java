package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Status changes of an asset (LOCASSETSTATUS): the checks of every status change, and a
 * decommissioned asset keeps its status.
 */
public class AssetStatusHandler extends StatusHandler {

	private final StatefulMbo asset;

	public AssetStatusHandler(StatefulMbo mbo) {
		super(mbo);
		asset = mbo;
	}

	public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException {
		// The common checks run first, so their errors come before the decommissioned one.
		super.canChangeStatus(currentStatus, desiredStatus, accessModifier);
		// Compared as the internal value, so any synonym of DECOMMISSIONED is refused as well.
		String from = asset.getTranslator().toInternalString("LOCASSETSTATUS", currentStatus, asset);
		if ("DECOMMISSIONED".equals(from))
			throw new MXApplicationException("asset", "isdecommissioned", new Object[] { asset.getString("assetnum") });
	}
}
