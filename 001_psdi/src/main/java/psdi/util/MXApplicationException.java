package psdi.util;

/**
 * An error of the application's rules, shown to the user as the message of its group and key.
 */
public class MXApplicationException extends MXException {

	/**
	 * Group and key stay null, so getMessage falls back to the plain message of Exception.
	 */
	protected MXApplicationException() {
	}

	public MXApplicationException(String group, String key) {
		super(group, key, null, null);
	}

	public MXApplicationException(String group, String key, Object[] params) {
		super(group, key, params, null);
	}

	public MXApplicationException(String group, String key, Throwable cause) {
		super(group, key, null, cause);
	}

	public MXApplicationException(String group, String key, Object[] params, Throwable cause) {
		super(group, key, params, cause);
	}
}
