package psdi.app.calendar;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * A work calendar (CALENDAR). Its work periods (WORKPERIOD: a work date with start and end
 * time of a shift) are the hours counted as working time.
 */
public class Calendar extends Mbo implements CalendarRemote {

	public Calendar(MboSet ms) throws RemoteException {
		super(ms);
	}

	/** The hours of the work periods that fall between the two moments. */
	public double calculateDownTime(Date from, Date to) throws MXException, RemoteException {
		SqlFormat sqf = new SqlFormat(this, "calnum = :calnum and orgid = :orgid and workdate >= :1 and workdate <= :2");
		// From is moved back a day so a shift dated the day before that runs past midnight is
		// found. Example: from 01:00 still finds the 22:00 to 06:00 shift of the day before.
		sqf.setDate(1, new Date(from.getTime() - 24L * 3600000L));
		sqf.setDate(2, to);
		MboSetRemote periods = getMboSet("$downtimeperiods", "WORKPERIOD", sqf.format());
		long ms = 0;
		for (int i = 0; periods.getMbo(i) != null; i++) {
			MboRemote p = periods.getMbo(i);
			long day = p.getDate("workdate").getTime();
			long start = day + timeOfDay(p.getDate("starttime"));
			long end = day + timeOfDay(p.getDate("endtime"));
			// Equal start and end times count as a 24-hour shift.
			if (end <= start)
				end += 24L * 3600000L;	// a shift over midnight
			// Each period is clipped to the asked span; a period wholly outside adds nothing.
			long s = Math.max(start, from.getTime());
			long e = Math.min(end, to.getTime());
			if (e > s)
				ms += e - s;
		}
		// Milliseconds to hours: 5,400,000 ms gives 1.5.
		return ms / 3.6E06;
	}

	private static long timeOfDay(Date d) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(d);
		// Only the time of day, in the default time zone, is taken; the date part of starttime and
		// endtime is ignored.
		return ((c.get(java.util.Calendar.HOUR_OF_DAY) * 60L + c.get(java.util.Calendar.MINUTE)) * 60L + c.get(java.util.Calendar.SECOND)) * 1000L;
	}
}
