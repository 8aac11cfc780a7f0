package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Changes the status of a StatefulMbo: canChangeStatus checks the change, changeStatus sets
 * STATUS and STATUSDATE and records the change in the Mbo's status history. Subclasses add the
 * rules of their object and call these first.
 */
public class StatusHandler {

	private final MboRemote mbo;

	public StatusHandler(MboRemote mbo) {
		this.mbo = mbo;
	}

	/**
	 * The new status must be a value of the Mbo's status list, differ from the current one, and
	 * the Mbo must be changeable unless NOACCESSCHECK is given.
	 */
	public void canChangeStatus(String currentStatus, String desiredStatus, long accessModifier) throws MXException, RemoteException {
		StatefulMbo sm = (StatefulMbo) mbo;
		// A bitwise test: any modifier that carries the NOACCESSCHECK bit skips the updatable
		// check.
		if ((accessModifier & MboConstants.NOACCESSCHECK) == 0 && !sm.isUpdatable())
			throw new MXAccessException("access", "readonly", new Object[] { sm.getName() });
		// The desired status is an external value; it is valid only when it maps to an internal
		// one for the Mbo's organization and site.
		String internal = sm.getTranslator().toInternalString(sm.getStatusListName(), desiredStatus, sm);
		if (internal == null || internal.length() == 0)
			throw new MXApplicationException("system", "notvalid", new Object[] { "STATUS", desiredStatus });
		// Compared without case, so changing APPR to appr is refused.
		if (desiredStatus.equalsIgnoreCase(currentStatus))
			throw new MXApplicationException("system", "samestatus", new Object[] { desiredStatus });
	}

	/**
	 * Sets STATUS and STATUSDATE and adds a row to the status history with the attributes it has
	 * of STATUS, CHANGEDATE, CHANGEBY and MEMO; the history's relationship gives it the owner's keys.
	 */
	public void changeStatus(String currentStatus, String desiredStatus, Date date, String memo) throws MXException, RemoteException {
		StatefulMbo sm = (StatefulMbo) mbo;
		// The checks already ran in canChangeStatus, so these sets skip access checks, field
		// validation and actions.
		long access = MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION_AND_NOACTION;
		sm.setValue("status", desiredStatus, access);
		// STATUSDATE and the history attributes are set only where the object has them, so one
		// handler serves objects with different columns.
		if (sm.getMboSetInfo().getMboValueInfo("STATUSDATE") != null)
			sm.setValue("statusdate", date, access);
		MboSetRemote history = sm.getStatusHistory();
		// Without a history set, only the status fields change.
		if (history == null)
			return;
		// The history row is added without the access check.
		MboRemote row = history.add(MboConstants.NOACCESSCHECK);
		MboSetInfo info = history.getMboSetInfo();
		row.setValue("status", desiredStatus, access);
		if (info.getMboValueInfo("CHANGEDATE") != null)
			row.setValue("changedate", date, access);
		if (info.getMboValueInfo("CHANGEBY") != null)
			row.setValue("changeby", sm.getUserInfo().getUserName(), access);
		// A null memo leaves MEMO as the new row has it.
		if (info.getMboValueInfo("MEMO") != null && memo != null)
			row.setValue("memo", memo, access);
	}
}
