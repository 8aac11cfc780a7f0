package psdi.app.ticket;

/**
 * Remote interface of a problem.
 */
public interface ProblemRemote extends TicketRemote {
}
