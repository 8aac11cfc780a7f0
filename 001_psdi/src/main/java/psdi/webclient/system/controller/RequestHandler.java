package psdi.webclient.system.controller;

/**
 * Requests the beans make of the page.
 */
public class RequestHandler {

	/**
	 * Opens the dialog of the current application with the id.
	 */
	public static void showDialog(SessionContext sc, String dialogId) {
		// The dialog is loaded through the web client session behind the context.
		sc.getMasterInstance().loadDialog(dialogId);
	}
}
