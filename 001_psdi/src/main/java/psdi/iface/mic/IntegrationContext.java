package psdi.iface.mic;

import java.util.Hashtable;

/**
 * The properties of the integration work running on this thread (see MetaDataProperties for the
 * keys). Integer properties are kept in the same map as the others.
 */
public class IntegrationContext {

	/**
	 * One context per thread. getCurrentContext gives null until createCurrentContext has run on
	 * that thread.
	 */
	private static ThreadLocal<IntegrationContext> current = new ThreadLocal<IntegrationContext>();

	private Hashtable<String, Object> properties = new Hashtable<String, Object>();

	public static IntegrationContext getCurrentContext() {
		return current.get();
	}

	/** A new, empty context for this thread, replacing any earlier one. */
	public static IntegrationContext createCurrentContext() {
		IntegrationContext context = new IntegrationContext();
		current.set(context);
		return context;
	}

	public static void destroyCurrentContext() {
		// Without this call, later work on the same thread still sees the old context.
		current.remove();
	}

	/** Sets the property; a null value removes it. */
	public void setProperty(String key, Object value) {
		// Hashtable holds no null values, so null means removal. A null key throws
		// NullPointerException.
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setIntegerProperty(String key, int value) {
		properties.put(key, Integer.valueOf(value));
	}

	/** The integer property, 0 when it is not set. */
	public int getIntegerProperty(String key) {
		Object value = properties.get(key);
		// A value set through setProperty that is not an Integer also reads as 0.
		return value instanceof Integer ? ((Integer) value).intValue() : 0;
	}
}
