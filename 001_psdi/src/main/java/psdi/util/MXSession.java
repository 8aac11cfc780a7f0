package psdi.util;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.security.Profile;
import psdi.security.ProfileRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;

/**
 * The session of a client user with the server: object sets, services, profile and messages,
 * all for that user.
 */
public class MXSession {

	private UserInfo userInfo;
	/**
	 * Built on the first getProfile call and kept for the rest of the session.
	 */
	private ProfileRemote profile;

	/**
	 * Starts a session of the user. While admin mode blocks new sessions only users granted
	 * ADMINMODELOGIN in the start center may start one.
	 */
	public MXSession(UserInfo userInfo) throws MXException, RemoteException {
		this.userInfo = userInfo;
		SecurityService security = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
		// The profile is built here only while new sessions are blocked; when they are allowed the
		// && skips the start center check entirely.
		if (!security.isAllowNewSessions() && !getProfile().getAppOptions("STARTCNTR").contains("ADMINMODELOGIN"))
			throw new MXAccessException("access", "adminmodelogin");
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public MboSetRemote getMboSet(String objectName) throws MXException, RemoteException {
		return MXServer.getMXServer().getMboSet(objectName, userInfo);
	}

	public Object lookup(String serviceName) throws MXException, RemoteException {
		return MXServer.getMXServer().lookup(serviceName);
	}

	public ProfileRemote getProfile() throws MXException, RemoteException {
		if (profile == null)
			profile = new Profile(userInfo);
		return profile;
	}

	/**
	 * The text of the message in the user's language; "group#key" when there is none.
	 */
	public String getMessage(String group, String key) throws MXException, RemoteException {
		MaxMessage msg = MXServer.getMXServer().getMaxMessageCache().getMessage(group, key, userInfo);
		// With no cached message, a message without text formats to "group#key", since null params
		// add nothing.
		return msg != null ? msg.getMessage() : new MaxMessage(group, key, null).format(null);
	}
}
