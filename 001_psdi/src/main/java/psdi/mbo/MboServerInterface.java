package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;

import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.MaxVarServiceRemote;
import psdi.util.MXException;

/**
 * What an Mbo set needs of the service it runs in: the metadata, the connections, the system
 * variables and the sets of other objects.
 */
public interface MboServerInterface {

	public void freeDBConnection(ConnectionKey key) throws MXException, RemoteException;

	public DataDictionary getMaximoDD() throws MXException;

	/**
	 * MboSet frees each connection it gets with the same key in a finally block.
	 */
	public Connection getDBConnection(ConnectionKey key) throws MXException, RemoteException;

	public MaxVarServiceRemote getMaxVar() throws MXException, RemoteException;

	/**
	 * MboSet calls this for its shared sets and for the sets a related QBE builds.
	 */
	public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException;
}
