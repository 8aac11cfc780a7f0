package psdi.app.report.virtual;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;

import psdi.app.report.Report;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An ad-hoc report being put together (USERREPORT, not stored): the fields of its object that
 * are offered (AVAILABLEFIELDS) and chosen (SELECTEDFIELDS, in report order, each may group or
 * sort). createReport hands the design to the report administration service.
 */
public class UserReport extends Mbo implements UserReportRemote {

	public UserReport(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** Offers every stored attribute of the report's object that is not chosen yet. */
	private void offerFields() throws MXException, RemoteException {
		MboSetRemote available = getMboSet("AVAILABLEFIELDS");
		// The list is rebuilt from scratch on every call.
		while (available.getMbo(0) != null)
			available.remove(0);
		Vector chosen = fieldNames();
		Enumeration e = MXServer.getMXServer().getMaximoDD().getMboSetInfo(getString("objectname")).getMboValuesInfo();
		while (e.hasMoreElements()) {
			MboValueInfo vi = (MboValueInfo) e.nextElement();
			// Non-persistent attributes and fields already chosen are left out. Names are compared
			// case-sensitively.
			if (!vi.isPersistent() || chosen.contains(vi.getAttributeName()))
				continue;
			MboRemote f = available.add();
			f.setValue("attributename", vi.getAttributeName(), 11L);
			f.setValue("title", vi.getTitle(), 11L);
		}
	}

	/** The attribute names of the chosen fields, in report order. */
	private Vector fieldNames() throws MXException, RemoteException {
		Vector names = new Vector();
		MboSetRemote selected = getMboSet("SELECTEDFIELDS");
		MboRemote f;
		// Rows marked for deletion count as not chosen.
		for (int i = 0; (f = selected.getMbo(i)) != null; i++)
			if (!f.toBeDeleted() && !f.isNull("attributename"))	// not the blank row a table may add
				names.add(f.getString("attributename"));
		return names;
	}

	public void addAllAttributes() throws MXException, RemoteException {
		// Offering first makes AVAILABLEFIELDS hold exactly the fields not yet chosen.
		offerFields();
		MboSetRemote available = getMboSet("AVAILABLEFIELDS");
		MboSetRemote selected = getMboSet("SELECTEDFIELDS");
		MboRemote f;
		// Each offered field is appended after the fields already chosen.
		for (int i = 0; (f = available.getMbo(i)) != null; i++) {
			MboRemote s = selected.add();
			s.setValue("attributename", f.getString("attributename"), 11L);
			s.setValue("title", f.getString("title"), 11L);
		}
		// Renumbering puts the appended fields after the others. Offering again then leaves the
		// offered list empty.
		reorderColumns();
		offerFields();
	}

	public void removeAllAttributes() throws MXException, RemoteException {
		MboSetRemote selected = getMboSet("SELECTEDFIELDS");
		// Each remove shifts the rest down, so index 0 is taken until the set is empty.
		while (selected.getMbo(0) != null)
			selected.remove(0);
		// With nothing chosen, every stored attribute is offered again.
		offerFields();
	}

	/** Numbers the chosen fields 1, 2, ... in their present order. */
	public void reorderColumns() throws MXException, RemoteException {
		MboSetRemote selected = getMboSet("SELECTEDFIELDS");
		MboRemote f;
		for (int i = 0; (f = selected.getMbo(i)) != null; i++)
			f.setValue("sequence", i + 1, 11L);
	}

	/** Clears the group ("group") or sort ("sort") marks of the chosen fields. */
	public void clearFields(String kind) throws MXException, RemoteException {
		MboSetRemote selected = getMboSet("SELECTEDFIELDS");
		MboRemote f;
		for (int i = 0; (f = selected.getMbo(i)) != null; i++)
			f.setValue(kind.equals("group") ? "groupby" : "sortby", false, 11L);
	}

	/** The saved report of this application with the same title; null when there is none. */
	private MboRemote sameTitle(boolean ownOnly) throws MXException, RemoteException {
		// The :1 value is always bound, but the clause uses it only when ownOnly is set.
		SqlFormat sqf = new SqlFormat(this, "appname = :appname and description = :description" + (ownOnly ? " and userid = :1" : ""));
		sqf.setObject(1, "REPORT", "USERID", getUserInfo().getUserName());
		// The set name carries the flag, so the own lookup and the any-user lookup keep separate
		// sets.
		MboSetRemote reports = getMboSet("$SAMETITLE" + ownOnly, "REPORT", sqf.format());
		reports.reset();	// read anew: a report may have been saved since
		return reports.getMbo(0);
	}

	/** The id of the user's own saved report with this title, which may be overwritten; -1 if none. */
	public int getDuplicateReportId() throws MXException, RemoteException {
		MboRemote r = sameTitle(true);
		// With several matches, the first row is used.
		return r == null ? -1 : r.getInt("reportid");
	}

	public boolean hasDuplicateReportTitle() throws MXException, RemoteException {
		// Counts the reports of any user that have this title in this application.
		return sameTitle(false) != null;
	}

	/**
	 * Hands the design (object, title, chosen fields) to the report administration service under
	 * the report name; a saved report also gets its REPORT row and keeps its design in REPORTDESIGN
	 * (object, title, where clause and the fields, one a line), from which it runs later on.
	 */
	public void createReport() throws MXException, RemoteException {
		Vector names = fieldNames();
		// A report needs at least one chosen field.
		if (names.isEmpty())
			throw new MXApplicationException("reports", "noFieldsSelected");
		ReportAdminServiceRemote admin = (ReportAdminServiceRemote) MXServer.getMXServer().lookup("BIRTREPORT");
		// The design is handed over whether or not the report is saved.
		admin.putReportDesign(getString("reportname"), getString("objectname"), getString("description"),
				(String[]) names.toArray(new String[names.size()]));
		if (getBoolean("savereport")) {
			// "1=0" selects nothing, so the set holds only the new report.
			MboSetRemote reports = getMboSet("$NEWREPORT", "REPORT", "1=0");
			MboRemote r = reports.add();
			r.setValue("reportname", getString("reportname"), 11L);
			r.setValue("appname", getString("appname"), 11L);
			r.setValue("description", getString("description"), 11L);
			r.setValue("userid", getUserInfo().getUserName(), 11L);
			r.setValue("runtype", "BIRT", 11L);
			MboRemote design = r.getMboSet("REPORT_DESIGN").add();
			design.setValue("reportname", getString("reportname"), 11L);
			// One item per line, in the order object, title, where clause, then fields. A line
			// break inside the title or where clause shifts every later line.
			StringBuffer text = new StringBuffer(getString("objectname") + "\n" + getString("description") + "\n" + getString("whereclause"));
			for (int i = 0; i < names.size(); i++)
				text.append("\n").append(names.elementAt(i));
			design.setValue("design", text.toString(), 11L);
			// This is the only save here. The design row goes in through the new report's
			// REPORT_DESIGN set.
			reports.save();
		}
	}

	/**
	 * The library of the saved reports' request dialogs (the REPLIBRARY presentation) with the
	 * dialog of this report put in: id reportd<report number>, titled as the report, on its REPORT
	 * row, whose submit runs it (requestreportrun).
	 */
	public String getReportXML() throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(this, "appname = :appname and reportname = :reportname");
		// The report must already be saved under this application and report name.
		Report r = (Report) getMboSet("$SAVED", "REPORT", sqf.format()).getMbo(0);
		// For example, report number 42 gives the id reportd42.
		String id = "reportd" + r.getInt("reportnum");
		// & is escaped first, so the entities added after it are not escaped twice.
		String title = getString("description").replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
		MboRemote library = getMboSet("$REPLIBRARY", "MAXPRESENTATION", "app = 'REPLIBRARY'").getMbo(0);
		// Without a REPLIBRARY presentation, an empty library is the starting point.
		String xml = library == null ? "<systemlib id=\"replibrary\">\n</systemlib>\n" : library.getString("presentation");
		String dialog = "<dialog id=\"" + id + "\" mboname=\"REPORT\" whereclause=\"reportnum = " + r.getInt("reportnum") + "\" label=\"" + title + "\">"
				+ "<buttongroup id=\"" + id + "_buttons\"><pushbutton id=\"" + id + "_submit\" label=\"Submit\" mxevent=\"requestreportrun\"/>"
				+ "<pushbutton id=\"" + id + "_cancel\" label=\"Cancel\" mxevent=\"dialogcancel\"/></buttongroup></dialog>\n";
		return r.insertDialog(xml, dialog, id);
	}

	/** The set class bound to USERREPORT. */
	public static class Set extends NonPersistentMboSet {
		public Set(MboServerInterface ms) throws MXException, RemoteException {
			super(ms);
		}

		protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
			return new UserReport(ms);
		}
	}
}
