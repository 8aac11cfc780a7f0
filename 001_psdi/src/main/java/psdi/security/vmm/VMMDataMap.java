package psdi.security.vmm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * How the attributes of member manager entries are stored: per table id a table and its columns,
 * each column with its source, a type and whether it is required. The source is a member manager
 * attribute, a constant in braces ({ACTIVE}), &amp;UNIQUEID&amp; for a new unique id or
 * &amp;SYSDATE&amp; for the date. Types: 1 as is, 2 upper case, 3 lower case, 4 long, 5 integer or
 * boolean, 6 set as text.
 */
public class VMMDataMap {

	/**
	 * Both markers are compared ignoring case.
	 */
	static final String UNIQUEID = "&UNIQUEID&";
	static final String SYSDATE = "&SYSDATE&";

	private Vector<String> tableIds = new Vector<String>();
	private Hashtable<String, String> tableNames = new Hashtable<String, String>();
	private Hashtable<String, Vector<String>> columns = new Hashtable<String, Vector<String>>();
	private Hashtable<String, Object[]> columnInfo = new Hashtable<String, Object[]>();

	/**
	 * Adds a column to the table of the id; the first column of an id names its table, and ids
	 * keep the order they were added in.
	 */
	public void addColumn(String tableId, String tableName, String column, String source, int type, boolean required) {
		// Only the first call for an id records its table name. A later call for the same id with
		// another tableName does not change it.
		if (!tableIds.contains(tableId)) {
			tableIds.add(tableId);
			tableNames.put(tableId, tableName.toUpperCase());
			columns.put(tableId, new Vector<String>());
		}
		column = column.toUpperCase();
		// A column added again keeps its place in the order but takes the new source, type and
		// required flag.
		if (!columns.get(tableId).contains(column))
			columns.get(tableId).add(column);
		// Info is keyed as "id.COLUMN", for example "MAXUSER.LOGINID".
		columnInfo.put(tableId + "." + column, new Object[] { source, Integer.valueOf(type), Boolean.valueOf(required) });
	}

	private Object[] info(String tableId, String column) {
		Object[] info = columnInfo.get(tableId + "." + column.toUpperCase());
		// An unknown column reads as having no source, type 1 (as is) and not required, rather
		// than failing.
		return info == null ? new Object[] { null, Integer.valueOf(1), Boolean.FALSE } : info;
	}

	/**
	 * The first table id of the named table, null when none.
	 */
	public String getTableId(String tableName) {
		// Ids are searched in the order they were added, so when two ids share a table, the
		// earlier id is returned.
		for (String id : tableIds)
			if (tableNames.get(id).equalsIgnoreCase(tableName))
				return id;
		return null;
	}

	public Iterator getTableIds() {
		return tableIds.iterator();
	}

	public String getTableName(String tableId) {
		return tableNames.get(tableId);
	}

	/**
	 * The object on the id's table (MAXOBJECT.ENTITYNAME), the one named like the table first.
	 */
	public String getObjectName(String tableId, Connection con) throws VMMSyncException {
		try {
			// The sort puts the object named like the table first, for example object PERSON on
			// table PERSON. Only the first row is read.
			PreparedStatement ps = con.prepareStatement("select objectname from maxobject where entityname = ? " +
					"order by case when objectname = entityname then 0 else 1 end");
			try {
				ps.setString(1, getTableName(tableId));
				ResultSet rs = ps.executeQuery();
				// Finding no object is raised as an SQLException, so it goes through the same
				// wrapping as a database error.
				if (!rs.next())
					throw new SQLException("No object on table " + getTableName(tableId));
				return rs.getString(1);
			} finally {
				// Closing the statement also closes its result set.
				ps.close();
			}
		} catch (SQLException e) {
			throw new VMMSyncException("The object of table " + getTableName(tableId) + " was not found.", e);
		}
	}

	public Iterator getColumnNames(String tableId) {
		Vector<String> c = columns.get(tableId);
		// An unknown id gives an empty iterator, not null.
		return c == null ? new Vector<String>().iterator() : c.iterator();
	}

	public String getAttribute(String tableId, String column) {
		return (String) info(tableId, column)[0];
	}

	public int getTypeAsInt(String tableId, String column) {
		return ((Integer) info(tableId, column)[1]).intValue();
	}

	public boolean isRequired(String tableId, String column) {
		return ((Boolean) info(tableId, column)[2]).booleanValue();
	}

	public boolean isUniqueIdColumn(String tableId, String column) {
		return UNIQUEID.equalsIgnoreCase(getAttribute(tableId, column));
	}

	public boolean isSysDateColumn(String tableId, String column) {
		return SYSDATE.equalsIgnoreCase(getAttribute(tableId, column));
	}

	/**
	 * True when the column takes a member manager attribute, not a constant, id or date.
	 */
	public boolean isMappedToVMMAttribute(String tableId, String column) {
		String source = getAttribute(tableId, column);
		// Constants and the special sources are told apart only by their first character, "{" or
		// "&".
		return source != null && !source.startsWith("{") && !source.startsWith("&");
	}
}
