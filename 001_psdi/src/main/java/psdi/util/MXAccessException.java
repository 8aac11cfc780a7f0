package psdi.util;

/**
 * Thrown when the user may not read, change or run what was asked (read-only field or object,
 * missing authorization).
 */
public class MXAccessException extends MXApplicationException {

	/**
	 * This carries no cause; the text comes from the group and key.
	 */
	public MXAccessException(String group, String key) {
		super(group, key);
	}

	public MXAccessException(String group, String key, Object[] params) {
		super(group, key, params);
	}
}
