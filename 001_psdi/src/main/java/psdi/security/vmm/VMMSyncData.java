package psdi.security.vmm;

import java.util.Hashtable;
import java.util.Map;

/**
 * The attributes of one member manager entry (a user or a group), by name in any case.
 */
public class VMMSyncData {

	private Hashtable<String, String> values = new Hashtable<String, String>();

	public VMMSyncData(Map<String, String> attributes) {
		// Null values are dropped. Names are lower-cased, so of two names differing only in case,
		// the later one in the map's order wins.
		for (Map.Entry<String, String> e : attributes.entrySet())
			if (e.getValue() != null)
				values.put(e.getKey().toLowerCase(), e.getValue());
	}

	public String get(String attribute) {
		// A null name gives null instead of throwing.
		return attribute == null ? null : values.get(attribute.toLowerCase());
	}
}
