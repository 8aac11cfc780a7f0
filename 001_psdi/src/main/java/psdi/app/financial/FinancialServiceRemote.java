/*
 * Remote contract of the financial service; every method except setGLDefaultDescription takes the
 * caller's UserInfo and an organization id, so each answer is scoped to one organization.
 */
package psdi.app.financial;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** GL accounts, financial periods, account defaults and taxes of the organizations. */
public interface FinancialServiceRemote {
	/**
	 * Full and partial validation share one signature and both answer with a boolean rather than
	 * an exception.
	 */
	public boolean validateFullGLAccount(UserInfo user, String account, String orgID) throws MXException, RemoteException;
	public boolean validatePartialGLAccount(UserInfo user, String account, String orgID) throws MXException, RemoteException;
	/**
	 * The specific and active lookups take the same transaction date and organization and return
	 * the period as a String.
	 */
	public String getSpecificFinancialPeriod(UserInfo user, Date transDate, String orgID) throws MXException, RemoteException;
	public String getActiveFinancialPeriod(UserInfo user, Date transDate, String orgID) throws MXException, RemoteException;
	/**
	 * Overload with a group value; the three-argument form below takes only the default group.
	 */
	public String getAccountDefaults(UserInfo user, String defaultGroup, String groupValue, String orgID) throws MXException, RemoteException;
	public String getAccountDefaults(UserInfo user, String defaultGroup, String orgID) throws MXException, RemoteException;
	/**
	 * validateTax and getTaxRate take the same tax type code, tax code and organization.
	 */
	public boolean validateTax(UserInfo user, String typeCode, String taxCode, String orgID) throws MXException, RemoteException;
	public double getTaxRate(UserInfo user, String typeCode, String taxCode, String orgID) throws MXException, RemoteException;
	/**
	 * The tax methods from here to getTaxSet also take a row, so their answer can depend on that
	 * row as well as the type code.
	 */
	public int getAddTaxIndcr(UserInfo user, String typeCode, String orgID, MboRemote mbo) throws MXException, RemoteException;
	public boolean[] getIncludeTax(UserInfo user, String typeCode, String orgID, MboRemote mbo) throws MXException, RemoteException;
	/**
	 * getTaxSet below takes a tax code besides this method's arguments.
	 */
	public MboSetRemote getTaxTypeSet(UserInfo user, String typeCode, String orgID, MboRemote mbo) throws MXException, RemoteException;
	public MboSetRemote getTaxSet(UserInfo user, String typeCode, String taxCode, String orgID, MboRemote mbo) throws MXException, RemoteException;
	public boolean isFullySpecified(UserInfo user, String account, String orgID) throws MXException, RemoteException;
	/**
	 * updateDBCriteria is passed as a String criterion.
	 */
	public void update(UserInfo user, String updateDBCriteria, String orgID) throws MXException, RemoteException;
	public boolean glRequiredForTrans(UserInfo user, String orgID) throws MXException, RemoteException;
	/**
	 * Takes only a chart-of-accounts row, with no user or organization.
	 */
	public void setGLDefaultDescription(MboRemote chartOfAccount) throws MXException, RemoteException;
}
