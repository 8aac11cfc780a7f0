package psdi.mbo;

import java.util.Enumeration;
import java.util.Hashtable;

import psdi.util.MXException;

/**
 * Maps the columns of a view to the table columns behind them (MAXVIEWCOLUMN).
 */
public class ViewInfo extends Entity {

	/**
	 * View column to {table, table column}.
	 */
	private Hashtable<String, String[]> columns = new Hashtable<String, String[]>();

	/**
	 * Nothing is mapped yet; addColumn fills the map.
	 */
	ViewInfo(String name) {
		super(name);
	}

	/**
	 * View column, table and table column are all stored upper-cased, so lookups ignore case;
	 * adding the same view column again replaces the earlier mapping.
	 */
	void addColumn(String viewColumn, String table, String tableColumn) {
		columns.put(viewColumn.toUpperCase(), new String[] { table.toUpperCase(), tableColumn.toUpperCase() });
	}

	/**
	 * A view column with no mapping is taken to belong to name.
	 */
	public String getTableName(String entityColumnName) throws MXException {
		String[] c = columns.get(entityColumnName.toUpperCase());
		return c == null ? name : c[0];
	}

	public String getColumnName(String entityColumnName, String tableName) throws MXException {
		String[] c = columns.get(entityColumnName.toUpperCase());
		return c == null ? entityColumnName : c[1];
	}

	/**
	 * Scans every mapping; null when none matches. When two view columns show the same table
	 * column, Hashtable order decides which is returned.
	 */
	public String getEntityColumnName(String columnName, String tableName) {
		for (Enumeration<String> e = columns.keys(); e.hasMoreElements();) {
			String viewColumn = e.nextElement();
			String[] c = columns.get(viewColumn);
			if (c[0].equalsIgnoreCase(tableName) && c[1].equalsIgnoreCase(columnName))
				return viewColumn;
		}
		return null;
	}

	/**
	 * The view attribute that shows the given column of the given table, null when none does.
	 */
	public String getViewFetchAttributeName(String tableName, String columnName) throws MXException {
		return getEntityColumnName(columnName, tableName);
	}
}
