package psdi.server.event;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An event about an object, sent to the listeners of its topic.
 */
public class EventMessage {

	private MboRemote eventObject;

	/**
	 * getEventObject returns the object given here.
	 */
	public EventMessage(String topic, MboRemote eventObject) {
		this.eventObject = eventObject;
	}

	public Object getEventObject() throws MXException, RemoteException {
		return eventObject;
	}
}
