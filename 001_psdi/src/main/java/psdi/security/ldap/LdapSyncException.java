/*
 * Checked exception for a failed directory synchronisation, built from a message, a cause, or
 * both.
 */
package psdi.security.ldap;

/**
 * A failure of the directory synchronisation.
 */
public class LdapSyncException extends Exception {

	public LdapSyncException(String message) {
		super(message);
	}

	/**
	 * With only a cause, getMessage returns the cause's toString.
	 */
	public LdapSyncException(Throwable cause) {
		super(cause);
	}

	public LdapSyncException(String message, Throwable cause) {
		super(message, cause);
	}
}
