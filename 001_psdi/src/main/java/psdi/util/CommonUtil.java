package psdi.util;

import java.rmi.RemoteException;

/**
 * Small helpers for building SQL text.
 */
public class CommonUtil {

	/**
	 * The values as a comma separated list of quoted SQL strings, e.g. 'A','B', for "in (...)".
	 */
	public static String csvStringFromArray(Object[] values) throws MXException, RemoteException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0)
				sb.append(",");
			// Quotes are doubled, so it's becomes 'it''s'. A null element becomes 'null', and a
			// null array gives "".
			sb.append("'").append(String.valueOf(values[i]).replace("'", "''")).append("'");
		}
		return sb.toString();
	}
}
