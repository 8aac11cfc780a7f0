package psdi.security.vmm;

/**
 * A failure of the member manager synchronisation.
 */
public class VMMSyncException extends Exception {

	/**
	 * The only constructor, so every failure carries a message and the cause it wraps.
	 */
	public VMMSyncException(String message, Throwable cause) {
		super(message, cause);
	}
}
