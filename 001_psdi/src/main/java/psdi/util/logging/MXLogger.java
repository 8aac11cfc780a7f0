/*
 * Forwards log calls to the java.util.logging Logger of the same name. The package-private
 * constructor leaves creation to MXLoggerFactory, which keeps one instance per name. The
 * is-enabled checks let callers skip building messages that would be dropped.
 */
package psdi.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger writing through java.util.logging: debug is FINE, info INFO, error SEVERE.
 */
public class MXLogger {

	private Logger logger;

	MXLogger(String name) {
		logger = Logger.getLogger(name);
	}

	public void debug(Object message) {
		// String.valueOf logs a null message as the text "null" rather than failing.
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void info(Object message) {
		logger.log(Level.INFO, String.valueOf(message));
	}

	public void info(Object message, Throwable t) {
		logger.log(Level.INFO, String.valueOf(message), t);
	}

	public void error(Object message) {
		logger.log(Level.SEVERE, String.valueOf(message));
	}

	public void error(Object message, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}
}
