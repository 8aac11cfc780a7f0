package psdi.iface.jms;

import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;

import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.logging.MXLogger;

/**
 * The base of the message-driven beans on the inbound queues. Its environment names the queue
 * (queuejndiname, the JNDI name of MAXQUEUE) and whether the bean serves the queue's error queue
 * (errorqueue 1). Each message is applied in a transaction of its own through the integration
 * service, as the enterprise service (INTERFACE) of the sending external system (SENDER) says.
 */
public abstract class JMSListenerBean implements MessageDrivenBean, MessageListener {

	protected static MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

	protected boolean errorQueue;

	protected MessageDrivenContext m_context;

	protected MessageProcessor messageProcessorInstance;

	/** The transaction of the message being processed. */
	protected MXTransaction mxtrans;

	private String queueJndiName;

	public void setMessageDrivenContext(MessageDrivenContext context) {
		m_context = context;
	}

	public void ejbCreate() throws CreateException {
		// Only the string "1" marks the error queue; any other value does not.
		errorQueue = "1".equals(m_context.lookup("errorqueue"));
		queueJndiName = (String) m_context.lookup("queuejndiname");
		messageProcessorInstance = new MessageProcessor() {
			public void processMessage(Map<String, String> properties, byte[] body, Object extra, UserInfo userInfo) throws Exception {
				MicService mic = (MicService) MXServer.getMXServer().lookup("MIC");
				// mxtrans is read when the message is processed, so it is the transaction
				// onMessage set up for that message.
				mic.processExternalData(body, properties.get("INTERFACE"), properties.get("SENDER"), userInfo, mxtrans);
			}
		};
	}

	public void ejbRemove() {
		messageProcessorInstance = null;
	}

	/**
	 * Takes the message off the queue. A message without MEAMessageID or destjndiname gets its
	 * JMS message id and this bean's queue. What processMessage leaves unhandled rolls the message
	 * back onto the queue.
	 */
	public void onMessage(Message message) {
		try {
			JMSData data = new JMSData(message);
			Map<String, String> props = data.getMessageProperties();
			// Missing ids are filled in before processing, so error handling and resending can
			// rely on them.
			if (props.get("MEAMessageID") == null)
				props.put("MEAMessageID", props.get("JMSMessageID"));
			if (props.get("destjndiname") == null)
				props.put("destjndiname", queueJndiName);
			// Each message gets a new transaction. The finally block clears it, so nothing of one
			// message reaches the next.
			mxtrans = new MXTransaction();
			processMessage(data);
		} catch (Exception e) {
			integrationLogger.error(e.getMessage(), e);
			// The error is logged and the container transaction is marked for rollback rather than
			// rethrown.
			m_context.setRollbackOnly();
		} finally {
			mxtrans = null;
		}
	}

	protected abstract void processMessage(JMSData data) throws Exception;

	/**
	 * An error the error handler left open: the data goes into the message's error file; then a
	 * message of an inbound queue that has been delivered as often as the queue allows
	 * (MAXTRYCOUNT) moves to the error queue (marked errorqueue 1), and any other goes back onto
	 * its queue to be delivered again.
	 */
	protected void processError(JMSData data, Exception e) throws Exception {
		Map<String, String> props = data.getMessageProperties();
		// The error file is written first, so the data is kept whichever way the message goes.
		MessageErrorHandlerFactory.getInstance().getMsgErrHandler(props.get("destjndiname")).writeErrorFile(data);
		QueueConfig config = MaxQueueCache.getInstance().getQueueConfig(props.get("destjndiname"));
		// JMSXDeliveryCount counts the deliveries of the message; when it is missing, this counts
		// as the first. With MAXTRYCOUNT 3, the third delivery moves the message.
		int tries = props.get("JMSXDeliveryCount") == null ? 1 : Integer.parseInt(props.get("JMSXDeliveryCount"));
		// A bean on the error queue never forwards, and a queue without an error queue always
		// redelivers.
		if (!errorQueue && config.getErrorQueueName() != null && tries >= config.getMaxTryCount()) {
			// The copy sent to the error queue carries errorqueue 1.
			props.put("errorqueue", "1");
			JMSProducer producer = new JMSProducer(config.getErrorQueueName(), config.getConfactName(), 1, config.getEnv());
			try {
				producer.sendMessage(data, true);
			} finally {
				// The producer is closed even when sending fails.
				producer.close();
			}
		} else
			m_context.setRollbackOnly();
	}

	/** The user the messages are processed as. */
	protected abstract UserInfo getUserInfo();
}
