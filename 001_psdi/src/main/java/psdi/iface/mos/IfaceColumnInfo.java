package psdi.iface.mos;

/**
 * A column of an object of an object structure: the attribute, and the name it has in flat files
 * and interface tables.
 */
public class IfaceColumnInfo {

	private String objectName;
	private String name;
	/**
	 * The MaxType constant that decides how the column's values are converted to and from message
	 * text.
	 */
	private int maxType;

	/**
	 * The values are fixed here and never change afterwards.
	 */
	public IfaceColumnInfo(String objectName, String name, int maxType) {
		this.objectName = objectName;
		this.name = name;
		this.maxType = maxType;
	}

	public String getObjectName() {
		return objectName;
	}

	/** The attribute name, which is also the name of the column in flat files. */
	public String getName() {
		return name;
	}

	public int getMaxType() {
		return maxType;
	}
}
