/*
 * Set of the meters of assets; each row is built as an AssetMeter, whose save turns an entered new
 * reading into a METERREADING row.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The meters of assets. */
public class AssetMeterSet extends MboSet {

	public AssetMeterSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * The only row class here, so the reading logic of AssetMeter applies to every row of this
	 * set.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new AssetMeter(ms);
	}
}
