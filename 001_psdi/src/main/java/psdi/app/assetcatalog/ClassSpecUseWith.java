package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** An object a classification attribute is used with, with its defaults (CLASSSPECUSEWITH). */
public class ClassSpecUseWith extends Mbo {

	/**
	 * Rows are made by ClassSpecUseWithSet, which passes itself as ms.
	 */
	public ClassSpecUseWith(MboSet ms) throws RemoteException {
		super(ms);
	}
}
