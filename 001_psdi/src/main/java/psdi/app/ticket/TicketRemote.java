/*
 * Remote view of a ticket that clients call to fill it from a template, take ownership, create
 * related tickets, solutions or work orders, run a labor timer and reopen history records; in
 * Ticket the timer calls run startTimer, then stopTimer without finish as a check, then
 * needPopupOnStopTimer, then stopTimer with finish.
 */
package psdi.app.ticket;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of a ticket (service request, incident, problem).
 */
public interface TicketRemote extends MboRemote {

	public void applyTemplate(MboRemote template) throws MXException, RemoteException;

	public String findTkSite() throws MXException, RemoteException;

	public void ownership() throws MXException, RemoteException;

	public String ticketStatus() throws MXException, RemoteException;

	public MboRemote createSR() throws MXException, RemoteException;

	public MboRemote createProblem() throws MXException, RemoteException;

	public MboRemote createIncident() throws MXException, RemoteException;

	public MboRemote createSolution() throws MXException, RemoteException;

	/**
	 * In Ticket the Vector holds the new work order's number as a one-element String array first,
	 * then the record itself.
	 */
	public Vector createWorkorder() throws MXException, RemoteException;

	public Vector createChange() throws MXException, RemoteException;

	public Vector createRelease() throws MXException, RemoteException;

	public void startTimer() throws MXException, RemoteException;

	public void stopTimer() throws MXException, RemoteException;

	public void stopTimer(String memo, boolean finish) throws MXException, RemoteException;

	public boolean needPopupOnStopTimer() throws MXException, RemoteException;

	public void editHistory() throws MXException, RemoteException;

	public void allowSelfServiceSolutionAccess() throws MXException, RemoteException;
}
