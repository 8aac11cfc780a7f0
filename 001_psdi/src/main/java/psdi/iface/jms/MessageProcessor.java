package psdi.iface.jms;

import java.util.Map;

import psdi.security.UserInfo;

/**
 * Applies the body of a queue message.
 */
public interface MessageProcessor {

	/**
	 * Applies the message; extra is anything more the caller hands over (nothing here).
	 */
	public void processMessage(Map<String, String> properties, byte[] body, Object extra, UserInfo userInfo) throws Exception;
}
