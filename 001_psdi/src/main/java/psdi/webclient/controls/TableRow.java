package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

/**
 * A row of a table.
 */
public class TableRow extends ControlInstance {

	public TableRow() {
	}

	/**
	 * A row shows unless display is false; subclasses override this.
	 */
	public boolean rowVisible() {
		return isVisible();
	}
}
