package psdi.util.logging;

import java.util.Hashtable;

/**
 * Hands out one MXLogger per logger name; names are dotted, as in java.util.logging.
 */
public class MXLoggerFactory {

	private static final Hashtable loggers = new Hashtable();

	public static MXLogger getLogger(String name) {
		// Check and put under one lock, so a name never gets two MXLogger objects.
		synchronized (loggers) {
			MXLogger logger = (MXLogger) loggers.get(name);
			if (logger == null) {
				logger = new MXLogger(name);
				loggers.put(name, logger);
			}
			return logger;
		}
	}
}
