package psdi.app.ticket;

/**
 * Remote interface of an incident.
 */
public interface IncidentRemote extends TicketRemote {
}
