package psdi.server.event;

import psdi.util.MXException;

/**
 * A listener registered on a topic of the EventTopicTree.
 */
public interface EventListener {

	public void eventAction(EventMessage message) throws MXException;

	/**
	 * Checks the event before it happens; a listener refuses it by throwing.
	 */
	public boolean eventValidate(EventMessage message) throws MXException;

	/**
	 * Called once per listener of the topic or of a topic above it, after the commit.
	 */
	public void postCommitEventAction(EventMessage message) throws MXException;

	public void preSaveEventAction(EventMessage message) throws MXException;
}
