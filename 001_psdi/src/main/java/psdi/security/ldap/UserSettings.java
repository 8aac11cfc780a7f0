package psdi.security.ldap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Which directory entries are users, which attribute is the user id, and which attributes fill
 * which PERSON columns.
 */
public class UserSettings {

	private String baseDn;
	private String filter;
	private String idAttribute;
	private Hashtable<String, String> personColumns = new Hashtable<String, String>();

	UserSettings(Properties params) throws LdapSyncException {
		// userbasedn has no default, so it is required. The filter and the id attribute fall back
		// to their defaults when absent.
		baseDn = LoadSyncSettings.get(params, "userbasedn", null);
		filter = LoadSyncSettings.get(params, "userfilter", "(objectClass=inetOrgPerson)");
		idAttribute = LoadSyncSettings.get(params, "useridattribute", "uid");
		for (Enumeration e = params.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			// The prefix matches in any case. For example, person.firstname=givenName maps column
			// FIRSTNAME to givenName. The attribute is trimmed, and an empty one is kept.
			if (name.toLowerCase().startsWith("person."))
				personColumns.put(name.substring(7).toUpperCase(), params.getProperty(name).trim());
		}
	}

	public String getBaseDn() {
		return baseDn;
	}

	public String getFilter() {
		return filter;
	}

	public String getIdAttribute() {
		return idAttribute;
	}

	/**
	 * PERSON column to directory attribute.
	 */
	public Hashtable<String, String> getPersonColumns() {
		return personColumns;
	}
}
