package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * Set of tickets; bound to SR, INCIDENT and PROBLEM, which share the TICKET table.
 */
public class TicketSet extends MboSet {

	public TicketSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Ticket(ms);
	}

	/** Only the tickets of the set's own class (SR, INCIDENT, PROBLEM) are read. */
	public String getCompleteWhere() throws MXException, RemoteException {
		// The set's own name is matched against MAXVALUE. A set named INCIDENT reads only the rows
		// whose class is a TKCLASS synonym of INCIDENT.
		SqlFormat sqf = new SqlFormat(getUserInfo(), "class in (select value from synonymdomain where domainid = 'TKCLASS' and maxvalue = :1)");
		sqf.setObject(1, "SYNONYMDOMAIN", "MAXVALUE", getName());
		String where = super.getCompleteWhere();
		// With no other condition, the class filter is the whole where clause. Otherwise the two
		// are joined with "and".
		return where.length() == 0 ? sqf.format() : where + " and " + sqf.format();
	}
}
