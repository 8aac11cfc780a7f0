package psdi.app.item;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of ITEMORGINFO. */
public class ItemOrgInfoSet extends MboSet implements ItemOrgInfoSetRemote {

	/**
	 * Rows this set fetches or adds are built by getMboInstance as ItemOrgInfo.
	 */
	public ItemOrgInfoSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new ItemOrgInfo(ms);
	}

	/**
	 * A where clause that keeps the rows of the organizations whose sites the user may use (all
	 * sites for a group that has them all), for lookups of people and their organizations.
	 */
	public String getPersonOrgCriteria() throws MXException, RemoteException {
		// A group with AUTHALLSITES = 1 counts for every site; any other group needs a SITEAUTH
		// row for the site.
		return "orgid in (select s.orgid from site s where exists (select 1 from groupuser u, maxgroup g where u.userid = :user"
				+ " and g.groupname = u.groupname and (g.authallsites = 1 or exists (select 1 from siteauth a"
				+ " where a.groupname = g.groupname and a.siteid = s.siteid))))";
	}
}
