/*
 * Runs one synchronisation pass. init stores the settings; then performSync opens one directory
 * context, searches the users and then the groups, and for each entry found runs an update that
 * falls back to an insert when no row changed. Both searches use the same since filter and share
 * one latest holder, so the saved timestamp is the newest from either search. All SQL goes through
 * execute on the caller's connection, and the context is closed in finally even when a step fails.
 */
package psdi.security.ldap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * Reads the users and groups of the directory through JNDI and writes them to MAXUSER and PERSON,
 * MAXGROUP and GROUPUSER. The latest modifyTimestamp it has seen is kept as the parameter
 * lastmodified, so the next run reads only the entries changed since; a full sync has no
 * parameters and reads all. A group that is read gets its GROUPUSER rows replaced by its current
 * members that are users of the database.
 */
public class DefaultLdapSynchronizer implements LdapSynchronizer {

	/**
	 * Key in SyncParameters under which the newest modifyTimestamp is read and stored again.
	 */
	static final String LAST_MODIFIED = "lastmodified";

	private LdapContextSettings contextSettings;
	private UserSettings userSettings;
	private GroupSettings groupSettings;
	private MXLogger logger;
	private MXLogger sqlLogger;

	/**
	 * performSync reads all five fields, so init must run before it.
	 */
	public void init(LdapSynchronizerInitData initData) throws LdapSyncException {
		contextSettings = initData.getLdapContextSettings();
		userSettings = initData.getUserSettings();
		groupSettings = initData.getGroupSettings();
		logger = initData.getLogger();
		sqlLogger = initData.getSqlLogger();
	}

	public void performSync(Connection con, SyncParameters syncParams, UserInfo userInfo) throws LdapSyncException {
		String since = (String) syncParams.get(LAST_MODIFIED);
		// A one-element array, so search can raise the value in place. It starts at since, so a
		// run that finds no newer entry keeps the old value.
		String[] latest = { since };
		// Declared outside the try so the SQLException handler can log the statement that was
		// being run.
		String sql = null;
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(contextSettings.getEnvironment());
			// Fixes the column order once: the update SET list, the insert column list and the
			// bound values all loop over this same vector.
			Vector<String> columns = new Vector<String>(userSettings.getPersonColumns().keySet());
			Vector<String> attrs = new Vector<String>();
			attrs.add(userSettings.getIdAttribute());
			for (String column : columns)
				attrs.add(userSettings.getPersonColumns().get(column));
			int users = 0;
			for (SearchResult r : search(ctx, userSettings.getBaseDn(), userSettings.getFilter(), since, attrs, latest)) {
				Attributes a = r.getAttributes();
				String id = value(a, userSettings.getIdAttribute());
				if (id == null)
					continue;
				// The upper-cased id becomes PERSONID and USERID, while the id as read is kept as
				// LOGINID.
				String userId = id.toUpperCase();
				sql = "update person set status = 'ACTIVE'";
				for (String column : columns)
					sql += ", " + column + " = ?";
				sql += " where personid = ?";
				Vector<Object> values = new Vector<Object>();
				for (String column : columns)
					values.add(value(a, userSettings.getPersonColumns().get(column)));
				values.add(userId);
				// Zero updated rows means there is no PERSON row yet, and the values are reshaped
				// for the insert. With columns [FIRSTNAME, LASTNAME], the update binds [fn, ln,
				// ID]. Dropping the trailing ID and inserting at 0 and 1 gives [ID, uid, fn, ln],
				// which matches personid, status (a literal), personuid, FIRSTNAME, LASTNAME.
				if (execute(con, sql, values) == 0) {
					sql = "insert into person (personid, status, personuid";
					String marks = "?, 'ACTIVE', ?";
					for (String column : columns) {
						sql += ", " + column;
						marks += ", ?";
					}
					sql += ") values (" + marks + ")";
					values.remove(values.size() - 1);
					values.add(0, userId);
					values.add(1, Long.valueOf(new UniqueIdProvider().getUniqueId(con, "PERSON", "PERSONUID")));
					execute(con, sql, values);
				}
				sql = "update maxuser set loginid = ?, personid = ? where userid = ?";
				// One values list serves both statements, because the insert names its columns in
				// the same order as the update binds them.
				values = list(id, userId, userId);
				if (execute(con, sql, values) == 0) {
					sql = "insert into maxuser (loginid, personid, userid, status) values (?, ?, ?, 'ACTIVE')";
					execute(con, sql, values);
				}
				users++;
			}
			int groups = 0;
			// A new vector is needed because search appends modifyTimestamp to the one it is
			// given.
			attrs = list(groupSettings.getNameAttribute(), groupSettings.getDescriptionAttribute(), groupSettings.getMemberAttribute());
			for (SearchResult r : search(ctx, groupSettings.getBaseDn(), groupSettings.getFilter(), since, attrs, latest)) {
				Attributes a = r.getAttributes();
				String name = value(a, groupSettings.getNameAttribute());
				if (name == null)
					continue;
				String groupName = name.toUpperCase();
				sql = "update maxgroup set description = ? where groupname = ?";
				Vector<Object> values = list(value(a, groupSettings.getDescriptionAttribute()), groupName);
				if (execute(con, sql, values) == 0) {
					sql = "insert into maxgroup (description, groupname) values (?, ?)";
					execute(con, sql, values);
				}
				// Membership is rebuilt from scratch: the old rows are deleted, then each member
				// DN is looked up for its user id attribute. A DN the directory no longer has is
				// skipped.
				sql = "delete from groupuser where groupname = ?";
				execute(con, sql, list(groupName));
				Attribute members = a.get(groupSettings.getMemberAttribute());
				for (int i = 0; members != null && i < members.size(); i++) {
					String id;
					try {
						id = value(ctx.getAttributes((String) members.get(i), new String[] { userSettings.getIdAttribute() }), userSettings.getIdAttribute());
					} catch (NameNotFoundException e) {
						continue;
					}
					if (id == null)
						continue;
					// The insert selects from MAXUSER, so no row is added when that user id has no
					// MAXUSER row.
					sql = "insert into groupuser (userid, groupname) select userid, ? from maxuser where userid = ?";
					execute(con, sql, list(groupName, id.toUpperCase()));
				}
				groups++;
			}
			// latest stays null only when since was null and no entry carried a modifyTimestamp;
			// the parameter is then left unset.
			if (latest[0] != null)
				syncParams.put(LAST_MODIFIED, latest[0]);
			logger.info("LDAP synchronization: " + users + " users and " + groups + " groups since " + (since == null ? "the start" : since));
		} catch (NamingException e) {
			throw new LdapSyncException("The directory could not be read: " + e.getMessage(), e);
		} catch (SQLException e) {
			sqlLogger.error(sql);
			throw new LdapSyncException(e);
		} catch (MXException e) {
			throw new LdapSyncException(e);
		} finally {
			try {
				if (ctx != null)
					ctx.close();
			} catch (NamingException e) {
			}
		}
	}

	/**
	 * The entries below the base that match the filter and, when since is given, were changed
	 * after it; latest[0] is raised to the newest modifyTimestamp read.
	 */
	private Vector<SearchResult> search(DirContext ctx, String base, String filter, String since, Vector<String> attrs, String[] latest)
			throws NamingException {
		if (since != null)
			filter = "(&" + filter + "(!(modifyTimestamp<=" + since + ")))";
		// Changes the caller's vector, so the timestamp is fetched together with the requested
		// attributes.
		attrs.add("modifyTimestamp");
		// A count limit and a time limit of 0 mean no limit; only attributes are returned, not
		// bound objects.
		SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, attrs.toArray(new String[attrs.size()]), false, false);
		NamingEnumeration<SearchResult> found = ctx.search(base, filter, sc);
		Vector<SearchResult> all = new Vector<SearchResult>();
		while (found.hasMore()) {
			SearchResult r = found.next();
			String modified = value(r.getAttributes(), "modifyTimestamp");
			// Timestamps are compared as strings, which follows time order only while they share
			// one format and length.
			if (modified != null && (latest[0] == null || modified.compareTo(latest[0]) > 0))
				latest[0] = modified;
			all.add(r);
		}
		return all;
	}

	private static String value(Attributes attrs, String name) throws NamingException {
		Attribute a = attrs.get(name);
		// Returns only the first value; a missing or empty attribute gives null.
		return a == null || a.size() == 0 ? null : String.valueOf(a.get());
	}

	private static <T> Vector<T> list(T... values) {
		Vector<T> v = new Vector<T>();
		for (T value : values)
			v.add(value);
		return v;
	}

	/**
	 * Binds the values to positions starting at 1 and returns the update count, which callers use
	 * to choose between update and insert.
	 */
	private int execute(Connection con, String sql, Vector<Object> values) throws SQLException {
		if (sqlLogger.isDebugEnabled())
			sqlLogger.debug(sql);
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			for (int i = 0; i < values.size(); i++)
				ps.setObject(i + 1, values.get(i));
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
