package psdi.webclient.controls;

/**
 * The filter row of a table, shown while the filter is open.
 */
public class TableFilterRow extends TableRow {

	public TableFilterRow() {
	}

	public boolean rowVisible() {
		Table table = (Table) getTableControl();
		// Shown when there is no table or bean to ask; otherwise only while flag 32 is set.
		return table == null || table.getDataBean() == null || table.getDataBean().getTableStateFlags().isFlagSet(32L);
	}
}
