package psdi.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Unique ids for rows that the tools insert themselves.
 */
public class MaxSequence
{
	/**
	 * The next value of the sequence that maxsequence names for the column of the table; for a
	 * column without one, one more than its highest value.
	 */
	public static long generateKey(Connection con, String table, String column) throws Exception
	{
		String sequence = null;
		PreparedStatement ps = con.prepareStatement("select sequencename from maxsequence where tbname = ? and name = ?");
		try
		{
			// Both names are matched in upper case, whatever case the caller passes.
			ps.setString(1, table.toUpperCase());
			ps.setString(2, column.toUpperCase());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
				sequence = rs.getString(1);
		}
		finally
		{
			ps.close();
		}

		Statement s = con.createStatement();
		try
		{
			// Only a sequence name of word characters goes into the SQL. Any other name, or none,
			// falls back to max + 1: 41 when the highest value is 40, and 1 on an empty table.
			ResultSet rs = s.executeQuery(sequence != null && sequence.matches("\\w+")
				? "select " + sequence + ".nextval from dual"
				: "select coalesce(max(" + column.toLowerCase() + "), 0) + 1 from " + table.toLowerCase());
			rs.next();
			return rs.getLong(1);
		}
		finally
		{
			s.close();
		}
	}
}
