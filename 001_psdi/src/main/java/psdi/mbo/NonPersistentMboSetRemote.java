package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A set whose rows exist only in memory; the client runs execute() where it would save.
 */
public interface NonPersistentMboSetRemote extends MboSetRemote {

	/** Prepares the rows the client edits and returns the first. */
	public MboRemote setup() throws MXException, RemoteException;

	/** Carries out what the rows ask for. */
	public void execute() throws MXException, RemoteException;

	/** Carries out what the row asks for. */
	public void execute(MboRemote mbo) throws MXException, RemoteException;
}
