package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.jms.JMSData;
import psdi.iface.jms.JMSMXTransactable;
import psdi.iface.mos.MboXMLUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.mos.StAXUtil;
import psdi.iface.util.XMLUtils;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.server.event.EventListener;
import psdi.server.event.EventMessage;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A publish channel (MAXIFACEOUT) with the external systems that take it (MAXEXTIFACEOUT). It
 * listens to the changes of the primary object of its structure; for each row that is saved it
 * puts a transactional publisher into the saving transaction, which sends the row's message to
 * each system's outbound queue when the transaction commits.
 */
public class PublishChannelListener implements EventListener {

	/**
	 * Pairs of event topic and registration id, kept so that the next registerAll can take the
	 * listeners off again.
	 */
	private static Vector<Object[]> registered = new Vector<Object[]>();

	private String channel;
	private String mosName;
	private Vector<String> extSystems = new Vector<String>();

	/** Registers a listener for each publish channel that an enabled external system takes. */
	public static synchronized void registerAll() throws MXException, RemoteException {
		// Old listeners come off first, so running registerAll again does not leave a channel
		// subscribed twice and publishing each row twice.
		for (Object[] r : registered)
			MXServer.getEventTopicTree().unregister((String) r[0], ((Integer) r[1]).intValue());
		registered.clear();
		Map<String, PublishChannelListener> channels = new HashMap<String, PublishChannelListener>();
		// Each row is one channel and one external system, and only rows where both the link and
		// the system are enabled are returned.
		for (String[] r : MicUtil.queryRows("select o.ifacename, o.intobjectname, e.extsysname from maxifaceout o, maxextifaceout e, maxextsystem s "
				+ "where e.ifacename = o.ifacename and s.extsysname = e.extsysname and e.enabled = 1 and s.enabled = 1 order by o.ifacename",
				new Object[0], 3)) {
			// A channel taken by several systems gets one listener, and each row adds its system
			// to it.
			PublishChannelListener l = channels.get(r[0]);
			if (l == null) {
				l = new PublishChannelListener();
				l.channel = r[0];
				l.mosName = r[1];
				channels.put(r[0], l);
				// The topic is "maximo." plus the lower-cased primary object, as maximo.person.
				// Channels on the same object each register on that topic.
				String topic = "maximo." + ObjectStructureCache.getInstance().getMosInfo(r[1]).getPrimaryMosDetailInfo().getObjectName().toLowerCase();
				registered.add(new Object[] { topic, Integer.valueOf(MXServer.getEventTopicTree().register(topic, l)) });
			}
			l.extSystems.add(r[2]);
		}
	}

	/**
	 * Builds the message of the row (Publish&lt;channel&gt; with the row and its children as the
	 * structure holds them) and joins a publisher for it to the row's transaction.
	 */
	public boolean eventValidate(EventMessage message) throws MXException {
		try {
			MboRemote mbo = (MboRemote) message.getEventObject();
			MosInfo mos = ObjectStructureCache.getInstance().getMosInfo(mosName);
			Namespace ns = Namespace.getNamespace(StAXUtil.getNamespace());
			Element root = new Element("Publish" + channel, ns);
			root.setAttribute("transLanguage", mbo.getUserInfo().getLangCode());
			Element set = new Element(mosName + "Set", ns);
			root.addContent(set);
			// Delete is checked before Add, so a row added and deleted in one transaction is
			// published as Delete.
			String action = mbo.toBeDeleted() ? "Delete" : mbo.toBeAdded() ? "Add" : "Replace";
			set.addContent(MboXMLUtil.mboToXML(mbo, mos.getPrimaryMosDetailInfo(), ns, action));
			// The document is built once and its bytes are shared by the message of every system.
			byte[] data = XMLUtils.convertDocumentToBytes(new Document(root));
			Map<String, JMSData> messages = new HashMap<String, JMSData>();
			for (String extSys : extSystems) {
				Map<String, String> props = new HashMap<String, String>();
				// Each system's message gets its own id, so each can be tracked apart.
				props.put("MEAMessageID", "MEA" + UUID.randomUUID());
				props.put("destination", extSys);
				props.put("SENDER", extSys);
				props.put("INTERFACE", channel);
				// There is one message per external system, keyed by its name.
				messages.put(extSys, new JMSData(props, data));
			}
			JMSMXTransactable publisher = new JMSMXTransactable();
			publisher.setMessages(messages);
			publisher.setIsEvent(true);
			((Mbo) mbo).getMXTransaction().add(publisher);
			// Validation never vetoes the save; a failure surfaces only as an exception.
			return true;
		} catch (RemoteException e) {
			// Remote failures become system errors, which fail the event.
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/** The message is built when the row is validated for its save; nothing is left to do here. */
	public void preSaveEventAction(EventMessage message) throws MXException {
	}

	/** The publisher sends as part of the transaction; nothing is left to do here. */
	public void eventAction(EventMessage message) throws MXException {
	}

	/** The publisher commits its messages with the transaction; nothing is left to do here. */
	public void postCommitEventAction(EventMessage message) throws MXException {
	}
}
