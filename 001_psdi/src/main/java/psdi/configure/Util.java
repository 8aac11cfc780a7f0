package psdi.configure;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Database work of the configuration tools: reading the metadata (the *CFG tables hold the
 * pending configuration, the others the active one), checking the native catalog, and building
 * the statements that ConfigDB, RestoreFromBackup and DropBackup run through doSql.
 *
 * The tools speak one SQL dialect per database (dbIn). The database of this server is H2 in
 * Oracle mode, which takes the Oracle dialect (dbIn = ORACLE). Where H2 has no counterpart of an
 * Oracle object (tablespaces, Oracle Text, trigger switching, optimizer statistics) the
 * statement lists below are empty, and the catalog checks answer from what H2 has. The native
 * catalog is read from INFORMATION_SCHEMA of the schema owner.
 *
 * Object metadata is a TreeMap of HashMaps (OBJECTNAME, ENTITYNAME, TABLENAME, PERSISTENT,
 * ISVIEW, IMPORTED, CHANGED, ADDROWSTAMP, ..., $ATTRIBUTES -> $MAXATTRIBUTES -> attributes),
 * index metadata a TreeMap of HashMaps (IXNAME, TBNAME, UNIQUERULE, IXCHANGED, ..., $MAXSYSKEYS
 * -> key columns by column sequence). Yes/no values are the strings getYes() and getNo().
 */
public class Util implements UpgConstants
{
	public static final int MAX_NAME_LENGTH = 30;

	public int dbIn = 0;
	public int dbOut = 0;
	public boolean post602 = true;		// YORN stored as 1/0 (V5 databases store 'Y'/'N')

	protected Connection con = null;
	protected PrintStream out = null;
	protected String schema = null;
	private HashMap searchTypes = new HashMap();
	private HashSet textSearchNoticed = new HashSet();

	public Util(Connection con, PrintStream out, String schemaOwner) throws SQLException
	{
		this.con = con;
		this.out = out;
		String product = con.getMetaData().getDatabaseProductName();
		if (!product.equalsIgnoreCase("H2"))
			throw new SQLException("The configuration tools work on H2 in Oracle mode; " + product + " is not supported.");
		dbIn = ORACLE;		// H2 runs with MODE=Oracle
		dbOut = ORACLE;
		schema = (schemaOwner != null && schemaOwner.length() > 0) ? schemaOwner.toUpperCase() : con.getSchema();
		post602 = getMaxUpgVersion().indexOf("V5") < 0;
	}

	/**
	 * A Util for the upgrade, which makes a new one whenever the metadata may have changed; the
	 * metadata is read afresh on every call anyway, so the flag asks for nothing more.
	 */
	public Util(Connection con, PrintStream out, String schemaOwner, boolean upgrade) throws SQLException
	{
		this(con, out, schemaOwner);
	}

	// ------------------------------------------------------------------ queries

	public Statement createStatement() throws SQLException
	{
		return con.createStatement();
	}

	public boolean rowFound(String sql) throws SQLException
	{
		Statement s = con.createStatement();
		try
		{
			return s.executeQuery(sql).next();
		}
		finally
		{
			s.close();
		}
	}

	/**
	 * First column of the first row, or null.
	 */
	public String selectString(String sql) throws SQLException
	{
		Statement s = con.createStatement();
		try
		{
			ResultSet rs = s.executeQuery(sql);
			return rs.next() ? rs.getString(1) : null;
		}
		finally
		{
			s.close();
		}
	}

	private ResultSet query(PreparedStatement ps, String[] params) throws SQLException
	{
		for (int xx = 0; xx < params.length; xx++)
			ps.setString(xx + 1, params[xx]);
		return ps.executeQuery();
	}

	/** Whether the query with these parameters finds a row. */
	private boolean found(String sql, String... params) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			return query(ps, params).next();
		}
		finally
		{
			ps.close();
		}
	}

	/** The first column of every row of the query with these parameters. */
	private ArrayList values(String sql, String... params) throws SQLException
	{
		ArrayList list = new ArrayList();
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			ResultSet rs = query(ps, params);
			while (rs.next())
				list.add(rs.getString(1));
		}
		finally
		{
			ps.close();
		}
		return list;
	}

	private String value(String sql, String... params) throws SQLException
	{
		ArrayList list = values(sql, params);
		return list.isEmpty() ? null : (String)list.get(0);
	}

	/**
	 * The value of a system variable (maxvars); an absent variable gives "", or null when
	 * nullIfMissing.
	 */
	public String getMaxvar(String varname, boolean nullIfMissing) throws SQLException
	{
		String val = value("select varvalue from maxvars where varname = ? order by orgid nulls first, siteid nulls first", varname);
		return (val == null && !nullIfMissing) ? "" : val;
	}

	/** The version of the database (maxvar MAXUPG); a database error is thrown unchecked. */
	public String getMaxUpgVersion()
	{
		try
		{
			return getMaxvar("MAXUPG", false);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String getYes()
	{
		return "1";
	}

	public String getNo()
	{
		return "0";
	}

	/** Major version of the database (H2 gives its own). */
	public int getOracleVersion() throws SQLException
	{
		return con.getMetaData().getDatabaseMajorVersion();
	}

	/**
	 * Whether a server (servername, or any when null) is running: its system row in maxsession
	 * was stamped by its heartbeat (every minute) within the last two minutes.
	 */
	public boolean mxServerIsUp(String servername) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("select 1 from maxsession where issystem = 1 and servertimestamp > ?" +
			(servername != null ? " and servername = ?" : ""));
		try
		{
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 120000));
			if (servername != null)
				ps.setString(2, servername);
			return ps.executeQuery().next();
		}
		finally
		{
			ps.close();
		}
	}

	public String singleToDoubleQuotes(String value)
	{
		return (value == null) ? null : value.replace("'", "''");
	}

	/** Whether values of the type are written in quotes. */
	public boolean useQuotes(String maxtype)
	{
		return !(isNumeric(maxtype) || maxtype.equals("YORN"));
	}

	private boolean isNumeric(String maxtype)
	{
		return Arrays.asList("INTEGER", "SMALLINT", "BIGINT", "FLOAT", "DECIMAL", "AMOUNT", "DURATION").contains(maxtype);
	}

	private boolean isText(String maxtype)
	{
		return Arrays.asList("ALN", "UPPER", "LOWER", "GL", "LONGALN").contains(maxtype);
	}

	private boolean isYes(Object value)
	{
		return getYes().equals(value);
	}

	// ------------------------------------------------------------------ native catalog

	public boolean nativeTableExists(String table) throws SQLException
	{
		return found("select 1 from information_schema.tables where table_schema = ? and table_name = ? and table_type = 'BASE TABLE'",
			schema, table.toUpperCase());
	}

	public boolean nativeColumnExists(String table, String column) throws SQLException
	{
		return found("select 1 from information_schema.columns where table_schema = ? and table_name = ? and column_name = ?",
			schema, table.toUpperCase(), column.toUpperCase());
	}

	public boolean nativeViewExists(String view) throws SQLException
	{
		return found("select 1 from information_schema.views where table_schema = ? and table_name = ?", schema, view.toUpperCase());
	}

	public boolean nativeTriggerExists(String trigger) throws SQLException
	{
		return found("select 1 from information_schema.triggers where trigger_schema = ? and trigger_name = ?", schema, trigger.toUpperCase());
	}

	public boolean nativeSequenceExists(String sequence) throws SQLException
	{
		return found("select 1 from information_schema.sequences where sequence_schema = ? and sequence_name = ?", schema, sequence.toUpperCase());
	}

	/**
	 * Whether the storage partition exists. H2 has no tablespaces: only "no partition" exists.
	 */
	public boolean nativeSpaceExists(String space)
	{
		return space == null || space.trim().length() == 0;
	}

	/** Whether the index exists natively (on the table, when one is given). */
	public boolean nativeIndexExists(String ixname, String table) throws SQLException
	{
		if (table == null)
			return found("select 1 from information_schema.indexes where index_schema = ? and index_name = ?", schema, ixname.toUpperCase());
		return found("select 1 from information_schema.indexes where index_schema = ? and index_name = ? and table_name = ?",
			schema, ixname.toUpperCase(), table.toUpperCase());
	}

	/** Names of the native indexes of the table that hold the column. */
	public ArrayList nativeIndexExistsForColumn(String table, String column) throws SQLException
	{
		return values("select distinct index_name from information_schema.index_columns where index_schema = ? and table_name = ? and column_name = ?",
			schema, table.toUpperCase(), column.toUpperCase());
	}

	/**
	 * Name of a native index of the table on exactly these columns in this order, or null.
	 */
	public String nativeIndexExistsForColumns(String table, Object[] columns) throws SQLException
	{
		TreeMap indexes = new TreeMap();
		PreparedStatement ps = con.prepareStatement("select index_name, column_name from information_schema.index_columns " +
			"where index_schema = ? and table_name = ? order by index_name, ordinal_position");
		try
		{
			ResultSet rs = query(ps, new String[] {schema, table.toUpperCase()});
			while (rs.next())
			{
				if (!indexes.containsKey(rs.getString(1)))
					indexes.put(rs.getString(1), new ArrayList());
				((ArrayList)indexes.get(rs.getString(1))).add(rs.getString(2));
			}
		}
		finally
		{
			ps.close();
		}

		ArrayList wanted = new ArrayList();
		for (int xx = 0; xx < columns.length; xx++)
			wanted.add(((String)columns[xx]).toUpperCase());
		for (Iterator i = indexes.keySet().iterator(); i.hasNext();)
		{
			String ixname = (String)i.next();
			if (indexes.get(ixname).equals(wanted))
				return ixname;
		}
		return null;
	}

	/**
	 * Named default constraints of the column. Column defaults of the Oracle dialect are not
	 * constraints, so there are none to drop.
	 */
	public ArrayList nativeDefaultConstraintExists(String table, String column)
	{
		return new ArrayList();
	}

	public boolean tableIsEmpty(String table) throws SQLException
	{
		return !rowFound("select 1 from " + table);
	}

	/**
	 * Whether an index to be built (maxsysindexes, changed other than N or D; of the table when
	 * given) has a name longer than the database allows.
	 */
	public boolean longIndexNamesExist(String table) throws SQLException
	{
		if (table == null)
			return found("select 1 from maxsysindexes where changed not in ('N','D') and length(name) > " + MAX_NAME_LENGTH);
		return found("select 1 from maxsysindexes where changed not in ('N','D') and length(name) > " + MAX_NAME_LENGTH +
			" and tbname = ?", table.toUpperCase());
	}

	/**
	 * Whether an index to be built (of the table, or the named index, when given) has a name that
	 * a native index of another table already holds.
	 */
	public boolean dupIndexNamesExist(String table, String ixname) throws SQLException
	{
		String sql = "select 1 from maxsysindexes m, information_schema.indexes i where m.changed not in ('N','D') " +
			"and i.index_schema = ? and i.index_name = m.name and i.table_name != m.tbname";
		if (table != null && ixname != null)
			return found(sql + " and m.tbname = ? and m.name = ?", schema, table.toUpperCase(), ixname.toUpperCase());
		if (table != null)
			return found(sql + " and m.tbname = ?", schema, table.toUpperCase());
		if (ixname != null)
			return found(sql + " and m.name = ?", schema, ixname.toUpperCase());
		return found(sql, schema);
	}

	/**
	 * Names of the triggers of the table in the given states (enabled, disabled). With
	 * switchable, only those that getEnableDisableTriggersAll switches off and that must be
	 * switched on again: H2 cannot switch a trigger off, so its triggers stay active through
	 * the change and there are none. Every H2 trigger is enabled.
	 */
	public ArrayList getTriggerNames(String table, boolean enabled, boolean disabled, boolean switchable) throws SQLException
	{
		if (switchable || !enabled)
			return new ArrayList();
		return values("select distinct trigger_name from information_schema.triggers where event_object_schema = ? and event_object_table = ?",
			schema, table.toUpperCase());
	}

	/**
	 * Oracle Text index on the table (on the column, when given). H2 has no Oracle Text, so
	 * none exists.
	 */
	public boolean isRichTextSupported(String table, String column)
	{
		return false;
	}

	/**
	 * The space needed to rebuild the changed tables (changed M): their rows are copied back
	 * from the backup tables, so each needs its present size again, on the disk of the database
	 * file. Returns {place, bytes needed} when that disk lacks it, else null. An in-memory
	 * database has no disk to run short of.
	 */
	public String[] spaceCheckForDBConfig() throws Exception
	{
		String path = selectString("select database_path() from dual");
		if (path == null)
			return null;

		long needed = 0;
		ArrayList tables = values("select entityname from maxobjectcfg where changed = 'M' and persistent = 1 and isview = 0");
		for (int xx = 0; xx < tables.size(); xx++)
		{
			String table = (String)tables.get(xx);
			if (nativeTableExists(table))
				needed += Long.parseLong(value("select disk_space_used(?) from dual", table.toUpperCase()));
		}

		File dir = new File(path).getAbsoluteFile().getParentFile();
		if (needed > dir.getUsableSpace())
			return new String[] {dir.getPath(), String.valueOf(needed)};
		return null;
	}

	// ------------------------------------------------------------------ metadata

	/**
	 * Object metadata, keyed by object name (by table name with byEntity).
	 *
	 * @param objectname one object (one table with byEntity), or null for all
	 * @param cfg the pending configuration (maxobjectcfg ...) instead of the active metadata
	 * @param skipRemoved leave out objects and attributes that are to be removed
	 * @param byAttributeNo key the attributes by their number (zero padded) instead of their name
	 * @param withAttributes add the attributes under $ATTRIBUTES
	 * @param byEntity key the objects by their table (or view) name
	 * @param tablesOnly only persistent objects that are tables
	 * @param viewsOnly only views
	 */
	public TreeMap getObjectMeta(String objectname, boolean cfg, boolean skipRemoved, boolean byAttributeNo,
		boolean withAttributes, boolean byEntity, boolean tablesOnly, boolean viewsOnly) throws Exception
	{
		String c = cfg ? "cfg" : "";
		String sql = "select o.objectname, o.entityname, o.classname, coalesce(o.persistent, 0), coalesce(o.isview, 0), " +
			"coalesce(o.imported, 0), " + (cfg ? "o.changed" : "'N'") + ", coalesce(t.addrowstamp, 0), t.storagepartition, " +
			"t.uniquecolumnname, t.trigroot, coalesce(t.textsearchenabled, 0), coalesce(t.isaudittable, 0), t.eaudittbname, " +
			"v.autoselect, v.viewselect, v.viewfrom, v.viewwhere " +
			"from maxobject" + c + " o left join maxtable" + c + " t on t.tablename = o.entityname " +
			"left join maxview" + c + " v on v.viewname = o.entityname where 1 = 1";
		if (objectname != null)
			sql += byEntity ? " and o.entityname = ?" : " and o.objectname = ?";
		if (cfg && skipRemoved)
			sql += " and o.changed != 'R'";
		if (tablesOnly)
			sql += " and o.persistent = 1 and o.isview = 0";
		if (viewsOnly)
			sql += " and o.isview = 1";
		sql += " order by o.objectname";

		String[] keys = {"OBJECTNAME", "ENTITYNAME", "CLASSNAME", "PERSISTENT", "ISVIEW", "IMPORTED", "CHANGED", "ADDROWSTAMP",
			"STORAGEPARTITION", "UNIQUECOLUMNNAME", "TRIGROOT", "TEXTSEARCHENABLED", "ISAUDITTABLE", "EAUDITTBNAME",
			"AUTOSELECT", "VIEWSELECT", "VIEWFROM", "VIEWWHERE"};
		TreeMap objects = new TreeMap();
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			ResultSet rs = query(ps, objectname == null ? new String[0] : new String[] {objectname.toUpperCase()});
			while (rs.next())
			{
				HashMap info = new HashMap();
				for (int xx = 0; xx < keys.length; xx++)
					info.put(keys[xx], rs.getString(xx + 1));
				info.put("TABLENAME", info.get("ENTITYNAME"));
				info.put("$STORAGECLAUSE", "");		// H2 has no storage clauses
				String key = (String)info.get(byEntity ? "ENTITYNAME" : "OBJECTNAME");
				if (key != null)
					objects.put(key, info);
			}
		}
		finally
		{
			ps.close();
		}

		if (withAttributes)
		{
			for (Iterator i = objects.values().iterator(); i.hasNext();)
			{
				HashMap info = (HashMap)i.next();
				info.put("$ATTRIBUTES", getAttributeMeta((String)info.get("OBJECTNAME"), cfg, skipRemoved, false, byAttributeNo,
					isYes(info.get("ISVIEW")), null));
			}
		}
		return objects;
	}

	/**
	 * Attribute metadata of one object: a TreeMap whose $MAXATTRIBUTES entry holds the
	 * attributes (HashMaps ATTRIBUTENAME, COLUMNNAME, ENTITYNAME, CHANGED, PERSISTENT, REQUIRED,
	 * MAXTYPE, LENGTH, SCALE, PRIMARYKEYCOLSEQ, SEQUENCENAME, SEARCHTYPE, HANDLECOLUMNNAME,
	 * CLASSNAME, DEFAULTVALUE, ATTRIBUTENO; for views TABLENAME, TABLECOLUMNNAME).
	 *
	 * @param byAttributeNo key by the attribute number zero padded, so the keys sort in number
	 *        order; an attribute without a free number gets the next one after the highest
	 * @param withViewColumns add the table column that each view column shows
	 * @param entityName only the attributes stored in this table, when given
	 */
	public TreeMap getAttributeMeta(String objectname, boolean cfg, boolean skipRemoved, boolean persistentOnly,
		boolean byAttributeNo, boolean withViewColumns, String entityName) throws Exception
	{
		String c = cfg ? "cfg" : "";
		String sql = "select a.attributename, a.columnname, a.entityname, " + (cfg ? "a.changed" : "'N'") + ", " +
			"coalesce(a.persistent, 0), coalesce(a.required, 0), a.maxtype, coalesce(a.length, 0), coalesce(a.scale, 0), " +
			"a.primarykeycolseq, s.sequencename, a.searchtype, a.handlecolumnname, a.classname, a.defaultvalue, a.attributeno, " +
			(withViewColumns ? "v.tablename, v.tablecolumnname " : "null, null ") +
			"from maxattribute" + c + " a left join maxsequence s on s.tbname = a.entityname and s.name = a.columnname ";
		if (withViewColumns)
			sql += "left join maxviewcolumn" + c + " v on v.viewname = a.entityname and v.viewcolumnname = a.columnname" +
				(cfg && skipRemoved ? " and v.changed != 'R' " : " ");
		sql += "where a.objectname = ?";
		if (cfg && skipRemoved)
			sql += " and a.changed != 'R'";
		if (persistentOnly)
			sql += " and a.persistent = 1";
		if (entityName != null)
			sql += " and a.entityname = ?";
		sql += " order by a.attributeno, a.attributename";

		String[] keys = {"ATTRIBUTENAME", "COLUMNNAME", "ENTITYNAME", "CHANGED", "PERSISTENT", "REQUIRED", "MAXTYPE", "LENGTH",
			"SCALE", "PRIMARYKEYCOLSEQ", "SEQUENCENAME", "SEARCHTYPE", "HANDLECOLUMNNAME", "CLASSNAME", "DEFAULTVALUE",
			"ATTRIBUTENO", "TABLENAME", "TABLECOLUMNNAME"};
		TreeMap attrs = new TreeMap();
		ArrayList unnumbered = new ArrayList();
		int highest = 0;
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			ResultSet rs = query(ps, entityName == null ? new String[] {objectname.toUpperCase()}
				: new String[] {objectname.toUpperCase(), entityName.toUpperCase()});
			while (rs.next())
			{
				HashMap info = new HashMap();
				for (int xx = 0; xx < keys.length; xx++)
					info.put(keys[xx], rs.getString(xx + 1));
				if (!byAttributeNo)
					attrs.put(info.get("ATTRIBUTENAME"), info);
				else
				{
					int no = rs.getInt(16);
					String key = String.format("%06d", no);
					if (no <= 0 || attrs.containsKey(key))
						unnumbered.add(info);
					else
						attrs.put(key, info);
					highest = Math.max(highest, no);
				}
			}
		}
		finally
		{
			ps.close();
		}
		for (int xx = 0; xx < unnumbered.size(); xx++)
			attrs.put(String.format("%06d", ++highest), unnumbered.get(xx));

		TreeMap result = new TreeMap();
		result.put("$MAXATTRIBUTES", attrs);
		return result;
	}

	/**
	 * Index metadata (maxsysindexes, maxsyskeys) of the table, or of all tables when null; with
	 * changedOnly only the indexes to be built or dropped.
	 */
	public TreeMap getIndexMeta(String table, boolean changedOnly) throws SQLException
	{
		String sql = "select i.name, i.tbname, i.uniquerule, i.changed, i.clusterrule, i.storagepartition, i.required, i.textsearch, " +
			"k.colname, k.colseq, k.ordering from maxsysindexes i left join maxsyskeys k on k.ixname = i.name where 1 = 1";
		if (table != null)
			sql += " and i.tbname = ?";
		if (changedOnly)
			sql += " and i.changed != 'N'";
		sql += " order by i.name, k.colseq";

		String[] keys = {"IXNAME", "TBNAME", "UNIQUERULE", "IXCHANGED", "CLUSTERRULE", "STORAGEPARTITION", "REQUIRED", "TEXTSEARCH"};
		TreeMap indexes = new TreeMap();
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			ResultSet rs = query(ps, table == null ? new String[0] : new String[] {table.toUpperCase()});
			while (rs.next())
			{
				HashMap info = (HashMap)indexes.get(rs.getString(1));
				if (info == null)
				{
					info = new HashMap();
					for (int xx = 0; xx < keys.length; xx++)
						info.put(keys[xx], rs.getString(xx + 1));
					info.put("$STORAGECLAUSE", "");
					info.put("$MAXSYSKEYS", new TreeMap());
					indexes.put(rs.getString(1), info);
				}
				if (rs.getString(9) != null)
				{
					HashMap key = new HashMap();
					key.put("COLNAME", rs.getString(9));
					key.put("COLSEQ", rs.getString(10));
					key.put("ORDERING", rs.getString(11));
					((TreeMap)info.get("$MAXSYSKEYS")).put(String.format("%04d", rs.getInt(10)), key);
				}
			}
		}
		finally
		{
			ps.close();
		}
		return indexes;
	}

	/** The attribute that the column belongs to, or null. */
	public HashMap getColumnInfo(TreeMap attrs, String column)
	{
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			HashMap info = (HashMap)i.next();
			if (column.equalsIgnoreCase((String)info.get("COLUMNNAME")))
				return info;
		}
		return null;
	}

	/**
	 * The key attribute of a new object: its only attribute with a primary key column sequence,
	 * else null.
	 */
	public String getKeyAttribute(String objectname, String table) throws SQLException
	{
		ArrayList keys = values("select attributename from maxattributecfg where objectname = ? and entityname = ? " +
			"and primarykeycolseq is not null and changed != 'R'", objectname.toUpperCase(), table.toUpperCase());
		return keys.size() == 1 ? (String)keys.get(0) : null;
	}

	/**
	 * The persistent columns of the attributes as a list "a, b, c" (attribute names instead with
	 * attributeNames; removed ones too with includeRemoved).
	 */
	public String getColumnNames(TreeMap attrs, boolean attributeNames, boolean includeRemoved)
	{
		return getColumnNames(attrs, attributeNames, includeRemoved, null, false);
	}

	/**
	 * As above, and only the columns that are in the list "a, b" (that are not, with notIn).
	 */
	public String getColumnNames(TreeMap attrs, boolean attributeNames, boolean includeRemoved, String list, boolean notIn)
	{
		HashSet listed = new HashSet();
		if (list != null)
			listed.addAll(Arrays.asList(list.toLowerCase().split("\\s*,\\s*")));

		String names = "";
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			HashMap info = (HashMap)i.next();
			if (!isYes(info.get("PERSISTENT")) || (!includeRemoved && "R".equals(info.get("CHANGED"))))
				continue;
			String name = ((String)info.get(attributeNames ? "ATTRIBUTENAME" : "COLUMNNAME")).toLowerCase();
			if (list != null && listed.contains(name) == notIn)
				continue;
			names += (names.equals("") ? "" : ", ") + name;
		}
		return names;
	}

	/** Whether the column holds the text search handle of another column. */
	public boolean isHandleColumn(String column, TreeMap attrs)
	{
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			if (column.equalsIgnoreCase((String)((HashMap)i.next()).get("HANDLECOLUMNNAME")))
				return true;
		}
		return false;
	}

	public boolean isTable(HashMap objInfo)
	{
		return isYes(objInfo.get("PERSISTENT")) && !isYes(objInfo.get("ISVIEW"));
	}

	/** The internal value (EXACT, WILDCARD, TEXT, NONE) of a search type, or null if unknown. */
	public String getInternalSearchType(String searchType) throws SQLException
	{
		if (searchType == null)
			return null;
		if (!searchTypes.containsKey(searchType))
			searchTypes.put(searchType, value("select maxvalue from synonymdomain where domainid = 'SEARCHTYPE' and value = ?", searchType));
		return (String)searchTypes.get(searchType);
	}

	/** The language column of the table (LANGCODE), or null. */
	public String getLangColumnName(String table) throws SQLException
	{
		return nativeColumnExists(table, "LANGCODE") ? "LANGCODE" : null;
	}

	/** Storage partition of the unique index on the table's unique column, or null. */
	public String getUniqueIndexSpace(String table, String partition) throws SQLException
	{
		return value("select i.storagepartition from maxsysindexes i, maxsyskeys k, maxtablecfg t where i.tbname = ? " +
			"and i.uniquerule = 'U' and k.ixname = i.name and t.tablename = i.tbname and k.colname = t.uniquecolumnname",
			table.toUpperCase());
	}

	/**
	 * The native type name of a metadata type (without length), in the Oracle dialect.
	 */
	public String getNativeType(String maxtype, String length, int db)
	{
		if (isText(maxtype))
			return (maxtype.equals("LONGALN") && Integer.parseInt(length) > 4000) ? "clob" : "varchar2";
		if (maxtype.equals("INTEGER") || maxtype.equals("YORN"))
			return "integer";
		if (maxtype.equals("SMALLINT"))
			return "smallint";
		if (maxtype.equals("FLOAT"))
			return "float";
		if (isNumeric(maxtype))
			return "number";		// BIGINT, DECIMAL, AMOUNT, DURATION
		if (maxtype.startsWith("DATE") || maxtype.equals("TIME"))
			return "date";
		if (maxtype.startsWith("CRYPTO"))
			return "raw";
		return maxtype.toLowerCase();		// CLOB, BLOB
	}

	/** Characters per varchar length unit (DB2 unicode); one in the Oracle dialect. */
	public int getVarcharMultiple()
	{
		return 1;
	}

	public int getMaxVarcharLength()
	{
		return 4000;
	}

	/** Name of the table that keeps the rows of a table while it is rebuilt. */
	public String getBackupTableName(String table)
	{
		return "XX" + table.toUpperCase().substring(0, Math.min(table.length(), MAX_NAME_LENGTH - 2));
	}

	/** SQL listing the tables (the one table, when given) whose rows wait in backup tables. */
	public String getUnrestoredTables(String table)
	{
		return "select tablename from maxtable where restoredata = " + (post602 ? getYes() : "'Y'") +
			(table != null ? " and tablename = '" + singleToDoubleQuotes(table.toUpperCase()) + "'" : "");
	}

	/** SQL listing the tables (the one table, when given) whose restored backup tables still exist. */
	public String getOldBackupTables(String table)
	{
		return "select tablename from maxtable where coalesce(restoredata, " + getNo() + ") != " + (post602 ? getYes() : "'Y'") +
			" and exists (select 1 from information_schema.tables where table_schema = '" + schema +
			"' and table_name = 'XX' || substr(tablename, 1, " + (MAX_NAME_LENGTH - 2) + "))" +
			(table != null ? " and tablename = '" + singleToDoubleQuotes(table.toUpperCase()) + "'" : "");
	}

	/** SQL setting the system variable CONFIGURING that marks a configuration in progress. */
	public String setConfigInProcess(boolean configuring)
	{
		return "update maxvars set varvalue = '" + (configuring ? getYes() : getNo()) + "' where varname = 'CONFIGURING'";
	}

	/** The primary key columns (maxattributecfg.primarykeycolseq) of the object's table, in order. */
	private ArrayList getPrimaryKeyColumns(String objectname, String table) throws SQLException
	{
		if (objectname == null)
			return values("select distinct columnname, primarykeycolseq from maxattributecfg where entityname = ? " +
				"and primarykeycolseq is not null and changed != 'R' and persistent = 1 order by primarykeycolseq", table.toUpperCase());
		return values("select columnname from maxattributecfg where objectname = ? and entityname = ? and primarykeycolseq is not null " +
			"and changed != 'R' and persistent = 1 order by primarykeycolseq", objectname.toUpperCase(), table.toUpperCase());
	}

	private ArrayList getKeyColumnNames(HashMap ixInfo)
	{
		ArrayList cols = new ArrayList();
		for (Iterator i = ((TreeMap)ixInfo.get("$MAXSYSKEYS")).values().iterator(); i.hasNext();)
			cols.add(((String)((HashMap)i.next()).get("COLNAME")).toUpperCase());
		return cols;
	}

	/**
	 * Whether the index metadata of the table has an index (a unique one, with uniqueOnly) on the
	 * primary key columns of the object.
	 */
	public boolean indexMetaExistsForPrikeycolseq(String objectname, String table, boolean uniqueOnly) throws SQLException
	{
		HashSet keyCols = new HashSet(getPrimaryKeyColumns(objectname, table));
		if (keyCols.isEmpty())
			return false;

		TreeMap indexes = getIndexMeta(table, false);
		for (Iterator i = indexes.values().iterator(); i.hasNext();)
		{
			HashMap ixInfo = (HashMap)i.next();
			if ("D".equals(ixInfo.get("IXCHANGED")) || (uniqueOnly && !"U".equals(ixInfo.get("UNIQUERULE"))))
				continue;
			if (new HashSet(getKeyColumnNames(ixInfo)).equals(keyCols))
				return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ statements: tables and views

	/**
	 * create table for an object, from its metadata (objInfo as getObjectMeta gives it).
	 */
	public String buildCreateTableStatement(HashMap objInfo, boolean withDefault, boolean noNullClause, String partition,
		boolean useStorageClause)
	{
		TreeMap attrs = (TreeMap)((TreeMap)objInfo.get("$ATTRIBUTES")).get("$MAXATTRIBUTES");
		return buildCreateTableStatement((String)objInfo.get("ENTITYNAME"), attrs, withDefault, noNullClause, partition,
			isYes(objInfo.get("ADDROWSTAMP")), useStorageClause ? (String)objInfo.get("$STORAGECLAUSE") : null);
	}

	/**
	 * create table with the persistent attributes of the table that are not removed, in the
	 * order of the map, and the rowstamp column. H2 has no tablespaces or storage clauses, so
	 * partition and storageClause add nothing (pre-checks refuse a named partition).
	 */
	public String buildCreateTableStatement(String table, TreeMap attrs, boolean withDefault, boolean noNullClause,
		String partition, boolean addRowstamp, String storageClause)
	{
		String cols = "";
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			HashMap info = (HashMap)i.next();
			if (isYes(info.get("PERSISTENT")) && !"R".equals(info.get("CHANGED")) && table.equalsIgnoreCase((String)info.get("ENTITYNAME")))
				cols += (cols.equals("") ? "" : ", ") + buildColumnLine(info, withDefault, noNullClause);
		}
		// H2 checks not null before a before-insert trigger runs, so the rowstamp column gets a
		// default that the rowstamp trigger then replaces.
		if (addRowstamp)
			cols += ", rowstamp number(22) default 0 not null";
		return "create table " + table.toLowerCase() + " (" + cols + ")";
	}

	/**
	 * The column definition: name, native type with its length, with withDefault the default
	 * value, and null or not null as the attribute is required (left out with noNullClause).
	 */
	public String buildColumnLine(HashMap attrInfo, boolean withDefault, boolean noNullClause)
	{
		String line = buildColumnLine(attrInfo, withDefault, false, false);
		if (!noNullClause)
			line += isYes(attrInfo.get("REQUIRED")) ? " not null" : " null";
		return line;
	}

	/**
	 * The definition of a column to be added: name, native type with its length, the default
	 * with withDefault, and not null only with notNull (the callers fill the rows first). A
	 * primary key column is written the same way: its key is the unique index that the caller
	 * creates.
	 */
	public String buildColumnLine(HashMap attrInfo, boolean withDefault, boolean notNull, boolean primaryKey)
	{
		String maxtype = (String)attrInfo.get("MAXTYPE");
		String length = (String)attrInfo.get("LENGTH");
		String type = getNativeType(maxtype, length, dbIn);
		if (type.equals("varchar2") || type.equals("raw"))
			type += "(" + Math.max(1, Integer.parseInt(length)) + ")";
		else if (maxtype.equals("BIGINT"))
			type += "(19)";
		else if (type.equals("number"))
			type += "(" + length + "," + attrInfo.get("SCALE") + ")";

		String line = ((String)attrInfo.get("COLUMNNAME")).toLowerCase() + " " + type;
		if (withDefault)
			line += " default " + getDefaultValue(attrInfo);
		if (notNull)
			line += " not null";
		return line;
	}

	/**
	 * The value that fills a column when rows need one: the attribute's default (&SYSDATE& the
	 * date, &USERNAME& the user of the connection), else zero, the date or a blank.
	 */
	private String getDefaultValue(HashMap attrInfo)
	{
		String maxtype = (String)attrInfo.get("MAXTYPE");
		String dflt = (String)attrInfo.get("DEFAULTVALUE");
		if ("&SYSDATE&".equals(dflt))
			return "sysdate";
		if ("&USERNAME&".equals(dflt))
			return "user";
		if (dflt != null && !dflt.startsWith("&") && dflt.length() > 0)
			return useQuotes(maxtype) ? "'" + singleToDoubleQuotes(dflt) + "'" : dflt;
		if (isNumeric(maxtype) || maxtype.equals("YORN"))
			return "0";
		if (maxtype.startsWith("DATE") || maxtype.equals("TIME"))
			return "sysdate";
		return "' '";
	}

	/**
	 * update filling the empty rows of a required column (null when the column is not required,
	 * or already was).
	 */
	public String buildDefaultDataStatement(String table, HashMap attrInfo, HashMap oldInfo)
	{
		if (!isYes(attrInfo.get("REQUIRED")) || isYes(oldInfo.get("REQUIRED")))
			return null;
		String column = ((String)attrInfo.get("COLUMNNAME")).toLowerCase();
		return "update " + table.toLowerCase() + " set " + column + " = " + getDefaultValue(attrInfo) + " where " + column + " is null";
	}

	/**
	 * Statements making the backup table of a rebuilt table fit the new metadata: columns it
	 * lacks (not in oldColList) are added, and required columns filled.
	 */
	public ArrayList buildDefaultDataStatement(String backupTable, TreeMap attrs, String oldColList, TreeMap currentAttrs)
	{
		ArrayList list = new ArrayList();
		HashSet oldCols = new HashSet(Arrays.asList(oldColList.toLowerCase().split("\\s*,\\s*")));
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			HashMap info = (HashMap)i.next();
			if (!isYes(info.get("PERSISTENT")) || "R".equals(info.get("CHANGED")))
				continue;
			String column = ((String)info.get("COLUMNNAME")).toLowerCase();
			HashMap oldInfo = getColumnInfo(currentAttrs, column);
			if (!oldCols.contains(column))
			{
				list.add("alter table " + backupTable.toLowerCase() + " add " + buildColumnLine(info, false, false, false));
				oldInfo = new HashMap();
			}
			String fill = buildDefaultDataStatement(backupTable, info, oldInfo == null ? new HashMap() : oldInfo);
			if (fill != null)
				list.add(fill);
		}
		return list;
	}

	/**
	 * Statements cutting the values of text columns whose length shrinks to the new length.
	 */
	public ArrayList buildShortenStringStatement(String table, TreeMap attrs, TreeMap currentAttrs)
	{
		ArrayList list = new ArrayList();
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			HashMap info = (HashMap)i.next();
			HashMap oldInfo = getColumnInfo(currentAttrs, (String)info.get("COLUMNNAME"));
			if (oldInfo == null || !isYes(info.get("PERSISTENT")) || !isText((String)info.get("MAXTYPE")))
				continue;
			int length = Integer.parseInt((String)info.get("LENGTH"));
			if (length < Integer.parseInt((String)oldInfo.get("LENGTH")))
			{
				String column = ((String)info.get("COLUMNNAME")).toLowerCase();
				list.add("update " + table.toLowerCase() + " set " + column + " = substr(" + column + ", 1, " + length + ") where length(" +
					column + ") > " + length);
			}
		}
		return list;
	}

	/**
	 * Statements changing the case of the values of columns that become UPPER or LOWER.
	 */
	public ArrayList buildChangeCaseStatement(String table, TreeMap currentAttrs, TreeMap attrs)
	{
		ArrayList list = new ArrayList();
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			HashMap info = (HashMap)i.next();
			HashMap oldInfo = getColumnInfo(currentAttrs, (String)info.get("COLUMNNAME"));
			if (oldInfo != null && isYes(info.get("PERSISTENT")))
			{
				String sql = buildChangeCaseStatement(table, (String)info.get("COLUMNNAME"), (String)oldInfo.get("MAXTYPE"),
					(String)info.get("MAXTYPE"));
				if (sql != null)
					list.add(sql);
			}
		}
		return list;
	}

	/** update changing the case of the column when its type becomes UPPER or LOWER, else null. */
	public String buildChangeCaseStatement(String table, String column, String oldMaxtype, String newMaxtype)
	{
		if (newMaxtype.equals(oldMaxtype) || !(newMaxtype.equals("UPPER") || newMaxtype.equals("LOWER")))
			return null;
		column = column.toLowerCase();
		return "update " + table.toLowerCase() + " set " + column + " = " + newMaxtype.toLowerCase() + "(" + column + ")";
	}

	/**
	 * create view for a view object (viewInfo as getObjectMeta gives it, with its attributes):
	 * the view columns are the persistent attributes, the select list the table columns they
	 * show (or VIEWSELECT when AUTOSELECT is off), from VIEWFROM (else the tables of the
	 * columns), where VIEWWHERE. A view column whose table column is not (or no longer) there
	 * makes it throw, with the reason as message.
	 *
	 * @param force create the view even if its tables are missing
	 * @param noReplace create only, do not replace a view of that name
	 */
	public String buildCreateViewStatement(HashMap viewInfo, boolean force, boolean noReplace) throws Exception
	{
		String view = (String)viewInfo.get("ENTITYNAME");
		TreeMap attrs = (TreeMap)((TreeMap)viewInfo.get("$ATTRIBUTES")).get("$MAXATTRIBUTES");
		boolean autoselect = !getNo().equals(viewInfo.get("AUTOSELECT"));

		TreeMap ordered = new TreeMap();		// the view columns in attribute number order
		for (Iterator i = attrs.values().iterator(); i.hasNext();)
		{
			HashMap info = (HashMap)i.next();
			if (isYes(info.get("PERSISTENT")) && !"R".equals(info.get("CHANGED")))
				ordered.put(String.format("%06d", info.get("ATTRIBUTENO") == null ? 0 : Integer.parseInt((String)info.get("ATTRIBUTENO"))) +
					info.get("ATTRIBUTENAME"), info);
		}

		String cols = "";
		String select = "";
		ArrayList tables = new ArrayList();
		for (Iterator i = ordered.values().iterator(); i.hasNext();)
		{
			HashMap info = (HashMap)i.next();
			String column = (String)info.get("COLUMNNAME");
			String table = (String)info.get("TABLENAME");
			String tableColumn = (String)info.get("TABLECOLUMNNAME");
			cols += (cols.equals("") ? "" : ", ") + column.toLowerCase();
			if (!autoselect)
				continue;
			if (table == null || tableColumn == null || !baseColumnExists(table, tableColumn))
				throw new Exception(CommonShell.getMessage(con, "BadViewColumn", new String[] {view, column,
					table + "." + tableColumn}));
			select += (select.equals("") ? "" : ", ") + table.toLowerCase() + "." + tableColumn.toLowerCase();
			if (!tables.contains(table.toLowerCase()))
				tables.add(table.toLowerCase());
		}
		if (!autoselect)
			select = (String)viewInfo.get("VIEWSELECT");
		if (cols.equals("") || select == null || select.trim().equals(""))
			throw new Exception(CommonShell.getMessage(con, "ViewWithoutColumns", new String[] {view}));

		String from = (String)viewInfo.get("VIEWFROM");
		if (from == null || from.trim().equals(""))
			from = tables.toString().substring(1, tables.toString().length() - 1);
		String where = (String)viewInfo.get("VIEWWHERE");
		return "create " + (noReplace ? "" : "or replace ") + (force ? "force " : "") + "view " + view.toLowerCase() +
			" (" + cols + ") as select " + select + " from " + from + (where == null || where.trim().equals("") ? "" : " where " + where);
	}

	/**
	 * Whether the table will have the column: a persistent attribute of the pending metadata
	 * that is not removed, or, for a table without pending metadata, a native column.
	 */
	private boolean baseColumnExists(String table, String column) throws SQLException
	{
		if (found("select 1 from maxattributecfg where entityname = ? and columnname = ? and persistent = 1 and changed != 'R'",
			table.toUpperCase(), column.toUpperCase()))
			return true;
		return !found("select 1 from maxattributecfg where entityname = ?", table.toUpperCase()) && nativeColumnExists(table, column);
	}

	/**
	 * grant statements giving again the privileges on the table or view that are held now (with
	 * othersOnly not those of the connected user), with the grant option where it was given
	 * (with withGrantOption).
	 */
	public ArrayList buildGrants(String object, boolean othersOnly, boolean withGrantOption) throws SQLException
	{
		ArrayList list = new ArrayList();
		PreparedStatement ps = con.prepareStatement("select privilege_type, grantee, is_grantable from information_schema.table_privileges " +
			"where table_schema = ? and table_name = ?");
		try
		{
			ResultSet rs = query(ps, new String[] {schema, object.toUpperCase()});
			while (rs.next())
			{
				if (othersOnly && rs.getString(2).equalsIgnoreCase(con.getMetaData().getUserName()))
					continue;
				list.add("grant " + rs.getString(1) + " on " + object.toLowerCase() + " to " + rs.getString(2) +
					(withGrantOption && "YES".equals(rs.getString(3)) ? " with grant option" : ""));
			}
		}
		finally
		{
			ps.close();
		}
		return list;
	}

	public String getRenameTableStatement(String table, String newName)
	{
		return "alter table " + table.toLowerCase() + " rename to " + newName.toLowerCase();
	}

	/** The rowstamp column of an imported table; nullable until its trigger has filled it. */
	public String getAddRowstampSql(String table)
	{
		return "alter table " + table.toLowerCase() + " add rowstamp number(22)";
	}

	/**
	 * The trigger that gives each inserted or updated row a new rowstamp from the sequence
	 * maxseq. On H2 a trigger is a Java class: RowstampTrigger. With replace an existing trigger
	 * of that name is dropped first.
	 */
	public ArrayList getRowstampTriggerSql(String table, boolean replace) throws SQLException
	{
		String root = value("select trigroot from maxtablecfg where tablename = ?", table.toUpperCase());
		if (root == null || root.equals(""))
			root = table.toUpperCase();
		String name = root.toUpperCase() + (root.length() >= MAX_NAME_LENGTH - 1 ? "T" : "_T");

		ArrayList list = new ArrayList();
		if (replace && nativeTriggerExists(name))
			list.add("drop trigger " + name);
		list.add("create trigger " + name + " before insert, update on " + table.toLowerCase() + " for each row call '" +
			RowstampTrigger.class.getName() + "'");
		return list;
	}

	/**
	 * Statements switching all triggers of the table on or off. H2 cannot switch triggers, so
	 * there are none: the triggers stay active.
	 */
	public ArrayList getEnableDisableTriggersAll(String table, boolean enable)
	{
		return new ArrayList();
	}

	public String getEnableTriggerStatement(String trigger, String table)
	{
		return "alter trigger " + trigger + " enable";
	}

	/** Statements dropping the optimizer statistics of the table; H2 keeps none to drop. */
	public ArrayList getDropStatisticsStatementsForConfig(String table)
	{
		return new ArrayList();
	}

	// ------------------------------------------------------------------ statements: indexes and sequences

	/**
	 * A free index name for the table: <TABLE>_NDX<n>, from n on, cut to the name limit.
	 */
	public String getNewIndexName(String table, int n) throws SQLException
	{
		for (;; n++)
		{
			String name = indexName(table, String.valueOf(n));
			if (!nativeIndexExists(name, null) && !found("select 1 from maxsysindexes where name = ?", name))
				return name;
		}
	}

	private String indexName(String table, String suffix)
	{
		String tail = "_NDX" + suffix;
		table = table.toUpperCase();
		return table.substring(0, Math.min(table.length(), MAX_NAME_LENGTH - tail.length())) + tail;
	}

	/**
	 * Statements creating an index on the columns of the table now, with its metadata
	 * (maxsysindexes, maxsyskeys). The name is <TABLE>_NDX<suffix>, or the next free one. A key
	 * index (primary key or unique column) is unique and required. H2 has no tablespaces, so
	 * the partition is only recorded.
	 */
	public ArrayList addIndex(String table, String[] columns, String suffix, boolean keyIndex, String partition) throws SQLException
	{
		String name = indexName(table, suffix);
		if (nativeIndexExists(name, null) || found("select 1 from maxsysindexes where name = ?", name))
			name = getNewIndexName(table, suffix.matches("\\d+") ? Integer.parseInt(suffix) : 1);
		table = table.toUpperCase();

		ArrayList list = new ArrayList();
		String cols = "";
		for (int xx = 0; xx < columns.length; xx++)
			cols += (xx > 0 ? ", " : "") + columns[xx].toLowerCase();
		list.add("create " + (keyIndex ? "unique " : "") + "index " + name.toLowerCase() + " on " + table.toLowerCase() + " (" + cols + ")");
		list.add("insert into maxsysindexes (name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid) " +
			"values ('" + name + "', '" + table + "', '" + (keyIndex ? "U" : "D") + "', 'N', " + getNo() + ", " +
			(nativeSpaceExists(partition) ? "null" : "'" + singleToDoubleQuotes(partition.toUpperCase()) + "'") + ", " +
			(keyIndex ? getYes() : getNo()) + ", " + getNo() + ", maxsysindexesseq.nextval)");
		for (int xx = 0; xx < columns.length; xx++)
			list.add("insert into maxsyskeys (ixname, colname, colseq, ordering, changed, maxsyskeysid) values ('" + name + "', '" +
				columns[xx].toUpperCase() + "', " + (xx + 1) + ", 'A', 'N', maxsyskeysseq.nextval)");
		return list;
	}

	/**
	 * Statements dropping and creating the indexes of the metadata: an index marked D is only
	 * dropped; text search indexes are left to text search.
	 *
	 * @param onlyChanged leave out indexes that are not marked as changed
	 * @param noDrop do not drop an index of that name first (it was dropped already)
	 * @param create create the indexes (else only drop them)
	 * @param withStorage add the storage clause (H2 has none)
	 */
	public ArrayList rebuildIndexes(TreeMap indexMeta, boolean onlyChanged, boolean noDrop, boolean create, boolean withStorage)
		throws SQLException
	{
		ArrayList list = new ArrayList();
		for (Iterator i = indexMeta.values().iterator(); i.hasNext();)
		{
			HashMap ixInfo = (HashMap)i.next();
			String name = (String)ixInfo.get("IXNAME");
			String table = (String)ixInfo.get("TBNAME");
			boolean drop = "D".equals(ixInfo.get("IXCHANGED"));
			if ((onlyChanged && "N".equals(ixInfo.get("IXCHANGED"))) || isYes(ixInfo.get("TEXTSEARCH")))
				continue;

			if ((drop || !noDrop) && nativeIndexExists(name, null))
				list.add(getDropIndexStatement(name));
			if (drop || !create || !nativeTableExists(table))
				continue;

			String cols = "";
			for (Iterator k = ((TreeMap)ixInfo.get("$MAXSYSKEYS")).values().iterator(); k.hasNext();)
			{
				HashMap key = (HashMap)k.next();
				cols += (cols.equals("") ? "" : ", ") + ((String)key.get("COLNAME")).toLowerCase() + ("D".equals(key.get("ORDERING")) ? " desc" : "");
			}
			list.add("create " + ("U".equals(ixInfo.get("UNIQUERULE")) || "P".equals(ixInfo.get("UNIQUERULE")) ? "unique " : "") +
				"index " + name.toLowerCase() + " on " + table.toLowerCase() + " (" + cols + ")");
		}
		return list;
	}

	/**
	 * drop index; an H2 index that belongs to a constraint (primary key, unique) goes with its
	 * constraint.
	 */
	private String getDropIndexStatement(String ixname) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement("select table_name, constraint_name from information_schema.table_constraints " +
			"where index_schema = ? and index_name = ?");
		try
		{
			ResultSet rs = query(ps, new String[] {schema, ixname.toUpperCase()});
			if (rs.next())
				return "alter table " + rs.getString(1).toLowerCase() + " drop constraint " + rs.getString(2);
		}
		finally
		{
			ps.close();
		}
		return "drop index " + ixname.toLowerCase();
	}

	/**
	 * Statements ordering the primary key column sequence (maxattributecfg, maxattribute) of a
	 * table as its unique index on exactly the key columns orders them.
	 */
	public ArrayList adjustPrimaryKeyColSeq(TreeMap indexMeta) throws SQLException
	{
		ArrayList list = new ArrayList();
		for (Iterator i = indexMeta.values().iterator(); i.hasNext();)
		{
			HashMap ixInfo = (HashMap)i.next();
			if (!"U".equals(ixInfo.get("UNIQUERULE")) || "D".equals(ixInfo.get("IXCHANGED")))
				continue;
			String table = (String)ixInfo.get("TBNAME");
			ArrayList keyCols = getPrimaryKeyColumns(null, table);
			ArrayList ixCols = getKeyColumnNames(ixInfo);
			if (keyCols.equals(ixCols) || !new HashSet(keyCols).equals(new HashSet(ixCols)))
				continue;
			for (int xx = 0; xx < ixCols.size(); xx++)
			{
				String where = " set primarykeycolseq = " + (xx + 1) + " where entityname = '" + table + "' and columnname = '" + ixCols.get(xx) + "'";
				list.add("update maxattributecfg" + where);
				list.add("update maxattribute" + where);
			}
		}
		return list;
	}

	/**
	 * Statements fixing descending key columns in the metadata read from the catalog. H2 lists
	 * them by name with their ordering, so the refreshed metadata is already right.
	 */
	public ArrayList fixMetadataForDescendingKeys(String table, String ixname)
	{
		return new ArrayList();
	}

	/**
	 * Statements writing the metadata (maxsysindexes, maxsyskeys) of the native indexes of the
	 * table (of the one index, when given) that have none yet.
	 */
	public ArrayList getSysIndexRefresh(String table, String ixname) throws SQLException
	{
		String sql = "select i.index_name, i.index_type_name, c.column_name, c.ordinal_position, c.ordering_specification " +
			"from information_schema.indexes i, information_schema.index_columns c where i.table_schema = ? and i.table_name = ? " +
			"and c.index_schema = i.index_schema and c.index_name = i.index_name and c.table_name = i.table_name" +
			(ixname != null ? " and i.index_name = ?" : "") + " order by i.index_name, c.ordinal_position";
		table = table.toUpperCase();
		ArrayList list = new ArrayList();
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			ResultSet rs = query(ps, ixname != null ? new String[] {schema, table, ixname.toUpperCase()} : new String[] {schema, table});
			String last = null;
			boolean skip = false;
			while (rs.next())
			{
				String name = rs.getString(1);
				if (!name.equals(last))
				{
					last = name;
					skip = found("select 1 from maxsysindexes where name = ?", name);
					if (!skip)
					{
						String type = rs.getString(2);
						list.add("insert into maxsysindexes (name, tbname, uniquerule, changed, clusterrule, storagepartition, required, textsearch, maxsysindexesid) " +
							"values ('" + name + "', '" + table + "', '" + (type.indexOf("UNIQUE") >= 0 || type.indexOf("PRIMARY") >= 0 ? "U" : "D") +
							"', 'N', " + getNo() + ", null, " + getNo() + ", " + getNo() + ", maxsysindexesseq.nextval)");
					}
				}
				if (!skip)
					list.add("insert into maxsyskeys (ixname, colname, colseq, ordering, changed, maxsyskeysid) values ('" + name + "', '" +
						rs.getString(3) + "', " + rs.getInt(4) + ", '" + rs.getString(5).substring(0, 1) + "', 'N', maxsyskeysseq.nextval)");
			}
		}
		finally
		{
			ps.close();
		}
		return list;
	}

	/**
	 * create sequence for a sequence of maxsequence that does not exist natively, starting past
	 * its reserved values and past the values its column holds. Empty for no name or an
	 * existing sequence.
	 */
	public ArrayList createOneSequenceFromMaxSequence(String sequence) throws SQLException
	{
		ArrayList list = new ArrayList();
		if (sequence == null || sequence.equals("") || nativeSequenceExists(sequence))
			return list;

		long start = 1;
		PreparedStatement ps = con.prepareStatement("select tbname, name, coalesce(maxreserved, 0) from maxsequence where sequencename = ?");
		try
		{
			ResultSet rs = query(ps, new String[] {sequence.toUpperCase()});
			if (!rs.next())
				return list;
			start = rs.getLong(3) + 1;
			String table = rs.getString(1);
			String column = rs.getString(2);
			if (nativeColumnExists(table, column))
			{
				String max = selectString("select max(" + column + ") from " + table);
				if (max != null)
					start = Math.max(start, new java.math.BigDecimal(max).longValue() + 1);
			}
		}
		finally
		{
			ps.close();
		}
		list.add("create sequence " + sequence.toLowerCase() + " start with " + start + " nocycle nomaxvalue");
		return list;
	}

	/** Statements creating every sequence of maxsequence that is missing natively. */
	public ArrayList rebuildMetadataSequences() throws SQLException
	{
		ArrayList list = new ArrayList();
		ArrayList sequences = values("select distinct sequencename from maxsequence");
		for (int xx = 0; xx < sequences.size(); xx++)
			list.addAll(createOneSequenceFromMaxSequence((String)sequences.get(xx)));
		return list;
	}

	// ------------------------------------------------------------------ statements: active metadata from the configuration

	/**
	 * insert copying the rows of one table into another, for the columns both have.
	 */
	private String copyStatement(String to, String from) throws SQLException
	{
		ArrayList fromCols = values("select column_name from information_schema.columns where table_schema = ? and table_name = ?",
			schema, from.toUpperCase());
		ArrayList toCols = values("select column_name from information_schema.columns where table_schema = ? and table_name = ? " +
			"order by ordinal_position", schema, to.toUpperCase());
		toCols.retainAll(fromCols);
		String cols = toCols.toString().substring(1, toCols.toString().length() - 1).toLowerCase();
		return "insert into " + to + " (" + cols + ") select " + cols + " from " + from;
	}

	public ArrayList getAttributeRefresh() throws SQLException
	{
		ArrayList list = new ArrayList();
		list.add(copyStatement("maxattribute", "maxattributecfg"));
		list.add(copyStatement("l_maxattribute", "l_maxattrcfg"));
		return list;
	}

	public String getViewColumnRefresh() throws SQLException
	{
		return copyStatement("maxviewcolumn", "maxviewcolumncfg");
	}

	public ArrayList getObjectRefresh() throws SQLException
	{
		ArrayList list = new ArrayList();
		list.add(copyStatement("maxobject", "maxobjectcfg"));
		list.add(copyStatement("l_maxobject", "l_maxobjectcfg"));
		return list;
	}

	public String getTableRefresh() throws SQLException
	{
		return copyStatement("maxtable", "maxtablecfg");
	}

	public String getViewRefresh() throws SQLException
	{
		return copyStatement("maxview", "maxviewcfg");
	}

	/**
	 * Statements writing the native storage partitions of tables and indexes into the metadata.
	 * H2 has no storage partitions, so there is nothing to write.
	 */
	public ArrayList getPartitionRefresh()
	{
		return new ArrayList();
	}

	/** Statements switching off page locks (a SQL Server table option); none in the Oracle dialect. */
	public ArrayList getDisallowPageLocks()
	{
		return new ArrayList();
	}

	// ------------------------------------------------------------------ text search

	/**
	 * Text search (Oracle Text) works through context indexes, which H2 lacks: the statements
	 * of the text search steps are empty, and the step says once per table that the table keeps
	 * its plain search.
	 */
	private ArrayList noTextSearch(String table)
	{
		if (out != null && textSearchNoticed.add(table.toUpperCase()))
			out.println(CommonShell.getMessage(con, "TextSearchNotAvailable", new String[] {table.toUpperCase()}));
		return new ArrayList();
	}

	public ArrayList enableRichTextSearch(String table, String column, String handleColumn, HashMap ixInfo, boolean upgrade)
	{
		return noTextSearch(table);
	}

	public ArrayList enableRichTextSearch(HashMap tableInfo, TreeMap indexes, boolean upgrade, boolean allColumns)
	{
		return noTextSearch((String)tableInfo.get("ENTITYNAME"));
	}

	/** Statements dropping the text index of the table (column); there is none on H2. */
	public ArrayList disableRichTextSearch(String table, String column, String handleColumn)
	{
		return new ArrayList();
	}

	/** The list with the statements that put the table's text indexes to work; none on H2. */
	public ArrayList activateRichTextSearch(ArrayList list, String table, boolean sync)
	{
		return list;
	}

	/** db2text commands collected for DB2 text indexes; there are none outside DB2. */
	public ArrayList db2textAlterIndexes()
	{
		return new ArrayList();
	}

	/** The metadata of the text search index on the column, or an empty map. */
	public HashMap getTextSearchIndexForColumn(String table, String column, TreeMap indexes) throws SQLException
	{
		if (indexes == null)
			indexes = getIndexMeta(table, false);
		for (Iterator i = indexes.values().iterator(); i.hasNext();)
		{
			HashMap ixInfo = (HashMap)i.next();
			if (isYes(ixInfo.get("TEXTSEARCH")) && getKeyColumnNames(ixInfo).contains(column.toUpperCase()))
				return ixInfo;
		}
		return new HashMap();
	}

	/** The Oracle Text create index statement for a column. */
	public String getRichTextCreateIndexStatement(String ixname, String table, String column, boolean multilang, String langColumn,
		String storageClause)
	{
		return "create index " + ixname + " on " + table + " (" + column + ") indextype is ctxsys.context" +
			(multilang && langColumn != null ? " parameters ('language column " + langColumn + "')" : "");
	}

	/**
	 * Functions that the Oracle dialect statements call and H2 lacks (configure.sql binds them):
	 * an empty LOB, which in Oracle mode is null.
	 */
	public static String emptyClob()
	{
		return null;
	}

	public static byte[] emptyBlob()
	{
		return null;
	}

	// ------------------------------------------------------------------ upgrade

	/** The default storage partition of new tables (indexes with forIndex); H2 has none. */
	public String getDefaultStoragePartition(boolean forIndex)
	{
		return null;
	}

	/** The current date in the statements of the dialect. */
	public String getNativeDateDefault()
	{
		return "sysdate";
	}

	/** The whole text of a stream (UTF-8). */
	public String getFileText(InputStream in) throws Exception
	{
		StringBuffer text = new StringBuffer();
		InputStreamReader r = new InputStreamReader(in, "UTF-8");
		char[] buf = new char[4096];
		for (int n = r.read(buf); n >= 0; n = r.read(buf))
			text.append(buf, 0, n);
		r.close();
		return text.toString();
	}

	/** Names of the native indexes of the table that hold the column. */
	public ArrayList getIndexNamesForColumn(String table, String column) throws SQLException
	{
		return nativeIndexExistsForColumn(table, column);
	}

	/**
	 * The key columns of a table by their sequence: the primary key columns of the attributes,
	 * else the columns of the first of its unique indexes but the one named ixToExclude.
	 */
	public TreeMap getKeyColumns(TreeMap indexes, TreeMap columns, String ixToExclude)
	{
		TreeMap keys = new TreeMap();
		for (Iterator i = columns.values().iterator(); i.hasNext();)
		{
			HashMap col = (HashMap)i.next();
			if (col.get("PRIMARYKEYCOLSEQ") != null)
				keys.put(col.get("PRIMARYKEYCOLSEQ"), col.get("COLUMNNAME"));
		}
		if (!keys.isEmpty() || indexes == null)
			return keys;
		for (Iterator i = indexes.keySet().iterator(); i.hasNext();)
		{
			String ixname = (String)i.next();
			HashMap ix = (HashMap)indexes.get(ixname);
			if ("U".equals(ix.get("UNIQUERULE")) && !ixname.equalsIgnoreCase(ixToExclude) && keys.isEmpty())
			{
				TreeMap cols = (TreeMap)ix.get("$MAXSYSKEYS");
				for (Iterator k = cols.keySet().iterator(); k.hasNext();)
				{
					Object seq = k.next();
					keys.put(seq, ((HashMap)cols.get(seq)).get("COLNAME"));
				}
			}
		}
		return keys;
	}

	/** The text with each connector of strings replaced by the other one ("||" and "+"). */
	public String toggleStringConcat(String text, String from, String to)
	{
		return (text == null) ? null : text.replace(from, to);
	}
}
