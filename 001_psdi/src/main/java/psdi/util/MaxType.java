package psdi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A typed value of an attribute. The type codes are those of MAXATTRIBUTE.MAXTYPE.
 * The value is kept as a String (ALN, UPPER, LOWER, GL, LONGALN, CLOB, CRYPTO, CRYPTOX),
 * Long (INTEGER, SMALLINT), Double (FLOAT, DECIMAL, AMOUNT, DURATION), Boolean (YORN),
 * Date (DATE, DATETIME, TIME) or byte[] (BLOB); null means the value is null, and an empty
 * string sets it null.
 * asString() gives a form that setValue(String) reads back: numbers plain (DECIMAL and AMOUNT
 * with their scale), YORN "Y"/"N", dates in the locale's pattern with a four-digit year.
 * asLocaleString() adds the locale's grouping to numbers. YORN is stored as 1/0 (asInt).
 */
public class MaxType implements Cloneable {

	public static final int ALN = 0;
	public static final int UPPER = 1;
	public static final int LOWER = 2;
	public static final int DATE = 3;
	public static final int DATETIME = 4;
	public static final int TIME = 5;
	public static final int INTEGER = 6;
	public static final int SMALLINT = 7;
	public static final int FLOAT = 8;
	public static final int DECIMAL = 9;
	public static final int AMOUNT = 10;
	public static final int DURATION = 11;
	public static final int YORN = 12;
	public static final int GL = 13;
	public static final int LONGALN = 14;
	public static final int CLOB = 15;
	public static final int CRYPTO = 16;
	public static final int CRYPTOX = 17;
	public static final int BLOB = 18;

	/**
	 * Indexed by the type codes above, so the order must match them; getTypeAsInt and invalid rely
	 * on it.
	 */
	private static final String[] TYPENAMES = {"ALN", "UPPER", "LOWER", "DATE", "DATETIME", "TIME", "INTEGER",
		"SMALLINT", "FLOAT", "DECIMAL", "AMOUNT", "DURATION", "YORN", "GL", "LONGALN", "CLOB", "CRYPTO",
		"CRYPTOX", "BLOB"};

	// ISO form as the database and java.sql.Timestamp write it, fraction of seconds optional
	private static final Pattern ISODATE = Pattern.compile(
		"(\\d{4}-\\d{1,2}-\\d{1,2})(?:[ T](\\d{1,2}:\\d{2})(:\\d{2})?(?:\\.(\\d+))?)?");

	private int type;
	private Object value;
	/**
	 * 0 or less means no limit.
	 */
	private int maxLength;
	/**
	 * Below 0 DECIMAL and AMOUNT values are not rounded.
	 */
	private int scale = -1;
	private Locale locale;
	private TimeZone timeZone;

	public MaxType(int type) {
		this(Locale.getDefault(), TimeZone.getDefault(), type);
	}

	public MaxType(Locale locale, TimeZone timeZone, int type) {
		this.type = type;
		this.locale = locale != null ? locale : Locale.getDefault();
		this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
	}

	public MaxType(int type, byte[] value) throws MXException {
		this(type);
		setValue(value);
	}

	/**
	 * The type code of a MAXATTRIBUTE.MAXTYPE name, case-insensitive; BIGINT counts as INTEGER.
	 */
	public static int getTypeAsInt(String maxType) {
		// A null name becomes "" and so ends in the IllegalArgumentException below.
		String name = maxType == null ? "" : maxType.trim().toUpperCase();
		if (name.equals("BIGINT"))
			return INTEGER;
		for (int i = 0; i < TYPENAMES.length; i++) {
			if (TYPENAMES[i].equals(name))
				return i;
		}
		throw new IllegalArgumentException("Unknown maxtype " + maxType);
	}

	public int getType() {
		return type;
	}

	public boolean isNull() {
		return value == null;
	}

	public void setMaxLength(int maxLength) throws MXException {
		this.maxLength = maxLength;
	}

	/**
	 * The number of decimals DECIMAL and AMOUNT values are rounded to (half up); below 0 none.
	 */
	public void setScale(int scale) throws MXException {
		this.scale = scale;
	}

	public void setValueNull() throws MXException {
		value = null;
	}

	/**
	 * Reads the string by type: numbers plain or in the locale's format, YORN as Y/N/1/0/true/false,
	 * dates in ISO or the locale's pattern. An unreadable value throws system#invalidtype, a text
	 * longer than the maximum length of an ALN, UPPER, LOWER or GL value system#maxlength.
	 */
	public void setValue(String s) throws MXException {
		if (s == null || s.length() == 0) {
			value = null;
			return;
		}
		switch (type) {
		case INTEGER:
		case SMALLINT:
			try {
				// longValueExact rejects fractions and values beyond the long range instead of
				// cutting them: "2.5" throws invalidtype rather than storing 2.
				value = Long.valueOf(toBigDecimal(MXFormat.parseNumber(s, locale)).longValueExact());
			} catch (RuntimeException e) {
				throw invalid(s);
			}
			return;
		case FLOAT:
		case DECIMAL:
		case AMOUNT:
		case DURATION:
			try {
				// Goes through setValue(double) so DECIMAL and AMOUNT are rounded to the scale.
				setValue(MXFormat.parseNumber(s, locale).doubleValue());
			} catch (RuntimeException e) {
				throw invalid(s);
			}
			return;
		case YORN:
			Boolean b = MXFormat.parseBoolean(s, locale);
			if (b == null)
				throw invalid(s);
			value = b;
			return;
		case DATE:
		case DATETIME:
		case TIME:
			value = parseDate(s.trim());
			return;
		case BLOB:
			value = s.getBytes(StandardCharsets.UTF_8);
			return;
		case UPPER:
			s = s.toUpperCase();
			break;
		case LOWER:
			s = s.toLowerCase();
			break;
		}
		// Checked after the case change, which can alter the length. Only ALN, UPPER, LOWER and GL
		// are limited; LONGALN, CLOB, CRYPTO and CRYPTOX are not.
		if (maxLength > 0 && s.length() > maxLength && (type <= LOWER || type == GL))
			throw new MXApplicationException("system", "maxlength", new Object[] {s, Integer.valueOf(maxLength)});
		value = s;
	}

	public void setValue(int i) throws MXException {
		setValue((long) i);
	}

	public void setValue(long l) throws MXException {
		switch (type) {
		case INTEGER:
		case SMALLINT:
			value = Long.valueOf(l);
			break;
		case FLOAT:
		case DECIMAL:
		case AMOUNT:
		case DURATION:
			// Longs beyond 2^53 lose digits as a double.
			setValue((double) l);
			break;
		case YORN:
			value = Boolean.valueOf(l != 0);
			break;
		case DATE:
		case DATETIME:
		case TIME:
			// Dates take the number as milliseconds since the epoch.
			value = new Date(l);
			break;
		default:
			// Text types get the decimal digits, BLOB their UTF-8 bytes.
			setValue(Long.toString(l));
		}
	}

	public void setValue(double d) throws MXException {
		switch (type) {
		case FLOAT:
		case DURATION:
			value = Double.valueOf(d);
			break;
		case DECIMAL:
		case AMOUNT:
			// NaN and infinities have no BigDecimal form and are kept unrounded. Scale 2 turns
			// 2.345 into 2.35.
			if (scale >= 0 && !Double.isNaN(d) && !Double.isInfinite(d))
				d = BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).doubleValue();
			value = Double.valueOf(d);
			break;
		case INTEGER:
		case SMALLINT:
		case YORN:
		case DATE:
		case DATETIME:
		case TIME:
			// Math.round takes halves up: 2.5 gives 3, -2.5 gives -2. For YORN, 0.4 rounds to 0
			// and so is N.
			setValue(Math.round(d));
			break;
		default:
			setValue(plain(d));
		}
	}

	public void setValue(boolean b) throws MXException {
		// Dates and BLOB refuse booleans; text types get Y or N, numbers 1 or 0.
		if (type == YORN)
			value = Boolean.valueOf(b);
		else if (isAlphanumeric())
			setValue(b ? "Y" : "N");
		else if (isDate() || type == BLOB)
			throw invalid(Boolean.toString(b));
		else
			setValue(b ? 1L : 0L);
	}

	public void setValue(Date d) throws MXException {
		if (d == null)
			value = null;
		else if (isDate())
			value = new Date(d.getTime());
		else if (isAlphanumeric())
			setValue(MXFormat.dateTimeToString(d, locale, timeZone));
		else if (type == YORN || type == BLOB)
			throw invalid(d.toString());
		else
			setValue(d.getTime());
	}

	public void setValue(byte[] b) throws MXException {
		if (b == null)
			value = null;
		else if (type == BLOB)
			value = b.clone();
		else
			setValue(new String(b, StandardCharsets.UTF_8));
	}

	/**
	 * Copies the value of another MaxType, converted to this type.
	 */
	public void setValue(MaxType m) throws MXException {
		// Dispatches on the Java class m holds, not on m's type; Date and byte[] are copied by the
		// setters called.
		Object v = m == null ? null : m.value;
		if (v == null)
			value = null;
		else if (v instanceof String)
			setValue((String) v);
		else if (v instanceof Long)
			setValue(((Long) v).longValue());
		else if (v instanceof Double)
			setValue(((Double) v).doubleValue());
		else if (v instanceof Boolean)
			setValue(((Boolean) v).booleanValue());
		else if (v instanceof Date)
			setValue((Date) v);
		else
			setValue((byte[]) v);
	}

	/**
	 * The value as text; "" when null.
	 */
	public String asString() throws MXException {
		if (value == null)
			return "";
		if (value instanceof Double) {
			double d = ((Double) value).doubleValue();
			// Rounds again, so a scale set after the value still shows: scale 2 and a stored 1.5
			// read "1.50".
			if ((type == DECIMAL || type == AMOUNT) && scale >= 0 && !Double.isNaN(d) && !Double.isInfinite(d))
				return BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).toPlainString();
			return plain(d);
		}
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? "Y" : "N";
		if (value instanceof Date)
			return formatDate((Date) value);
		if (value instanceof byte[])
			return new String((byte[]) value, StandardCharsets.UTF_8);
		return value.toString();
	}

	/**
	 * The value as the user of the locale reads it: numbers with grouping, YORN as the display value.
	 */
	public String asLocaleString() throws MXException {
		if (value instanceof Long || value instanceof Double) {
			NumberFormat nf = NumberFormat.getInstance(locale);
			// NumberFormat rounds half even by default; half up matches the rounding of setValue.
			nf.setRoundingMode(RoundingMode.HALF_UP);
			if (value instanceof Long)
				return nf.format(((Long) value).longValue());
			if ((type == DECIMAL || type == AMOUNT) && scale >= 0) {
				nf.setMinimumFractionDigits(scale);
				nf.setMaximumFractionDigits(scale);
			} else {
				// FLOAT 1/3 reads 0.3333333333 in an English locale.
				nf.setMaximumFractionDigits(10);
			}
			double d = ((Number) value).doubleValue();
			// The BigDecimal of the double's shortest decimal form keeps binary noise out of the
			// text.
			return Double.isNaN(d) || Double.isInfinite(d) ? nf.format(d) : nf.format(BigDecimal.valueOf(d));
		}
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? MXFormat.getDisplayYesValue(locale) : MXFormat.getDisplayNoValue(locale);
		return asString();
	}

	/**
	 * The value as a whole number (YORN 1/0, dates their milliseconds); 0 when null.
	 */
	public long asLong() throws MXException {
		if (value == null)
			return 0;
		if (value instanceof Long)
			return ((Long) value).longValue();
		// Truncates toward zero: 2.9 gives 2, -2.9 gives -2.
		if (value instanceof Double)
			return ((Double) value).longValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date) value).getTime();
		// Text and BLOB values are read as numbers in the locale; anything else throws
		// invalidtype.
		String s = asString();
		try {
			return MXFormat.parseNumber(s, locale).longValue();
		} catch (RuntimeException e) {
			throw invalid(s);
		}
	}

	public int asInt() throws MXException {
		// Values outside the int range keep only their low 32 bits.
		return (int) asLong();
	}

	/**
	 * The value as a number; 0 when null.
	 */
	public double asDouble() throws MXException {
		if (value instanceof Double)
			return ((Double) value).doubleValue();
		// Null gives 0, YORN 1 or 0 and a date its milliseconds, all through asLong.
		if (value == null || value instanceof Long || value instanceof Boolean || value instanceof Date)
			return asLong();
		String s = asString();
		try {
			return MXFormat.parseNumber(s, locale).doubleValue();
		} catch (RuntimeException e) {
			throw invalid(s);
		}
	}

	/**
	 * The value as a boolean: YORN, a number other than 0, or a text Y/1/true/yes; false when null.
	 */
	public boolean asBoolean() throws MXException {
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Long || value instanceof Double)
			return ((Number) value).doubleValue() != 0;
		// Dates and BLOB values reach the throw below.
		Boolean b = value instanceof String ? MXFormat.parseBoolean((String) value, locale) : null;
		if (b == null)
			throw invalid(asString());
		return b.booleanValue();
	}

	/**
	 * The value as a date; null when null.
	 */
	public Date asDate() throws MXException {
		if (value == null)
			return null;
		if (value instanceof Date)
			return new Date(((Date) value).getTime());
		if (value instanceof Long || value instanceof Double)
			return new Date(((Number) value).longValue());
		if (value instanceof String)
			return parseDate(((String) value).trim());
		throw invalid(asString());
	}

	public byte[] asBytes() throws MXException {
		if (value == null)
			return null;
		if (value instanceof byte[])
			return ((byte[]) value).clone();
		return asString().getBytes(StandardCharsets.UTF_8);
	}

	public Object clone() {
		try {
			MaxType m = (MaxType) super.clone();
			// super.clone is shallow; Date and byte[] are copied so the two objects never share a
			// mutable value.
			if (value instanceof Date)
				m.value = new Date(((Date) value).getTime());
			else if (value instanceof byte[])
				m.value = ((byte[]) value).clone();
			return m;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, as the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Equal when both have the same type and value (both null counts as equal).
	 */
	public boolean equals(Object o) {
		if (!(o instanceof MaxType))
			return false;
		MaxType m = (MaxType) o;
		if (m.type != type)
			return false;
		// Both null are equal; one null is not.
		if (value == null || m.value == null)
			return value == m.value;
		if (value instanceof byte[] && m.value instanceof byte[])
			return Arrays.equals((byte[]) value, (byte[]) m.value);
		return value.equals(m.value);
	}

	public int hashCode() {
		// Null values of the same type hash alike, matching equals.
		if (value == null)
			return type;
		if (value instanceof byte[])
			return Arrays.hashCode((byte[]) value);
		return value.hashCode();
	}

	public String toString() {
		try {
			return asString();
		} catch (MXException e) {
			// toString never throws; on failure it shows the raw value.
			return String.valueOf(value);
		}
	}

	private boolean isDate() {
		return type == DATE || type == DATETIME || type == TIME;
	}

	private boolean isAlphanumeric() {
		// ALN, UPPER, LOWER, GL, LONGALN, CLOB, CRYPTO and CRYPTOX.
		return type <= LOWER || type == GL || (type >= LONGALN && type <= CRYPTOX);
	}

	private MXApplicationException invalid(String s) {
		return new MXApplicationException("system", "invalidtype", new Object[] {s, TYPENAMES[type]});
	}

	private static BigDecimal toBigDecimal(Number n) {
		// Other numbers go through their string form: a Double 2.5 becomes exactly 2.5, and NaN
		// throws NumberFormatException.
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	// a double without exponent or binary noise: 0.1 + 0.2 reads "0.3", 5.0 reads "5"
	private static String plain(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private String formatDate(Date d) {
		if (type == DATE)
			return MXFormat.dateToString(d, locale, timeZone);
		if (type == TIME)
			return MXFormat.timeFormat(locale, timeZone).format(d);
		return MXFormat.dateTimeToString(d, locale, timeZone);
	}

	/**
	 * Reads ISO dates (yyyy-MM-dd[ HH:mm[:ss[.fraction]]]) and the locale's date, date and time, or
	 * time patterns in this value's time zone.
	 */
	private Date parseDate(String s) throws MXException {
		Matcher m = ISODATE.matcher(s);
		if (m.matches()) {
			// The pattern follows the parts that matched; minutes without seconds use "yyyy-MM-dd
			// HH:mm".
			String pattern = "yyyy-MM-dd" + (m.group(2) == null ? "" : " HH:mm" + (m.group(3) == null ? "" : ":ss"));
			// SimpleDateFormat cannot take a fraction of any length, so it is cut off here and
			// added below; T becomes a space to fit the pattern.
			String base = (m.group(4) == null ? s : s.substring(0, s.lastIndexOf('.'))).replace('T', ' ');
			Date d = parse(base, new SimpleDateFormat(pattern));
			if (d != null && m.group(4) != null)
				d = new Date(d.getTime() + Long.parseLong((m.group(4) + "00").substring(0, 3)));
			if (d != null)
				return d;
		}
		// The first pattern that consumes the whole string wins; time-only patterns give a time on
		// the epoch day in this value's time zone.
		SimpleDateFormat date = MXFormat.dateFormat(locale, timeZone);
		SimpleDateFormat time = MXFormat.timeFormat(locale, timeZone);
		SimpleDateFormat[] formats = {
			new SimpleDateFormat(date.toPattern() + " " + time.toPattern(), locale),
			new SimpleDateFormat(date.toPattern() + " " + MXFormat.shortTimeFormat(locale).toPattern(), locale),
			date, time, MXFormat.shortTimeFormat(locale), new SimpleDateFormat("HH:mm:ss"), new SimpleDateFormat("HH:mm")};
		for (int i = 0; i < formats.length; i++) {
			Date d = parse(s, formats[i]);
			if (d != null)
				return d;
		}
		throw invalid(s);
	}

	private Date parse(String s, SimpleDateFormat f) {
		// Strict parsing rejects fields out of range, such as month 13, instead of rolling them
		// over.
		f.setLenient(false);
		f.setTimeZone(timeZone);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(s, pos);
		// Leftover characters count as failure, so "12:30 x" does not match HH:mm.
		return pos.getIndex() == s.length() && pos.getErrorIndex() < 0 ? d : null;
	}
}
