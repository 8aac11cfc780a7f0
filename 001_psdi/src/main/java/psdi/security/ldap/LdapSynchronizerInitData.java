/*
 * Holds what a synchronizer's init receives before its first run: the connection, synchronizer,
 * user and group settings plus two loggers. All six values are set only by the constructor and
 * have no setters, so a synchronizer reads them through the getters and each getter returns the
 * same object every time.
 */
package psdi.security.ldap;

import psdi.util.logging.MXLogger;

/**
 * What a synchronizer gets once, before its first run: the settings and the loggers.
 */
public class LdapSynchronizerInitData {

	private LdapContextSettings contextSettings;
	private SynchronizerSettings synchronizerSettings;
	private UserSettings userSettings;
	private GroupSettings groupSettings;
	private MXLogger logger;
	private MXLogger sqlLogger;

	/**
	 * Stores each argument by reference as given, with no null check, so a getter returns exactly
	 * what was passed here, null included.
	 */
	public LdapSynchronizerInitData(LdapContextSettings contextSettings, SynchronizerSettings synchronizerSettings, UserSettings userSettings,
			GroupSettings groupSettings, MXLogger logger, MXLogger sqlLogger) {
		this.contextSettings = contextSettings;
		this.synchronizerSettings = synchronizerSettings;
		this.userSettings = userSettings;
		this.groupSettings = groupSettings;
		this.logger = logger;
		this.sqlLogger = sqlLogger;
	}

	public LdapContextSettings getLdapContextSettings() {
		return contextSettings;
	}

	public SynchronizerSettings getSynchronizerSettings() {
		return synchronizerSettings;
	}

	public UserSettings getUserSettings() {
		return userSettings;
	}

	public GroupSettings getGroupSettings() {
		return groupSettings;
	}

	public MXLogger getLogger() {
		return logger;
	}

	public MXLogger getSqlLogger() {
		return sqlLogger;
	}
}
