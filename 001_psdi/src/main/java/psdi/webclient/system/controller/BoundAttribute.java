package psdi.webclient.system.controller;

import psdi.util.BitFlag;

/**
 * An attribute a component is bound to, with the binding's flags (read only, required, default,
 * query, column, reset, refresh table) and a default value.
 */
public class BoundAttribute {

	private String attribute;
	private BitFlag flags;
	private Object value;
	/**
	 * Null until a component is bound through the setter.
	 */
	private BoundComponentInstance boundComponent;

	/**
	 * The value is held as Object, though it comes in as a String.
	 */
	public BoundAttribute(String attribute, BitFlag flags, String value) {
		this.attribute = attribute;
		this.flags = flags;
		this.value = value;
	}

	public String getAttribute() {
		return attribute;
	}

	public BitFlag getFlags() {
		return flags;
	}

	public Object getValue() {
		return value;
	}

	public BoundComponentInstance getBoundComponent() {
		return boundComponent;
	}

	public void setBoundComponent(BoundComponentInstance boundComponent) {
		this.boundComponent = boundComponent;
	}
}
