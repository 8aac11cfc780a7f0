package psdi.mbo;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * A set whose rows exist only in memory: nothing is fetched or written, the rows are built by the
 * code that uses it, and the work is done by the rows' validation and save hooks.
 */
public class NonPersistentMboSet extends MboSet implements NonPersistentMboSetRemote {

	public NonPersistentMboSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	boolean isPersistentSet() {
		// Overrides the package-level flag, marking this set as not persistent.
		return false;
	}

	/** Adds the row the client edits. */
	public MboRemote setup() throws MXException, RemoteException {
		// Each call adds one more row and returns that new row.
		return add();
	}

	/** Runs the validation and the save hooks of the rows, as a save does. */
	public void execute() throws MXException, RemoteException {
		save();
	}

	/** Runs the validation and the save hooks of the row. */
	public void execute(MboRemote mbo) throws MXException, RemoteException {
		Mbo row = (Mbo) mbo;
		// The order is validate, appValidate, then save. The set's own save is not called, so only
		// this row is processed.
		row.validate();
		row.appValidate();
		row.save();
	}

	/** The translator of the server, for the synonym values the rows are built with. */
	public Translate getTranslator() throws MXException, RemoteException {
		return super.getTranslator();
	}

	/** The user the rows are built for. */
	public UserInfo getUserInfo() throws MXException, RemoteException {
		return super.getUserInfo();
	}
}
