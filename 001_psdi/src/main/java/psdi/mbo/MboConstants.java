package psdi.mbo;

/**
 * Access modifiers of setValue/add/delete and the flags of objects, fields and sets.
 */
public interface MboConstants {

	/** Skips the read-only and authorization checks. */
	public static final long NOACCESSCHECK = 2L;

	/** Skips the validate() of the field. */
	public static final long NOVALIDATION = 1L;

	/** Skips the action() of the field. */
	public static final long NOACTION = 8L;

	/**
	 * NOVALIDATION | NOACTION (1 | 8 = 9) skips both validate() and action() of the field.
	 */
	public static final long NOVALIDATION_AND_NOACTION = 9L;

	/** Defers validation and action of a field to the save. */
	public static final long DELAYVALIDATION = 32L;

	/** Field or object read-only; on a set NOADD|NOUPDATE|NODELETE. */
	public static final long READONLY = 7L;

	/**
	 * Set flags share bit values with the access modifiers: NOADD is 1 like NOVALIDATION and
	 * NOUPDATE is 2 like NOACCESSCHECK, so a value means what the method taking it makes of it.
	 */
	public static final long NOADD = 1L;

	public static final long NOUPDATE = 2L;

	public static final long NODELETE = 4L;

	/** A set that is never saved. */
	public static final long NOSAVE = 8L;

	public static final long REQUIRED = 128L;

	public static final long HIDDEN = 256L;
}
