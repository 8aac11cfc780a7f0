/*
 * Set of work calendars; each row is created as a Calendar, which gives callers calculateDownTime
 * over its work periods.
 */
package psdi.app.calendar;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** The set of work calendars. */
public class CalendarSet extends MboSet {

	public CalendarSet(MboServerInterface ms) throws MXException, RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
		return new Calendar(ms);
	}
}
