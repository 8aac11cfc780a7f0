package psdi.dbmanage;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The kinds of database server that the statements of a script target ("oracle", "sqlserver",
 * "db2"). H2, which runs in Oracle mode here, is an Oracle server.
 */
public class ServerType
{
	/**
	 * The only instances, since the constructor is private; equals is not overridden, so they
	 * compare by identity.
	 */
	public static final ServerType Oracle = new ServerType("oracle");
	public static final ServerType SQLServer = new ServerType("sqlserver");
	public static final ServerType DB2 = new ServerType("db2");

	private String name;

	private ServerType(String name)
	{
		this.name = name;
	}

	/** A new set of all server types, for the caller to change. */
	public static Set<ServerType> getAllServers()
	{
		// A new set each call, so changing it never affects other callers.
		Set<ServerType> all = new HashSet<ServerType>();
		all.add(Oracle);
		all.add(SQLServer);
		all.add(DB2);
		return all;
	}

	/** The server type of a name (any case; "sqlsvr", "mssql" name SQL Server too). */
	public static ServerType getServer(String name)
	{
		// A null name throws NullPointerException; an unknown name throws
		// IllegalArgumentException.
		String n = name.trim().toLowerCase();
		if (n.equals("oracle"))
			return Oracle;
		if (n.equals("db2"))
			return DB2;
		if (n.equals("sqlserver") || n.equals("sqlsvr") || n.equals("mssql"))
			return SQLServer;
		throw new IllegalArgumentException("Unknown server type: " + name);
	}

	/** The server type of a connection's database. */
	public static ServerType getServer(Connection con) throws SQLException
	{
		// Matched by substring of the product name; any product naming neither Microsoft nor DB2
		// counts as Oracle.
		String product = con.getMetaData().getDatabaseProductName().toUpperCase();
		if (product.indexOf("MICROSOFT") >= 0)
			return SQLServer;
		if (product.indexOf("DB2") >= 0)
			return DB2;
		return Oracle;		// Oracle, and H2 in Oracle mode
	}

	public String toString()
	{
		return name;
	}
}
