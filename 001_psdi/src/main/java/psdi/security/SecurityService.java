package psdi.security;

import java.rmi.RemoteException;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The "SECURITY" service: the system user, and whether users may start new sessions (admin mode
 * closes them).
 */
public class SecurityService extends AppService {

	private boolean allowNewSessions = true;

	public SecurityService(MXServer server) {
		super(server);
	}

	public UserInfo getSystemUserInfo() throws MXException, RemoteException {
		return getMXServer().getSystemUserInfo();
	}

	/**
	 * Only records the flag; sessions already open are left as they are.
	 */
	public void setAllowNewSessions(boolean allow) throws MXException, RemoteException {
		allowNewSessions = allow;
	}

	/**
	 * Whoever starts sessions has to ask this; nothing here refuses one.
	 */
	public boolean isAllowNewSessions() {
		return allowNewSessions;
	}
}
