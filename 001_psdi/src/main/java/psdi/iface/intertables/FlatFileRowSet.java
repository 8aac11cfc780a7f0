package psdi.iface.intertables;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One flat-file record: its values by column name.
 */
public class FlatFileRowSet {

	/**
	 * Keeps the columns in the order they were first given.
	 */
	private Map<String, String> values = new LinkedHashMap<String, String>();

	/** From {column, value} pairs. */
	public FlatFileRowSet(Iterator it) {
		while (it.hasNext()) {
			String[] pair = (String[]) it.next();
			// Names are upper-cased to match the structure's columns. A repeated name replaces the
			// earlier value but keeps the earlier place.
			values.put(pair[0].toUpperCase(), pair[1]);
		}
	}

	public Map<String, String> getValues() {
		return values;
	}
}
