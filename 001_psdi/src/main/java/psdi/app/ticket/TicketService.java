package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The ticket service (TICKET). Starting it registers the listener that refreshes the work view
 * after tickets and work orders are committed.
 */
public class TicketService extends AppService {

	public TicketService(MXServer mxServer) throws RemoteException, MXException {
		super(mxServer);
		// Registering the listener here ties it to the start of the service.
		PostCommitUpdateWorkView.init();
	}
}
