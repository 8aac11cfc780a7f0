package psdi.webclient.beans.common;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The bean of the configuration items to pick, filtered by a classification picked from the tree; it shows the
 * path of the class the filter holds.
 */
public class SelectMoreCIsBean extends DataBean {

	/** The hierarchy path of the classification the table is filtered by. */
	private String classstructure = "";

	public SelectMoreCIsBean() {
	}

	/** Keeps the class path and reads the table anew with the filter the caller has set. */
	public void updateClassstructure(String hierarchyPath) throws MXException, RemoteException {
		// Stored as given, null included; it reads "" before the first call. reset reads the table
		// with the caller's filter.
		classstructure = hierarchyPath;
		reset();
	}

	public String getClassstructure() {
		return classstructure;
	}
}
