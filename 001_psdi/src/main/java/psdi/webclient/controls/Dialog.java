package psdi.webclient.controls;

import psdi.webclient.system.controller.PageInstance;

/**
 * A dialog: a page shown over the application page.
 */
public class Dialog extends PageInstance {

	/**
	 * Holds no state of its own; everything comes from PageInstance.
	 */
	public Dialog() {
	}
}
