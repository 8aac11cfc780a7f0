/*
 * Declares the work order operations a remote client can call, on top of those of MboRemote.
 * WOActivityRemote extends it, so an activity offers the same calls as a work order. Each method
 * may throw MXException for an application error or RemoteException when the remote call itself
 * fails.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of a work order.
 */
public interface WORemote extends MboRemote {

	public boolean applyingJobPlan() throws MXException, RemoteException;

	public MboRemote getParentMbo() throws MXException, RemoteException;

	public MboRemote getWoFromCombined(String wonum) throws MXException, RemoteException;

	public String getWOClassDescription(MboRemote wo) throws MXException, RemoteException;

	public void incrActServCost(double cost) throws MXException, RemoteException;

	public void canDelete() throws MXException, RemoteException;

	public void handleTasks() throws MXException, RemoteException;

	public void handleChildren() throws MXException, RemoteException;

	public void orphan() throws MXException, RemoteException;

	public void editHistory() throws MXException, RemoteException;

	public boolean isWOInEditHist() throws MXException, RemoteException;

	public boolean removeWorkPlan() throws MXException, RemoteException;

	public boolean userVerifiedRemoveSafetyPlan() throws MXException, RemoteException;

	public void canEnterMeterReadings() throws MXException, RemoteException;

	public void canReportDowntime() throws MXException, RemoteException;

	public void ownership() throws MXException, RemoteException;

	public void startTimer() throws MXException, RemoteException;

	public void stopTimer() throws MXException, RemoteException;

	/**
	 * An overload of stopTimer that also takes a memo string and a finish flag; the no-argument
	 * form passes neither.
	 */
	public void stopTimer(String memo, boolean finish) throws MXException, RemoteException;

	public boolean needPopupOnStopTimer() throws MXException, RemoteException;

	public MboSetRemote getSimilarWorkOrders() throws MXException, RemoteException;

	public MboRemote createWorkorder() throws MXException, RemoteException;

	public void clearSkipCopyFields() throws MXException, RemoteException;
}
