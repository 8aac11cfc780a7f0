package psdi.webclient.system.controller;

import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

/**
 * Thrown when an option needs the user's electronic signature before the event may run.
 */
public class ESigLoginException extends MXException {

	private WebClientEvent event;
	private String option;
	private DataBean bean;

	/**
	 * Carries the blocked event, the option and the bean to whoever catches it.
	 */
	public ESigLoginException(WebClientEvent event, String option, DataBean bean) {
		super("signature", "esigloginrequired", null, null);
		this.event = event;
		this.option = option;
		this.bean = bean;
	}

	public WebClientEvent getEvent() {
		return event;
	}

	public String getOption() {
		return option;
	}

	public DataBean getDataBean() {
		return bean;
	}
}
