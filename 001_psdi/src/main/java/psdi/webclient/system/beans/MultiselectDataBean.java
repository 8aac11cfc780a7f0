package psdi.webclient.system.beans;

/**
 * A bean whose table rows are chosen with check boxes.
 */
public class MultiselectDataBean extends DataBean {

	/**
	 * Has no members beyond DataBean's.
	 */
	public MultiselectDataBean() {
	}
}
