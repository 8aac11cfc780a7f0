package psdi.webclient.components;

import psdi.webclient.controls.Calendar;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.BoundComponentInstance;

/**
 * A time part (valuepart hours, minutes, seconds or ampm) of a calendar; up and down spin it.
 */
public class CalendarTextBox extends BoundComponentInstance {

	public CalendarTextBox() {
	}

	public int increment() {
		// valuepart names the part to spin; true spins up, false down.
		getCalendar().spintime(getProperty("valuepart"), true);
		return 1;
	}

	public int decrement() {
		getCalendar().spintime(getProperty("valuepart"), false);
		return 1;
	}

	/**
	 * Takes the typed value for its time part.
	 */
	public int setvalue() {
		getCalendar().changedate(getProperty("valuepart"), getWebClientSession().getCurrentEvent().getValueString());
		return 1;
	}

	private Calendar getCalendar() {
		BaseInstance b = getControl();
		// Walks up to the nearest Calendar; with none it returns null and the callers throw
		// NullPointerException.
		while (b != null && !(b instanceof Calendar))
			b = b.getParentInstance();
		return (Calendar) b;
	}
}
