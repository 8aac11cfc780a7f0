package psdi.upgrade.en;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

/**
 * Build 03 of the sample product's database scripts (dbscripts "upgrade"), a script class:
 * the upgrade builds it with its connection, parameters and log, and it does its work here.
 * The upgrade commits afterwards.
 */
public class V7114_03
{
	/**
	 * All work is in the constructor. Nothing is committed here, so the row lasts only if the
	 * upgrade commits.
	 */
	public V7114_03(Connection con, HashMap params, PrintStream log) throws Exception
	{
		PreparedStatement ps = con.prepareStatement("insert into upgsample (code, description, qty) values (?, ?, ?)");
		try
		{
			ps.setString(1, "C");
			ps.setString(2, "From the script class");
			ps.setInt(3, 3);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
		if (log != null)
			log.println("\tupgsample: row C added");
	}
}
