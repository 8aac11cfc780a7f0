package psdi.util;

import psdi.server.MXServer;

/**
 * Base of the exceptions that carry a message group, a message key and its parameters. The text
 * comes from the message table (MAXMESSAGES) once the server is started; before that, or when
 * the lookup fails, it is "group#key" followed by the parameters.
 */
public abstract class MXException extends Exception {

	private String errGroup;
	private String errKey;
	private Object[] params;

	protected MXException() {
	}

	public MXException(String group, String key, Object[] params, Throwable cause) {
		super(cause);
		this.errGroup = group;
		this.errKey = key;
		this.params = params;
	}

	public String getErrorGroup() {
		return errGroup;
	}

	public String getErrorKey() {
		return errKey;
	}

	public Object[] getParameters() {
		return params;
	}

	public String getMessage() {
		// Without group and key, the text of Exception is used, which is the cause's toString when
		// there is a cause.
		if (errGroup == null && errKey == null)
			return super.getMessage();
		try {
			if (MXServer.isStarted()) {
				// Any failure in the lookup, such as a missing cache, falls back to the plain
				// group#key form instead of hiding the error.
				MaxMessage msg = MXServer.getMXServer().getMaxMessageCache().getTaggedMessage(errGroup, errKey);
				if (msg != null)
					return msg.getMessage(params);
			}
		} catch (Exception e) {
			// the plain form below
		}
		return new MaxMessage(errGroup, errKey, null).format(params);
	}
}
