package psdi.security.vmm;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A VMMDataMap of the table that holds the members of a group, one row per member: the member
 * column takes the member's account name, the key columns (taken from the group's attributes)
 * find the group's rows, and the columns give the other values of a row.
 */
public class MemberDataMap extends VMMDataMap {

	/**
	 * The table id under which the non-key columns are stored in the base map.
	 */
	private static final String ID = "MEMBER";

	private String tableName;
	private String memberColumn;
	private int memberColumnType;
	private Vector<String> keyColumns = new Vector<String>();
	private Hashtable<String, Object[]> keyInfo = new Hashtable<String, Object[]>();

	public MemberDataMap(String tableName, String memberColumn, int memberColumnType) {
		this.tableName = tableName.toUpperCase();
		this.memberColumn = memberColumn.toUpperCase();
		this.memberColumnType = memberColumnType;
	}

	public void addKeyColumn(String column, String attribute, int type) {
		column = column.toUpperCase();
		// A key column added twice is listed twice, but only the last attribute and type are kept.
		keyColumns.add(column);
		keyInfo.put(column, new Object[] { attribute, Integer.valueOf(type) });
	}

	public void addColumn(String column, String source, int type) {
		addColumn(ID, tableName, column, source, type, false);
	}

	public String getTableName() {
		return tableName;
	}

	public String getMemberColumn() {
		return memberColumn;
	}

	public int getMemberColumnTypeAsInt() {
		return memberColumnType;
	}

	public Iterator getKeyColumnNames() {
		return keyColumns.iterator();
	}

	public String getKeyAttribute(String column) {
		// A column that is not a key column throws NullPointerException.
		return (String) keyInfo.get(column.toUpperCase())[0];
	}

	/**
	 * The type of a key column, else of a column.
	 */
	public int getTypeAsInt(String column) {
		// A key column takes precedence over an ordinary column of the same name. An unknown
		// column gets type 1 from the base map.
		Object[] key = keyInfo.get(column.toUpperCase());
		return key != null ? ((Integer) key[1]).intValue() : getTypeAsInt(ID, column);
	}

	public Iterator getColumnNames() {
		return getColumnNames(ID);
	}

	public String getAttribute(String column) {
		return getAttribute(ID, column);
	}

	public boolean isUniqueIdColumn(String column) {
		return isUniqueIdColumn(ID, column);
	}

	public boolean isSysDateColumn(String column) {
		return isSysDateColumn(ID, column);
	}
}
