/*
 * Refreshes the work view after tickets and work orders are committed. One listener instance
 * registers for the add and update events of work orders, service requests, problems and
 * incidents. init creates and registers it once, and destroy unregisters it so that a later init
 * can register again. Only the post-commit callback does any work: it passes the event's record to
 * updateWorkview on Ticket or WO.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.app.workorder.WO;
import psdi.mbo.Mbo;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class PostCommitUpdateWorkView  implements EventListener {
	
		private static PostCommitUpdateWorkView singleton = null;
	    private static MXLogger logger = null;

		private final static String EVENTS[] = {
			"maximo.workorder.add",
			"maximo.workorder.update",
			"maximo.sr.add",
			"maximo.sr.update",
			"maximo.problem.add",
			"maximo.problem.update",
			"maximo.incident.add",
			"maximo.incident.update"
		};
		/**
		 * Holds the handle returned by each registration, at the same index as its event name, so
		 * destroy can unregister it.
		 */
		private static int registrations[] = new int[EVENTS.length];
	    
	    private PostCommitUpdateWorkView() throws RemoteException, MXException {
	    	singleton = this;
			for (int i=0, numEvents=EVENTS.length; i<numEvents; i++) {
				registrations[i] = MXServer.getEventTopicTree().register(EVENTS[i], this);
			}
			
		}
	    
	    public static PostCommitUpdateWorkView init() throws RemoteException, MXException {
			if (singleton == null) {
				singleton = new PostCommitUpdateWorkView();
			}

			return singleton;
		}
		

		public static void destroy() {
			if (singleton != null) {
				for (int i = 0, numEvents = registrations.length; i < numEvents; i++) {
					// A failed unregister is logged, and the loop goes on with the remaining
					// events.
					try {
						MXServer.getEventTopicTree().unregister(EVENTS[i], registrations[i]);
					}
					catch (MXException e) {
						MXException mxe = new MXApplicationException("system", "EventListenerDestroy");
						getLogger().error(mxe, e);
					}
				}
				singleton = null;
			}
		}

		public boolean eventValidate(EventMessage em) throws MXException  {
			return true;
		}
		
		public void preSaveEventAction(EventMessage em) throws MXException {
		}
		
		public void eventAction(EventMessage em) throws MXException {
		}
		
		public void postCommitEventAction(EventMessage em) throws MXException {
			try {
				Object eventObject = em.getEventObject();
				Mbo evtmbo = (Mbo)eventObject;
				// Tickets are checked first. A record based on neither TICKET nor WORKORDER is
				// ignored.
				if (evtmbo.isBasedOn("TICKET")) {
					((Ticket)evtmbo).updateWorkview();
				} else if (evtmbo.isBasedOn("WORKORDER")) {
					((WO)evtmbo).updateWorkview();
				}
			} catch (RemoteException re) {
				re.printStackTrace();
			}
		}
		  
	    
	    private static MXLogger getLogger() {
			if (logger == null) {
				logger = MXLoggerFactory.getLogger("maximo.application.TICKET");
			}
			return logger;
		}

}
