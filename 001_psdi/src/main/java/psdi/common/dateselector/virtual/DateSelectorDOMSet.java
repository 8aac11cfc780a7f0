package psdi.common.dateselector.virtual;

import java.rmi.RemoteException;
import java.util.Calendar;

import psdi.common.dateselector.DateSelectorUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The days of the month a date selector offers (DATESELECTORDOM, in memory only).
 */
public class DateSelectorDOMSet extends NonPersistentMboSet {

	/**
	 * This stays null until getDatesForMonth has run with an owner.
	 */
	private String builtFor;	// the owner's YEARMONTH the days were built for

	public DateSelectorDOMSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	/** Empty also when the owner's month is no longer the one the days were built for, so they are built again. */
	public boolean isEmpty() throws MXException, RemoteException {
		// Resetting here makes a changed YEARMONTH rebuild the days. Without it, the days of the
		// old month would stay.
		if (builtFor != null && !builtFor.equals(getOwner().getString("yearmonth")))
			reset();
		return super.isEmpty();
	}

	/**
	 * Fills the set with the days "01" to the last day of the month the owner's YEARMONTH names
	 * (31 when it names none) and returns it.
	 */
	public MboSetRemote getDatesForMonth() throws MXException, RemoteException {
		int days = 31;
		MboRemote owner = getOwner();
		// builtFor is recorded even when YEARMONTH is null, so a later value counts as a change.
		if (owner != null)
			builtFor = owner.getString("yearmonth");
		if (owner != null && !owner.isNull("yearmonth")) {
			int month = DateSelectorUtil.getMonthAsInt(getUserInfo().getLocale(), owner.getString("yearmonth"));
			if (month >= 0) {
				Calendar c = Calendar.getInstance();
				// The day is set to 1 before the month. Otherwise, on the 31st of a month,
				// choosing a 30-day month would roll over into the next one.
				c.set(Calendar.DATE, 1);
				c.set(Calendar.MONTH, month);
				// This uses the current year, so February gives 29 in a leap year and 28
				// otherwise. An unreadable month keeps 31.
				days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
		}
		for (int d = 1; d <= days; d++)
			addAtEnd().setValue("dayofmonth", d < 10 ? "0" + d : Integer.toString(d), 11L);
		return this;
	}
}
