package psdi.app.scconfig;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Helpers of the start center classes.
 */
public class SCConfigUtil {

	/** The number as text; "" for 0, the value of an empty id. */
	public static String longToString(long value) {
		// Example: 0 gives "" and 42 gives "42".
		return value == 0 ? "" : Long.toString(value);
	}

	/**
	 * Makes the rows of a portlet follow a selection: each selected row of the selection that the
	 * portlet lacks is added (its source attributes into the target attributes), each portlet row
	 * whose selection row is not selected is deleted.
	 */
	public static void updatePortletRows(MboSetRemote rows, MboSetRemote selection, String[] target, String[] source) throws MXException, RemoteException {
		MboRemote sel;
		for (int i = 0; (sel = selection.getMbo(i)) != null; i++) {
			MboRemote found = null, row;
			// Rows marked for deletion never match, so a selection row that is selected again gets
			// a new row.
			for (int j = 0; found == null && (row = rows.getMbo(j)) != null; j++) {
				boolean same = !row.toBeDeleted();
				for (int k = 0; same && k < target.length; k++)
					same = row.getString(target[k]).equals(sel.getString(source[k]));
				if (same)
					found = row;
			}
			// Selected and present, or unselected and absent, leave the rows as they are.
			if (sel.isSelected() && found == null) {
				MboRemote added = rows.add();
				for (int k = 0; k < target.length; k++)
					added.setValue(target[k], sel.getString(source[k]), 2L);
			} else if (!sel.isSelected() && found != null)
				found.delete();
		}
	}
}
