package psdi.dm.changetracking;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * A tracked change of a record for a change package definition (DMPKGEVENTTRK): the object, the
 * record's unique id, the action, and the event of the parent record it happened under.
 */
public class DMPkgEventTracking extends Mbo implements DMPkgEventTrackingRemote {

	public DMPkgEventTracking(MboSet ms) throws RemoteException {
		super(ms);
	}

	/**
	 * The ids, as a comma list, of the delete events of records of the object that were removed
	 * under this event; null when there are none.
	 */
	public String getDeletedChildrenEventIds(String objectName, MboSetRemote children) throws MXException, RemoteException {
		// Children of this event (their parentid is this event's id) of the object, whose action
		// is one of the values the translator lists for DELETE.
		SqlFormat sqf = new SqlFormat(this, "parentid = :dmpkgeventtrkid and object = :1 and action in ("
				+ getTranslator().toExternalList("DMPKGEVENTACTION", "DELETE") + ")");
		// The object name is bound as a value of the object attribute of DMPKGEVENTTRK.
		sqf.setObject(1, "DMPKGEVENTTRK", "object", objectName);
		MboSetRemote deleted = getMboSet("$DELETEDCHILDREN", "DMPKGEVENTTRK", sqf.format());
		StringBuffer ids = new StringBuffer();
		MboRemote e;
		// A comma goes only between ids: three events give "12,15,40".
		for (int i = 0; (e = deleted.getMbo(i)) != null; i++)
			ids.append(i == 0 ? "" : ",").append(e.getLong("dmpkgeventtrkid"));
		return ids.length() == 0 ? null : ids.toString();
	}

	/**
	 * Puts the record of this event into the holder set, which is never saved: a copy of the
	 * record, or for a deleted record a row with its unique id marked deleted. Returns that row.
	 */
	public MboRemote constructMosMboSet(MboRemote record, MboSetRemote holder) throws MXException, RemoteException {
		if (record != null)
			return record.copyFake(holder);
		// A deleted record has no row to copy. A new row gets the record's unique id from objectid
		// and is then marked deleted, so the holder shows it as a delete.
		MboRemote gone = holder.add(2L);
		gone.setValue(holder.getMboSetInfo().getUniqueIDName(), getLong("objectid"), 11L);
		gone.delete(2L);
		return gone;
	}
}
