package psdi.app.bulletinboard;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A set of bulletins (BULLETINBOARD) or of the users' read marks on them (BBOARDMSGSTATUS).
 */
public interface BBSetRemote extends MboSetRemote {

	/**
	 * The user the set was opened for; read marks belong to one user.
	 */
	public UserInfo getUserInfo() throws MXException, RemoteException;
}
