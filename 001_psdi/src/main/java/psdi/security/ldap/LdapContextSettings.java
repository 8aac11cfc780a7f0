/*
 * Builds the JNDI environment once, at construction, from the url, principal and credential
 * properties, using the LDAP context factory of the JDK.
 */
package psdi.security.ldap;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

/**
 * Where the directory is and who reads it: the JNDI environment of the synchronisation.
 */
public class LdapContextSettings {

	private Hashtable<String, String> env = new Hashtable<String, String>();

	LdapContextSettings(Properties params) throws LdapSyncException {
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, LoadSyncSettings.get(params, "url", null));
		String principal = params.getProperty("principal");
		// With no principal, no security keys are set, so the context is opened without a bind
		// identity.
		if (principal != null && principal.length() > 0) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, params.getProperty("credential", ""));
		}
	}

	public Hashtable<String, String> getEnvironment() {
		// Returns a copy, so a caller that changes the table does not change the stored
		// environment.
		return new Hashtable<String, String>(env);
	}
}
