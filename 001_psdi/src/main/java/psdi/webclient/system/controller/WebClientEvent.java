/*
 * Carries one event, from the request or from code, to its handler: type, target, value, row,
 * additional event and its value, unique id, the session, and the control and component the event
 * came from. Every constructor chains to the four-argument one, which copies the source control
 * and component of the session's current event. So an event queued while another is handled keeps
 * that event's source unless a later constructor or setter replaces it. Row, unique id and message
 * return start at -1.
 */
package psdi.webclient.system.controller;

import psdi.webclient.system.session.WebClientSession;

/**
 * One event of the browser or of the code: its type (the name of the handler method), the id of
 * the control or component it is for, a value, the table row, an additional event with its value,
 * the unique id of a record and the answer to a message box (-1 when there is none yet).
 */
public class WebClientEvent {

	private String type;
	private String targetId;
	private Object value;
	private int row = -1;
	private String additionalEvent;
	private String additionalEventValue;
	private long uniqueId = -1;
	private WebClientSession wcs;
	private ControlInstance sourceControl;
	private ComponentInstance sourceComponent;
	private int messageReturn = -1;
	private int status;
	private boolean passedSigCheck = false;

	public WebClientEvent(String type, String targetId, Object value, WebClientSession wcs) {
		this.type = type;
		this.targetId = targetId;
		this.value = value;
		this.wcs = wcs;
		// Both sources stay null when there is no session or no current event.
		if (wcs != null && wcs.getCurrentEvent() != null) {
			sourceControl = wcs.getCurrentEvent().getSourceControlInstance();
			sourceComponent = wcs.getCurrentEvent().getSourceComponentInstance();
		}
	}

	public WebClientEvent(String type, String targetId, Object value, SessionContext sc) {
		this(type, targetId, value, sc.getMasterInstance());
	}

	public WebClientEvent(String type, String targetId, Object value, WebClientSession wcs, ComponentInstance source) {
		this(type, targetId, value, wcs);
		// This replaces the inherited source; a null source clears the component but keeps the
		// control copied from the current event.
		sourceComponent = source;
		if (source != null)
			sourceControl = source.getControl();
	}

	public WebClientEvent(String type, String targetId, Object value, String additionalEvent, String additionalEventValue, long uniqueId,
			WebClientSession wcs) {
		this(type, targetId, value, null, additionalEvent, additionalEventValue, uniqueId, wcs);
	}

	public WebClientEvent(String type, String targetId, Object value, String row, String additionalEvent, String additionalEventValue,
			long uniqueId, WebClientSession wcs) {
		this(type, targetId, value, wcs);
		// The row arrives as request text: null or empty leaves -1, "3" gives row 3, and any other
		// non-number makes parseInt throw NumberFormatException.
		if (row != null && row.length() > 0)
			this.row = Integer.parseInt(row);
		this.additionalEvent = additionalEvent;
		this.additionalEventValue = additionalEventValue;
		this.uniqueId = uniqueId;
	}

	public String getType() {
		return type;
	}

	public String getTargetId() {
		return targetId;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Never null: a null value gives the empty string, so callers can compare without a null
	 * check.
	 */
	public String getValueString() {
		return value == null ? "" : value.toString();
	}

	public int getRow() {
		return row;
	}

	public String getAdditionalEvent() {
		return additionalEvent;
	}

	public void setAdditionalEvent(String additionalEvent) {
		this.additionalEvent = additionalEvent;
	}

	public String getAdditionalEventValue() {
		return additionalEventValue;
	}

	public void setAdditionalEventValue(String additionalEventValue) {
		this.additionalEventValue = additionalEventValue;
	}

	public long getUniqueId() {
		return uniqueId;
	}

	public WebClientSession getWebClientSession() {
		return wcs;
	}

	public ControlInstance getSourceControlInstance() {
		return sourceControl;
	}

	/**
	 * The handler adaptor of the source control, or null when no source control is known.
	 */
	public ControlHandler getSourceControl() {
		return sourceControl == null ? null : sourceControl.getAdaptorInstance();
	}

	public void setSourceControl(ControlInstance sourceControl) {
		this.sourceControl = sourceControl;
	}

	public ComponentInstance getSourceComponentInstance() {
		return sourceComponent;
	}

	/**
	 * The source must not be null here, since its control is read at once.
	 */
	public void setSourceComponent(ComponentInstance source) {
		sourceComponent = source;
		sourceControl = source.getControl();
	}

	public int getMessageReturn() {
		return messageReturn;
	}

	public void setMessageReturn(int messageReturn) {
		this.messageReturn = messageReturn;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isPassedSigCheck() {
		return passedSigCheck;
	}

	public void setPassedSigCheck(boolean passedSigCheck) {
		this.passedSigCheck = passedSigCheck;
	}
}
