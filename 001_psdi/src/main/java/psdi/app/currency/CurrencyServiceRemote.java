/*
 * Remote contract of the currency service; every call names the user and, where rates or base
 * currencies differ, the organization.
 */
package psdi.app.currency;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** Base currencies of the organizations and exchange rates between currencies. */
public interface CurrencyServiceRemote {
	/**
	 * CurrencyService returns null when no ORGANIZATION row matches orgid.
	 */
	public String getBaseCurrency1(String orgid, UserInfo user) throws MXException, RemoteException;

	public String getBaseCurrency2(String orgid, UserInfo user) throws MXException, RemoteException;

	/**
	 * With only a reverse row of 0.8 active on the date, CurrencyService returns 1 / 0.8 = 1.25;
	 * with no row either way it throws noexchangerate.
	 */
	public double getCurrencyExchangeRate(UserInfo user, String from, String to, Date date, String orgid) throws MXException, RemoteException;
}
