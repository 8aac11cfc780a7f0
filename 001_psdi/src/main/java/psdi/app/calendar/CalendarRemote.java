package psdi.app.calendar;

import java.rmi.RemoteException;
import java.util.Date;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** A work calendar with its shifts. */
public interface CalendarRemote extends MboRemote {
	/**
	 * Hours as a fraction: 90 minutes gives 1.5.
	 */
	public double calculateDownTime(Date from, Date to) throws MXException, RemoteException;
}
