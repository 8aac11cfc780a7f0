package psdi.app.kpilconfig;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the rows of KPILISTCONFIG of a portlet.
 */
public interface KPILConfigSetRemote extends MboSetRemote {
	/**
	 * The list portlet rows end up as the selected KPIs, matched by KPINAME.
	 */
	public void updateSelectedKPIs(MboSetRemote selection) throws MXException, RemoteException;
}
