/*
 * Set of an asset's specification attributes; each row is an AssetSpec, which ends its open
 * ASSETSPECHIST entries and reports changes to its kept values.
 */
package psdi.app.asset;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.SpecificationMboSet;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The specification attributes of an asset. */
public class AssetSpecSet extends SpecificationMboSet {

	public AssetSpecSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new AssetSpec(ms);
	}
}
