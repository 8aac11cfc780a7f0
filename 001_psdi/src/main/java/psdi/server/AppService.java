package psdi.server;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.Connection;

import psdi.mbo.DataDictionary;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The base of the services of the server. It gives the Mbo sets of its objects their metadata,
 * connections and system variables, and creates the set of any object by name.
 */
public class AppService implements MboServerInterface {

	private MXServer mxServer;

	/**
	 * When no server is given, the first getMXServer call looks it up.
	 */
	public AppService() throws RemoteException {
	}

	public AppService(MXServer mxServer) {
		this.mxServer = mxServer;
	}

	public MXServer getMXServer() throws MXException, RemoteException {
		if (mxServer == null)
			mxServer = MXServer.getMXServer();
		return mxServer;
	}

	public void freeDBConnection(ConnectionKey key) throws MXException, RemoteException {
		getMXServer().getDBManager().freeConnection(key);
	}

	public DataDictionary getMaximoDD() throws MXException {
		try {
			return getMXServer().getMaximoDD();
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	public Connection getDBConnection(ConnectionKey key) throws MXException, RemoteException {
		return getMXServer().getDBManager().getConnection(key);
	}

	public MaxVarServiceRemote getMaxVar() throws MXException, RemoteException {
		return getMXServer().getMaxVarService();
	}

	/**
	 * Creates the set of the object for the user: the set class of MAXOBJECT.CLASSNAME (MboSet
	 * when there is none) with the service that MAXOBJECT.SERVICENAME names (this one when there
	 * is none). The set fetches its rows when they are first asked for.
	 */
	public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException, RemoteException {
		MboSetInfo info = getMaximoDD().getMboSetInfo(objectName);
		if (info == null)
			throw new MXApplicationException("system", "noobject", new Object[] { objectName });
		MboServerInterface service = this;
		if (info.getServiceName() != null) {
			// A name that resolves to something other than a MboServerInterface is ignored, and
			// this service is used instead.
			Object named = getMXServer().lookup(info.getServiceName());
			if (named instanceof MboServerInterface)
				service = (MboServerInterface) named;
		}
		String className = info.getClassName() == null ? MboSet.class.getName() : info.getClassName();
		MboSet set;
		try {
			// The set class needs a public constructor taking a MboServerInterface.
			set = (MboSet) Class.forName(className).getConstructor(MboServerInterface.class).newInstance(service);
		} catch (InvocationTargetException e) {
			// An MXException thrown inside the constructor passes through unchanged. Any other
			// failure becomes system/major.
			if (e.getCause() instanceof MXException)
				throw (MXException) e.getCause();
			throw new MXSystemException("system", "major", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("system", "major", e);
		}
		// The info and the user are given only after construction, so the set's constructor cannot
		// use them.
		set.initMboSet(info, userInfo);
		return set;
	}
}
