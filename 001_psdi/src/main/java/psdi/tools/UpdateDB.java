package psdi.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What the database script update (updatedb) keeps of its own: the name of its log file and the
 * script level of a product, held in a system variable (maxvars).
 */
public class UpdateDB
{
	public UpdateDB()
	{
	}

	/** Name of the log of one run: updatedb<date and time>.log. */
	public String getScriptErrorFileName()
	{
		// The name has second resolution in local time, so two runs in the same second get the
		// same name.
		return "updatedb" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".log";
	}

	/**
	 * The script level stored in the system variable (V7114-118), or null when there is none.
	 */
	public String getMAXUPGValue(Connection con, String maxvar) throws Exception
	{
		PreparedStatement ps = con.prepareStatement("select varvalue from maxvars where varname = ?");
		try
		{
			ps.setString(1, maxvar);
			ResultSet rs = ps.executeQuery();
			// Only the first row is read. The result is also null when the variable's value is
			// null.
			return rs.next() ? rs.getString(1) : null;
		}
		finally
		{
			ps.close();
		}
	}
}
