package psdi.mbo;

import psdi.util.MXException;

/**
 * Maps the attributes of an object to the table that holds them. For a table the entity column is
 * the table column.
 */
public class Entity {

	String name;

	/**
	 * Views use ViewInfo in place of this class.
	 */
	Entity(String name) {
		this.name = name;
	}

	public String getColumnName(String entityColumnName, String tableName) throws MXException {
		// Tables map columns one to one, so the table name is ignored.
		return entityColumnName;
	}

	public String getEntityColumnName(String columnName, String tableName) {
		return columnName;
	}

	public String getTableName(String entityColumnName) throws MXException {
		return name;
	}
}
