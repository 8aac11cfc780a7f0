/*
 * Buffers outbound JMS messages, keyed by external system name, and takes part in an MXTransaction
 * so that they are sent, committed or rolled back with it. saveTransaction sends each message
 * through a producer kept in a static map keyed by the transaction id, with one producer per
 * connection factory. commitTransaction or rollbackTransaction then finishes those producers,
 * writes recovery files where needed, and closes them. Once any of these finishing paths has run,
 * the instance is marked invalid and later calls return at once.
 */
package psdi.iface.jms;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.jdom.Document;

import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.util.XMLUtils;
import psdi.txn.MXTransaction;
import psdi.txn.Transactable;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class JMSMXTransactable implements Transactable {

	/**
	 * Messages waiting to be sent, keyed by external system name; each key decides the outbound
	 * queue the message goes to.
	 */
	private Map<String, JMSData> mapOfMessages = null;
	/**
	 * Cleared by every close, rollback and commit of the producers, so this instance takes part in
	 * only one transaction.
	 */
	private boolean isValid = true;
	/**
	 * Shared by all instances: transaction id maps to a map of connection factory name and
	 * producer, so every transactable in one transaction reuses the same producers.
	 */
	private static Map<Object, Map<String, JMSProducer>> sessionMXTransactionMap = Collections.synchronizedMap(new HashMap<Object, Map<String, JMSProducer>>());
	/**
	 * When true, a failed commit writes each message to a recovery file before the error is
	 * rethrown.
	 */
	private boolean isEvent = false;
	
	protected static final MXLogger integrationLogger = MXLoggerFactory
	.getLogger("maximo.jms");

	public void setMessages(Map<String, JMSData> mapOfMessages) {
		this.mapOfMessages = mapOfMessages;
	}

	public Map getMessages() {
		return mapOfMessages;
	}

	/**
	 * Sends every buffered message inside the producers of this transaction; the sends become
	 * final only when commitTransaction commits those producers.
	 */
	public void saveTransaction(MXTransaction txn) throws MXException,
			RemoteException {

		if (!isValid)
			return;
		Object id = txn.getID();
		System.out.println("id=====" + id);

		Iterator itr = mapOfMessages.keySet().iterator();
		Map<String, JMSProducer> txProducerMap;
		// The lookup and insert are done under one lock so that two instances in the same
		// transaction cannot each create a separate producer map.
		synchronized (sessionMXTransactionMap) {
		txProducerMap = (Map<String, JMSProducer>) sessionMXTransactionMap
				.get(id);
		if (txProducerMap == null) {
			txProducerMap = new HashMap<String, JMSProducer>();
			sessionMXTransactionMap.put(id, txProducerMap);
		}
		}

		while (itr.hasNext()) {

			String extSysName = (String) itr.next();
			JMSData messageData = mapOfMessages.get(extSysName);
			// The queue config of the external system's outbound queue gives the connection
			// factory name that keys the producer map.
			String queueName = getQueueToWrite(extSysName);
            QueueConfig config =MaxQueueCache.getInstance().getQueueConfig(queueName);
            String qConfactoryName = config.getConfactName();
            Properties env = config.getEnv();		
            JMSProducer txProducer = txProducerMap.get(qConfactoryName);

			// The first message for a connection factory creates and registers the producer; the
			// third constructor argument is 0 only when the context property "jta" is 1, and 1
			// otherwise, including when there is no context.
			if (txProducer == null) {

				//check if we are in jta transaction. If so then create a jta producer
                //rather than a transaction producer.
				if(IntegrationContext.getCurrentContext()!=null && IntegrationContext.getCurrentContext().getProperty("jta")!=null)
				{
					if((IntegrationContext.getCurrentContext().getIntegerProperty("jta")==1))
					{
						txProducer = new JMSProducer(queueName, qConfactoryName, 0, env);
					}
					else
					{
						txProducer = new JMSProducer(queueName, qConfactoryName, 1, env);
					}
				}
				else
				{
					txProducer = new JMSProducer(queueName, qConfactoryName, 1, env);
				}
				
				txProducerMap.put(qConfactoryName, txProducer);
				txProducer.sendMessage(messageData, false);
			} else {

				// Later messages on the same factory get a short-lived client in the existing
				// producer's session, so they share its transaction; the client is closed after
				// the send.
				JMSProducer producerNOTX = (JMSProducer) txProducer
						.createClientInSession(queueName, env);
				try {
					producerNOTX.sendMessage(messageData, false);
				} finally {
					producerNOTX.close();
				}

			}

		}

	}

	/**
	 * Closes and forgets every producer of the transaction and removes its entry from the shared
	 * map; runs in the finally block of both commit and rollback.
	 */
	private void closeAllTXProducers(Object id) {
		Map<String, JMSProducer> txProducerMap = (Map<String, JMSProducer>) sessionMXTransactionMap
				.get(id);
		isValid = false;
		if (txProducerMap != null) {
			Iterator<String> connFactories = txProducerMap.keySet().iterator();
			while (connFactories.hasNext()) {
				JMSProducer txProducer = (JMSProducer) txProducerMap
						.get(connFactories.next());
				txProducer.close();
			}
			txProducerMap.clear();
			sessionMXTransactionMap.remove(id);
		}

	}

	private void rollbackAllTXProducers(Object id) throws MXException {

		JMSProducer txProducer = null;
		Map<String, JMSProducer> txProducerMap = (Map<String, JMSProducer>) sessionMXTransactionMap
				.get(id);
		isValid = false;
		if (txProducerMap != null) {
			Iterator<String> connFactories = txProducerMap.keySet().iterator();
			while (connFactories.hasNext()) {
				txProducer = (JMSProducer) txProducerMap.get(connFactories
						.next());
				txProducer.rollbackTx();
			}
		}

	}

	/**
	 * Commits all transacted producers registered for the given transaction id.
	 *
	 * @param id
	 * @throws MXException
	 */
	private void commitAllTXProducers(Object id) throws MXException {
		JMSProducer txProducer = null;
		Map<String, JMSProducer> txProducerMap = (Map<String, JMSProducer>) sessionMXTransactionMap
				.get(id);
		isValid = false;
		if (txProducerMap != null) {
			Iterator<String> connFactories = txProducerMap.keySet().iterator();
			while (connFactories.hasNext()) {
				txProducer = (JMSProducer) txProducerMap.get(connFactories
						.next());

				// When this system property holds a positive integer, each producer commit first
				// sleeps that many seconds; for example "3" gives 3000 ms. A value that is zero or
				// negative adds no delay.
				String val = System.getProperty("tsetyrevocersmj");
				if (val != null) {
					int valNum = MXFormat.stringToInt(val);
					if (valNum > 0) {
						int sleepTime = valNum * 1000;
						try {
							MicUtil.INTEGRATIONLOGGER
									.info("*********** In JMS commit, now Sleeping for: "
											+ sleepTime);
							Thread.sleep(sleepTime);
							MicUtil.INTEGRATIONLOGGER
									.info("*********** In JMS commit, done Sleeping for: "
											+ sleepTime);

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				txProducer.commitTx();
			}
		}

	}

	/**
	 * Commits all producers, then records each message with the message tracker. Any failure is
	 * logged and rethrown as the iface jmserror system exception.
	 */
	public void commitTransaction(MXTransaction txn) throws MXException,
			RemoteException {
		if (!isValid)
			return;
		try {
			try {
				commitAllTXProducers(txn.getID());
			} catch (MXException e) {
				// For events, each message is written as an XML recovery document, and the
				// transaction is flagged JMSRECOVERY; an email goes out only when the queue and
				// the message properties both allow it.
				if (isEvent) {
					//post to recovery
					Iterator itr = mapOfMessages.keySet().iterator();

					while (itr.hasNext()) {

						String extSysName = (String) itr.next();
						JMSData messageData = mapOfMessages.get(extSysName);
						String queueName = getQueueToWrite(extSysName);
                        QueueConfig config =MaxQueueCache.getInstance().getQueueConfig(queueName);
                        
                        byte[] data = messageData.getMessageBody();
                        Map<String, String> properties = messageData.getMessageProperties();
                        txn.put("JMSRECOVERY",true);
                        // checking for email.
        				if (config.getQueueEmailInfo().isSendEmail() && MessageUtil.queueEmailToBeSent(properties)) {
        					MessageUtil.emailQueueError(config.getQueueEmailInfo(), e,"iface","jmserrorrecovery",queueName);
        				}
                        

						String fullFileName = MessageUtil.getJMSREcoveryFileName(properties);
						Document jmsRecoveryDocument = MessageUtil.convertBytesToRecoveryData(data, properties);
						XMLUtils.writeDocumentToXMLFile(jmsRecoveryDocument, fullFileName);

					}

				}
				// The original MXException is rethrown, so the messages are not tracked; the outer
				// catch turns it into the jmserror exception.
				throw e;
			}
			Iterator itr = mapOfMessages.keySet().iterator();

			while (itr.hasNext()) {

				String extSysName = (String) itr.next();
				JMSData messageData = mapOfMessages.get(extSysName);
                byte[] data = messageData.getMessageBody();
                Map<String, String> properties = messageData.getMessageProperties();
				MsgTrackerFactory.getMsgTracker().trackMessage(properties, data);


			}
		} catch (Exception e) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(), e);
			}
			throw new MXSystemException("iface", "jmserror");
		}
		finally
		{
			// The buffer is cleared and the producers are closed whether the commit succeeded or
			// not.
			mapOfMessages.clear();
			closeAllTXProducers(txn.getID());
		}
	}

	/**
	 * Rolls back all producers. If the transaction carries the JMSRECOVERY flag, each buffered
	 * message is also saved to a recovery file, so it is not lost with the rollback.
	 */
	public void rollbackTransaction(MXTransaction txn) throws MXException,
			RemoteException {
		if (!isValid)
			return;
		try {
			rollbackAllTXProducers(txn.getID());
			if(txn.getBoolean("JMSRECOVERY"))
			{
				if(mapOfMessages!=null)
				{
					// post to recovery incase of any runtime error
					Iterator itr = mapOfMessages.keySet().iterator();

					while (itr.hasNext()) {

						String extSysName = (String) itr.next();
						JMSData messageData = mapOfMessages.get(extSysName);
						byte[] data = messageData.getMessageBody();
						Map<String, String> properties = messageData.getMessageProperties();

						String fullFileName = MessageUtil.getJMSREcoveryFileName(properties);
						Document jmsRecoveryDocument = MessageUtil.convertBytesToRecoveryData(data, properties);
						XMLUtils.writeDocumentToXMLFile(jmsRecoveryDocument, fullFileName);

					}
				}
				else
				{
					System.out.println("****** This is strange situation - should not occur - rollbackTransaction mapOfMessages:"+mapOfMessages);
				}
			}
		} catch (Exception e) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(), e);
			}
			throw new MXSystemException("iface", "jmserror");
		}
		finally
		{
			// Unlike commit, this checks for null because the buffer may never have been set.
			if (mapOfMessages != null) {
				mapOfMessages.clear();
			}
			closeAllTXProducers(txn.getID());
		}

	}

	public void undoTransaction(MXTransaction txn) throws MXException,
			RemoteException {
		
	}

	public boolean validateTransaction(MXTransaction txn) throws MXException,
			RemoteException {
		
		return true;
	}

	public void fireEventsBeforeDB(MXTransaction txn) throws MXException,
			RemoteException {
		
	}

	public void fireEventsAfterDB(MXTransaction txn) throws MXException,
			RemoteException {
		
	}

	public void fireEventsAfterDBCommit(MXTransaction txn) throws MXException,
			RemoteException {
		
	}

	/**
	 * Resolves the outbound queue name configured for the external system in the external system
	 * cache.
	 */
	private String getQueueToWrite(String extSysName) throws MXException {

		return ExtSystemCache.getInstance().getExtSystemInfo(extSysName)
				.getQueueNameOut();
	}

	public boolean isEvent() {
		return isEvent;
	}

	public void setIsEvent(boolean isEvent) {
		this.isEvent = isEvent;
	}

}
