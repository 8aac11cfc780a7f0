package psdi.util;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Opens a database connection for the tools, through a driver they registered.
 */
public class DBConnect {

	/**
	 * Connects to the URL as the user, with autocommit off. When the database has a schema named
	 * after the schema owner, it becomes the current schema.
	 */
	public static Connection getConnection(String url, String user, String password, String schemaOwner) throws MXException, RemoteException {
		try {
			Connection con = DriverManager.getConnection(url, user, password);
			// Autocommit is off, so callers commit or roll back themselves.
			con.setAutoCommit(false);
			if (schemaOwner != null && schemaOwner.length() > 0) {
				ResultSet rs = con.getMetaData().getSchemas();
				try {
					while (rs.next()) {
						// The name is compared ignoring case, and the database's own spelling is
						// set. Without a match, the default schema stays.
						if (rs.getString(1).equalsIgnoreCase(schemaOwner)) {
							con.setSchema(rs.getString(1));
							break;
						}
					}
				} finally {
					rs.close();
				}
			}
			return con;
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] {Integer.valueOf(e.getErrorCode())}, e);
		}
	}
}
