/*
 * Answers which reports a user may run by querying the database directly instead of going through
 * business objects. It borrows the connection tied to the user's connection key, joins REPORT,
 * REPORTAUTH and GROUPUSER on the user's id, and hands the connection back in a finally block.
 */
package psdi.app.report;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The report service (REPORT).
 */
public class ReportService extends AppService {

	public ReportService(MXServer mxServer) throws RemoteException {
		super(mxServer);
	}

	/**
	 * The reports the user may run, as "reportname-appname": those that REPORTAUTH grants to a
	 * group of the user.
	 */
	public ArrayList getAccessibleReportsCollection(UserInfo ui) throws MXException, RemoteException {
		// Comes back empty, not null, when no group of the user is granted any report.
		ArrayList reports = new ArrayList();
		ConnectionKey key = ui.getConnectionKey();
		Connection con = getDBConnection(key);
		try {
			// distinct folds the rows where two of the user's groups grant the same report.
			PreparedStatement ps = con.prepareStatement("select distinct r.reportname, r.appname from report r, reportauth a, groupuser g "
					+ "where a.reportname = r.reportname and a.appname = r.appname and a.groupname = g.groupname and g.userid = ?");
			ps.setString(1, ui.getUserName());
			ResultSet rs = ps.executeQuery();
			// Example: row (ABC, WOTRACK) becomes "ABC-WOTRACK".
			while (rs.next())
				reports.add(rs.getString(1) + "-" + rs.getString(2));
			ps.close();
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		} finally {
			// Runs on success and failure alike, so the borrowed connection is returned either
			// way.
			freeDBConnection(key);
		}
		return reports;
	}
}
