/*
 * A set of issue-page items that extends NonPersistentMboSet, so its rows are never stored.
 */
package psdi.app.inventory.virtual;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/** The items of the issue page; not stored. */
public class IssueCurrentItemSet extends NonPersistentMboSet {

	public IssueCurrentItemSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/**
	 * Each row is an IssueCurrentItem, which tells an issue from a return by ISSUETYPE.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new IssueCurrentItem(ms);
	}
}
