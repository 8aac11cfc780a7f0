package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

/**
 * A tab of a tab group; its type (list, main, ...) names it for the beans.
 */
public class Tab extends ControlInstance {

	public Tab() {
	}

	/**
	 * False when the direct parent is not a TabGroup, even if a group sits further up.
	 */
	public boolean isCurrent() {
		return getParentInstance() instanceof TabGroup && ((TabGroup) getParentInstance()).getCurrentTab() == this;
	}
}
