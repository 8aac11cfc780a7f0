package psdi.security;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.TimeZone;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Who works with the objects: user and login name, language, locale, time zone, whether a person
 * answers questions (interactive), and the key of the user's database connection.
 */
public class UserInfo {

	private String userName;
	private String loginUserName;
	private String langCode;
	private Locale locale = Locale.getDefault();
	private TimeZone timeZone = TimeZone.getDefault();
	private boolean interactive;
	/**
	 * Each UserInfo gets its own key and so its own connection from DBManager.
	 */
	private ConnectionKey connectionKey = new ConnectionKey();

	/**
	 * A user whose login name is the user name, in the server's base language (EN before the
	 * server is started), with the default locale and time zone, not interactive.
	 */
	public UserInfo(String userName) {
		this.userName = userName;
		this.loginUserName = userName;
		this.langCode = "EN";
		try {
			// Before the server starts the lookup is skipped; after it, an empty BASELANGUAGE or
			// any failure keeps EN.
			if (MXServer.isStarted()) {
				String base = ((AppService) MXServer.getMXServer().lookup("SECURITY")).getMaxVar().getString("BASELANGUAGE", "");
				if (base != null && base.length() > 0)
					langCode = base;
			}
		} catch (Exception e) {
			// stays EN
		}
	}

	public String getUserName() throws MXException, RemoteException {
		return userName;
	}

	public String getLoginUserName() throws MXException, RemoteException {
		return loginUserName;
	}

	public String getLangCode() throws MXException, RemoteException {
		return langCode;
	}

	/**
	 * Takes the code unchecked; the two-argument form checks it against the server.
	 */
	public void setLangCode(String langCode) throws MXException, RemoteException {
		this.langCode = langCode;
	}

	/**
	 * Sets the language after checking it is one of the server's languages.
	 */
	public void setLangCode(String langCode, MXServer server) throws MXException, RemoteException {
		String[][] langs = server.getLanguageList();
		for (int i = 0; langs != null && i < langs.length; i++) {
			// Matches ignoring case but keeps the server's spelling; an unknown code, or no
			// language list, throws invalidlangcode.
			if (langs[i][0].equalsIgnoreCase(langCode)) {
				this.langCode = langs[i][0];
				return;
			}
		}
		throw new MXApplicationException("system", "invalidlangcode", new Object[] {langCode});
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public boolean isInteractive() throws MXException, RemoteException {
		return interactive;
	}

	public void setInteractive(boolean interactive) throws MXException, RemoteException {
		this.interactive = interactive;
	}

	public ConnectionKey getConnectionKey() throws MXException, RemoteException {
		return connectionKey;
	}

	public String toString() {
		return userName;
	}
}
