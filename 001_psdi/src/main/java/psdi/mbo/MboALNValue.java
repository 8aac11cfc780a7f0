package psdi.mbo;

/**
 * Value of an alphanumeric attribute; the base of values kept as text.
 */
public class MboALNValue extends MboValue {

	/**
	 * Adds no state of its own; everything comes from MboValue.
	 */
	public MboALNValue() {
		super();
	}
}
