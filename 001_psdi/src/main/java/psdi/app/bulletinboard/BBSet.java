package psdi.app.bulletinboard;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The set of bulletins or of their read marks; its rows keep the BBOARDCACHE counts up to date.
 */
public class BBSet extends MboSet implements BBSetRemote {

	public BBSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Every row this set loads or adds is made here, so each is a BB.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new BB(ms);
	}
}
