package psdi.util;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between values and the text users and settings hold them in. Yes/no values are
 * stored as 1/0 and shown as Y/N; numbers are read plain or in the locale's format; dates are
 * written in the locale's short date pattern with a four-digit year and its medium time pattern.
 * Unreadable text throws NumberFormatException.
 */
public class MXFormat {

	public static String getStoreYesValue() {
		return "1";
	}

	public static String getStoreNoValue() {
		return "0";
	}

	/**
	 * The locale is not consulted; every locale shows Y and N.
	 */
	public static String getDisplayYesValue(Locale locale) {
		return "Y";
	}

	public static String getDisplayNoValue(Locale locale) {
		return "N";
	}

	/**
	 * True for Y, YES, TRUE and 1, false for N, NO, FALSE, 0 and empty text, case-insensitive.
	 */
	public static boolean stringToBoolean(String s) {
		return stringToBoolean(s, Locale.getDefault());
	}

	/**
	 * As stringToBoolean(String), also reading the display values of the locale.
	 */
	public static boolean stringToBoolean(String s, Locale locale) {
		// Null or blank text is false, not an error.
		if (s == null || s.trim().length() == 0)
			return false;
		Boolean b = parseBoolean(s, locale);
		if (b == null)
			throw new NumberFormatException("Not a yes/no value: " + s);
		return b.booleanValue();
	}

	public static int stringToInt(String s) {
		long l = stringToLong(s, Locale.getDefault());
		// Values outside the int range throw instead of wrapping, e.g. 3000000000.
		if (l != (int) l)
			throw new NumberFormatException("Out of range: " + s);
		return (int) l;
	}

	public static long stringToLong(String s, Locale locale) {
		Number n = parseNumber(s, locale);
		try {
			// longValueExact rejects fractions and values beyond long: "2.0" gives 2, while "2.5"
			// and "1e20" throw.
			return (n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString())).longValueExact();
		} catch (ArithmeticException e) {
			throw new NumberFormatException("Not a whole number: " + s);
		}
	}

	public static double stringToDouble(String s, Locale locale) {
		return parseNumber(s, locale).doubleValue();
	}

	/**
	 * The plain text of a number, without exponent or grouping, as QBE reads it.
	 */
	public static String doubleToString(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		// valueOf starts from the shortest decimal form. Stripping zeros and plain output turn
		// 100.0 into 100 and 1.5E10 into 15000000000.
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	public static String longToString(long l) {
		return Long.toString(l);
	}

	public static String dateToString(Date d, Locale locale) {
		return dateToString(d, locale, TimeZone.getDefault());
	}

	public static String dateToString(Date d, Locale locale, TimeZone tz) {
		return dateFormat(locale, tz).format(d);
	}

	public static String dateTimeToString(Date d, Locale locale, TimeZone tz) {
		// One pattern joins date and time so the text parses back as a whole. The zone must be set
		// on this combined format too.
		SimpleDateFormat f = new SimpleDateFormat(dateFormat(locale, tz).toPattern() + " " + timeFormat(locale, tz).toPattern(), locale);
		f.setTimeZone(tz);
		return f.format(d);
	}

	/**
	 * The date and time as MaxType.setValue(String) reads it back, seconds included.
	 */
	public static String dateTimeToParseString(Date d, Locale locale, TimeZone tz) {
		return dateTimeToString(d, locale, tz);
	}

	/**
	 * True when the locale writes times without an am/pm marker.
	 */
	public static boolean supports24Hours(Locale locale) {
		// The short pattern is checked; 'a' is the am/pm letter of SimpleDateFormat.
		return shortTimeFormat(locale).toPattern().indexOf('a') < 0;
	}

	public static String clobToString(Clob clob) {
		if (clob == null)
			return null;
		try {
			Reader r = clob.getCharacterStream();
			try {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = r.read(buf)) > 0;)
					sb.append(buf, 0, n);
				return sb.toString();
			} finally {
				r.close();
			}
		} catch (SQLException e) {
			// Read failures become unchecked, so callers need not declare them.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads a number written plainly ("1234.5", "-2", "1e3") or in the locale's format ("1,234.5").
	 */
	static Number parseNumber(String s, Locale locale) {
		if (s == null)
			throw new NumberFormatException("null");
		String t = s.trim();
		try {
			// Plain decimal text is tried first: "1e3" is read here, while "1,234" fails and goes
			// to the locale parser.
			return new BigDecimal(t);
		} catch (NumberFormatException e) {
			NumberFormat nf = NumberFormat.getInstance(locale);
			ParsePosition pos = new ParsePosition(0);
			Number n = nf.parse(t, pos);
			// The whole text must be consumed, so "12abc" fails instead of giving 12. Empty text
			// fails too.
			if (n == null || t.length() == 0 || pos.getIndex() != t.length())
				throw new NumberFormatException("Not a number: " + s);
			return n;
		}
	}

	/**
	 * Boolean.TRUE or FALSE for a yes/no text, null for any other text.
	 */
	static Boolean parseBoolean(String s, Locale locale) {
		// s must not be null; stringToBoolean checks for null first.
		String t = s.trim();
		if (t.equals("1") || t.equalsIgnoreCase("Y") || t.equalsIgnoreCase("YES") || t.equalsIgnoreCase("TRUE")
				|| t.equalsIgnoreCase(getDisplayYesValue(locale)))
			return Boolean.TRUE;
		if (t.equals("0") || t.equalsIgnoreCase("N") || t.equalsIgnoreCase("NO") || t.equalsIgnoreCase("FALSE")
				|| t.equalsIgnoreCase(getDisplayNoValue(locale)))
			return Boolean.FALSE;
		return null;
	}

	// the locale's short date pattern, with a four-digit year
	static SimpleDateFormat dateFormat(Locale locale, TimeZone tz) {
		String p = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern();
		// The two-digit year is widened so dates round-trip: M/d/yy becomes M/d/yyyy. A pattern
		// that already has yyyy is kept.
		if (p.indexOf("yyyy") < 0 && p.indexOf("yy") >= 0)
			p = p.replace("yy", "yyyy");
		SimpleDateFormat f = new SimpleDateFormat(p, locale);
		f.setTimeZone(tz);
		return f;
	}

	static SimpleDateFormat timeFormat(Locale locale, TimeZone tz) {
		// The medium pattern keeps the seconds, which the short time pattern usually leaves out.
		SimpleDateFormat f = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
		f.setTimeZone(tz);
		return f;
	}

	static SimpleDateFormat shortTimeFormat(Locale locale) {
		// No zone is set, because only the pattern is used.
		return (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale);
	}
}
