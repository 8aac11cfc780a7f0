package psdi.webclient.controls;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.DatasrcInstance;

/**
 * A table over the rows of its bean, with a column (tablecol) per attribute. The events of the
 * table that carry a value the bean takes as a parameter are passed on here; the others go to
 * the bean by name.
 */
public class Table extends DatasrcInstance {

	public Table() {
	}

	/**
	 * Marks the columns as being on the rows of the table.
	 */
	public void initialize() {
		super.initialize();
		// Only direct children of type tablecol are marked, and every child must be a
		// ControlInstance for the cast.
		java.util.Iterator i = getChildren().iterator();
		while (i.hasNext()) {
			ControlInstance col = (ControlInstance) i.next();
			if (col.getType().equals("tablecol"))
				col.setOnTableRow();
		}
	}

	/**
	 * Sorts by the column and direction in the event's value ("attribute asc|desc").
	 */
	public int sortcolumn() throws MXException {
		return getDataBean().sortcolumn(getWebClientSession().getCurrentEvent().getValueString());
	}

	/**
	 * Opens the details of the event's row, or closes them when it is the open row.
	 */
	public int toggledetailstate() throws MXException {
		DataBean bean = getDataBean();
		int row = bean.getRowIndexFromEvent(getWebClientSession().getCurrentEvent());
		// Closes only when details are shown and the event's row is the current row; any other row
		// opens its details.
		return bean.toggledetailstate(!(bean.getShowDetails() && row == bean.getCurrentRow()));
	}

	/**
	 * Opens or closes the filter row.
	 */
	public int togglefilter() {
		DataBean bean = getDataBean();
		// Flag 32 is the one TableFilterRow.rowVisible reads, so flipping it shows or hides the
		// filter row.
		bean.setTableFlag(32L, !bean.getTableStateFlags().isFlagSet(32L));
		return 1;
	}

	public void setCurrentRow(int row) {
		try {
			// Negative rows are ignored, and errors go to a message box instead of the caller.
			if (row >= 0)
				getDataBean().setCurrentRow(row);
		} catch (MXException e) {
			getWebClientSession().showMessageBox(e);
		} catch (RemoteException e) {
			getWebClientSession().showMessageBox(new MXSystemException("system", "remoteexception", e));
		}
	}

	public void noRowFocus() {
		getPage().remove("currentfocusrow");
	}

	/**
	 * Shows or hides the check boxes that select rows; the bean is flagged (0x8000) while they show,
	 * so that actions take only the checked rows.
	 */
	public void toggleselectrecords() {
		// Any selectmode other than multiple, including none at all, switches to multiple.
		boolean on = !"multiple".equals(getProperty("selectmode"));
		setProperty("selectmode", on ? "multiple" : "single");
		if (getDataBean() != null)
			getDataBean().setTableFlag(0x8000L, on);
	}
}
