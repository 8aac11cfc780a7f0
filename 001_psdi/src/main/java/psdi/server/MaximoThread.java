package psdi.server;

/**
 * A background thread of the server. It is a daemon, so it never keeps the JVM alive; the server
 * marks it for shut down when it stops and interrupts its sleep.
 */
public class MaximoThread extends Thread {

	/**
	 * Volatile, so the flag set by the stopping thread is seen by this one.
	 */
	private volatile boolean markedForShutDown = false;

	public MaximoThread(String name) {
		super(name);
		setDaemon(true);
	}

	public boolean isMarkedForShutDown() {
		return markedForShutDown;
	}

	void markForShutDown() {
		markedForShutDown = true;
		// The interrupt only wakes a sleep or wait; the thread ends when its loop checks
		// isMarkedForShutDown.
		interrupt();
	}
}
