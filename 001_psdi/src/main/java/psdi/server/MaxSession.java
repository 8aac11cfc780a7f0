package psdi.server;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The MAXSESSION rows of the servers.
 */
public class MaxSession {

	/**
	 * Takes the cache reload request that other servers left in the system session row of this
	 * server (MAXSESSION.RELOADCACHE) and clears it; the caller commits. Null when none is
	 * pending.
	 */
	public static String getServerInfo(Connection con, String serverHost, String serverName) throws MXException, RemoteException {
		try {
			PreparedStatement ps = con.prepareStatement("select reloadcache from maxsession where serverhost = ? and servername = ? and issystem = 1");
			ps.setString(1, serverHost);
			ps.setString(2, serverName);
			ResultSet rs = ps.executeQuery();
			// No row gives null, the same as no pending request.
			String reloadCache = rs.next() ? rs.getString(1) : null;
			ps.close();
			// The clear runs on the caller's connection; until the caller commits, a rollback
			// keeps the request for the next read.
			if (reloadCache != null) {
				ps = con.prepareStatement("update maxsession set reloadcache = null where serverhost = ? and servername = ? and issystem = 1");
				ps.setString(1, serverHost);
				ps.setString(2, serverName);
				ps.executeUpdate();
				ps.close();
			}
			return reloadCache;
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		}
	}
}
