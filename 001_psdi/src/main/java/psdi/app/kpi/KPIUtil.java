package psdi.app.kpi;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helpers of the key performance indicator classes.
 */
public class KPIUtil {

	/** The number with two decimals, as the locale writes it. */
	public static String formatDouble(double value, Locale locale) {
		NumberFormat f = NumberFormat.getNumberInstance(locale);
		// Both bounds are two: in an English locale 3.14159 gives 3.14, 2 gives 2.00 and 1234.5
		// gives 1,234.50.
		f.setMinimumFractionDigits(2);
		f.setMaximumFractionDigits(2);
		return f.format(value);
	}
}
