package psdi.workflow;

import psdi.util.MXException;

/**
 * What the workflow engine tells the user interface to do next after a routing: the application,
 * tab, record and action to go to, a process to launch, and the warnings of the routing.
 */
public class WorkflowDirector {

	private String nextApp;
	private String nextTab;
	private String nextAction;
	private String launchProcess;
	/**
	 * -1 means there is no record to go to; clearInteraction sets it back to -1.
	 */
	private long nextUniqueId = -1;
	private MXException[] warnings;

	public String getNextApp() {
		return nextApp;
	}

	public String getNextTab() {
		return nextTab;
	}

	public String getNextAction() {
		return nextAction;
	}

	public String getLaunchProcess() {
		return launchProcess;
	}

	public long getNextUniqueId() {
		return nextUniqueId;
	}

	public MXException[] getWorkflowWarnings() {
		return warnings;
	}

	/**
	 * Sets where to go next; the engine calls it at the end of a routing.
	 */
	public void setNext(String app, String tab, String action, String process, long uniqueId, MXException[] warnings) {
		nextApp = app;
		nextTab = tab;
		nextAction = action;
		launchProcess = process;
		nextUniqueId = uniqueId;
		this.warnings = warnings;
	}

	/**
	 * Forgets the directions once the user interface has followed them.
	 */
	public void clearInteraction() {
		// Puts every field back to its state in a new director, so old directions are not followed
		// twice.
		setNext(null, null, null, null, -1, null);
	}
}
