package psdi.util;

import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import psdi.security.UserInfo;
import psdi.server.MXServer;

/**
 * A question to the user. The code first asks getUserInput(id, ...): -1 means no answer yet, and
 * it throws this exception with the same interaction id; the client shows the question, stores
 * the button pressed with setUserInput (1, 2 yes, 4 cancel, 8, 16 no) and runs the operation
 * again, which then reads the answer. Reading an answer removes it.
 */
public class MXApplicationYesNoCancelException extends MXApplicationException {

	// replies per user, interaction id -> button
	private static final Map replies = new WeakHashMap();

	private String interactionId;
	/**
	 * Zero until setContinueEvents is called.
	 */
	private int continueEvents;

	public MXApplicationYesNoCancelException(String interactionId, String group, String key) {
		// The cast selects the Object[] constructor; a bare null would be ambiguous with the
		// String[] one.
		this(interactionId, group, key, (Object[]) null);
	}

	public MXApplicationYesNoCancelException(String interactionId, String group, String key, Object[] params) {
		super(group, key, params);
		this.interactionId = interactionId;
	}

	public MXApplicationYesNoCancelException(String interactionId, String group, String key, String[] params) {
		this(interactionId, group, key, (Object[]) params);
	}

	public String getInteractionId() {
		return interactionId;
	}

	/**
	 * The events the client continues with after the answer.
	 */
	public void setContinueEvents(int events) {
		continueEvents = events;
	}

	public int getContinueEvents() {
		return continueEvents;
	}

	/**
	 * The stored answer of the user to the interaction, removed as it is read; -1 when none.
	 */
	public static int getUserInput(String interactionId, MXServer server, UserInfo userInfo) {
		// The weak map drops a user's answers once that UserInfo is no longer referenced
		// elsewhere. Keys compare by UserInfo's equals.
		synchronized (replies) {
			Hashtable answers = (Hashtable) replies.get(userInfo);
			// remove makes each answer single-use: a second read gives -1, so the question is
			// asked again.
			Integer reply = answers == null ? null : (Integer) answers.remove(interactionId);
			return reply == null ? -1 : reply.intValue();
		}
	}

	/**
	 * Stores the answer of the user to the interaction for the next getUserInput.
	 */
	public static void setUserInput(String interactionId, UserInfo userInfo, int reply) {
		synchronized (replies) {
			Hashtable answers = (Hashtable) replies.get(userInfo);
			if (answers == null) {
				answers = new Hashtable();
				replies.put(userInfo, answers);
			}
			// A newer answer to the same interaction replaces an unread older one.
			answers.put(interactionId, Integer.valueOf(reply));
		}
	}
}
