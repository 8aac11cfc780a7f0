package psdi.iface.mic;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.StatefulMbo;
import psdi.util.MXException;

/**
 * Inbound processing of objects with a status: when the object has a status life cycle, an
 * incoming STATUS that differs from the row's is applied through a status change (with its
 * checks and history) after the other values are set.
 */
public class StatefulMicSetIn extends MicSetIn {

	public StatefulMicSetIn() throws MXException, RemoteException {
		super();
	}

	protected int applyMboRules(MboRemote ruleMbo, String hpath) throws MXException, RemoteException {
		// Only stored rows whose message carries a STATUS go through the status change; new rows
		// and messages without STATUS are left to the default rules.
		if (ruleMbo instanceof StatefulMbo && !ruleMbo.toBeAdded() && !struc.isCurrentDataNull("STATUS")) {
			StatefulMbo stateful = (StatefulMbo) ruleMbo;
			String oldStatus = stateful.getMboInitialValue("STATUS").asString();
			String status = struc.getCurrentData("STATUS");
			// A STATUS that differs only in case is not a change.
			if (!status.equalsIgnoreCase(oldStatus)) {
				// the value set from the message is put back so that the change goes through the
				// status handler
				stateful.setValue("STATUS", oldStatus, 11L);
				// The status date is the server's current date, and the memo is empty.
				stateful.changeStatus(status, MicUtil.getServer().getDate(), "", 2L);
			}
		}
		// The default rules always run after the status handling.
		return super.applyMboRules(ruleMbo, hpath);
	}
}
