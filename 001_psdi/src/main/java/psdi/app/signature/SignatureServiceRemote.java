package psdi.app.signature;

import java.rmi.RemoteException;
import java.util.TreeMap;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The signature (security) service as the web client uses it: the options of the applications
 * and the saved queries of a user.
 */
public interface SignatureServiceRemote {

	/**
	 * Returns the same cache object on every call once it is built.
	 */
	public SignatureCache getSigCache() throws MXException, RemoteException;

	public MboSetRemote getQueriesForUser(String app, UserInfo userInfo) throws MXException, RemoteException;

	/**
	 * Reads every row of the given set.
	 */
	public TreeMap getQueryMap(MboSetRemote queries) throws MXException, RemoteException;
}
