package psdi.app.recontask.engine.dataset;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The reconciliation data sets by name (RECONTYPE value), read from datasets.properties of this
 * package; the reconciliation engine may register more.
 */
public class DataSetConfig {

	/**
	 * Keys are upper-cased data set names.
	 */
	private static final Hashtable dataSets = new Hashtable();

	static {
		Properties p = new Properties();
		try {
			InputStream in = DataSetConfig.class.getResourceAsStream("datasets.properties");
			// A missing file registers no data sets and raises no error.
			if (in != null) {
				p.load(in);
				in.close();
			}
		} catch (IOException e) {
			// An unreadable file makes the class fail to load.
			throw new ExceptionInInitializerError(e);
		}
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Only names with a .domain key become data sets, and the 7 characters of ".domain"
			// are cut off. For example, pm.domain gives pm.
			if (key.endsWith(".domain"))
				load(p, key.substring(0, key.length() - 7));
		}
	}

	/** The data set of the name from its <name>.domain, .spec.<master> and .exclude.<object> keys. */
	private static void load(Properties p, String name) {
		String prefix = name + ".";
		Hashtable specs = new Hashtable();
		Hashtable excludes = new Hashtable();
		Vector pairs = new Vector();
		for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Spec and exclude values are trimmed and upper-cased. The domain id below is only
			// trimmed.
			String value = p.getProperty(key).trim().toUpperCase();
			// In spec.<master> keys the master starts after the 5 characters of "spec.". In
			// exclude.<object> keys the object starts after the 8 characters of "exclude.", and
			// the value is split at commas, with any spaces around them.
			if (key.startsWith(prefix + "spec.")) {
				// For example, a.spec.asset=AssetSpec gives master ASSET with spec ASSETSPEC.
				String master = key.substring(prefix.length() + 5).toUpperCase();
				specs.put(master, value);
				pairs.addElement(new String[] { master, value });
			} else if (key.startsWith(prefix + "exclude."))
				excludes.put(key.substring(prefix.length() + 8).toUpperCase(), value.split("\\s*,\\s*"));
		}
		// With no spec keys the pairs are null, not an empty array. Their order follows the
		// property enumeration, which is not fixed.
		String[][] pairArray = pairs.isEmpty() ? null : (String[][]) pairs.toArray(new String[pairs.size()][]);
		addDataSet(name, new DataSet(p.getProperty(prefix + "domain").trim(), specs, pairArray, excludes));
	}

	public static void addDataSet(String name, DataSet dataSet) {
		// A later set under the same name, in any case, replaces the earlier one.
		dataSets.put(name.toUpperCase(), dataSet);
	}

	/** The data set of the name; null when none is registered. */
	public static DataSet getDataSet(String name) {
		// Names are matched without regard to case.
		return name == null ? null : (DataSet) dataSets.get(name.toUpperCase());
	}
}
