/*
 * Keeps, for one control id, its bound attributes in a table keyed by attribute name, filled by
 * addAttribute and read by getBoundAttribute.
 */
package psdi.webclient.system.controller;

import java.util.Hashtable;

/**
 * The attributes the components of one control are bound to.
 */
public class BoundControl {

	private String controlId;
	private Hashtable attributes = new Hashtable();

	public BoundControl(String controlId) {
		this.controlId = controlId;
	}

	public String getControlId() {
		return controlId;
	}

	public void addAttribute(BoundAttribute attribute) {
		// A second attribute with the same name replaces the first.
		attributes.put(attribute.getAttribute(), attribute);
	}

	public BoundAttribute getBoundAttribute(String attribute) {
		return (BoundAttribute) attributes.get(attribute);
	}
}
