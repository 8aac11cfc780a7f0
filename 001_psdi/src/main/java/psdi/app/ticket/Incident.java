package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * An incident (INCIDENT), a ticket of class INCIDENT.
 */
public class Incident extends Ticket implements IncidentRemote {

	public Incident(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/** The set class bound to INCIDENT. */
	public static class Set extends TicketSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row of INCIDENT is an Incident, so it keeps the Ticket behavior.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new Incident(ms);
		}
	}
}
