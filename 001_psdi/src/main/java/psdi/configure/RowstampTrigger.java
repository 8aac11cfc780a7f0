package psdi.configure;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.api.Trigger;

/**
 * The rowstamp trigger of a table on H2 (see Util.getRowstampTriggerSql): every inserted or
 * updated row gets the next value of the sequence maxseq in its ROWSTAMP column.
 */
public class RowstampTrigger implements Trigger
{
	private int column = -1;

	public void init(Connection con, String schema, String trigger, String table, boolean before, int type) throws SQLException
	{
		ResultSet rs = con.getMetaData().getColumns(null, schema, table, "ROWSTAMP");
		if (rs.next())
			column = rs.getInt("ORDINAL_POSITION") - 1;
		rs.close();
		if (column < 0)
			throw new SQLException("Table " + table + " has no ROWSTAMP column for trigger " + trigger);
	}

	public void fire(Connection con, Object[] oldRow, Object[] newRow) throws SQLException
	{
		Statement s = con.createStatement();
		try
		{
			ResultSet rs = s.executeQuery("select maxseq.nextval from dual");
			rs.next();
			newRow[column] = rs.getBigDecimal(1);
		}
		finally
		{
			s.close();
		}
	}
}
