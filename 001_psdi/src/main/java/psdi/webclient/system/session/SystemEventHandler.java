package psdi.webclient.system.session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.controls.Dialog;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.EventHandlerInterface;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * The session's handler of the events no control, component or bean handles: switching and
 * linking applications, dialogs, menus, the date popup and signing out. An event of another
 * name opens the application's dialog of that id, if there is one.
 */
public class SystemEventHandler implements EventHandlerInterface {

	private WebClientSession wcs;

	SystemEventHandler(WebClientSession wcs) {
		this.wcs = wcs;
	}

	int handle(WebClientEvent event) throws MXException, RemoteException {
		Method m;
		try {
			// The event type must match, case for case, a public no-argument method of this class.
			// Each such method returns an int, which handle unboxes.
			m = getClass().getMethod(event.getType());
		} catch (NoSuchMethodException e) {
			// An event of no method name is tried as a dialog id of the current application; 1
			// means handled and 0 means no handler.
			if (wcs.getCurrentApp() != null && wcs.getCurrentApp().getAppDescriptor().getDialog(event.getType(), wcs) != null) {
				wcs.loadDialog(event.getType());
				return 1;
			}
			return 0;
		}
		try {
			return ((Integer) m.invoke(this)).intValue();
		} catch (InvocationTargetException e) {
			// The reflection wrapper is removed so that MXException and RemoteException reach
			// handleEvent as they were thrown, for its message box. Anything else becomes
			// unchecked.
			if (e.getTargetException() instanceof MXException)
				throw (MXException) e.getTargetException();
			if (e.getTargetException() instanceof RemoteException)
				throw (RemoteException) e.getTargetException();
			throw new IllegalStateException(e.getTargetException());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private WebClientEvent event() {
		return wcs.getCurrentEvent();
	}

	/**
	 * Opens the application of the event's value (its record of the unique id).
	 */
	public int loadapp() throws MXException, RemoteException {
		wcs.switchApp(event().getValueString(), event().getUniqueId(), false);
		return 1;
	}

	/**
	 * Opens the application of the event's value from a link; the current one waits for the
	 * return.
	 */
	public int gotoapp() throws MXException, RemoteException {
		wcs.switchApp(event().getValueString(), event().getUniqueId(), true);
		return 1;
	}

	/**
	 * Changes to the application of the event's value; with the additional event insert a new
	 * record is added, with changetab the tab of the additional value is shown.
	 */
	public int changeapp() throws MXException, RemoteException {
		WebClientEvent e = event();
		wcs.switchApp(e.getValueString(), e.getUniqueId(), false);
		DataBean appBean = wcs.getCurrentApp().getAppBean();
		if ("insert".equalsIgnoreCase(e.getAdditionalEvent()) && appBean != null) {
			appBean.insert();
			wcs.getCurrentApp().getApplicationPage().gotoTab("main");
		} else if ("changetab".equalsIgnoreCase(e.getAdditionalEvent())) {
			wcs.getCurrentApp().getApplicationPage().gotoTab(e.getAdditionalEventValue());
		}
		return 1;
	}

	/**
	 * Back from a linked application (the application it was opened from then draws itself again).
	 */
	public int linkreturn() throws MXException, RemoteException {
		return wcs.returnFromLink();
	}

	public int dialogclose() {
		return closeDialog(event().getTargetId());
	}

	/**
	 * Cancel of a dialog: the record it works on gets back the values it had when the dialog
	 * opened, the rows its tables changed (rows of the record) are read anew, the application
	 * bean undoes what else the dialog changed, the dialog closes.
	 */
	public int dialogcancel() throws MXException, RemoteException {
		ControlInstance dialog = wcs.findDialog(event().getTargetId());
		PageInstance page = dialog instanceof Dialog ? (PageInstance) dialog : wcs.getCurrentApp().getCurrentPage();
		MboRemote mbo = (MboRemote) page.get("cancelrecord");
		Hashtable values = (Hashtable) page.get("cancelvalues");
		// cancelvalues is null when the dialog opened without a record; loadDialog stores it only
		// together with cancelrecord, so mbo is set whenever values is.
		for (Iterator i = values == null ? null : values.keySet().iterator(); i != null && i.hasNext();) {
			String attribute = (String) i.next();
			// Only attributes whose value differs are set back, so untouched ones are not written
			// again.
			if (!mbo.getString(attribute).equals(values.get(attribute)))
				mbo.setValue(attribute, (String) values.get(attribute), 11L);
		}
		// Only a dialog's own beans are reset. When the id named no dialog, the page beneath keeps
		// its unsaved rows.
		for (Iterator i = page instanceof Dialog ? page.getBeans().iterator() : null; i != null && i.hasNext();) {
			MboSetRemote rows = ((DataBean) i.next()).getMboSet();
			if (rows != null && rows.toBeSaved())
				rows.reset();
		}
		DataBean bean = page.getDataBean() != null ? page.getDataBean() : wcs.getDataBean(page.getDataSource());
		// Listeners are told of the restored values only when a record was captured.
		if (mbo != null && bean != null)
			bean.fireDataChangedEvent();
		if (wcs.getCurrentApp() != null && wcs.getCurrentApp().getAppBean() != null)
			wcs.getCurrentApp().getAppBean().cancelDialog();
		return closeDialog(event().getTargetId());
	}

	/**
	 * OK of a dialog: its bean runs (execute) and the dialog closes.
	 */
	public int dialogok() throws MXException, RemoteException {
		PageInstance page = wcs.getCurrentApp().getCurrentPage();
		DataBean bean = page.getDataBean() != null ? page.getDataBean() : wcs.getDataBean(page.getDataSource());
		// execute runs only for a dialog. On the application page nothing runs, and closeDialog
		// does nothing.
		if (bean != null && page instanceof Dialog)
			bean.execute();
		return closeDialog(page.getId());
	}

	private int closeDialog(String id) {
		AppInstance app = wcs.getCurrentApp();
		ControlInstance page = wcs.findDialog(id);
		// With no open dialog of the id, the topmost page is tried. It is popped only if it is a
		// Dialog, so the application page is never closed here.
		if (!(page instanceof Dialog))
			page = app.getCurrentPage();
		if (page instanceof Dialog)
			app.popPage((PageInstance) page, true);
		return 1;
	}

	/**
	 * Shows a menu: the menu type and the component that asked for it are kept for the page.
	 */
	public int showmenu() {
		Object value = event().getValue();
		// A value that is not a Hashtable is stored as an empty one, so readers of showmenu always
		// find a table.
		wcs.getCurrentApp().put("showmenu", value instanceof Hashtable ? value : new Hashtable());
		return 1;
	}

	public int datepopup() {
		wcs.loadDialog("datepopup");
		return 1;
	}

	public int datetimepopup() {
		wcs.loadDialog("datetimepopup");
		return 1;
	}

	public int previewresults() {
		wcs.loadDialog("previewresults");
		return 1;
	}

	/**
	 * Runs a saved report: the report row of the control the event comes from (the request dialog
	 * reportd<report number>, or a row of a report list), with the where clause of the event's
	 * values if any. The run is kept in the HTTP session for the report window (/report), which
	 * opens on it, and the request dialog closes.
	 */
	public int requestreportrun() throws MXException, RemoteException {
		WebClientEvent e = event();
		MboRemote report = wcs.findControl(e.getTargetId()).getDataBean().getMbo();
		String name = report.getString("reportname");
		String app = report.getString("appname");
		String requestId = String.valueOf(System.currentTimeMillis());
		HashMap run = new HashMap();
		// With no event values the where clause is the empty string.
		run.put("where", e.getValue() instanceof Hashtable ? ((Hashtable) e.getValue()).get("whereclause") : "");
		// The key joins report name, application and request id, the same three values the /report
		// address carries, so the report window can find its run. The request id is the current
		// time in milliseconds.
		wcs.getHttpSession().setAttribute("reportRequestId" + name + "_" + app + "_" + requestId, run);
		wcs.getCurrentApp().openURL(wcs.getRequest().getContextPath() + "/report?__report=" + name + "&appname=" + app + "&__requestid=" + requestId, true);
		// The request dialog's id is reportd plus the report number, e.g. report 12 gives
		// reportd12. It closes only if it is open.
		ControlInstance dialog = wcs.findDialog("reportd" + report.getInt("reportnum"));
		if (dialog != null)
			closeDialog(dialog.getId());
		return 1;
	}

	/**
	 * The page is drawn after every request anyway.
	 */
	public int refresh() {
		if (wcs.getCurrentApp() != null)
			wcs.getCurrentApp().setNeedsRender(true);
		return 1;
	}

	public int refreshtoolbar() {
		return refresh();
	}

	/**
	 * Ends the user's session and shows the sign-in page.
	 */
	public int signout() {
		// close() runs before invalidate(). Invalidating unbinds the session and calls close()
		// again through valueUnbound, which then finds nothing left to do.
		wcs.close();
		if (wcs.getHttpSession() != null)
			wcs.getHttpSession().invalidate();
		// The redirect ends the event loop of handleRequest; no queued event after this one runs.
		wcs.gotoApplink(wcs.getRequest().getRequestURI());
		return 1;
	}
}
