package psdi.webclient.system.controller;

/**
 * The properties of a control as text.
 */
public class ControlProperties {

	private ControlInstance control;

	public ControlProperties(ControlInstance control) {
		this.control = control;
	}

	public String getString(String key) {
		// Reads from the control on each call.
		return control.getProperty(key);
	}
}
