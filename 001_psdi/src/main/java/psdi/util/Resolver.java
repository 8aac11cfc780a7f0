package psdi.util;

import psdi.server.MXServer;

/**
 * Finds messages by group and key for code that has no user at hand.
 */
public class Resolver {

	/**
	 * One stateless instance serves all callers.
	 */
	private static final Resolver resolver = new Resolver();

	public static Resolver getResolver() throws MXException {
		return resolver;
	}

	/**
	 * The message from the server's message cache; one that reads "group#key" when the server is
	 * not started or the lookup fails.
	 */
	public MaxMessage getMessage(String group, String key) throws MXException {
		try {
			// Before the server has started no lookup is tried.
			if (MXServer.isStarted()) {
				MaxMessage msg = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage(group, key);
				if (msg != null)
					return msg;
			}
		} catch (Exception e) {
			// the plain form below
		}
		return new MaxMessage(group, key, null);
	}
}
