package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import psdi.security.ConnectionKey;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The database connections of the server. A connection is bound to a ConnectionKey (one per
 * user, one for the system) with auto-commit off; nested requests for the same key share it and
 * count references. When the last reference is freed the connection is rolled back and kept for
 * the next key.
 */
public class DBManager {

	/**
	 * The scripts that create the tables and metadata of a new database, in the order they run;
	 * configure.sql runs once more at the end for the metadata of the area scripts.
	 */
	static final String[] SCHEMA_SCRIPTS = { "classpath:/db/schema.sql", "classpath:/db/configure.sql",
			"classpath:/db/security.sql", "classpath:/db/item.sql", "classpath:/db/asset.sql", "classpath:/db/workorder.sql",
			"classpath:/db/integration.sql", "classpath:/db/upgrade.sql", "classpath:/db/webclient.sql", "classpath:/db/screens.sql",
			"classpath:/db/configure.sql" };

	/**
	 * The active metadata tables, each before the *CFG table that holds its pending configuration.
	 */
	static final String[] CFG_TABLES = { "MAXOBJECT", "MAXOBJECTCFG", "MAXATTRIBUTE", "MAXATTRIBUTECFG", "MAXTABLE", "MAXTABLECFG",
			"MAXVIEW", "MAXVIEWCFG", "MAXVIEWCOLUMN", "MAXVIEWCOLUMNCFG", "L_MAXOBJECT", "L_MAXOBJECTCFG", "L_MAXATTRIBUTE", "L_MAXATTRCFG" };

	private String url;
	private String user;
	private String password;
	private ConnectionKey systemKey = new ConnectionKey();
	/**
	 * Each key has at most one connection here and a matching count in references; the two maps
	 * always gain and lose a key together.
	 */
	private Hashtable<ConnectionKey, Connection> bound = new Hashtable<ConnectionKey, Connection>();
	private Hashtable<ConnectionKey, Integer> references = new Hashtable<ConnectionKey, Integer>();
	/**
	 * Freed connections, already rolled back; the last one freed is reused first, before a new one
	 * is opened.
	 */
	private Vector<Connection> idle = new Vector<Connection>();

	public DBManager(Properties config) throws MXException {
		url = config.getProperty("mxe.db.url");
		user = config.getProperty("mxe.db.user");
		password = config.getProperty("mxe.db.password");
		try {
			Class.forName(config.getProperty("mxe.db.driver"));
		} catch (ClassNotFoundException e) {
			throw new MXSystemException("system", "major", e);
		}
	}

	/**
	 * Runs the schema script when the database has no MAXOBJECT table yet, so a new database is
	 * created and an existing one is used as it is.
	 */
	public void createSchemaIfAbsent() throws MXException, RemoteException {
		Connection con = getConnection(systemKey);
		try {
			// Any table named MAXOBJECT counts as an existing schema; no other table is checked.
			ResultSet rs = con.getMetaData().getTables(null, null, "MAXOBJECT", null);
			boolean exists = rs.next();
			rs.close();
			if (!exists) {
				Statement s = con.createStatement();
				for (int i = 0; i < SCHEMA_SCRIPTS.length; i++)
					s.execute("RUNSCRIPT FROM '" + SCHEMA_SCRIPTS[i] + "' CHARSET 'UTF-8'");
				// configure.sql copied the metadata into the *CFG tables before the area scripts added
				// theirs: they get all of it, with nothing pending
				PreparedStatement ps = con.prepareStatement("select listagg(a.column_name, ',') from information_schema.columns a, "
						+ "information_schema.columns c where a.table_schema = schema() and c.table_schema = schema() and a.table_name = ? "
						+ "and c.table_name = ? and c.column_name = a.column_name");
				// Steps by two: i is the active table and i + 1 its *CFG table, so the array
				// length must stay even.
				for (int i = 0; i < CFG_TABLES.length; i += 2) {
					ps.setString(1, CFG_TABLES[i]);
					ps.setString(2, CFG_TABLES[i + 1]);
					ResultSet cols = ps.executeQuery();
					// The query aggregates to a single row. Only the columns both tables share are
					// copied: for columns A,B,C and B,C,D the list is "B,C".
					cols.next();
					s.execute("DELETE FROM " + CFG_TABLES[i + 1]);
					s.execute("INSERT INTO " + CFG_TABLES[i + 1] + " (" + cols.getString(1) + ") SELECT " + cols.getString(1) + " FROM " + CFG_TABLES[i]);
				}
				ps.close();
				s.close();
				// The copied rows are committed here; freeConnection below rolls back whatever is
				// left uncommitted.
				con.commit();
			}
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} finally {
			freeConnection(systemKey);
		}
	}

	public synchronized Connection getConnection(ConnectionKey key) throws MXException, RemoteException {
		Connection con = bound.get(key);
		if (con == null) {
			try {
				// Auto-commit is set off on reused and new connections alike.
				con = idle.isEmpty() ? DriverManager.getConnection(url, user, password) : idle.remove(idle.size() - 1);
				con.setAutoCommit(false);
			} catch (SQLException e) {
				throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
			}
			bound.put(key, con);
			// Starts at 0 so that the increment below counts this first request as 1.
			references.put(key, 0);
		}
		references.put(key, references.get(key) + 1);
		return con;
	}

	public synchronized void freeConnection(ConnectionKey key) throws MXException, RemoteException {
		Integer count = references.get(key);
		// A key with no bound connection, already freed or never granted, is ignored.
		if (count == null)
			return;
		if (count > 1) {
			references.put(key, count - 1);
			return;
		}
		references.remove(key);
		Connection con = bound.remove(key);
		try {
			// The rollback discards what the last holder left uncommitted, so the next key starts
			// clean; a connection that cannot roll back is closed and not reused.
			con.rollback();
			idle.add(con);
		} catch (SQLException e) {
			try {
				con.close();
			} catch (SQLException ce) {
			}
		}
	}

	public ConnectionKey getSystemConnectionKey() throws MXException, RemoteException {
		return systemKey;
	}

	/**
	 * Closes every connection; called when the server stops.
	 */
	synchronized void close() {
		// Idle and bound connections alike, including ones still referenced.
		Vector<Connection> all = new Vector<Connection>(idle);
		all.addAll(bound.values());
		for (Connection con : all) {
			try {
				con.rollback();
				con.close();
			} catch (SQLException e) {
			}
		}
		idle.clear();
		bound.clear();
		references.clear();
	}
}
