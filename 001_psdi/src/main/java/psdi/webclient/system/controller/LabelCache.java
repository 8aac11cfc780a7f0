package psdi.webclient.system.controller;

import java.util.Hashtable;

/**
 * Translated labels of controls, by control id and property; the shipped presentations hold the
 * labels of the base language, so a cache holds only what is put in it.
 */
public class LabelCache {

	private Hashtable labels = new Hashtable();

	public String getString(String controlId, String property) {
		// The key is id.property, so id a.b with property c and id a with property b.c share one
		// entry; null when nothing is stored.
		return (String) labels.get(controlId + "." + property);
	}

	public void put(String controlId, String property, String label) {
		labels.put(controlId + "." + property, label);
	}
}
