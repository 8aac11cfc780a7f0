package psdi.upgrade;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the database scripts of one release in a script directory: <prefix>_<build>.<type>,
 * the build a number (V7113_05.sql), the type one that the upgrade runs.
 */
public class BasicFileNameFilter implements FilenameFilter
{
	/**
	 * The spaces around each type make indexOf match whole words only, so "sq" is rejected.
	 */
	private static final String TYPES = " sql dbc ora sqs db2 mxs msg ";

	protected Upgrade upgrade = null;
	protected String prefix = null;

	public BasicFileNameFilter(Upgrade upgrade, String prefix)
	{
		this.upgrade = upgrade;
		this.prefix = prefix;
	}

	public boolean accept(File dir, String name)
	{
		int dot = name.indexOf('.');
		// The build must be digits up to the first dot: V7113_05.sql passes, but V7113_.sql and
		// V7113_5a.sql fail.
		return name.startsWith(prefix + "_") && dot > prefix.length() + 1 && name.substring(prefix.length() + 1, dot).matches("\\d+")
			&& TYPES.indexOf(" " + name.substring(dot + 1).toLowerCase() + " ") >= 0;
	}
}
