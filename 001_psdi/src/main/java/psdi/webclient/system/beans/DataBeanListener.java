package psdi.webclient.system.beans;

/**
 * Is told when the data or the rows of a bean it listens to change.
 */
public interface DataBeanListener {

	/**
	 * The values changed; the rows are the same.
	 */
	public void dataChangedEvent(DataBean speaker);

	/**
	 * The rows themselves changed; ResultsBean fires this on the app bean after moving its record.
	 */
	public void structureChangedEvent(DataBean speaker);
}
