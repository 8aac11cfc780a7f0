package psdi.util;

import java.rmi.RemoteException;
import java.text.MessageFormat;

/**
 * A message of a group and key. Its text takes parameters {0}, {1}, ... as MessageFormat does;
 * without a text it reads "group#key", followed by ": " and the parameters when there are any.
 */
public class MaxMessage {

	private String group;
	private String key;
	private String text;

	public MaxMessage(String group, String key, String text) {
		this.group = group;
		this.key = key;
		this.text = text;
	}

	public String getMessage() throws MXException, RemoteException {
		return getMessage(null);
	}

	public String getMessage(Object[] params) throws MXException {
		return format(params);
	}

	String format(Object[] params) {
		// Without params the text is returned as is, so quotes and braces in it are never read as
		// MessageFormat syntax.
		if (text != null)
			return params == null || params.length == 0 ? text : MessageFormat.format(text, params);
		StringBuffer sb = new StringBuffer(group + "#" + key);
		// Group "system", key "x" and params {a, b} give "system#x: a, b".
		for (int i = 0; params != null && i < params.length; i++)
			sb.append(i == 0 ? ": " : ", ").append(params[i]);
		return sb.toString();
	}
}
