package psdi.iface.jms;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import psdi.iface.mic.MicUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The queues (MAXQUEUE), read when first asked for. Their JNDI environment is that of the
 * broker's own JNDI provider: the provider URL of the queue (mxe.int.jms.url when it has none),
 * its connection factory, and every queue of MAXQUEUE bound by its JNDI name to its physical name.
 */
public class MaxQueueCache {

	private static MaxQueueCache instance = new MaxQueueCache();

	/**
	 * Filled as queues are asked for; when two threads miss at once, both read the table and the
	 * later put wins.
	 */
	private Hashtable<String, QueueConfig> queues = new Hashtable<String, QueueConfig>();

	public static MaxQueueCache getInstance() {
		return instance;
	}

	public QueueConfig getQueueConfig(String queueName) throws MXException {
		// A null name is never cached; it matches no row below and ends in invalidqueue.
		QueueConfig config = queueName == null ? null : queues.get(queueName);
		if (config != null)
			return config;
		// The whole table is read because every queue is bound into the environment, not just the
		// one asked for.
		Vector<String[]> rows = MicUtil.queryRows("select queuename, physicalname, confactname, providerurl, errorqueuename, maxtrycount, emailaddr from maxqueue",
				new Object[0], 7);
		String[] row = null;
		for (String[] r : rows)
			if (r[0].equals(queueName))
				row = r;
		if (row == null)
			throw new MXApplicationException("iface", "invalidqueue", new Object[] { queueName });
		Properties env = new Properties();
		env.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		try {
			env.setProperty("java.naming.provider.url", row[3] != null ? row[3] : MicUtil.getServer().getProperty("mxe.int.jms.url", "vm://mxbroker?create=false"));
		} catch (RemoteException e) {
			throw new MXSystemException("system", "remoteexception", e);
		}
		env.setProperty("connectionFactoryNames", row[2]);
		// Binding every queue lets a producer in this environment look up the error queue or any
		// other queue; a queue without a physical name is bound under its JNDI name.
		for (String[] r : rows)
			env.setProperty("queue." + r[0], r[1] == null ? r[0] : r[1]);
		// An empty maxtrycount means one try.
		config = new QueueConfig(row[0], row[2], env, row[4], row[5] == null ? 1 : Integer.parseInt(row[5]), row[6]);
		queues.put(queueName, config);
		return config;
	}
}
