package psdi.webclient.system.controller;

import java.util.Hashtable;

/**
 * The keyboard shortcuts of an application: key to event type.
 */
public class Hotkeys extends Hashtable {

	/**
	 * A plain Hashtable, so null keys and values are rejected.
	 */
	public Hotkeys() {
	}
}
