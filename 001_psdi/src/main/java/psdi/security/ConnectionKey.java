package psdi.security;

/**
 * Names the database connection of a user or of the system: DBManager hands out one connection
 * per key. Two keys are the same only when they are the same object.
 */
public class ConnectionKey {

	/**
	 * Without equals or hashCode, every new key is distinct, so each names its own connection.
	 */
	public ConnectionKey() {
	}
}
