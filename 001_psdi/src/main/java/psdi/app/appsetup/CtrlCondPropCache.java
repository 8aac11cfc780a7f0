package psdi.app.appsetup;

import java.util.HashMap;
import java.util.Hashtable;

import psdi.security.UserInfo;

/**
 * The control properties of each condition: (condition set, condition) to property name and
 * value.
 */
public class CtrlCondPropCache {

	/**
	 * Keys are "conditionSet/condition". A null value is refused by Hashtable.put with a
	 * NullPointerException.
	 */
	private Hashtable properties = new Hashtable();

	/**
	 * userInfo is not used. Returns null when nothing was put for the pair.
	 */
	public HashMap getPropertyCache(UserInfo userInfo, String conditionSet, String condition) {
		return (HashMap) properties.get(conditionSet + "/" + condition);
	}

	public void putPropertyCache(String conditionSet, String condition, HashMap values) {
		properties.put(conditionSet + "/" + condition, values);
	}
}
