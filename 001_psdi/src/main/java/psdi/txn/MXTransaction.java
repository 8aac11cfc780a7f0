package psdi.txn;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * One unit of work: the sets and other Transactables that are saved together on the users'
 * connections and committed or rolled back as a whole. A transaction may hold other
 * transactions, whose members then take part in its save.
 */
public class MXTransaction {

	/**
	 * The order of the steps matters. run compares a step with COMMIT: the steps before it stop on
	 * the first error, and COMMIT, AFTERCOMMIT and ROLLBACK collect errors instead.
	 */
	private static final int VALIDATE = 0, BEFOREDB = 1, SAVE = 2, AFTERDB = 3, COMMIT = 4, AFTERCOMMIT = 5, ROLLBACK = 6;

	private static long lastID = 0;

	private final Long id;
	private final Vector members = new Vector();	// Transactable or nested MXTransaction
	private final Hashtable properties = new Hashtable();
	private Hashtable connections;	// ConnectionKey -> Connection, only while saving
	private Hashtable servers;	// ConnectionKey -> the MboServerInterface that gave the connection
	private Vector validated;	// members validated in the running save

	public MXTransaction() {
		synchronized (MXTransaction.class) {
			// The shared counter is guarded by the class lock, so concurrent constructors never
			// get the same id.
			id = Long.valueOf(++lastID);
		}
	}

	public Object getID() throws MXException, RemoteException {
		return id;
	}

	public void add(Transactable t) {
		if (!members.contains(t))
			members.addElement(t);
	}

	public void add(MXTransaction t) {
		// Adding the transaction to itself is ignored, and so is a member already present.
		if (t != this && !members.contains(t))
			members.addElement(t);
	}

	public void remove(MboSetRemote set) throws MXException, RemoteException {
		members.removeElement(set);
	}

	public void remove(MXTransaction t) throws MXException, RemoteException {
		members.removeElement(t);
	}

	/** Forgets every member and property; the members keep their own state. */
	public void clear() throws MXException, RemoteException {
		members.removeAllElements();
		properties.clear();
	}

	public void put(String key, boolean value) throws MXException, RemoteException {
		properties.put(key.toUpperCase(), Boolean.valueOf(value));
	}

	public boolean getBoolean(String key) throws MXException, RemoteException {
		Boolean b = (Boolean) properties.get(key.toUpperCase());
		return b != null && b.booleanValue();
	}

	/**
	 * The connection of the key for the running save. It is taken from the server once and kept
	 * until the transaction commits or rolls back.
	 */
	public Connection getConnection(MboServerInterface server, ConnectionKey key) throws MXException, RemoteException {
		// Callable only while save runs; outside a save, connections is null.
		Connection con = (Connection) connections.get(key);
		if (con == null) {
			con = server.getDBConnection(key);
			connections.put(key, con);
			servers.put(key, server);
		}
		return con;
	}

	/**
	 * Validates and writes every member, commits the connections, then runs the members'
	 * post-commit work. On a failure the connections roll back, each member is told to roll back,
	 * and the error is thrown. A save called again while one runs (from a hook) is part of it.
	 */
	public void save() throws MXException, RemoteException {
		// A non-null table marks a running save. A nested call returns at once, and the outer save
		// does its work.
		if (connections != null)
			return;
		connections = new Hashtable();
		servers = new Hashtable();
		validated = new Vector();
		try {
			run(VALIDATE);
			run(BEFOREDB);
			run(SAVE);
			run(AFTERDB);
			// Each connection commits on its own. If a later commit fails, the ones before it stay
			// committed and the rest roll back.
			for (Enumeration e = connections.elements(); e.hasMoreElements();)
				((Connection) e.nextElement()).commit();
		} catch (Exception e) {
			// Rollback errors are ignored so that every connection is tried and the original error
			// is the one thrown.
			for (Enumeration en = connections.elements(); en.hasMoreElements();) {
				try {
					((Connection) en.nextElement()).rollback();
				} catch (SQLException se) {
				}
			}
			// Members are told to roll back before the connections are freed. release still runs
			// if a member's rollback fails, but that failure then replaces the original error.
			try {
				run(ROLLBACK);
			} finally {
				release();
			}
			if (e instanceof MXException)
				throw (MXException) e;
			if (e instanceof RemoteException)
				throw (RemoteException) e;
			if (e instanceof SQLException)
				throw new MXSystemException("system", "sql", new Object[] { Integer.valueOf(((SQLException) e).getErrorCode()) }, e);
			// Anything else caught here is unchecked: the steps declare only MXException and
			// RemoteException, and commit only SQLException.
			throw (RuntimeException) e;
		}
		// Connections are freed before the post-commit steps, so a save called from those steps
		// starts a new save.
		release();
		run(COMMIT);
		run(AFTERCOMMIT);
	}

	/**
	 * Completes the unit of work: what the members still have pending is saved and committed. A
	 * save commits at once, so the work saved before is committed already.
	 */
	public void commit() throws MXException, RemoteException {
		save();
	}

	private void release() throws MXException, RemoteException {
		// The fields are cleared first, so the transaction counts as idle even if freeing a
		// connection fails.
		Hashtable s = servers;
		connections = null;
		servers = null;
		validated = null;
		for (Enumeration e = s.keys(); e.hasMoreElements();) {
			ConnectionKey key = (ConnectionKey) e.nextElement();
			((MboServerInterface) s.get(key)).freeDBConnection(key);
		}
	}

	/**
	 * Runs one step on every member, including members that join while the step runs (a hook may
	 * create related sets). After the commit every member runs even when one fails; the first
	 * error is thrown at the end.
	 */
	private void run(int step) throws MXException, RemoteException {
		// done holds the members already handled in this step. The outer loop repeats until a pass
		// finds no new member.
		Vector done = new Vector();
		MXException failure = null;
		for (boolean more = true; more;) {
			more = false;
			Vector list = getMembers();
			for (int i = 0; i < list.size(); i++) {
				Transactable t = (Transactable) list.elementAt(i);
				if (done.contains(t))
					continue;
				done.addElement(t);
				more = true;
				// Each member is validated once per save, just before its first step, so a member
				// that joins late is still validated.
				if (step < COMMIT && !validated.contains(t)) {
					validated.addElement(t);
					t.validateTransaction(this);
				}
				try {
					switch (step) {
					case VALIDATE: break;
					case BEFOREDB: t.fireEventsBeforeDB(this); break;
					case SAVE: t.saveTransaction(this); break;
					case AFTERDB: t.fireEventsAfterDB(this); break;
					case COMMIT: t.commitTransaction(this); break;
					case AFTERCOMMIT: t.fireEventsAfterDBCommit(this); break;
					default: t.rollbackTransaction(this);
					}
				} catch (MXException e) {
					// Before the commit, the first error aborts the save. From COMMIT on, every
					// member still runs.
					if (step < COMMIT)
						throw e;
					if (failure == null)
						failure = e;
				}
			}
		}
		if (failure != null)
			throw failure;
	}

	/** The members with nested transactions replaced by their members. */
	Vector getMembers() {
		// Nested transactions are flattened recursively. Duplicates are dropped in order of first
		// appearance, so a member of two nested transactions runs once.
		Vector all = new Vector();
		for (int i = 0; i < members.size(); i++) {
			Object o = members.elementAt(i);
			Vector part = new Vector();
			if (o instanceof MXTransaction)
				part = ((MXTransaction) o).getMembers();
			else
				part.addElement(o);
			for (int j = 0; j < part.size(); j++)
				if (!all.contains(part.elementAt(j)))
					all.addElement(part.elementAt(j));
		}
		return all;
	}
}
