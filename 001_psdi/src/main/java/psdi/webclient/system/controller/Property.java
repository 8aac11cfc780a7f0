package psdi.webclient.system.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * A property a control or component type declares: its value, default and flags (1 translated
 * label, 2 inherited from the parent control, 32 keep the descriptor value locally, 64 not read
 * from the element). A value holding {name} parts is built from the control's properties.
 */
public class Property {

	private String name;
	private String value;
	private String defaultValue;
	private long flags;
	private List parameters = new ArrayList();

	public Property(String name, String value, String defaultValue, long flags) {
		this.name = name;
		this.value = value;
		this.defaultValue = defaultValue;
		this.flags = flags;
		// "{a} of {b}" gives the parameters a and b. A '{' with no '}' after it adds nothing, and
		// "{}" adds an empty name.
		for (int i = value == null ? -1 : value.indexOf('{'); i >= 0; i = value.indexOf('{', i + 1)) {
			int end = value.indexOf('}', i);
			if (end > i)
				parameters.add(value.substring(i + 1, end));
		}
	}

	/**
	 * The same property with the value of an override; null keeps this value.
	 */
	public Property override(String newValue) {
		// The default and the flags stay those of this property.
		return new Property(name, newValue == null ? value : newValue, defaultValue, flags);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean getFlag(long flag) {
		// True only when every bit of flag is set, so flag 0 is always true.
		return (flags & flag) == flag;
	}

	public boolean isParameterized() {
		return !parameters.isEmpty();
	}

	public List getParameterList() {
		return parameters;
	}

	/**
	 * The value with each {name} replaced by the value at the same place in the list; empty
	 * when all the values are empty.
	 */
	public String getValue(List values) {
		String result = value;
		boolean any = false;
		for (int i = 0; i < parameters.size(); i++) {
			// The list must hold at least as many values as there are parameters. A null value
			// counts as empty.
			String v = (String) values.get(i);
			if (v == null)
				v = "";
			any |= v.length() > 0;
			// Every occurrence of the same {name} is replaced.
			result = result.replace("{" + parameters.get(i) + "}", v);
		}
		// "{a} of {b}" with "1" and "" gives "1 of ". With "" and null it gives "".
		return any ? result : "";
	}
}
