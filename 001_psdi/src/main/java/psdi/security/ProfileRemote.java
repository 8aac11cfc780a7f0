package psdi.security;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import psdi.util.MXException;

/**
 * What a user may do: the applications and their options granted to the user's groups, the
 * sites, the user's defaults, and the application menus and queries the user interface shows.
 */
public interface ProfileRemote {

	/**
	 * True only when a group of the user has READ on the application.
	 */
	public boolean getAppAuth(String app) throws MXException, RemoteException;

	public Hashtable getAppInfo(String app, UserInfo userInfo) throws MXException, RemoteException;

	public Map getAppMenu(String app, UserInfo userInfo) throws MXException, RemoteException;

	/**
	 * Upper-case option names granted to any group of the user.
	 */
	public HashSet getAppOptions(String app) throws MXException, RemoteException;

	public Map getAppSearch(String app, UserInfo userInfo) throws MXException, RemoteException;

	public Map getAppTools(String app, UserInfo userInfo) throws MXException, RemoteException;

	public HashSet getApps() throws MXException, RemoteException;

	public String getDefaultSite() throws MXException, RemoteException;

	public String getInsertItemSet() throws MXException, RemoteException;

	/**
	 * A null orgId or siteId skips that check.
	 */
	public boolean getNonStandardAppOptionAuth(String app, String option, String orgId, String siteId) throws MXException, RemoteException;

	public Map getQueryMap(String app, UserInfo userInfo) throws MXException, RemoteException;

	public boolean getSite(String siteId) throws MXException, RemoteException;

	/**
	 * In Profile, the map stands in for the database read of getQueryMap for that application from
	 * then on.
	 */
	public void setQueryMap(String app, TreeMap queryMap, UserInfo userInfo) throws MXException, RemoteException;
}
