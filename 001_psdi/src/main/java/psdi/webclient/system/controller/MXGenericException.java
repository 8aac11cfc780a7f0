package psdi.webclient.system.controller;

import psdi.util.MXException;

/**
 * An error of the web client itself.
 */
public class MXGenericException extends MXException {

	/**
	 * The message takes no parameters and has no cause exception.
	 */
	public MXGenericException(String group, String key) {
		super(group, key, null, null);
	}
}
