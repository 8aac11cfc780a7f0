package psdi.iface.jms;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * A queue message: its body and its properties as text.
 */
public class JMSData {

	private Map<String, String> properties;
	private byte[] body;

	public JMSData(Map<String, String> properties, byte[] body) {
		this.properties = properties;
		this.body = body;
	}

	/**
	 * The body (bytes or text) and every property of the received message, with its message id
	 * (JMSMessageID) and redelivery flag (JMSRedelivered).
	 */
	public JMSData(Message message) throws JMSException {
		properties = new HashMap<String, String>();
		for (Enumeration e = message.getPropertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Object value = message.getObjectProperty(name);
			// Properties with a null value are skipped; the others are stored as their toString
			// text.
			if (value != null)
				properties.put(name, value.toString());
		}
		// These two are put after the other properties, so they always hold the message's own id
		// and redelivery flag.
		properties.put("JMSMessageID", message.getJMSMessageID());
		properties.put("JMSRedelivered", String.valueOf(message.getJMSRedelivered()));
		if (message instanceof BytesMessage) {
			BytesMessage bm = (BytesMessage) message;
			// The whole body is read in one call into an array of its full length.
			body = new byte[(int) bm.getBodyLength()];
			bm.readBytes(body);
		} else if (message instanceof TextMessage) {
			// A text body is stored as its UTF-8 bytes.
			body = ((TextMessage) message).getText().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		} else
			body = new byte[0];
	}

	public Map<String, String> getMessageProperties() {
		return properties;
	}

	public byte[] getMessageBody() {
		return body;
	}
}
