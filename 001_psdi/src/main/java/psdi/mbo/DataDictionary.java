/*
 * Loads the data dictionary from the MAX* metadata tables into in-memory maps and answers lookups
 * from them. init stores the server and then calls reload. reload needs that server for its
 * database manager, so init(server) must come first. reload builds fresh maps of tables, objects
 * with their attributes and relationships, domains, and synonym translations. It then swaps them
 * in under the object's lock, so a reload that fails leaves the previous data in place.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import psdi.security.ConnectionKey;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The data dictionary: the object, attribute, relationship, table and domain metadata read from
 * the MAX* tables at start. It is the "MAXIMODD" cache, so a reload reads all of it again.
 */
public class DataDictionary implements MaximoCache {

	private MXServer mxServer;
	private Hashtable<String, MboSetInfo> objects = new Hashtable<String, MboSetInfo>();
	/**
	 * Keyed by upper-case table name. Each value holds the unique id column, the language table
	 * name and the alternate index name, in that order.
	 */
	private Hashtable<String, String[]> tables = new Hashtable<String, String[]>();
	private Hashtable<String, DomainInfo> domains = new Hashtable<String, DomainInfo>();
	private Translate translator = new Translate();

	public String getName() {
		return "MAXIMODD";
	}

	public void init(MXServer server) throws MXException {
		mxServer = server;
		init();
	}

	public void init() throws MXException {
		reload();
	}

	/**
	 * The key is ignored; any reload refreshes the whole dictionary.
	 */
	public void reload(String key) throws MXException {
		reload();
	}

	/**
	 * Reads all the metadata on the system connection and then swaps it in at once.
	 */
	public void reload() throws MXException {
		Hashtable<String, MboSetInfo> newObjects = new Hashtable<String, MboSetInfo>();
		Hashtable<String, String[]> newTables = new Hashtable<String, String[]>();
		Hashtable<String, DomainInfo> newDomains = new Hashtable<String, DomainInfo>();
		Translate newTranslator = new Translate();
		ConnectionKey key = null;
		DBManager dbm = null;
		try {
			dbm = mxServer.getDBManager();
			key = dbm.getSystemConnectionKey();
			// All queries run on one statement, and a new executeQuery closes the previous result
			// set. Each loop must therefore finish with its rows before the next query is run.
			Connection con = dbm.getConnection(key);
			Statement s = con.createStatement();
			ResultSet rs = s.executeQuery("select tablename, uniquecolumnname, langtablename, altixname from maxtable");
			while (rs.next())
				newTables.put(rs.getString(1).toUpperCase(), new String[] { rs.getString(2), rs.getString(3), rs.getString(4) });
			// An object is marked as a language table when its entity is named as some table's
			// language table. For example, a MAXTABLE row naming L_ITEM makes the object whose
			// entity is L_ITEM a language table.
			Hashtable<String, String> langTables = new Hashtable<String, String>();
			for (String[] t : newTables.values())
				if (t[1] != null)
					langTables.put(t[1].toUpperCase(), t[1]);

			// Objects are read after MAXTABLE because each takes its unique id column and
			// alternate index from its entity's table row.
			rs = s.executeQuery("select objectname, classname, entityname, servicename, persistent, isview, siteorgtype from maxobject");
			while (rs.next()) {
				MboSetInfo msi = new MboSetInfo(rs.getString(1).toUpperCase(), rs.getString(2), rs.getString(3), rs.getString(4),
						yes(rs.getString(5)), yes(rs.getString(6)), rs.getString(7));
				if (msi.entityName != null) {
					String[] t = newTables.get(msi.entityName.toUpperCase());
					if (t != null) {
						msi.uniqueIDName = t[0];
						msi.altIxName = t[2];
					}
					msi.languageTable = langTables.containsKey(msi.entityName.toUpperCase());
				}
				msi.entity = msi.view ? new ViewInfo(msi.entityName) : new Entity(msi.entityName);
				newObjects.put(msi.objectName, msi);
			}

			rs = s.executeQuery("select viewname, viewcolumnname, tablename, tablecolumnname from maxviewcolumn");
			while (rs.next()) {
				// View columns need the objects to be read first. Rows for views with no matching
				// object, or whose object is not a view, are dropped.
				MboSetInfo msi = findByEntity(newObjects, rs.getString(1));
				if (msi != null && msi.entity instanceof ViewInfo)
					((ViewInfo) msi.entity).addColumn(rs.getString(2), rs.getString(3), rs.getString(4));
			}

			// Ordering by object and attribute number adds each object's attributes in their
			// defined order. Rows for unknown objects are skipped.
			rs = s.executeQuery("select objectname, attributename, columnname, entityname, maxtype, length, scale, required, persistent, " +
					"defaultvalue, classname, domainid, autokeyname, title, remarks, mlsupported, mlinuse, eauditenabled, esigenabled, " +
					"isldowner, restricted, primarykeycolseq from maxattribute order by objectname, attributeno");
			while (rs.next()) {
				MboSetInfo msi = newObjects.get(rs.getString(1).toUpperCase());
				if (msi == null)
					continue;
				MboValueInfo mvi = new MboValueInfo();
				mvi.objectName = msi.objectName;
				mvi.attributeName = rs.getString(2).toUpperCase();
				mvi.persistent = msi.persistent && yes(rs.getString(9));
				// A column is persistent only when both the object and the attribute are. A
				// non-persistent column has no column name, and a persistent one with no
				// COLUMNNAME uses the attribute name.
				mvi.columnName = !mvi.persistent ? null : rs.getString(3) != null ? rs.getString(3).toUpperCase() : mvi.attributeName;
				mvi.entityName = rs.getString(4) != null ? rs.getString(4).toUpperCase() : msi.entityName;
				mvi.setType(rs.getString(5));
				mvi.length = rs.getInt(6);
				mvi.scale = rs.getInt(7);
				mvi.required = yes(rs.getString(8));
				mvi.defaultValue = rs.getString(10);
				mvi.className = rs.getString(11);
				mvi.domainId = rs.getString(12);
				mvi.autoKeyName = rs.getString(13);
				mvi.title = rs.getString(14) != null ? rs.getString(14) : mvi.attributeName;
				mvi.remarks = rs.getString(15);
				mvi.mlSupported = yes(rs.getString(16));
				mvi.mlInUse = yes(rs.getString(17));
				mvi.eauditEnabled = yes(rs.getString(18));
				mvi.esigEnabled = yes(rs.getString(19));
				mvi.ldOwner = yes(rs.getString(20));
				mvi.restricted = yes(rs.getString(21));
				mvi.primaryKeyColSeq = rs.getInt(22);
				msi.addAttribute(mvi);
			}

			rs = s.executeQuery("select parent, name, child, whereclause from maxrelationship");
			while (rs.next()) {
				MboSetInfo msi = newObjects.get(rs.getString(1).toUpperCase());
				if (msi != null)
					msi.relationships.put(rs.getString(2).toUpperCase(), new String[] { rs.getString(3).toUpperCase(), rs.getString(4) });
			}

			rs = s.executeQuery("select domainid, domaintype, maxtype, length, scale from maxdomain");
			while (rs.next()) {
				DomainInfo di = new DomainInfo(rs.getString(1).toUpperCase(), rs.getString(2).toUpperCase());
				newDomains.put(di.domainId, di);
			}
			// Values and table definitions are attached only to domains already read from
			// MAXDOMAIN, so that table is read first. Rows with unknown ids are dropped.
			readValues(s, "select domainid, value from alndomain", newDomains);
			readValues(s, "select domainid, value from numericdomain", newDomains);
			rs = s.executeQuery("select domainid, objectname, validtnwhereclause, listwhereclause, errorresourcbundle, erroraccesskey from maxtabledomain");
			while (rs.next()) {
				DomainInfo di = newDomains.get(rs.getString(1).toUpperCase());
				if (di != null)
					di.table = new String[] { rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6) };
			}
			rs = s.executeQuery("select domainid, maxvalue, value, defaults, orgid, siteid from synonymdomain order by domainid, value");
			while (rs.next())
				newTranslator.add(rs.getString(1).toUpperCase(), rs.getString(2), rs.getString(3), yes(rs.getString(4)), rs.getString(5), rs.getString(6));
			s.close();
		} catch (SQLException e) {
			// SQL failures carry the database error code as the message argument.
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		} finally {
			try {
				// The connection is freed only when the key was obtained. A failure while freeing
				// it is ignored, so it does not replace the exception being thrown.
				if (key != null)
					dbm.freeConnection(key);
			} catch (RemoteException e) {
			}
		}
		// The four maps are replaced together, never merged, so entries removed from the tables
		// are gone after a reload.
		synchronized (this) {
			objects = newObjects;
			tables = newTables;
			domains = newDomains;
			translator = newTranslator;
		}
	}

	private static void readValues(Statement s, String sql, Hashtable<String, DomainInfo> domains) throws SQLException {
		ResultSet rs = s.executeQuery(sql);
		while (rs.next()) {
			DomainInfo di = domains.get(rs.getString(1).toUpperCase());
			if (di != null)
				di.values.add(rs.getString(2));
		}
	}

	private static MboSetInfo findByEntity(Hashtable<String, MboSetInfo> objects, String entity) {
		// A linear scan that ignores case; the first object whose entity matches wins.
		for (Enumeration<MboSetInfo> e = objects.elements(); e.hasMoreElements();) {
			MboSetInfo msi = e.nextElement();
			if (entity.equalsIgnoreCase(msi.entityName))
				return msi;
		}
		return null;
	}

	/**
	 * YORN values are stored as 1/0; "Y"/"N" are read as well.
	 */
	static boolean yes(String value) {
		// Null gives false. "1", and "y" or "true" in any case, give true; anything else, such as
		// "0" or "N", gives false.
		return value != null && (value.equals("1") || value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("TRUE"));
	}

	/**
	 * The alternate index name of the object's table, null when it has none.
	 */
	public String getAltIxName(String objectName) throws MXException, RemoteException {
		MboSetInfo msi = getMboSetInfo(objectName);
		return msi == null ? null : msi.altIxName;
	}

	/**
	 * The domain of that id, null when there is none.
	 */
	public DomainInfo getDomainInfo(String domainId) throws MXException, RemoteException {
		// The id is upper-cased before lookup, so any case finds the same domain; a null id gives
		// null.
		return domainId == null ? null : domains.get(domainId.toUpperCase());
	}

	/**
	 * The metadata of the named object (any case), null when there is no such object.
	 */
	public MboSetInfo getMboSetInfo(String objectName) throws RemoteException {
		return objectName == null ? null : objects.get(objectName.toUpperCase());
	}

	public Translate getTranslator() throws MXException, RemoteException {
		// A translator fetched before a reload keeps the old synonyms; after a reload a new one is
		// returned.
		return translator;
	}

	/**
	 * The unique id column of a table (MAXTABLE.UNIQUECOLUMNNAME), null when it has none.
	 */
	public String getUniqueIdColumn(String tableName) throws MXException {
		// Case is ignored. The first of the three stored values is the unique id column.
		String[] t = tables.get(tableName.toUpperCase());
		return t == null ? null : t[0];
	}
}
