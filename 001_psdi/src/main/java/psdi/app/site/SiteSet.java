/*
 * Binds SITE rows to Site objects.
 */
package psdi.app.site;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of sites. */
public class SiteSet extends MboSet {

	public SiteSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row the set creates is a new Site, so rows can be cast to SiteRemote.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Site(ms);
	}
}
