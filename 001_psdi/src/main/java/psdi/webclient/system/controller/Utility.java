/*
 * Static helpers that hand bean-side calls on to other objects: a handler's control, the runtime
 * or the event's session. They cover the bean of a control, a null test, event sending and message
 * boxes, turning any exception or parameter list into the string forms the session's message box
 * takes.
 */
package psdi.webclient.system.controller;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Helpers of the beans: the bean of a control, message boxes and events.
 */
public class Utility {

	/**
	 * The bean the control's datasrc names.
	 */
	public static DataBean getDataSource(SessionContext sc, ControlHandler handler) {
		return handler.getControlInstance().getDataBean();
	}

	public static boolean isNull(String value) {
		return WebClientRuntime.isNull(value);
	}

	public static void sendEvent(WebClientEvent event) {
		WebClientRuntime.sendEvent(event);
	}

	public static void showMessageBox(WebClientEvent event, MXException e) {
		event.getWebClientSession().showMessageBox(event, e);
	}

	/**
	 * Anything other than an MXException is shown under group system, key unknownerror, with its
	 * String.valueOf text as the only parameter.
	 */
	public static void showMessageBox(WebClientEvent event, Exception e) {
		if (e instanceof MXException)
			showMessageBox(event, (MXException) e);
		else
			event.getWebClientSession().showMessageBox(event, "system", "unknownerror", new String[] { String.valueOf(e) });
	}

	public static void showMessageBox(WebClientEvent event, String group, String key, Object[] params) {
		String[] p = null;
		// A null parameter array stays null rather than becoming an empty array.
		if (params != null) {
			p = new String[params.length];
			for (int i = 0; i < params.length; i++)
				p[i] = String.valueOf(params[i]);
		}
		event.getWebClientSession().showMessageBox(event, group, key, p);
	}
}
