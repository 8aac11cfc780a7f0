package psdi.iface.mos;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * Conversions between the attribute types and the text of integration messages (dates as XML
 * Schema dateTime).
 */
public class ConversionUtil {

	public static boolean isMaxTypeDate(int type) {
		return type == MaxType.DATE || type == MaxType.DATETIME || type == MaxType.TIME;
	}

	public static boolean isMaxTypeDouble(int type) {
		return type == MaxType.FLOAT || type == MaxType.DECIMAL || type == MaxType.AMOUNT || type == MaxType.DURATION;
	}

	public static boolean isMaxTypeLong(int type) {
		return type == MaxType.INTEGER || type == MaxType.SMALLINT;
	}

	/** The date as xsd:dateTime with its offset, as 2024-03-01T08:30:00+01:00. */
	public static String dateToString(Date date) {
		// Formats in the JVM's default time zone; Z gives the offset as +0100.
		String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(date);
		// The colon goes before the last two digits: +0100 becomes +01:00.
		return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
	}

	/** Reads xsd:dateTime (with or without an offset or Z) and xsd:date. */
	public static Date stringToDate(String s) throws MXException {
		// Fractional seconds are dropped, so 08:30:00.123Z reads as 08:30:00Z.
		String t = s.trim().replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1");
		try {
			// A 10-character value is a date only, read as midnight in the default zone.
			if (t.length() == 10)
				return new SimpleDateFormat("yyyy-MM-dd").parse(t);
			// Z becomes +0000 and +01:00 becomes +0100, the form that the Z pattern parses.
			if (t.endsWith("Z"))
				t = t.substring(0, t.length() - 1) + "+0000";
			else if (t.length() > 19 && t.charAt(t.length() - 3) == ':')
				t = t.substring(0, t.length() - 3) + t.substring(t.length() - 2);
			// A 19-character value has no offset and is read in the default zone.
			return new SimpleDateFormat(t.length() > 19 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss").parse(t);
		} catch (ParseException e) {
			throw new MXApplicationException("iface", "invaliddate", new Object[] { s }, e);
		}
	}
}
