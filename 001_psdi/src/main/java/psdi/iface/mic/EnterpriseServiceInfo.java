package psdi.iface.mic;

/**
 * An enterprise service (MAXIFACEIN): the inbound interface that applies messages of one object
 * structure with one operation (Create, Update, Delete, Sync).
 */
public class EnterpriseServiceInfo {

	private String name;
	private String mosName;
	/**
	 * The operation from MAXIFACEIN. processExternalData applies it as the message type.
	 */
	private String messageType;

	/**
	 * Package-private: only EnterpriseServiceCache creates these.
	 */
	EnterpriseServiceInfo(String name, String mosName, String messageType) {
		this.name = name;
		this.mosName = mosName;
		this.messageType = messageType;
	}

	public String getName() {
		return name;
	}

	public String getMosName() {
		return mosName;
	}

	public String getMessageType() {
		return messageType;
	}
}
