package psdi.common.dateselector.virtual;

import java.rmi.RemoteException;

import psdi.common.dateselector.DateSelectorUtil;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The months a date selector offers (DATESELECTORMONTH, in memory only).
 */
public class DateSelectorMonthSet extends NonPersistentMboSet {

	public DateSelectorMonthSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/** Fills the set with the twelve month names of the user's locale and returns it. */
	public MboSetRemote getMonths() throws MXException, RemoteException {
		String[] months = DateSelectorUtil.getMonths(getUserInfo().getLocale());
		// Rows are appended to whatever the set holds; the set is not cleared first. With an
		// English locale the first row is "January".
		for (int i = 0; i < months.length; i++)
			addAtEnd().setValue("month", months[i], 11L);
		return this;
	}
}
