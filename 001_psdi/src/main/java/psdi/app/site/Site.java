package psdi.app.site;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A site (SITE) of an organization. */
public class Site extends Mbo implements SiteRemote {

	/**
	 * SiteSet builds every row of SITE through this constructor.
	 */
	public Site(MboSet ms) throws RemoteException {
		super(ms);
	}
}
