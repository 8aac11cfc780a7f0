/*
 * Guards the status changes of a configuration item: the base handler's checks run first, then any
 * change from a status whose internal CISTATUS value is DECOMMISSIONED is refused.
 */
package psdi.app.ci;

import java.rmi.RemoteException;

import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/** Status changes of a configuration item (CISTATUS): a decommissioned item keeps its status. */
public class CIStatusHandler extends StatusHandler {

	/**
	 * Kept so the status can be translated and the cinum reported in the error.
	 */
	private final StatefulMbo ci;

	public CIStatusHandler(StatefulMbo mbo) {
		super(mbo);
		ci = mbo;
	}

	public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException {
		super.canChangeStatus(currentStatus, desiredStatus, accessModifier);
		// Translating the status to its internal value lets the check match whatever external
		// value stands for that status.
		if ("DECOMMISSIONED".equals(ci.getTranslator().toInternalString("CISTATUS", currentStatus, ci)))
			throw new MXApplicationException("ci", "isdecommissioned", new Object[] { ci.getString("cinum") });
	}
}
