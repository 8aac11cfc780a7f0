package vmm;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Stand-in for the virtual member manager of the application server, the host that gives the
 * server's member manager synchronisation its users and groups as change events. This one reads
 * an LDAP directory through JNDI (the same one LDAP synchronisation reads) and reports every user
 * and then every group found below the given bases as a change: a user as its attributes, a
 * group as its attributes and the account names (the id attribute) of its member entries. Each
 * attribute map holds the first value of each attribute, lower-case names, and "uniquename",
 * the entry's distinguished name.
 * <p>
 * Its main serves that directory: an in-memory LDAP server on 127.0.0.1 loaded from an LDIF file
 * (java vmm.MemberManager &lt;ldif&gt; [port [base dn]], port 10389 and base dc=example,dc=com by
 * default), running until the process is stopped.
 */
public class MemberManager {

	/**
	 * Takes the changes of the member manager.
	 */
	public interface SyncListener {
		public void userChanged(Map<String, String> attributes) throws Exception;

		public void groupChanged(Map<String, String> attributes, Set<String> members) throws Exception;
	}

	private Hashtable<String, String> env = new Hashtable<String, String>();

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(args.length > 2 ? args[2] : "dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"),
				args.length > 1 ? Integer.parseInt(args[1]) : 10389, null));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, args[0]);
		directory.startListening();
		System.out.println("Directory of " + args[0] + " on ldap://127.0.0.1:" + directory.getListenPort() + "; stop it with Ctrl-C.");
	}

	public MemberManager(String url, String principal, String credential) {
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		if (principal != null && principal.length() > 0) {
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, credential == null ? "" : credential);
		}
	}

	/**
	 * Reports the users below userBase that match userFilter, then the groups below groupBase
	 * that match groupFilter with their members (memberAttribute).
	 */
	public void synchronize(String userBase, String userFilter, String groupBase, String groupFilter, String idAttribute, String memberAttribute,
			SyncListener listener) throws Exception {
		DirContext ctx = new InitialDirContext(env);
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration<SearchResult> found = ctx.search(userBase, userFilter, sc);
			while (found.hasMore()) {
				SearchResult r = found.next();
				listener.userChanged(attributes(r.getNameInNamespace(), r.getAttributes()));
			}
			found = ctx.search(groupBase, groupFilter, sc);
			while (found.hasMore()) {
				SearchResult r = found.next();
				Set<String> members = new TreeSet<String>();
				Attribute m = r.getAttributes().get(memberAttribute);
				for (int i = 0; m != null && i < m.size(); i++) {
					Attribute id = ctx.getAttributes((String) m.get(i), new String[] { idAttribute }).get(idAttribute);
					if (id != null)
						members.add(String.valueOf(id.get()));
				}
				listener.groupChanged(attributes(r.getNameInNamespace(), r.getAttributes()), members);
			}
		} finally {
			ctx.close();
		}
	}

	private static Map<String, String> attributes(String dn, Attributes attrs) throws NamingException {
		Map<String, String> map = new TreeMap<String, String>();
		map.put("uniquename", dn);
		NamingEnumeration<? extends Attribute> all = attrs.getAll();
		while (all.hasMore()) {
			Attribute a = all.next();
			if (a.size() > 0)
				map.put(a.getID().toLowerCase(), String.valueOf(a.get()));
		}
		return map;
	}
}
