package psdi.util.logging;

/**
 * The loggers of the server core and of the data migration packages.
 */
public interface FixedLoggers {

	/**
	 * Created when the interface is first used, through the factory's shared cache.
	 */
	public static final MXLogger MAXIMOLOGGER = MXLoggerFactory.getLogger("maximo");

	public static final MXLogger DMLOGGER = MXLoggerFactory.getLogger("maximo.dm");
}
