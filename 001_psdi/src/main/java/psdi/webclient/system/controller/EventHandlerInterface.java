package psdi.webclient.system.controller;

/**
 * Handles the events no control, component or bean handles.
 */
public interface EventHandlerInterface {

	/**
	 * The int result follows the event-method rule of BaseInstance.handleEvent.
	 */
	public int signout();
}
