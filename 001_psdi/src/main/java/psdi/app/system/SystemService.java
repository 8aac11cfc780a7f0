package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The system service (SYSTEM): system properties kept in MAXPROPVALUE.
 */
public class SystemService extends AppService {

	public SystemService(MXServer mxServer) throws RemoteException {
		super(mxServer);
	}

	/**
	 * Stores the value of the property for the server (null: every server) and puts it into the
	 * settings of this server. The scope names the group of the property.
	 */
	public void setProperty(String name, String scope, String server, String value, UserInfo ui) throws MXException, RemoteException {
		MboSetRemote values = getMboSet("MAXPROPVALUE", ui);
		// Exact match, so names that begin with this property name are not picked up.
		values.setQbeExactMatch(true);
		values.setQbe("propname", name);
		// A null server is still part of the query, so only the row meant for every server
		// matches.
		values.setQbe("servername", server == null ? "~NULL~" : server);
		values.reset();
		MboRemote row = values.getMbo(0);
		// With no row yet, one is added for the name; a null server leaves servername empty.
		if (row == null) {
			row = values.add(2L);
			row.setValue("propname", name, 11L);
			if (server != null)
				row.setValue("servername", server, 11L);
		}
		row.setValue("propvalue", value, 11L);
		// Saved before the settings in memory change, so a failed save leaves them as they were.
		values.save();
		// Only this server's settings change, and a null value is stored there as an empty string.
		if (server == null || server.equalsIgnoreCase(getMXServer().getName()))
			getMXServer().getConfig().setProperty(name, value == null ? "" : value);
	}
}
