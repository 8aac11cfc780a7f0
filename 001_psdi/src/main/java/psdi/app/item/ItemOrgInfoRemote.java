/*
 * Remote contract of an organization-level item row: checking and making a status change with
 * rolldown, and updating accounts.
 */
package psdi.app.item;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** The organization-level values of an item. */
public interface ItemOrgInfoRemote extends MboRemote {
	/**
	 * Takes the same arguments as changeStatus except the access modifier.
	 */
	public void validateChangeStatus(String status, boolean rolldown, Date date, String memo) throws MXException, RemoteException;

	public void changeStatus(String status, boolean rolldown, Date date, String memo, long accessModifier) throws MXException, RemoteException;

	public void modifyAccounts() throws MXException, RemoteException;
}
