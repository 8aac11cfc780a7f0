package psdi.security.ldap;

import java.util.Properties;

/**
 * The settings of a directory synchronisation, read by name from the parameters of the LDAPSYNC
 * cron task instance (CRONTASKPARAM):
 * <ul>
 * <li>url, principal, credential: the directory and who reads it;
 * <li>userbasedn, userfilter, useridattribute and person.&lt;column&gt;=&lt;attribute&gt;: the users
 * and what of them goes into PERSON;
 * <li>groupbasedn, groupfilter, groupnameattribute, groupdescattribute, groupmemberattribute: the
 * groups and their members;
 * <li>synchronizerclass: the LdapSynchronizer that does the work.
 * </ul>
 */
public class LoadSyncSettings {

	private LdapContextSettings contextSettings;
	private UserSettings userSettings;
	private GroupSettings groupSettings;
	private SynchronizerSettings synchronizerSettings;

	/**
	 * The settings load in this order. The first required value that is missing throws, and the
	 * later settings are then never read.
	 */
	public LoadSyncSettings(Properties params) throws LdapSyncException {
		contextSettings = new LdapContextSettings(params);
		userSettings = new UserSettings(params);
		groupSettings = new GroupSettings(params);
		synchronizerSettings = new SynchronizerSettings(params);
	}

	/**
	 * The value of a setting; a missing required one fails the load.
	 */
	static String get(Properties params, String name, String defaultValue) throws LdapSyncException {
		// The default applies only when the name is absent. A name that is present but blank still
		// fails, even when it has a default. A null default makes the setting required.
		String value = params.getProperty(name, defaultValue);
		if (value == null || value.trim().length() == 0)
			throw new LdapSyncException("The synchronization setting " + name + " has no value.");
		// The value is returned trimmed, so " uid " gives "uid".
		return value.trim();
	}

	public LdapContextSettings getLdapContextSettings() {
		return contextSettings;
	}

	public UserSettings getUserSettings() {
		return userSettings;
	}

	public GroupSettings getGroupSettings() {
		return groupSettings;
	}

	public SynchronizerSettings getSynchronizerSettings() {
		return synchronizerSettings;
	}
}
