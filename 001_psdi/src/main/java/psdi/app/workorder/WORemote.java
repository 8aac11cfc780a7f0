package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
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
}
