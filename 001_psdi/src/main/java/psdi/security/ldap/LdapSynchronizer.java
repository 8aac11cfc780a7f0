package psdi.security.ldap;

import java.sql.Connection;

import psdi.security.UserInfo;

/**
 * Copies the users and groups of a directory into the database. LdapSyncTask creates it by the
 * class name of the settings, calls init once and performSync on every run; the parameters it
 * keeps in SyncParameters are stored for the next run.
 */
public interface LdapSynchronizer {

	public void init(LdapSynchronizerInitData initData) throws LdapSyncException;

	/**
	 * syncParams holds what the previous run kept, and whatever is put into it now is what the
	 * next run sees.
	 */
	public void performSync(Connection con, SyncParameters syncParams, UserInfo userInfo) throws LdapSyncException;
}
