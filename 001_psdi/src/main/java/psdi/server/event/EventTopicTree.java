package psdi.server.event;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

import psdi.util.MXException;

/**
 * Listeners by event topic. Topics are dotted names ("maximo.asset.statuschange.active"); a
 * listener of a topic also hears the topics below it ("maximo.asset"). While the tree is not
 * active (admin mode) no listener is called.
 */
public class EventTopicTree {

	private Hashtable<String, Hashtable<Integer, EventListener>> topics = new Hashtable<String, Hashtable<Integer, EventListener>>();
	/**
	 * One counter serves every topic and starts at 1, so handles are not reused within this tree.
	 */
	private int lastHandle = 0;
	/**
	 * Volatile, so setActive takes effect for other threads without the lock.
	 */
	private volatile boolean active = true;

	/**
	 * Calls eventValidate of every listener of the topic and of the topics above it.
	 */
	public void eventValidate(String topic, EventMessage message) throws MXException, RemoteException {
		if (!active)
			return;
		// listeners() returns a copy made under the lock, so listeners may register or unregister
		// while being called. A throwing listener stops the ones after it.
		for (EventListener listener : listeners(topic))
			listener.eventValidate(message);
	}

	/**
	 * Calls postCommitEventAction of every listener of the topic and of the topics above it, once
	 * the data of the event is committed.
	 */
	public void postCommitEventAction(String topic, EventMessage message) throws MXException, RemoteException {
		if (!active)
			return;
		for (EventListener listener : listeners(topic))
			listener.postCommitEventAction(message);
	}

	private synchronized Vector<EventListener> listeners(String topic) {
		Vector<EventListener> found = new Vector<EventListener>();
		String t = topic.toLowerCase();
		// "maximo.asset.statuschange" looks up itself, then "maximo.asset", then "maximo", all in
		// lower case.
		while (t != null) {
			Hashtable<Integer, EventListener> l = topics.get(t);
			if (l != null)
				found.addAll(l.values());
			int dot = t.lastIndexOf('.');
			t = dot < 0 ? null : t.substring(0, dot);
		}
		return found;
	}

	/**
	 * Registers the listener on the topic and returns the handle that unregisters it.
	 */
	public synchronized int register(String topic, EventListener listener) throws MXException, RemoteException {
		Hashtable<Integer, EventListener> l = topics.get(topic.toLowerCase());
		if (l == null)
			topics.put(topic.toLowerCase(), l = new Hashtable<Integer, EventListener>());
		l.put(++lastHandle, listener);
		return lastHandle;
	}

	public void setActive(boolean active) throws MXException, RemoteException {
		this.active = active;
	}

	public synchronized void unregister(String topic, int handle) throws MXException {
		Hashtable<Integer, EventListener> l = topics.get(topic.toLowerCase());
		// An unknown topic or handle is ignored; a topic keeps its entry even when it has no
		// listeners left.
		if (l != null)
			l.remove(handle);
	}
}
