/*
 * Remote contract of SiteService: looks up sites and organizations for a user.
 */
package psdi.app.site;

import java.rmi.RemoteException;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** Sites and their organizations. */
public interface SiteServiceRemote {
	/**
	 * Returns null for an unknown site; validateOrgForSite throws in that case.
	 */
	public String getOrgForSite(String siteid, UserInfo userInfo) throws MXException, RemoteException;
	/**
	 * UserInfo comes first here but last in getOrgForSite.
	 */
	public String getItemSetIdForOrg(UserInfo userInfo, String orgid) throws MXException, RemoteException;
	public void validateOrgForSite(UserInfo userInfo, String orgid, String siteid) throws MXException, RemoteException;
}
