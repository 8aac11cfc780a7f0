package psdi.iface.jms;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import psdi.iface.mic.MicUtil;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Sends messages to a queue on a transacted session; nothing is delivered until commitTx. The
 * mode tells a producer working inside a container transaction (0) from a locally transacted one
 * (1); this server has no transaction manager, so in both modes the transaction that owns the
 * producer commits or rolls back its session.
 */
public class JMSProducer {

	private String queueName;
	private Connection connection;
	private Session session;
	private MessageProducer producer;
	/**
	 * True only for a producer made by the public constructor; producers from
	 * createClientInSession share their owner's session and never close the connection.
	 */
	private boolean ownsSession;

	public JMSProducer(String queueName, String confactName, int mode, Properties env) throws MXException {
		this.queueName = queueName;
		try {
			InitialContext ctx = new InitialContext(env);
			ConnectionFactory factory = (ConnectionFactory) ctx.lookup(confactName);
			Queue queue = (Queue) ctx.lookup(queueName);
			connection = factory.createConnection();
			// With a transacted session the acknowledge mode is ignored, and every send stays
			// pending until the session commits or rolls back.
			session = connection.createSession(true, Session.SESSION_TRANSACTED);
			producer = session.createProducer(queue);
			ownsSession = true;
		} catch (NamingException e) {
			close();
			throw new MXSystemException("iface", "jmserror", e);
		} catch (JMSException e) {
			close();
			throw new MXSystemException("iface", "jmserror", e);
		}
	}

	private JMSProducer(JMSProducer owner, String queueName, Properties env) throws MXException {
		this.queueName = queueName;
		// The session is the owner's, so commitTx or rollbackTx on either producer commits or
		// rolls back the messages of both.
		this.session = owner.session;
		try {
			producer = session.createProducer((Queue) new InitialContext(env).lookup(queueName));
		} catch (NamingException e) {
			throw new MXSystemException("iface", "jmserror", e);
		} catch (JMSException e) {
			throw new MXSystemException("iface", "jmserror", e);
		}
	}

	/** A producer for another queue in this producer's session, so that both commit together. */
	public JMSProducer createClientInSession(String queueName, Properties env) throws MXException {
		return new JMSProducer(this, queueName, env);
	}

	/**
	 * Sends the body as a bytes message with the properties; the message gets an MEAMessageID
	 * and, as destjndiname, the JNDI name of the queue when it has none (a message moved to an
	 * error queue keeps the queue it was meant for). With commit the session commits at once.
	 */
	public void sendMessage(JMSData data, boolean commit) throws MXException {
		try {
			Map<String, String> props = data.getMessageProperties();
			// A message that already has an id keeps it, so a message sent again carries the same
			// MEAMessageID.
			if (props.get("MEAMessageID") == null)
				props.put("MEAMessageID", "MEA" + UUID.randomUUID());
			if (props.get("destjndiname") == null)
				props.put("destjndiname", queueName);
			BytesMessage message = session.createBytesMessage();
			message.writeBytes(data.getMessageBody());
			for (Iterator<String> it = props.keySet().iterator(); it.hasNext();) {
				String name = it.next();
				// JMS reserves property names that start with JMS for its own properties, so they
				// are not copied.
				if (!name.startsWith("JMS"))
					message.setStringProperty(name, props.get(name));
			}
			producer.send(message);
			// Without commit the message waits for commitTx or rollbackTx, together with anything
			// else sent in the session.
			if (commit)
				session.commit();
			if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
				MicUtil.INTEGRATIONLOGGER.debug("Sent " + props.get("MEAMessageID") + " to " + queueName);
		} catch (JMSException e) {
			throw new MXSystemException("iface", "jmserror", e);
		}
	}

	public void commitTx() throws MXException {
		try {
			session.commit();
		} catch (JMSException e) {
			throw new MXSystemException("iface", "jmserror", e);
		}
	}

	public void rollbackTx() throws MXException {
		try {
			session.rollback();
		} catch (JMSException e) {
			throw new MXSystemException("iface", "jmserror", e);
		}
	}

	/** Closes the producer and, when it owns them, its session and connection. */
	public void close() {
		try {
			if (producer != null)
				producer.close();
			// Only the owner closes the connection, which also ends its session; a producer
			// sharing a session closes only its own producer.
			if (ownsSession && connection != null)
				connection.close();
		} catch (JMSException e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}
}
