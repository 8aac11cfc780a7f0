package psdi.webclient.controls;

import java.util.Iterator;

import psdi.webclient.system.controller.ControlInstance;

/**
 * A group of tabs of which one is shown; the type of the shown tab of the page's main group is
 * the page value currentapptabtype.
 */
public class TabGroup extends ControlInstance {

	private Tab currentTab = null;

	public TabGroup() {
	}

	/**
	 * With no tab chosen yet, the first Tab child becomes current; null when the group has no Tab
	 * child.
	 */
	public Tab getCurrentTab() {
		if (currentTab == null) {
			Iterator i = getChildren().iterator();
			while (i.hasNext() && currentTab == null) {
				Object c = i.next();
				if (c instanceof Tab)
					setCurrentTab((Tab) c);
			}
		}
		return currentTab;
	}

	public void setCurrentTab(Tab tab) {
		currentTab = tab;
		// Only a group directly under the page sets currentapptabtype; nested groups leave it
		// alone.
		if (getParentInstance() == getPage())
			getPage().put("currentapptabtype", tab.getProperty("type"));
		setNeedsRender(true);
	}
}
