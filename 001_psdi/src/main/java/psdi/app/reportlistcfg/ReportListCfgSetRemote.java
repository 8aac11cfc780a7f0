package psdi.app.reportlistcfg;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the rows of REPORTLISTCFG of a portlet.
 */
public interface ReportListCfgSetRemote extends MboSetRemote {
	/**
	 * Brings the portlet's report rows in line with the rows selected in the given set.
	 */
	public void updateSelectedReports(MboSetRemote selection) throws MXException, RemoteException;
}
