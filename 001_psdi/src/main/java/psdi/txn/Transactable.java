package psdi.txn;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A participant of an MXTransaction. The transaction calls validateTransaction, then
 * fireEventsBeforeDB, saveTransaction and fireEventsAfterDB on one connection, commits, and then
 * calls commitTransaction and fireEventsAfterDBCommit; after a failure it rolls back and calls
 * rollbackTransaction.
 */
public interface Transactable {

	/**
	 * Called once per save, before the member's first step, even when the member joins during a
	 * later step.
	 */
	public boolean validateTransaction(MXTransaction txn) throws MXException, RemoteException;

	public void fireEventsBeforeDB(MXTransaction txn) throws MXException, RemoteException;

	/**
	 * Nothing is committed until every member has saved and the after-database events have run.
	 */
	public void saveTransaction(MXTransaction txn) throws MXException, RemoteException;

	public void fireEventsAfterDB(MXTransaction txn) throws MXException, RemoteException;

	public void commitTransaction(MXTransaction txn) throws MXException, RemoteException;

	public void fireEventsAfterDBCommit(MXTransaction txn) throws MXException, RemoteException;

	/**
	 * Called after the connections have rolled back. Every member is called, and the first error
	 * is thrown at the end.
	 */
	public void rollbackTransaction(MXTransaction txn) throws MXException, RemoteException;

	public void undoTransaction(MXTransaction txn) throws MXException, RemoteException;
}
