package psdi.app.site;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/** The site service (SITE): the organization of a site and the item set of an organization. */
public class SiteService extends AppService implements SiteServiceRemote {

	public SiteService(MXServer mxServer) {
		super(mxServer);
	}

	/**
	 * The first row whose attribute equals the value, or null; the value is bound, not written
	 * into the SQL.
	 */
	private MboRemote row(String object, String attr, String value, UserInfo userInfo) throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(userInfo, attr + " = :1");
		sqf.setObject(1, object, attr, value);
		// A new set on each call, read with the caller's user info.
		MboSetRemote set = getMboSet(object, userInfo);
		set.setWhere(sqf.format());
		return set.getMbo(0);
	}

	/** The organization of the site; null for an unknown site. */
	public String getOrgForSite(String siteid, UserInfo userInfo) throws MXException, RemoteException {
		MboRemote site = row("SITE", "SITEID", siteid, userInfo);
		return site == null ? null : site.getString("orgid");
	}

	/** The item set of the organization; null for an unknown organization. */
	public String getItemSetIdForOrg(UserInfo userInfo, String orgid) throws MXException, RemoteException {
		MboRemote org = row("ORGANIZATION", "ORGID", orgid, userInfo);
		return org == null ? null : org.getString("itemsetid");
	}

	/** Throws when the site does not belong to the organization. */
	public void validateOrgForSite(UserInfo userInfo, String orgid, String siteid) throws MXException, RemoteException {
		String org = getOrgForSite(siteid, userInfo);
		// An unknown site fails too, as its organization is null; the comparison is case
		// sensitive.
		if (org == null || !org.equals(orgid))
			throw new MXApplicationException("site", "notinorg", new Object[] { siteid, orgid });
	}
}
