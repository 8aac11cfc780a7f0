package psdi.app.currency;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The currency service (CURRENCY): base currencies from ORGANIZATION and exchange rates from
 * EXCHANGE, the row of the organization active on the date (the latest one when several are).
 */
public class CurrencyService extends AppService implements CurrencyServiceRemote {

	public CurrencyService() throws RemoteException {
	}

	public CurrencyService(MXServer mxServer) throws RemoteException {
		super(mxServer);
	}

	/**
	 * Null when no ORGANIZATION row has the orgid. The set is closed before returning, so no open
	 * set is left behind.
	 */
	private String orgValue(String orgid, String attribute, UserInfo user) throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(user, "orgid = :1");
		sqf.setObject(1, "ORGANIZATION", "orgid", orgid);
		MboSetRemote orgs = getMboSet("ORGANIZATION", user);
		orgs.setWhere(sqf.format());
		MboRemote org = orgs.getMbo(0);
		String value = org == null ? null : org.getString(attribute);
		orgs.close();
		return value;
	}

	public String getBaseCurrency1(String orgid, UserInfo user) throws MXException, RemoteException {
		return orgValue(orgid, "basecurrency1", user);
	}

	public String getBaseCurrency2(String orgid, UserInfo user) throws MXException, RemoteException {
		return orgValue(orgid, "basecurrency2", user);
	}

	/**
	 * The rate that turns an amount in the first currency into the second: 1 for the same
	 * currency, the direct rate, else the inverse of the reverse one.
	 */
	public double getCurrencyExchangeRate(UserInfo user, String from, String to, Date date, String orgid) throws MXException, RemoteException {
		// Null and empty codes fail with the same error as a missing rate.
		if (from == null || to == null || from.length() == 0 || to.length() == 0)
			throw new MXApplicationException("currency", "noexchangerate", new Object[] { from, to });
		// Codes are compared ignoring case, so "usd" to "USD" is 1 with no lookup.
		if (from.equalsIgnoreCase(to))
			return 1d;
		// A rate of zero or below counts as absent, so the reverse pair is tried next.
		double rate = rate(user, from, to, date, orgid);
		if (rate > 0d)
			return rate;
		rate = rate(user, to, from, date, orgid);
		if (rate > 0d)
			return 1d / rate;
		throw new MXApplicationException("currency", "noexchangerate", new Object[] { from, to });
	}

	private double rate(UserInfo user, String from, String to, Date date, String orgid) throws MXException, RemoteException {
		// Both date bounds are inclusive. A null expiredate means the rate has no end.
		SqlFormat sqf = new SqlFormat(user, "currencycode = :1 and currencycodeto = :2 and orgid = :3 and activedate <= :4 and (expiredate is null or expiredate >= :4)");
		sqf.setObject(1, "EXCHANGE", "currencycode", from);
		sqf.setObject(2, "EXCHANGE", "currencycodeto", to);
		sqf.setObject(3, "EXCHANGE", "orgid", orgid);
		sqf.setTimestamp(4, date);
		MboSetRemote rates = getMboSet("EXCHANGE", user);
		rates.setWhere(sqf.format());
		// When several rows are active on the date, the one with the latest activedate wins.
		rates.setOrderBy("activedate desc");
		MboRemote r = rates.getMbo(0);
		// Zero stands for "no row", which is why the caller only accepts rates above zero.
		double rate = r == null ? 0d : r.getDouble("exchangerate");
		rates.close();
		return rate;
	}
}
