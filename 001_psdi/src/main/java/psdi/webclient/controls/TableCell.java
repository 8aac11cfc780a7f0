package psdi.webclient.controls;

import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ControlInstance;

/**
 * A cell of a table; its table is the first table above it.
 */
public class TableCell extends ControlInstance {

	public TableCell() {
	}

	public Table getTable() {
		BaseInstance b = getParentInstance();
		// Walks up past parents that are not tables; null when no Table is above.
		while (b != null && !(b instanceof Table))
			b = b.getParentInstance();
		return (Table) b;
	}
}
