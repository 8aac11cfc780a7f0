package psdi.util;

/**
 * A failure of the system (database, remote call, settings) rather than of the user's data.
 */
public class MXSystemException extends MXException {

	/**
	 * Each constructor passes null for the params or cause it lacks, so MXException always gets
	 * all four.
	 */
	public MXSystemException(String group, String key) {
		super(group, key, null, null);
	}

	public MXSystemException(String group, String key, Object[] params) {
		super(group, key, params, null);
	}

	public MXSystemException(String group, String key, Throwable cause) {
		super(group, key, null, cause);
	}

	public MXSystemException(String group, String key, Object[] params, Throwable cause) {
		super(group, key, params, cause);
	}
}
