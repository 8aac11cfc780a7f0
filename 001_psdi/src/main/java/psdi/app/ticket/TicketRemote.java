package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of a ticket (service request, incident, problem).
 */
public interface TicketRemote extends MboRemote {

	public void applyTemplate(MboRemote template) throws MXException, RemoteException;

	public String findTkSite() throws MXException, RemoteException;
}
