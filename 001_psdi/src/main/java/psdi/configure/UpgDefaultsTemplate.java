package psdi.configure;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Base of the upgrade classes UpgDefaults<TABLE> that give the statements filling a column of
 * their table before ConfigDB alters it.
 */
public abstract class UpgDefaultsTemplate implements UpgConstants
{
	protected String tablename = null;
	protected Connection con = null;
	protected Util util = null;

	public UpgDefaultsTemplate(String tablename, Connection con, Util util)
	{
		this.tablename = tablename;
		this.con = con;
		this.util = util;
	}

	/**
	 * The statements that give the column its values; an empty list when there are none.
	 */
	public abstract ArrayList getDefaultSql(String columnname) throws Exception;
}
