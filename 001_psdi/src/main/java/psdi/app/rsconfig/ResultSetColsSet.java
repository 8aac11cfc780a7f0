package psdi.app.rsconfig;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;

/**
 * The columns an application offers to result set portlets (RESULTSETCOLS: app, main table,
 * attribute), compared with the attributes its main table has now.
 */
public class ResultSetColsSet extends MboSet implements ResultSetColsSetRemote {

	/**
	 * Empty until getAttributesForApp names an application, so it is never null.
	 */
	private String app = "";

	public ResultSetColsSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/** Restricts the set to the columns of the application. */
	public void getAttributesForApp(String app) throws RemoteException, MXException {
		this.app = app;
		// Exact match, so a query on one application does not also pick up applications whose
		// names begin with it.
		setQbeExactMatch(true);
		setQbe("app", app);
		setOrderBy("attribute");
		// reset runs the new query; rows read before it would still come from the old one.
		reset();
	}

	/** The persistent attributes (MboValueInfo) of the main table that the application does not list yet. */
	public ArrayList getAttributesToAdd() throws RemoteException, MXException {
		ArrayList toAdd = new ArrayList();
		MboSetInfo info = mainTable();
		ArrayList listed = listed();
		// A set without rows or with an unknown main table gives an empty list, not an error.
		for (Enumeration e = info == null ? null : info.getMboValuesInfo(); e != null && e.hasMoreElements();) {
			MboValueInfo mvi = (MboValueInfo) e.nextElement();
			// listed() upper-cases its names; non-persistent attributes are never offered.
			if (mvi.isPersistent() && !listed.contains(mvi.getAttributeName()))
				toAdd.add(mvi);
		}
		return toAdd;
	}

	/** The listed attributes that the main table no longer has. */
	public ArrayList getAttributesToDelete() throws RemoteException, MXException {
		ArrayList toDelete = new ArrayList();
		MboSetInfo info = mainTable();
		ArrayList listed = listed();
		for (int i = 0; info != null && i < listed.size(); i++)
			if (((String) listed.get(i)).indexOf('.') < 0 && info.getMboValueInfo((String) listed.get(i)) == null)
				toDelete.add(listed.get(i));
		return toDelete;
	}

	private MboSetInfo mainTable() throws RemoteException, MXException {
		// The main table is taken from the first row only, so all rows of the application must
		// share it.
		MboRemote first = getMbo(0);
		return first == null ? null : getMboServer().getMaximoDD().getMboSetInfo(first.getString("maintable"));
	}

	private ArrayList listed() throws RemoteException, MXException {
		ArrayList names = new ArrayList();
		MboRemote row;
		for (int i = 0; (row = getMbo(i)) != null; i++)
			names.add(row.getString("attribute").toUpperCase());
		return names;
	}
}
