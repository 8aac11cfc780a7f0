package psdi.iface.mic;

import psdi.util.MXException;

/**
 * Hands out the message tracker.
 */
public class MsgTrackerFactory {

	/**
	 * Every caller gets this one instance; the tracker keeps no state.
	 */
	private static MsgTracker tracker = new MsgTracker();

	public static MsgTracker getMsgTracker() throws MXException {
		return tracker;
	}
}
