package psdi.common.dateselector;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Helpers of the date selector.
 */
public class DateSelectorUtil {

	/** The month names of the locale, January first. */
	public static String[] getMonths(Locale locale) {
		// DateFormatSymbols.getMonths returns 13 names, the last empty for calendars with a
		// thirteenth month. Only the first twelve are kept.
		String[] names = new DateFormatSymbols(locale).getMonths();
		String[] months = new String[12];
		System.arraycopy(names, 0, months, 0, 12);
		return months;
	}

	/** The month (0 for January) of a month name of the locale or of a month number 1 to 12; -1 when neither. */
	public static int getMonthAsInt(Locale locale, String month) {
		String[] months = getMonths(locale);
		for (int i = 0; i < months.length; i++)
			if (months[i].equalsIgnoreCase(month.trim()))
				return i;
		try {
			int m = Integer.parseInt(month.trim());
			return m >= 1 && m <= 12 ? m - 1 : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
