/*
 * Decides whether integration rules apply between two systems. It picks the system on the far side
 * of THISMX, then asks MAXEXTSYSTEM through a direct SQL query whether that system is enabled. The
 * connection is taken with the user's connection key and given back in finally; an SQLException
 * becomes an MXSystemException that carries the driver's error code.
 */
package psdi.app.integration;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The integration service (INTEGRATION). This system is "THISMX"; the rules of a transaction
 * between it and another system apply when that other system is an enabled external system.
 */
public class IntegrationService extends AppService implements IntegrationServiceRemote {

	public IntegrationService() throws RemoteException {
	}

	public IntegrationService(MXServer mxServer) throws RemoteException {
		super(mxServer);
	}

	public boolean useIntegrationRules(String fromSystem, String toSystem, String ruleId, UserInfo userInfo) throws MXException, RemoteException {
		// When fromSystem is THISMX the far side is toSystem, else fromSystem: both (THISMX, EXT1)
		// and (EXT1, THISMX) check EXT1.
		String other = "THISMX".equals(fromSystem) ? toSystem : fromSystem;
		// With no far side, or THISMX on both sides, this returns false before any connection is
		// taken.
		if (other == null || other.length() == 0 || other.equals("THISMX"))
			return false;
		ConnectionKey key = userInfo.getConnectionKey();
		Connection con = getDBConnection(key);
		try {
			PreparedStatement ps = con.prepareStatement("select 1 from maxextsystem where extsysname = ? and enabled = 1");
			ps.setString(1, other);
			ResultSet rs = ps.executeQuery();
			// One matching row is enough; no row means false.
			boolean enabled = rs.next();
			ps.close();
			return enabled;
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { String.valueOf(e.getErrorCode()) }, e);
		} finally {
			// Runs after a result and after an SQLException alike, so the connection is freed in
			// both cases.
			freeDBConnection(key);
		}
	}
}
