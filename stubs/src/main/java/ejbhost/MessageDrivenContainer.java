package ejbhost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;

/**
 * Stands in for the EJB container that hosts a message-driven bean on a queue: it gives the bean
 * a MessageDrivenContext (whose lookup answers the bean's environment entries and whose
 * setRollbackOnly marks the running delivery for rollback), calls its ejbCreate, and delivers
 * each message of the queue to the bean's onMessage on a transacted session, which it commits
 * after the message or rolls back when the bean asked for it or failed.
 */
public class MessageDrivenContainer implements MessageListener {

	private final MessageDrivenBean bean;
	private final Properties env;
	private final ConnectionFactory factory;
	private final Queue queue;
	private Connection connection;
	private Session session;
	private volatile boolean rollbackOnly;

	public MessageDrivenContainer(MessageDrivenBean bean, Properties env, ConnectionFactory factory, Queue queue) {
		this.bean = bean;
		this.env = env;
		this.factory = factory;
		this.queue = queue;
	}

	/** Creates the bean and starts the deliveries. */
	public void start() throws Exception {
		bean.setMessageDrivenContext((MessageDrivenContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MessageDrivenContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getName().equals("lookup"))
							return env.getProperty((String) args[0]);
						if (m.getName().equals("setRollbackOnly")) {
							rollbackOnly = true;
							return null;
						}
						if (m.getName().equals("getRollbackOnly"))
							return Boolean.valueOf(rollbackOnly);
						if (m.getName().equals("toString"))
							return "context of " + MessageDrivenContainer.this;
						throw new IllegalStateException(m.getName() + " is not offered by this container");
					}
				}));
		bean.getClass().getMethod("ejbCreate").invoke(bean);
		connection = factory.createConnection();
		session = connection.createSession(true, Session.SESSION_TRANSACTED);
		MessageConsumer consumer = session.createConsumer(queue);
		consumer.setMessageListener(this);
		connection.start();
	}

	public void onMessage(Message message) {
		rollbackOnly = false;
		try {
			((MessageListener) bean).onMessage(message);
		} catch (RuntimeException e) {
			// The bean keeps receiving messages after a RuntimeException; an EJB container
			// discards the instance after such a system exception.
			rollbackOnly = true;
		}
		try {
			if (rollbackOnly)
				session.rollback();
			else
				session.commit();
		} catch (JMSException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return bean.getClass().getName() + " on " + queue;
	}
}
