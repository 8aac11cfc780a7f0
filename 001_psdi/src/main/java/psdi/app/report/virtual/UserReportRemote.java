package psdi.app.report.virtual;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Remote interface of an ad-hoc report being put together (the fields of an object, their order,
 * grouping and sorting).
 */
public interface UserReportRemote extends MboRemote {

	public void addAllAttributes() throws MXException, RemoteException;

	public void removeAllAttributes() throws MXException, RemoteException;

	public void reorderColumns() throws MXException, RemoteException;

	/**
	 * "group" clears the group marks, and any other kind clears the sort marks.
	 */
	public void clearFields(String kind) throws MXException, RemoteException;

	/**
	 * Returns -1 when the user has no saved report with this title.
	 */
	public int getDuplicateReportId() throws MXException, RemoteException;

	/**
	 * Counts the reports of every user, not just the current one.
	 */
	public boolean hasDuplicateReportTitle() throws MXException, RemoteException;

	public void createReport() throws MXException, RemoteException;

	public String getReportXML() throws MXException, RemoteException;
}
