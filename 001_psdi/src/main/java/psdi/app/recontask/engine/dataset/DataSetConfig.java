package psdi.app.recontask.engine.dataset;

import java.util.Hashtable;

/**
 * The reconciliation data sets by name (RECONTYPE value). The reconciliation engine registers
 * the data sets it is configured with.
 */
public class DataSetConfig {

	private static final Hashtable dataSets = new Hashtable();

	public static void addDataSet(String name, DataSet dataSet) {
		dataSets.put(name.toUpperCase(), dataSet);
	}

	/** The data set of the name; null when none is registered. */
	public static DataSet getDataSet(String name) {
		return name == null ? null : (DataSet) dataSets.get(name.toUpperCase());
	}
}
