package psdi.iface.jms;

import java.util.Hashtable;

import psdi.util.MXException;

/**
 * Hands out the error handler of each inbound queue, by the JNDI name of the queue.
 */
public class MessageErrorHandlerFactory {

	private static MessageErrorHandlerFactory instance = new MessageErrorHandlerFactory();

	private Hashtable<String, MessageErrorHandler> handlers = new Hashtable<String, MessageErrorHandler>();

	public static MessageErrorHandlerFactory getInstance() {
		return instance;
	}

	/** The handler of the queue; the queue must be one of MAXQUEUE. */
	public synchronized MessageErrorHandler getMsgErrHandler(String queueName) throws MXException {
		MessageErrorHandler handler = queueName == null ? null : handlers.get(queueName);
		if (handler == null) {
			handler = new MessageErrorHandler(MaxQueueCache.getInstance().getQueueConfig(queueName).getQueueName());
			handlers.put(queueName, handler);
		}
		return handler;
	}
}
