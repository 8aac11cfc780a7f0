package psdi.webclient.system.controller;

import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * A control that may own a data bean: when it names an mboname, relationship or beanclass it
 * creates the bean (class beanclass, else DataBean) under its datasrc id (else its own id) on
 * instantiatedatasrc and keeps it in its page.
 */
public class DatasrcInstance extends ControlInstance {

	protected DataBean dataBean = null;

	public DatasrcInstance() {
	}

	public void instantiatedatasrc() {
		// A control showing the page's object reuses the page bean: it points datasrc at that bean
		// and creates none.
		if (dataBean == null && showsPageData()) {
			// Not notified, so this datasrc is not recorded as a change for the next render.
			setProperty("datasrc", getPage().getDataBean().getId(), false, true);
			resetDataSource(getPage().getDataBean().getId());
		} else if (dataBean == null && (hasOwn("mboname") || hasOwn("relationship") || hasOwn("beanclass"))) {
			// A local datasrc wins over the element's attribute.
			String beanId = hasLocalProperty("datasrc") ? getProperty("datasrc") : getElement().getAttribute("datasrc");
			if (WebClientRuntime.isNull(beanId) && this instanceof AppInstance)
				beanId = getProperty("datasrc");
			// Last fallback: the control's own id names the bean.
			if (WebClientRuntime.isNull(beanId))
				beanId = getId();
			setProperty("datasrc", beanId, false, true);
			resetDataSource(beanId);
			dataBean = createBean(beanId);
		}
		super.instantiatedatasrc();
	}

	/**
	 * True for a control in a page with a bean of its own that names no data but the page's
	 * object (a lookup table in its lookup dialog): it shows the page's bean.
	 */
	private boolean showsPageData() {
		// Pages, controls without a page bean, and controls naming their own relationship, class
		// or datasrc keep their own data.
		if (this instanceof PageInstance || getPage() == null || getPage().getDataBean() == null || hasOwn("relationship") || hasOwn("beanclass")
				|| hasOwn("datasrc"))
			return false;
		// mboname is compared ignoring case, e.g. ITEM matches item.
		return getProperty("mboname").equalsIgnoreCase(getPage().getProperty("mboname"));
	}

	// a property set on this control, not inherited
	private boolean hasOwn(String key) {
		// A local value decides even when it is empty; the element's attribute is read only when
		// there is no local value.
		return hasLocalProperty(key) ? !WebClientRuntime.isNull(getProperty(key)) : !WebClientRuntime.isNull(getElement().getAttribute(key));
	}

	/**
	 * Creates the bean of the class the beanclass property names (else the default class) with
	 * this control as creator and keeps it in the page under the id.
	 */
	protected DataBean createBean(String beanId) {
		String beanClass = getProperty("beanclass");
		DataBean bean;
		try {
			// Any failure to load or build the class, including a class that is not a DataBean,
			// becomes an IllegalStateException naming the class.
			bean = WebClientRuntime.isNull(beanClass) ? defaultBean() : (DataBean) Class.forName(beanClass).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("bean class " + beanClass, e);
		}
		bean.setId(beanId);
		bean.setCreator(this);
		// setupBean runs with id and creator already set; ResultsBean's setupBean registers with
		// the app bean there.
		bean.setupBean(getWebClientSession());
		// Kept in the page under the bean id, the same id the datasrc property now holds.
		getPage().put(beanId, bean);
		return bean;
	}

	protected DataBean defaultBean() {
		return this instanceof AppInstance ? new AppBean() : new DataBean();
	}

	/**
	 * The bean this control created, else the one its datasrc names.
	 */
	public DataBean getDataBean() {
		// A bean created here wins over the inherited lookup.
		return dataBean != null ? dataBean : super.getDataBean();
	}

	public void cleanup() {
		dataBean = null;
		super.cleanup();
	}
}
