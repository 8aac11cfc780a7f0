package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** A specification attribute (ASSETATTRIBUTE) with its data type: ALN, NUMERIC or TABLE. */
public class AssetAttribute extends Mbo {

	public AssetAttribute(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Maps the DATATYPE value as stored to its internal value, so checks against ALN, NUMERIC or
	 * TABLE hold under any synonym.
	 */
	public String getInternalDataType() throws MXException, RemoteException {
		return getTranslator().toInternalString("DATATYPE", getString("datatype"), this);
	}
}
