package psdi.security.ldap;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Properties;

import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.CronTask;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLoggerFactory;

/**
 * The LDAPSYNC cron task: each run synchronises the directory its instance's parameters name (see
 * LoadSyncSettings) into the database; the synchronizer's own parameters are kept per instance.
 */
public class LdapSyncCronTask implements CronTask {

	public void cronAction(String instanceName, Properties params, UserInfo runAs) throws MXException, RemoteException {
		LdapSyncTask task = new LdapSyncTask("LDAPSYNC", instanceName);
		task.setLogger(MXLoggerFactory.getLogger("maximo.crontask.LDAPSYNC"));
		DBManager dbm = MXServer.getMXServer().getDBManager();
		// A fresh key gives this run its own connection, freed whatever happens.
		ConnectionKey key = new ConnectionKey();
		Connection con = dbm.getConnection(key);
		try {
			task.init(new LoadSyncSettings(params));
			task.setConnection(con);
			task.setUserInfo(runAs);
			task.performTask();
		} catch (LdapSyncException e) {
			// Only synchronisation failures are wrapped, with the instance name and message;
			// MXException passes through unchanged.
			throw new MXApplicationException("system", "ldapsyncfailed", new Object[] { instanceName, e.getMessage() }, e);
		} finally {
			dbm.freeConnection(key);
		}
	}
}
