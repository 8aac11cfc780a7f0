package psdi.iface.mos;

import java.rmi.RemoteException;

import psdi.iface.mic.MicSetInfo;
import psdi.iface.mic.MicUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * The state that the processing of one inbound object-structure message shares: the structure,
 * the transaction the objects are saved in, and the rows being worked on.
 */
public abstract class MosProcess {

	protected String mosName;

	protected MXTransaction mxTrans;

	/** The row being set up. */
	protected MboRemote mbo;

	/** The primary row of the current object. */
	protected MboRemote primaryMbo;

	protected MboSetRemote primaryMboSet;

	/**
	 * Null until setUserInfo is called.
	 */
	private UserInfo userInfo;

	/**
	 * Sets nothing; the fields are filled during processing.
	 */
	public MosProcess() throws MXException, RemoteException {
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	/** The object structures. */
	public ObjectStructureCache getInterDD() {
		// The one shared cache, the same for every process.
		return ObjectStructureCache.getInstance();
	}

	public String getMosName() {
		return mosName;
	}

	public MXServer getMboServer() throws RemoteException {
		return MXServer.getMXServer();
	}

	public String[] getKeyArray(String objectName) throws MXException, RemoteException {
		return MicUtil.getKeyArray(objectName);
	}

	public String[] getKeyArray(MicSetInfo micInfo) throws MXException, RemoteException {
		// The keys of the object that the MicSetInfo's structure detail names.
		return getKeyArray(micInfo.getMosDetailInfo().getObjectName());
	}
}
