/*
 * A COMMLOG set whose getMboInstance makes each row a CommLog, so its rows get the owner copying,
 * address merging and sending of that class.
 */
package psdi.common.commlog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The set of COMMLOG entries.
 */
public class CommLogSet extends MboSet {

	public CommLogSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new CommLog(ms);
	}
}
