package psdi.iface.mic;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.activemq.broker.BrokerService;

import ejbhost.MessageDrivenContainer;
import psdi.iface.jms.JMSContQueueProcessor;
import psdi.iface.jms.MaxQueueCache;
import psdi.iface.jms.QueueConfig;
import psdi.iface.load.FileConsumer;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.MosProcessImpl;
import psdi.iface.mos.ObjectStructureCache;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The integration service (MIC). When the server creates it, it starts what the settings
 * enable: the embedded JMS broker (mxe.int.jms.broker, on vm:// and, when mxe.int.jms.brokertcp
 * names one, a loopback tcp:// address), a message-driven bean on each inbound queue of MAXQUEUE
 * and on its error queue (mxe.int.queuelisteners), and the publish channels of the external
 * systems (MAXEXTIFACEOUT), and the consumer of the files put in mxe.int.fileconsumer.dir (see
 * FileConsumer). It applies inbound messages of the enterprise services through the
 * processing class of their object structure.
 */
public class MicService extends AppService {

	/**
	 * Volatile so other threads see the flag the constructor sets at its end.
	 */
	private static volatile boolean initDone = false;
	/**
	 * These are static, so a later instance finds and reuses what an earlier one started instead
	 * of starting it again.
	 */
	private static BrokerService broker;
	private static Vector<MessageDrivenContainer> containers = new Vector<MessageDrivenContainer>();
	private static FileConsumer fileConsumer;

	public MicService(MXServer server) throws MXException, RemoteException {
		super(server);
		// Stays false until every start step has run. If a step throws, it stays false.
		initDone = false;
		if (isOn("mxe.int.jms.broker"))
			startBroker();
		if (isOn("mxe.int.queuelisteners"))
			startQueueListeners();
		PublishChannelListener.registerAll();
		String dir = getMXServer().getProperty("mxe.int.fileconsumer.dir", "").trim();
		// The consumer starts once per class load. A later instance keeps the first consumer and
		// its folder.
		if (dir.length() > 0 && fileConsumer == null) {
			// Interval default 30. A value that is not a whole number makes the constructor throw
			// NumberFormatException.
			fileConsumer = new FileConsumer(new File(dir), Long.parseLong(getMXServer().getProperty("mxe.int.fileconsumer.interval", "30").trim()));
			fileConsumer.start();
		}
		initDone = true;
	}

	/** True once the service has started what the settings enable. */
	public static boolean getMicServiceInitDone() {
		return initDone;
	}

	private boolean isOn(String setting) throws MXException, RemoteException {
		String value = getMXServer().getProperty(setting, "0").trim();
		// An unset setting reads as "0". Only "1", or "true" in any case, turns it on.
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	private void startBroker() throws MXException, RemoteException {
		// A broker that is already running is kept as it is.
		if (broker != null && broker.isStarted())
			return;
		try {
			broker = new BrokerService();
			broker.setBrokerName(getMXServer().getProperty("mxe.int.jms.brokername", "mxbroker"));
			// Not persistent, so messages held in the broker are lost when it stops.
			broker.setPersistent(false);
			broker.setUseJmx(false);
			String tcp = getMXServer().getProperty("mxe.int.jms.brokertcp", "").trim();
			if (tcp.length() > 0) {
				// Only loopback addresses are accepted, so the TCP connector listens on this host
				// only.
				if (!tcp.startsWith("tcp://127.0.0.1:") && !tcp.startsWith("tcp://localhost:"))
					throw new MXApplicationException("iface", "brokernotlocal", new Object[] { tcp });
				broker.addConnector(tcp);
			}
			broker.start();
			// Waits so the queues can be reached when the listeners are created next.
			broker.waitUntilStarted();
		} catch (MXException e) {
			throw e;
		} catch (Exception e) {
			throw new MXSystemException("iface", "jmserror", e);
		}
	}

	/**
	 * Creates a continuous-queue bean on each inbound queue and one on its error queue. Their
	 * hosts start on a thread of their own once the server has started, since the beans look the
	 * server up in their ejbCreate.
	 */
	private void startQueueListeners() throws MXException, RemoteException {
		// Listeners are created only once. A later instance returns here.
		if (!containers.isEmpty())
			return;
		for (String[] q : MicUtil.queryRows("select queuename, errorqueuename from maxqueue where isinbound = 1", new Object[0], 2)) {
			containers.add(createContainer(q[0], q[0], false));
			// A null error queue means the queue has none.
			if (q[1] != null)
				containers.add(createContainer(q[1], q[0], true));
		}
		Thread starter = new Thread("Queue listener start") {
			public void run() {
				try {
					while (!MXServer.isStarted())
						sleep(100);
					for (MessageDrivenContainer container : containers)
						container.start();
				} catch (Exception e) {
					// One failing container stops the containers after it from starting.
					MicUtil.INTEGRATIONLOGGER.error("The queue listeners did not start", e);
				}
			}
		};
		// Daemon, so this thread does not keep the JVM alive while it waits.
		starter.setDaemon(true);
		starter.start();
	}

	private MessageDrivenContainer createContainer(String queueName, String inboundQueue, boolean errorQueue) throws MXException {
		QueueConfig config = MaxQueueCache.getInstance().getQueueConfig(queueName);
		try {
			// The JNDI environment comes from the queue's MAXQUEUE configuration.
			InitialContext ctx = new InitialContext(config.getEnv());
			Properties env = new Properties();
			env.setProperty("errorqueue", errorQueue ? "1" : "0");
			// The error-queue bean is also given the inbound queue it serves.
			env.setProperty("queuejndiname", inboundQueue);
			return new MessageDrivenContainer(new JMSContQueueProcessor(), env, (ConnectionFactory) ctx.lookup(config.getConfactName()),
					(Queue) ctx.lookup(queueName));
		} catch (NamingException e) {
			throw new MXSystemException("iface", "jmserror", e);
		}
	}

	/** A user for integration work (mxe.int.dfltuser, else the system user). */
	public UserInfo getNewUserInfo() throws MXException, RemoteException {
		// Without mxe.int.dfltuser, the system user's name is used.
		return new UserInfo(getMXServer().getProperty("mxe.int.dfltuser", getMXServer().getSystemUserInfo().getUserName()));
	}

	/**
	 * Applies a message of the enterprise service, sent by the external system (checked when
	 * given), in the transaction: the processing class of the service's object structure (the
	 * default processing when it names none) handles it with the service's operation. Gives the
	 * response of a Create, else null.
	 */
	public byte[] processExternalData(byte[] data, String ifaceName, String extSysName, UserInfo userInfo, MXTransaction txn)
			throws MXException, RemoteException {
		// Only a check: it throws when the system or its use of the service is unknown or
		// disabled. The result is not used.
		if (extSysName != null)
			ExtSystemCache.getInstance().getExtSystemInfo(extSysName).getExtIfaceInInfo(ifaceName);
		EnterpriseServiceInfo es = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(ifaceName);
		MosInfo mos = ObjectStructureCache.getInstance().getMosInfo(es.getMosName());
		StructureData struc = new StructureData(data);
		MosProcessImpl process;
		try {
			// The class must extend MosProcessImpl and have a public no-argument constructor. A
			// class of another type fails with ClassCastException.
			process = mos.getProcessClass() == null ? new MosProcessImpl()
					: (MosProcessImpl) Class.forName(mos.getProcessClass()).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// A missing class or constructor, or a constructor that throws, becomes a processclass
			// error.
			throw new MXSystemException("iface", "processclass", new Object[] { mos.getProcessClass() }, e);
		}
		return process.processObjectStructureService(struc, es.getMosName(), es.getMessageType(), userInfo, txn);
	}
}
