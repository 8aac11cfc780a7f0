package psdi.webclient.beans.designer;

import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.controller.ControlInstance;

/**
 * The bean of the screen designer: the control being edited.
 */
public class DesignerAppBean extends AppBean {

	/**
	 * Null until setCurrentControl is called; the bean keeps the reference it is given.
	 */
	private ControlInstance currentControl;

	public ControlInstance getCurrentControl() {
		return currentControl;
	}

	public void setCurrentControl(ControlInstance control) {
		currentControl = control;
	}
}
