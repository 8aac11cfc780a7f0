package psdi.app.bulletinboard;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.logging.FixedLoggers;

/**
 * A bulletin or a read mark of one. Once a change is committed the bulletin board counts are
 * reloaded here and on the other servers.
 */
public class BB extends Mbo implements FixedLoggers {

	public BB(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * Runs after the change is committed; a failed reload is only logged, so the committed change
	 * still stands.
	 */
	protected void commit() {
		try {
			// The true argument spreads the reload to the other servers.
			MXServer.getMXServer().reloadMaximoCache("BBOARDCACHE", true);
		} catch (Exception e) {
			MAXIMOLOGGER.error("BBOARDCACHE reload", e);
		}
	}
}
