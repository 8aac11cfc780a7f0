package psdi.security;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The profile of one user, read on the user's connection from the security tables:
 * GROUPUSER(userid, groupname) puts the user in groups, APPLICATIONAUTH(groupname, app, optionname)
 * grants options of applications to groups (READ opens the application), MAXGROUP(groupname,
 * authallsites) and SITEAUTH(groupname, siteid) give sites, MAXUSER(userid, defsite) the default
 * site, whose SITE(siteid, orgid) and ORGANIZATION(orgid, itemsetid) give the insert item set.
 * The user interface reads MAXAPPS(app, ...), MAXMENU(menutype, moduleapp, position, subposition,
 * elementtype, keyvalue, ...) and QUERY(app, clausename, owner, ispublic, ...).
 * Applications and options are read once per profile.
 */
public class Profile implements ProfileRemote {

	/**
	 * Takes one parameter, the user id, and must be the last placeholder of every query it ends.
	 */
	private static final String GROUPS = "groupname in (select groupname from groupuser where userid = ?)";

	private UserInfo userInfo;
	private HashSet apps;
	private Hashtable appOptions = new Hashtable();
	private Hashtable queryMaps = new Hashtable();

	public Profile(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Read once per profile, so grants changed later are not seen; names are upper-cased, so
	 * callers must upper-case before contains.
	 */
	public HashSet getApps() throws MXException, RemoteException {
		if (apps == null)
			apps = column("select distinct app from applicationauth where optionname = ? and " + GROUPS, "READ", user());
		return apps;
	}

	public boolean getAppAuth(String app) throws MXException, RemoteException {
		// A null application is never granted.
		return app != null && getApps().contains(app.toUpperCase());
	}

	public HashSet getAppOptions(String app) throws MXException, RemoteException {
		// A null application shares the cache entry of the empty name.
		String name = app == null ? "" : app.toUpperCase();
		HashSet options = (HashSet) appOptions.get(name);
		if (options == null) {
			options = column("select optionname from applicationauth where app = ? and " + GROUPS, name, user());
			appOptions.put(name, options);
		}
		return options;
	}

	/**
	 * True when the user has the option in the application and, when given, may use the
	 * organization and the site.
	 */
	public boolean getNonStandardAppOptionAuth(String app, String option, String orgId, String siteId) throws MXException, RemoteException {
		// Options compare upper-cased; a site given must pass before the organization is checked.
		if (option == null || !getAppOptions(app).contains(option.toUpperCase()))
			return false;
		if (siteId != null && !getSite(siteId))
			return false;
		// An all-sites group allows any organization; otherwise some site granted to one of the
		// user's groups must belong to it.
		return orgId == null || allSites() || !rows("select s.siteid from groupuser g, siteauth a, site s where g.userid = ? and "
				+ "a.groupname = g.groupname and s.siteid = a.siteid and s.orgid = ?", user(), orgId).isEmpty();
	}

	/**
	 * The site id is compared exactly as given, not upper-cased.
	 */
	public boolean getSite(String siteId) throws MXException, RemoteException {
		return allSites() || !rows("select a.siteid from groupuser g, siteauth a where g.userid = ? and a.groupname = g.groupname "
				+ "and a.siteid = ?", user(), siteId).isEmpty();
	}

	public String getDefaultSite() throws MXException, RemoteException {
		return value(rows("select defsite from maxuser where userid = ?", user()), "DEFSITE");
	}

	/**
	 * The item set of the organization of the user's default site.
	 */
	public String getInsertItemSet() throws MXException, RemoteException {
		return value(rows("select o.itemsetid from maxuser u, site s, organization o where u.userid = ? and s.siteid = u.defsite "
				+ "and o.orgid = s.orgid", user()), "ITEMSETID");
	}

	/**
	 * The MAXAPPS row of the application, by upper-case column name (DESCRIPTION, ...).
	 */
	public Hashtable getAppInfo(String app, UserInfo ui) throws MXException, RemoteException {
		Vector v = rows("select * from maxapps where app = ?", app);
		// Only the first row counts; an unknown application gives an empty table.
		return v.isEmpty() ? new Hashtable() : (Hashtable) v.elementAt(0);
	}

	public Map getAppMenu(String app, UserInfo ui) throws MXException, RemoteException {
		return menu("APPMENU", app);
	}

	public Map getAppSearch(String app, UserInfo ui) throws MXException, RemoteException {
		return menu("SEARCHMENU", app);
	}

	public Map getAppTools(String app, UserInfo ui) throws MXException, RemoteException {
		return menu("APPTOOL", app);
	}

	/**
	 * The queries of the application the user owns or that are public, by clause name; the map
	 * last set by setQueryMap once there is one.
	 */
	public Map getQueryMap(String app, UserInfo ui) throws MXException, RemoteException {
		// A map set by setQueryMap wins; a map read from the database is rebuilt on every call and
		// not kept.
		Map m = (Map) queryMaps.get(app);
		if (m != null)
			return m;
		TreeMap queries = new TreeMap();
		Vector v = rows("select * from query where app = ? and (owner = ? or ispublic = 1)", app, user());
		for (int i = 0; i < v.size(); i++) {
			Hashtable q = (Hashtable) v.elementAt(i);
			// Rows with the same clause name keep the one read last.
			queries.put(q.get("CLAUSENAME"), q);
		}
		return queries;
	}

	public void setQueryMap(String app, TreeMap queryMap, UserInfo ui) throws MXException, RemoteException {
		queryMaps.put(app, queryMap);
	}

	// the entries of a menu of the application, keyed 0, 1, ... in position order, KEY = KEYVALUE
	private Map menu(String menuType, String app) throws MXException, RemoteException {
		TreeMap menu = new TreeMap();
		// Position order decides the keys 0, 1, ..., so gaps in POSITION close up.
		Vector v = rows("select * from maxmenu where menutype = ? and moduleapp = ? order by position, subposition", menuType, app);
		for (int i = 0; i < v.size(); i++) {
			Hashtable item = (Hashtable) v.elementAt(i);
			// Rows without KEYVALUE get no KEY.
			if (item.get("KEYVALUE") != null)
				item.put("KEY", item.get("KEYVALUE"));
			menu.put(Integer.valueOf(i), item);
		}
		return menu;
	}

	/**
	 * True when any of the user's groups has authallsites = 1.
	 */
	private boolean allSites() throws MXException, RemoteException {
		return !rows("select m.groupname from groupuser g, maxgroup m where g.userid = ? and m.groupname = g.groupname "
				+ "and m.authallsites = 1", user()).isEmpty();
	}

	private String user() throws MXException, RemoteException {
		return userInfo.getUserName();
	}

	private static String value(Vector rows, String column) {
		// Null when there is no row and also when the column was null, since rows() leaves null
		// values out.
		return rows.isEmpty() ? null : (String) ((Hashtable) rows.elementAt(0)).get(column);
	}

	// the upper-cased values of the first column
	private HashSet column(String sql, String p1, String p2) throws MXException, RemoteException {
		HashSet set = new HashSet();
		Vector v = rows(sql, p1, p2);
		for (int i = 0; i < v.size(); i++) {
			Hashtable row = (Hashtable) v.elementAt(i);
			// A row whose only column was null is empty and skipped; otherwise its single value is
			// the first column.
			if (!row.isEmpty())
				set.add(((String) row.values().iterator().next()).toUpperCase());
		}
		return set;
	}

	/**
	 * Runs the query with the given parameters; each row is a Hashtable of upper-case column name
	 * to text value, null values left out.
	 */
	private Vector rows(String sql, String... params) throws MXException, RemoteException {
		// Uses the user's own connection, freed in every case; SQL errors surface as
		// MXSystemException carrying the database error code.
		DBManager db = MXServer.getMXServer().getDBManager();
		ConnectionKey key = userInfo.getConnectionKey();
		Connection con = db.getConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			try {
				for (int i = 0; i < params.length; i++)
					ps.setString(i + 1, params[i]);
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				Vector result = new Vector();
				while (rs.next()) {
					Hashtable row = new Hashtable();
					for (int c = 1; c <= md.getColumnCount(); c++) {
						String s = rs.getString(c);
						if (s != null)
							row.put(md.getColumnLabel(c).toUpperCase(), s);
					}
					result.addElement(row);
				}
				return result;
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] {Integer.valueOf(e.getErrorCode())}, e);
		} finally {
			db.freeConnection(key);
		}
	}
}
