package psdi.webclient.controls;

/**
 * A data row of a table.
 */
public class TableDataRow extends TableRow {

	/**
	 * Visibility is TableRow's: shown unless display is false.
	 */
	public TableDataRow() {
	}
}
