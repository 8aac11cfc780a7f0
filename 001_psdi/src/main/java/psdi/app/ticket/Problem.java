package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A problem (PROBLEM), a ticket of class PROBLEM.
 */
public class Problem extends Ticket implements ProblemRemote {

	public Problem(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	/** The set class bound to PROBLEM. */
	public static class Set extends TicketSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		/**
		 * Every row of PROBLEM is a Problem, so it keeps the Ticket behavior.
		 */
		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new Problem(ms);
		}
	}
}
