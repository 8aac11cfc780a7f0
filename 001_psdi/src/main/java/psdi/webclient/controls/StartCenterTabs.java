package psdi.webclient.controls;

import java.util.ArrayList;

import psdi.webclient.system.controller.ControlInstance;

/**
 * The tabs of the user's start centers, one each.
 */
public class StartCenterTabs extends ControlInstance {

	private ArrayList startCenters = new ArrayList();

	public StartCenterTabs() {
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes to that list show here.
	 */
	public void setStartCenters(ArrayList startCenters) {
		this.startCenters = startCenters;
	}

	public ArrayList getStartCenters() {
		return startCenters;
	}
}
