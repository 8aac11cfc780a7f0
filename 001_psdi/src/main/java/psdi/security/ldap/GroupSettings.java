/*
 * Reads from the synchronisation properties which directory entries count as groups and which
 * attributes hold their name, description and members. Every setting except the base DN has a
 * default that suits groupOfNames entries; DefaultLdapSynchronizer reads the values through the
 * getters.
 */
package psdi.security.ldap;

import java.util.Properties;

/**
 * Which directory entries are groups, and which attributes hold their name, description and
 * members (the distinguished names of the member users).
 */
public class GroupSettings {

	private String baseDn;
	private String filter;
	private String nameAttribute;
	private String descriptionAttribute;
	private String memberAttribute;

	/**
	 * Only groupbasedn is read with a null default; each of the other keys falls back to cn,
	 * description and member.
	 */
	GroupSettings(Properties params) throws LdapSyncException {
		baseDn = LoadSyncSettings.get(params, "groupbasedn", null);
		filter = LoadSyncSettings.get(params, "groupfilter", "(objectClass=groupOfNames)");
		nameAttribute = LoadSyncSettings.get(params, "groupnameattribute", "cn");
		descriptionAttribute = LoadSyncSettings.get(params, "groupdescattribute", "description");
		memberAttribute = LoadSyncSettings.get(params, "groupmemberattribute", "member");
	}

	public String getBaseDn() {
		return baseDn;
	}

	public String getFilter() {
		return filter;
	}

	public String getNameAttribute() {
		return nameAttribute;
	}

	public String getDescriptionAttribute() {
		return descriptionAttribute;
	}

	public String getMemberAttribute() {
		return memberAttribute;
	}
}
