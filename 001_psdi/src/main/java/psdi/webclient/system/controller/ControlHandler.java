package psdi.webclient.system.controller;

/**
 * The handle of a control that beans keep: its properties and the control itself.
 */
public class ControlHandler {

	private ControlInstance control;

	public ControlHandler(ControlInstance control) {
		this.control = control;
	}

	public ControlProperties getProperties() {
		// Asks the control on each call; nothing is cached here.
		return control.getProperties();
	}

	public ControlInstance getControlInstance() {
		return control;
	}
}
