package psdi.app.kpigconfig;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the rows of KPIGRAPHCONFIG of a portlet.
 */
public interface KPIGConfigSetRemote extends MboSetRemote {
	/**
	 * The graph portlet rows end up as the selected KPIs, matched by KPINAME.
	 */
	public void updateSelectedKPIs(MboSetRemote selection) throws MXException, RemoteException;
}
