package psdi.webclient.beans.servicedesk;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * The bean of a ticket table filtered by a classification picked from the tree; it shows the
 * path of the class the filter holds.
 */
public class TableBean extends DataBean {

	/** The hierarchy path of the classification the table is filtered by. */
	private String classstructure = "";

	public TableBean() {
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
