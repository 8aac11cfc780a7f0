package psdi.mbo;

import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * A cache the server holds by name. The server creates it, calls init(MXServer) once and reload
 * when asked (MXServer.reloadMaximoCache); reload(key) refreshes a single entry.
 */
public interface MaximoCache {

	public String getName();

	public void init() throws MXException;

	/**
	 * Called once by the server that holds the cache; by default the same as init().
	 */
	public default void init(MXServer server) throws MXException {
		// A cache that needs nothing from the server implements only init().
		init();
	}

	public void reload() throws MXException;

	public void reload(String key) throws MXException;
}
