package psdi.app.signature;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.TreeMap;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The signature service (SIGNATURE): the signature options of the applications and the saved
 * queries of a user.
 */
public class SignatureService extends AppService implements SignatureServiceRemote {

	private SignatureCache cache;

	public SignatureService(MXServer server) {
		super(server);
	}

	/**
	 * The options of each application, read once from SIGOPTION.
	 */
	public synchronized SignatureCache getSigCache() throws MXException, RemoteException {
		// Built once under the service's lock; after that every call returns the same cache, and
		// later SIGOPTION changes are not read.
		if (cache == null) {
			// Filled locally and stored only when complete, so a failed read leaves the cache null
			// and the next call reads again.
			SignatureCache c = new SignatureCache();
			// Read as the system user, so the options of every application are loaded whatever the
			// caller may access.
			MboSetRemote options = getMXServer().getMboSet("SIGOPTION", getMXServer().getSystemUserInfo());
			MboRemote o;
			for (int i = 0; (o = options.getMbo(i)) != null; i++) {
				// Application and option names are upper-cased; look them up in upper case.
				String app = o.getString("app").toUpperCase();
				if (c.getSigoCache(app) == null)
					c.putSigoCache(app, new Hashtable());
				// Two rows with the same option name for one application leave the one read last.
				c.getSigoCache(app).put(o.getString("optionname").toUpperCase(), o);
			}
			cache = c;
		}
		return cache;
	}

	/**
	 * The queries of the application the user owns or that are public.
	 */
	public MboSetRemote getQueriesForUser(String app, UserInfo userInfo) throws MXException, RemoteException {
		MboSetRemote queries = getMXServer().getMboSet("QUERY", userInfo);
		// Other owners' public queries are included; the values are bound, not written into the
		// SQL.
		SqlFormat sqf = new SqlFormat(userInfo, "app = :1 and (owner = :2 or ispublic = 1)");
		// The application is matched in upper case.
		sqf.setObject(1, "QUERY", "APP", app.toUpperCase());
		sqf.setObject(2, "QUERY", "OWNER", userInfo.getUserName());
		queries.setWhere(sqf.format());
		// reset runs the new where clause before the set is handed back.
		queries.reset();
		return queries;
	}

	/**
	 * The queries by clause name, each as its values by upper-case attribute name.
	 */
	public TreeMap getQueryMap(MboSetRemote queries) throws MXException, RemoteException {
		TreeMap map = new TreeMap();
		// Only these attributes are copied, and null ones are left out, so a row may lack a key.
		String[] attrs = { "APP", "CLAUSENAME", "OWNER", "DESCRIPTION", "CLAUSE", "ISPUBLIC" };
		MboRemote q;
		for (int i = 0; (q = queries.getMbo(i)) != null; i++) {
			Hashtable row = new Hashtable();
			for (int a = 0; a < attrs.length; a++)
				if (!q.isNull(attrs[a]))
					row.put(attrs[a], q.getString(attrs[a]));
			// Sorted by clause name; a second query with the same name, such as a public one and
			// the user's own, replaces the first.
			map.put(q.getString("clausename"), row);
		}
		return map;
	}
}
