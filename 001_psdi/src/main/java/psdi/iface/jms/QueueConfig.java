package psdi.iface.jms;

import java.util.Properties;

/**
 * A queue (MAXQUEUE): the JNDI environment and connection factory name that reach it, its error
 * queue, how often a message is tried before it goes there, and whom to mail about errors.
 */
public class QueueConfig {

	private String queueName;
	private String confactName;
	private Properties env;
	private String errorQueueName;
	private int maxTryCount;
	private QueueEmailInfo emailInfo;

	QueueConfig(String queueName, String confactName, Properties env, String errorQueueName, int maxTryCount, String email) {
		this.queueName = queueName;
		this.confactName = confactName;
		this.env = env;
		this.errorQueueName = errorQueueName;
		// MaxQueueCache gives 1 when MAXQUEUE has no value.
		this.maxTryCount = maxTryCount;
		// Always made, even for a null address; isSendEmail decides whether any mail is sent.
		this.emailInfo = new QueueEmailInfo(email);
	}

	/** The JNDI name of the queue. */
	public String getQueueName() {
		return queueName;
	}

	public String getConfactName() {
		return confactName;
	}

	/** The JNDI environment in which the connection factory and the queues are found. */
	public Properties getEnv() {
		// The same object is returned on every call, so a change to it affects every later user of
		// this queue.
		return env;
	}

	/** The JNDI name of the error queue, null when the queue has none. */
	public String getErrorQueueName() {
		return errorQueueName;
	}

	public int getMaxTryCount() {
		return maxTryCount;
	}

	public QueueEmailInfo getQueueEmailInfo() {
		return emailInfo;
	}
}
