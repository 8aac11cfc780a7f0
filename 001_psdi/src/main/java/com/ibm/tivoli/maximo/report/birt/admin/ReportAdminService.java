package com.ibm.tivoli.maximo.report.birt.admin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.Profile;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import reportengine.ReportEngine;

/**
 * The report administration service (BIRTREPORT): keeps the designs of the ad-hoc reports and runs
 * them on the report engine (the stand-in of stubs/reportengine), which writes them to the folder
 * of mxe.report.dir (default: reports under the temporary folder); mxe.report.maxruns reports run
 * at once (default 4).
 */
public class ReportAdminService extends AppService implements ReportAdminServiceRemote {

	/** Report name to { object, title, fields }. */
	private final Hashtable designs = new Hashtable();
	private final ReportEngine engine;

	public ReportAdminService(MXServer mxServer) throws RemoteException {
		super(mxServer);
		engine = new ReportEngine(new File(mxServer.getProperty("mxe.report.dir", System.getProperty("java.io.tmpdir") + "/reports")),
				Integer.parseInt(mxServer.getProperty("mxe.report.maxruns", "4")));
	}

	public boolean isOverloaded() throws RemoteException {
		return engine.isOverloaded();
	}

	public void putReportDesign(String reportName, String objectName, String title, String[] fields) throws RemoteException {
		designs.put(reportName, new Object[] { objectName, title, fields, "" });
	}

	/**
	 * Reads the chosen fields of the records the where clause finds and has the engine write them.
	 * A saved report's design is read from REPORTDESIGN (so it runs after a restart too); a run
	 * without a where clause takes the one the report was saved with. It runs only for a user who
	 * may open the application, and only on the application's object or report object.
	 */
	public String runReport(UserInfo userInfo, String reportName, String appName, String where) throws MXException, RemoteException {
		Object[] design = storedDesign(reportName, userInfo);
		if (design == null)
			design = (Object[]) designs.get(reportName);
		if (design == null)
			throw new MXApplicationException("reports", "noReportDesign", new Object[] { reportName });
		SqlFormat sqf = new SqlFormat(userInfo, "app = :1 and (maintbname = :2 or reportobject = :3)");
		sqf.setObject(1, "MAXAPPS", "APP", appName);
		sqf.setObject(2, "MAXAPPS", "MAINTBNAME", (String) design[0]);
		sqf.setObject(3, "MAXAPPS", "REPORTOBJECT", (String) design[0]);
		MboSetRemote apps = getMboSet("MAXAPPS", userInfo);
		apps.setWhere(sqf.format());
		boolean appOfTheReport = !apps.isEmpty();
		apps.close();
		if (!appOfTheReport || !new Profile(userInfo).getAppAuth(appName))
			throw new MXApplicationException("access", "noappaccess", new Object[] { appName });
		String[] fields = (String[]) design[2];
		MboSetRemote set = getMboSet((String) design[0], userInfo);
		set.setWhere(where == null || where.length() == 0 ? (String) design[3] : where);
		List rows = new ArrayList();
		MboRemote m;
		for (int i = 0; (m = set.getMbo(i)) != null; i++) {
			String[] row = new String[fields.length];
			for (int j = 0; j < fields.length; j++)
				row[j] = m.getString(fields[j]);
			rows.add(row);
		}
		set.close();
		try {
			File out = engine.run(reportName, (String) design[1], fields, rows);
			return new String(Files.readAllBytes(out.toPath()), "UTF-8");
		} catch (IOException e) {
			throw new MXApplicationException("reports", "reportRunFailed", new Object[] { reportName }, e);
		}
	}

	// the design of a saved report: its REPORTDESIGN text holds the object, the title, the where
	// clause and the fields, one a line; null when it has none
	private Object[] storedDesign(String reportName, UserInfo userInfo) throws MXException, RemoteException {
		MboSetRemote set = getMboSet("REPORTDESIGN", userInfo);
		SqlFormat sqf = new SqlFormat(userInfo, "reportname = :1");
		sqf.setObject(1, "REPORTDESIGN", "REPORTNAME", reportName);
		set.setWhere(sqf.format());
		MboRemote stored = set.getMbo(0);
		String text = stored == null ? null : stored.getString("design");
		set.close();
		if (text == null)
			return null;
		String[] lines = text.split("\n", -1);
		String[] fields = new String[lines.length - 3];
		System.arraycopy(lines, 3, fields, 0, fields.length);
		return new Object[] { lines[0], lines[1], fields, lines[2] };
	}
}
