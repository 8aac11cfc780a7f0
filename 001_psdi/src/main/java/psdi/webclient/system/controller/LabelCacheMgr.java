package psdi.webclient.system.controller;

import java.util.Hashtable;

import psdi.webclient.system.session.WebClientSession;

/**
 * The label caches of the applications and of the system, one each per language.
 */
public class LabelCacheMgr {

	private static Hashtable caches = new Hashtable();

	public static LabelCache getAppLabelCache(String app, WebClientSession wcs) {
		// The key is app/lang, e.g. app X with language EN gives X/EN; the system cache uses /EN.
		return get(app + "/" + wcs.getLangCode());
	}

	public static LabelCache getSystemLabelCache(WebClientSession wcs) {
		return get("/" + wcs.getLangCode());
	}

	/**
	 * Synchronized so two sessions asking at once get one cache, not two.
	 */
	private static synchronized LabelCache get(String key) {
		LabelCache lc = (LabelCache) caches.get(key);
		if (lc == null) {
			lc = new LabelCache();
			caches.put(key, lc);
		}
		return lc;
	}
}
