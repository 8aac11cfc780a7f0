package psdi.security.ldap;

import java.util.Properties;

/**
 * The class of the synchronizer (synchronizerclass), DefaultLdapSynchronizer when not set.
 */
public class SynchronizerSettings {

	private String className;

	SynchronizerSettings(Properties params) throws LdapSyncException {
		// The default applies only when synchronizerclass is absent. A blank value fails the load.
		className = LoadSyncSettings.get(params, "synchronizerclass", DefaultLdapSynchronizer.class.getName());
	}

	public String getSynchronizerClassName() {
		return className;
	}
}
