/*
 * Binds web controls to a remote record set (MboSetRemote) and keeps local copies of what a page
 * renders: a snapshot of the current record, a page of table rows, filter (QBE) values and a
 * BitFlag of table state bits. setupBean reads the creating control's properties and finds a
 * parent bean. getMboSet then loads the set lazily, either by object name or through a
 * relationship on the parent's current record, and initialize applies defaults, where clauses and
 * a first position. Reads go through getMboValueData and the caches; writes go through setValue
 * and the selection and insert methods, which call the remote set and then fire data or structure
 * events to listener beans and up the parent chain. The int-returning event handlers are found by
 * name through callMethod and callBeanMethod.
 */
package psdi.webclient.system.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import psdi.app.appsetup.AppSetupServiceRemote;
import psdi.app.appsetup.CtrlCondPropCache;
import psdi.mbo.FauxMboSet;
import psdi.mbo.MboData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetData;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.MboValueInfoStatic;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.BitFlag;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXExceptionMediator;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BoundAttribute;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.BoundControl;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.ESigLoginException;
import psdi.webclient.system.controller.MXGenericException;
import psdi.webclient.system.controller.SessionContext;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;
import psdi.workflow.WorkflowDirector;

public class DataBean extends WebClientBean implements HttpSessionBindingListener, DataBeanListener {
	/**
	 * Attribute flag bits combined in a BitFlag for each bound attribute; bindComponent and
	 * addAttribute test the same values as literals: 2 read-only, 4 required, 8 default, 16 query,
	 * 32 table column, 64 reset children, 128 refresh table.
	 */
	public static final int ATTR_READONLY = 1 << 1;

	public static final int ATTR_REQUIRED = 1 << 2;

	public static final int ATTR_DEFAULT = 1 << 3;

	public static final int ATTR_QBE = 1 << 4;

	public static final int ATTR_COLUMN = 1 << 5;

	public static final int ATTR_RESET = 1 << 6;

	public static final int ATTR_REFRESH_TABLE = 1 << 7;

	/**
	 * Bits kept in tableStateFlags; the code below uses them as literals: 1 expanded, 2 first
	 * page, 4 last page, 8 first row, 16 last row, 64 details open, 128 row changed, 256 filtered,
	 * 512 refresh filter, 1024 refresh row, 2048 refresh all rows, 4096 all selected, 8192 start
	 * empty, 32768 subselect on, 65536 refresh title.
	 */
	public static final int TABLE_EXPANDED = 1 << 0;

	public static final int TABLE_AT_FIRST_PAGE = 1 << 1;

	public static final int TABLE_AT_LAST_PAGE = 1 << 2;

	public static final int TABLE_AT_FIRST_ROW = 1 << 3;

	public static final int TABLE_AT_LAST_ROW = 1 << 4;

	public static final int TABLE_FILTER_EXPANDED = 1 << 5;

	public static final int TABLE_DETAILS_EXPANDED = 1 << 6;

	public static final int TABLE_ROW_CHANGED = 1 << 7;

	public static final int TABLE_FILTERED = 1 << 8;

	public static final int TABLE_REFRESH_FILTER = 1 << 9;

	public static final int TABLE_REFRESH_ROW = 1 << 10;

	public static final int TABLE_REFRESH_ALL_ROWS = 1 << 11;

	public static final int TABLE_ALL_SELECTED = 1 << 12;

	public static final int TABLE_START_EMPTY = 1 << 13;

	public static final int TABLE_USE_SUBSELECT = 1 << 14;

	public static final int TABLE_SUBSELECT_ON = 1 << 15;

	public static final int TABLE_REFRESH_TITLE = 1 << 16;

	public static final int MAX_TABLEROWS = 500;

	/**
	 * Message keys; useAllBookmarksQuery and useAllRecsQuery pass the same strings as literals to
	 * look up the query name they show.
	 */
	public static final String ALL_BOOKMARKS = "ALL_BOOKMARKS";

	public static final String ALL_RECORDS = "ALL_RECORDS";

	/**
	 * The remote set behind this bean; it stays null until getMboSet resolves one, and most
	 * methods return early or return an empty result while it is null.
	 */
	protected MboSetRemote mboSetRemote = null;

	protected boolean alwaysSelected = false;

	/**
	 * Row index of a freshly added row that removeRowOnCancel may remove outright; -1 means no
	 * such row.
	 */
	protected int removeOnCancel = -1;

	/**
	 * Change counter that is tracked only once it is above -1: inserts and duplicates raise it
	 * only when it is above -1, deleteAndRemove lowers it only when it is above 0, and resets set
	 * it back to -1.
	 */
	protected int saveCount = -1;

	/**
	 * Uppercase attribute name to its flags; getAttributes turns the key set into the list used
	 * for every record snapshot, so a name missing here is missing from currentRecordData.
	 */
	protected java.util.Map<String, BitFlag> attributes = null;

	/**
	 * Uppercase names of table columns; when this is non-null, getMboValueData serves rows from
	 * the page cache in tableData.
	 */
	protected Set<String> tableAttributes = null;

	/**
	 * Attributes whose change fires a structure event with a null speaker, which makes every child
	 * bean reload.
	 */
	protected Set<String> resetList = null;

	/**
	 * Attributes whose change marks the whole cached page stale instead of patching one row.
	 */
	protected Set<String> refreshList = null;

	/**
	 * Attributes that setCurrentRecordData marks with field flag 128 on each record before taking
	 * its snapshot.
	 */
	protected Set<String> requiredFields = null;

	/**
	 * Snapshot of the zombie record, used for reads when there is no current row or when the set
	 * came from a zombie.
	 */
	protected MboData zombieData = null;

	/**
	 * Page cache: entry i holds the MboData of row startrow + i, up to rowsperpage + 1 entries
	 * after a fetch.
	 */
	protected List tableData = null;

	/**
	 * Snapshot of the current row's registered attributes; setting it to null forces the next read
	 * to fetch again.
	 */
	protected MboData currentRecordData = null;

	protected String appName = null;

	/**
	 * Index of the current record in the remote set; -1 when there is none.
	 */
	protected int currentRow = -1;

	protected String keyAttribute = null;

	protected String[] keyAttributes = null;

	protected String mboName = null;

	protected String userWhereClause = null;

	protected String appWhere = null;

	protected String orderBy = null;

	protected String defaultOrderBy = null;

	protected Vector<DataBeanListener> listeners = null;

	protected String parentRelationship = null;

	protected DataBean parent = null;

	/**
	 * When true, the next getMboSet call reloads or resets the remote set; it starts true so the
	 * first access loads lazily, and getCurrentRow reports -1 while it is set.
	 */
	protected boolean resetRemote = true;

	/**
	 * Control id to BoundControl, which groups the attributes of all components that share one
	 * control.
	 */
	protected java.util.Map boundInputs = null;

	/**
	 * Component id to the BoundAttribute created for it by bindComponent.
	 */
	protected java.util.Map<String, BoundAttribute> boundAttributes = null;

	/**
	 * True while the row added by addrow or copytonewrow has not been edited; any successful
	 * setValue clears it.
	 */
	protected boolean newRowUnedited = false;

	/**
	 * Holds the TABLE_* bits; getTableStateFlags recomputes the position bits on each call, and
	 * resetJSPFlags clears the one-shot refresh bits.
	 */
	protected BitFlag tableStateFlags = new BitFlag(1);

	/**
	 * When true, the next fetchTableData refetches the page even if the start row has not changed.
	 */
	protected boolean tableDataInvalid = true;

	/**
	 * When true, the next getQbe reads every known filter value back from the remote set in one
	 * call.
	 */
	protected boolean refreshQbe = true;

	/**
	 * Uppercase attribute name to its current filter expression; an empty string means no filter
	 * on that attribute.
	 */
	protected Hashtable<String, String> qbeAttributes = null;

	/**
	 * Attribute to default filter expression, applied once by setQbeDefaults when a set is loaded.
	 */
	protected Hashtable defaultQbe = null;

	/**
	 * Snapshot of qbeAttributes that clearfilter restores through restoreSavedQbeSettings.
	 */
	protected Hashtable<String, String> savedQbeAttributes = null;

	/**
	 * Expressions set through setQbe, which getMboSet applies again to a reloaded set while the
	 * filtered bit (256) is on.
	 */
	protected Hashtable savedFilterSettings = new Hashtable();

	/**
	 * Last expression applied to every attribute at once by setQbe(String).
	 */
	protected String multiQbe = "";

	/**
	 * Set by cleanup so that removeListener calls made during teardown leave the listener list
	 * alone.
	 */
	protected boolean closingBean = false;

	protected AppInstance app = null;

	protected WebClientEvent creatingEvent;

	protected WebClientEvent lastEventHandled;

	/**
	 * Comma-separated ids of listener beans that did not exist yet; checkForListeners registers
	 * the ones it finds and keeps the rest here.
	 */
	String otherListeners = null;

	/**
	 * First row index held in tableData; -1 after an empty fetch or a reset.
	 */
	protected int startrow = 0;

	/**
	 * Row index of the last entry in tableData; -1 when nothing is cached.
	 */
	protected int lastfetchedindex = -1;

	/**
	 * Set when any attribute is flagged as a table column; table beans answer selection state and
	 * positioning from the page cache.
	 */
	protected boolean hasTableData = false;

	protected int rowsperpage = 10;

	protected int eventrow = -1;

	/**
	 * Count of open dialogs sharing this bean; close absorbs one call for each reference before it
	 * actually closes.
	 */
	protected int dialogReferences = 0;

	protected String smartFillValue = null;

	/**
	 * False puts the bean in an empty state in which reads return nothing; design mode, startempty
	 * and turnEmptyStateOn turn it off, and a data, structure or child event that the bean raises
	 * itself turns it back on.
	 */
	protected boolean fetchData = true;

	protected String returnAttribute = null;

	protected String returnComponentlId = null;

	protected ComponentInstance returnComponent = null;

	protected String descAttributeId = null;

	protected boolean esigvalidated = false;

	/**
	 * Set when the remote set was taken from a parent's zombie record; while it is on, getMbo
	 * returns null and reads use zombie data, and the next getMboSet loads a fresh set.
	 */
	protected boolean mbosetfromzombie = false;

	protected String currentQuery = "";

	protected String startEmpty = null;

	protected boolean screenDesignMode = false;

	protected String designerMboName = null;

	/**
	 * Pending flags that make setAppDefaults and setQbeDefaults push their stored values to the
	 * remote set on the next initialize.
	 */
	protected boolean hasUnappliedAppDefaults = false;

	protected boolean hasUnappliedQbeDefaults = false;

	private HashSet<String> controlSigOptions = null;

	/**
	 * Row index as a string, then signature option, then ordered control conditions from
	 * evaluateCtrlConditions.
	 */
	private HashMap<String, HashMap<String, TreeMap<Integer, String[]>>> conditionCache = null;

	/**
	 * Row index as a string, then signature option, then the merged conditional properties; a null
	 * value means not yet resolved.
	 */
	private HashMap<String, HashMap<String, HashMap<String, String>>> changedSigList = null;

	private CtrlCondPropCache propCache = null;

	/**
	 * Target attribute to {source bean, source attribute}; setDynamicAppDefaults copies these into
	 * each new record.
	 */
	protected HashMap<String, Object[]> dynamicDefaults = null;

	/**
	 * Set when the user types into a query field and cleared by reset; sort uses it to decide
	 * whether a failed move should clear the filter.
	 */
	protected boolean userQbeNotCommited = false;

	protected String queryNameBeforeReviseAction = "";

	/**
	 * Reads the creating control's properties into fields and links this bean to a parent bean; it
	 * only records settings and does not touch the remote set, which getMboSet loads later.
	 */
	public void setupBean(WebClientSession wcs) {
		this.clientSession = wcs;
		this.sessionContext = wcs.getAdaptorInstance();
		this.app = this.clientSession.getCurrentApp();
		this.creatingEvent = this.clientSession.getCurrentEvent();
		this.mboName = getPropertyWithNullReplacingEmptyString(this.creator, "mboname");
		this.parentRelationship = getPropertyWithNullReplacingEmptyString(this.creator, "relationship");
		// This only prints a warning; getMboSetRemote checks mboName first, so the relationship is
		// never used.
		if ((this.mboName != null) && (this.parentRelationship != null)) {
			System.out.println("\nWEB CLIENT WARNING:");

			System.out.println("The control " + this.creator.getId() + "has the mboname and relationship properties set, so relationship will be ignored\n");
		}

		// A parent is searched for only when the bean has no object name of its own and no parent
		// set through setParent.
		if ((this.mboName == null) && (this.parent == null)) {
			String parentDataSrc = this.creator.getProperty("parentdatasrc");
			if (WebClientRuntime.isNull(parentDataSrc)) {
				ControlInstance parentInstance = null;
				// When this bean's id is the current page id, the search for a data source starts
				// at the control that raised the creating event instead of at the creator's
				// parent.
				if ((this.app.getCurrentPageId() != null) && (this.app.getCurrentPageId().equals(this.id)))
					parentInstance = this.creatingEvent.getSourceControlInstance();
				else {
					parentInstance = (ControlInstance) this.creator.getParentInstance();
				}

				// Walks up the control tree and stops at the first ancestor with a datasrc
				// property.
				while ((parentInstance != null) && (WebClientRuntime.isNull(parentDataSrc))) {
					parentDataSrc = parentInstance.getProperty("datasrc");

					parentInstance = (ControlInstance) parentInstance.getParentInstance();
				}

			}

			if (!(WebClientRuntime.isNull(parentDataSrc))) {
				this.parent = this.app.getDataBean(parentDataSrc);
				if (this.parent != null) {
					// Registering as a listener is what makes the parent's data and structure
					// events reach this bean.
					this.parent.addListener(this);
				}

			}

		}

		this.screenDesignMode = this.clientSession.getDesignmode();
		if (this.screenDesignMode) {
			this.designerMboName = this.creator.getProperty("designermboname");
			if ((this.designerMboName != null) && (this.designerMboName.length() == 0)) {
				this.designerMboName = null;
			}

		}

		this.userWhereClause = getPropertyWithNullReplacingEmptyString(this.creator, "whereclause");
		this.appWhere = getPropertyWithNullReplacingEmptyString(this.creator, "apprestrictions");
		this.orderBy = getPropertyWithNullReplacingEmptyString(this.creator, "orderby");
		this.startEmpty = getPropertyWithNullReplacingEmptyString(this.creator, "startempty");
		// Design mode never fetches; otherwise startempty "true" gives fetchData false, and
		// anything else, including "yes", gives true.
		if (this.screenDesignMode)
			this.fetchData = false;
		else if (this.startEmpty != null) {
			this.fetchData = (!Boolean.valueOf(this.startEmpty).booleanValue());
		}

		this.alwaysSelected = Boolean.valueOf(this.creator.getProperty("alwaysselected")).booleanValue();

		this.otherListeners = getPropertyWithNullReplacingEmptyString(this.creator, "listeners");

		String temp = this.creator.getProperty("rowsperpage");
		if (!WebClientRuntime.isNull(temp)) {
			// A non-numeric value throws NumberFormatException here; setPageRowCount ignores
			// values of zero or less.
			setPageRowCount(Integer.parseInt(temp));
		}

		if (this.appWhere != null)
			;
	}

	/**
	 * Folds empty values into null, so later checks only have to test for null.
	 */
	private String getPropertyWithNullReplacingEmptyString(ControlInstance control, String key) {
		String value = control.getProperty(key);

		return (WebClientRuntime.isNull(value)) ? null : value;
	}

	/**
	 * Registers one bound component's data attribute and converts its inputmode, ontable and
	 * ondatachange properties into the attribute flag bits; a component id that is already bound
	 * is ignored.
	 */
	public void bindComponent(BoundComponentInstance boundComponent) {
		String boundComopnentId = boundComponent.getId();
		if ((this.boundAttributes != null) && (this.boundAttributes.containsKey(boundComopnentId))) {
			return;
		}
		if (boundComponent == null) {
			this.clientSession.printDebugMessage(2, "Bound component " + boundComopnentId + " is missing in application " + this.app.getId());

			return;
		}
		String dataAttribute = boundComponent.getProperty("dataattribute");
		if (WebClientRuntime.isNull(dataAttribute)) {
			this.clientSession.printDebugMessage(3, "Bound component [" + boundComopnentId + "] missing property " + "dataattribute" + " for " + this.id);

			return;
		}
		if (this.boundAttributes == null) {
			this.boundAttributes = new HashMap();
			this.boundInputs = new HashMap();
		}
		ControlInstance componentControl = boundComponent.getControl();
		String inputMode = boundComponent.getProperty("inputmode");
		String dataChange = componentControl.getProperty("ondatachange").toLowerCase();
		BitFlag flags = new BitFlag(0L);

		if (inputMode != null) {
			inputMode = inputMode.toLowerCase();
			// The 8-character prefix is removed, so "passwordrequired" is handled as "required"
			// and sets flag 4.
			if (inputMode.startsWith("password")) {
				inputMode = inputMode.substring(8);
			}
			if (inputMode.equals("readonly")) {
				flags.setFlags(2L);
			} else if (inputMode.equals("required")) {
				flags.setFlags(4L);
				boundComponent.setBoundAsRequired();
			} else if (inputMode.equals("default"))
				flags.setFlags(8L);
			else if ((inputMode.equals("query")) || (inputMode.equals("queryrequired"))) {
				flags.setFlags(16L);
			}

		}

		// Flag 32 makes addAttribute add the attribute to the table columns and set hasTableData.
		if (boundComponent.getProperty("ontable").equals("true")) {
			flags.setFlag(32L, true);
		}

		if (!(WebClientRuntime.isNull(dataChange))) {
			if (dataChange.equals("resetchildren"))
				flags.setFlags(64L);
			else if (dataChange.equals("refreshtable"))
				flags.setFlags(128L);
		}

		String defaultValue = null;

		if (defaultValue != null) {
			if (flags.isFlagSet(16L))
				setDefaultQbe(dataAttribute, defaultValue);
			else {
				setAppDefault(dataAttribute, defaultValue);
			}
		}

		BoundAttribute boundAttribute = new BoundAttribute(dataAttribute, flags, defaultValue);

		addAttribute(dataAttribute, flags);

		boundAttribute.setBoundComponent(boundComponent);
		this.boundAttributes.put(boundComopnentId, boundAttribute);

		// Several components can sit on one control; their attributes are grouped under the
		// control id in one BoundControl.
		BoundControl bc = (BoundControl) this.boundInputs.get(componentControl.getId());

		if (bc == null) {
			bc = new BoundControl(componentControl.getId());
			this.boundInputs.put(componentControl.getId(), bc);
		}

		bc.addAttribute(boundAttribute);
	}

	/**
	 * Removes the component's attribute entry and the whole BoundControl entry of its control;
	 * unknown component ids return early when any attributes are bound.
	 */
	public void unbindComponent(BoundComponentInstance boundComponent) {
		String boundComopnentId = boundComponent.getId(false);

		if ((this.boundAttributes != null) && (!(this.boundAttributes.containsKey(boundComopnentId)))) {
			return;
		}

		ControlInstance componentControl = boundComponent.getControl();

		if ((this.boundAttributes != null) && (this.boundAttributes.containsKey(boundComopnentId)))
			this.boundAttributes.remove(boundComopnentId);

		if ((this.boundInputs != null) && (this.boundInputs.containsKey(componentControl.getId())))
			this.boundInputs.remove(componentControl.getId());
	}

	/**
	 * Delegates to the session-based setup using the context's master instance.
	 */
	public void setupBean(SessionContext sc)
	{
		setupBean(sc.getMasterInstance());
	}

	/**
	 * Runs setup() on a non-persistent set that has no current record yet and returns true when
	 * setup produced a record, so initialize can move straight to row 0.
	 */
	protected boolean setupNonPersistent() throws MXException, RemoteException
	{
		if ((this.mboSetRemote instanceof NonPersistentMboSetRemote) && (this.mboSetRemote.getMbo() == null))
			return ((NonPersistentMboSetRemote) this.mboSetRemote).setup() != null;
		return false;
	}

	/**
	 * Pushes the stored defaults and clauses into a freshly loaded set and takes the first
	 * position; getMboSet calls it after it has already cleared resetRemote, so calls back into
	 * getMboSet from here return the set at once.
	 */
	protected void initialize()
			throws MXException, RemoteException
			{
		if (this.mboSetRemote != null)
			try {
				setQbeDefaults();
				setAppDefaults();
				setUserDefaults();
				// A non-persistent set that setup() filled skips the where and order handling and
				// is positioned on its first record.
				if ((setupNonPersistent()) && (!(this.screenDesignMode)))
					moveTo(0);
				else {
					boolean callReset = false;
					if (this.userWhereClause != null) {
						this.mboSetRemote.setUserWhere(this.userWhereClause);
						callReset = true;
					}
					if (this.appWhere != null) {
						this.mboSetRemote.setAppWhere(this.appWhere);
						callReset = true;
					}
					if (this.orderBy != null) {
						this.mboSetRemote.setOrderBy(this.orderBy);
						callReset = true;
					}
					// The set is requeried only when a clause was applied, getSize() is above -1
					// and nothing is pending save, so unsaved edits are not thrown away.
					if ((callReset) && (this.mboSetRemote.getSize() > -1) && (!(this.mboSetRemote.toBeSaved())))
						this.mboSetRemote.reset();
					// Table beans are positioned later by fetchTableData, so only beans without
					// table columns move to row 0 here.
					if ((!(this.hasTableData)) && (!(this.screenDesignMode)))
						moveTo(0);
				} } catch (RemoteException e) { handleRemoteException(e); }
			else
				return;
	}

	public void setNewRowUnedited(boolean unedited)
	{
		this.newRowUnedited = unedited;
	}

	public boolean isNewRowUnedited() {
		return this.newRowUnedited;
	}

	protected Map<String, String> appDefaultValues = null;

	protected Map<String, String> defaultUserValues = null;

	/**
	 * Copies the column set into an array in HashSet iteration order; returns an empty array when
	 * there are no columns.
	 */
	protected String[] getTableAttributes()
	{
		if ((this.tableAttributes == null) || (this.tableAttributes.isEmpty())) {
			return new String[0];
		}
		Object[] objs = this.tableAttributes.toArray();
		String[] attrs = new String[objs.length];
		for (int i = 0; i < objs.length; i++)
			attrs[i] = ((String) objs[i]);
		return attrs;
	}

	/**
	 * Stores an application default and marks it pending for setAppDefaults; if the current record
	 * is new and the attribute is still blank, the value is also set on it now.
	 */
	public synchronized void setAppDefault(String attribute, String value)
	{
		if ((attribute == null) || (value == null)) {
			return;
		}
		if (this.appDefaultValues == null) {
			this.appDefaultValues = new HashMap();
		}

		this.appDefaultValues.put(attribute, value);
		try {
			MboRemote mbo = getMbo();
			// Any failure of this immediate set is swallowed; the stored default still reaches the
			// set through setAppDefaults.
			if ((mbo != null) && (mbo.toBeAdded()) && (WebClientRuntime.isNull(mbo.getString(attribute)))) {
				getMbo(this.currentRow).setValue(attribute, value);
			}

		}
		catch (Exception localException)
		{
		}

		this.hasUnappliedAppDefaults = true;
	}

	/**
	 * Applies each default filter expression to the remote set once and records it under the
	 * uppercase name; errors are printed and leave the pending flag set, so a later initialize
	 * tries again.
	 */
	public synchronized void setQbeDefaults() {
		if ((this.defaultQbe == null) || (!(this.hasUnappliedQbeDefaults)))
			return;
		try {
			if (getMboSet() == null) {
				return;
			}
			if (this.qbeAttributes == null) {
				this.qbeAttributes = new Hashtable();
			}
			Enumeration e = this.defaultQbe.keys();

			while (e.hasMoreElements()) {
				String attribute = (String) e.nextElement();

				String expression = (String) this.defaultQbe.get(attribute);
				this.mboSetRemote.setQbe(attribute, expression);
				this.qbeAttributes.put(attribute.toUpperCase(), expression);
			}

			// Asks the page to refresh its filter row (512) and clears the filtered bit (256),
			// since defaults do not count as a user filter.
			this.tableStateFlags.setFlag(512L, true);
			this.tableStateFlags.setFlag(256L, false);

			this.hasUnappliedQbeDefaults = false; } catch (Throwable t) {
				t.printStackTrace();
			}
	}

	/**
	 * Sends all stored application defaults to the set in one call as two parallel arrays built
	 * from the map; the snapshot and page are dropped so they are read again afterwards.
	 */
	public synchronized void setAppDefaults()
	{
		if ((this.appDefaultValues == null) || (!(this.hasUnappliedAppDefaults)))
			return;
		try {
			String[] attribs = new String[this.appDefaultValues.size()];
			String[] values = new String[this.appDefaultValues.size()];
			int i = 0;
			for (Iterator it = this.appDefaultValues.keySet().iterator(); it.hasNext(); ) {
				String s = (String) it.next();
				attribs[i] = s;
				values[i] = ((String) this.appDefaultValues.get(s));
				i++;
			}
			this.currentRecordData = null;
			this.tableDataInvalid = true;
			this.mboSetRemote.setDefaultValues(attribs, values);
			this.hasUnappliedAppDefaults = false;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void setParent(DataBean parent, String parentRelationship) {
		this.parent = parent;
		this.parentRelationship = parentRelationship;
	}

	public DataBean getParent() {
		return this.parent;
	}

	/**
	 * Creates the list on first use and ignores null or already registered listeners; registration
	 * order is the order in which events are delivered.
	 */
	public void addListener(DataBeanListener listener)
	{
		if (this.listeners == null) {
			this.listeners = new Vector();
		}

		if ((listener == null) || (this.listeners.contains(listener)))
			return;
		this.listeners.addElement(listener);
	}

	/**
	 * Ignored while the bean is closing, because cleanup drops the whole list itself.
	 */
	public void removeListener(DataBeanListener listener)
	{
		if ((this.closingBean) || (this.listeners == null))
			return;
		this.listeners.removeElement(listener);
	}

	/**
	 * Refreshes caches for a data change and forwards the original speaker to every listener.
	 */
	public synchronized void fireDataChangedEvent(DataBean speaker) {
		if ((speaker == this) && (!(this.fetchData))
				&& (!(this.screenDesignMode))) {
			this.fetchData = true;
			this.tableDataInvalid = true;
			this.tableStateFlags.setFlag(2048L, true);
		}

		this.currentRecordData = null;
		// When another bean spoke and this table bean holds condition results, every row's
		// condition cache is dropped and the whole page refreshes; otherwise only the current
		// row's entries are dropped and only that row refreshes (1024).
		if ((this.hasTableData) && (speaker != null) && (speaker != this)
				&& (this.conditionCache != null)
				&& (!(this.conditionCache.isEmpty())))
		{
			if (this.conditionCache != null) {
				this.conditionCache.clear();
			}
			if (this.changedSigList != null) {
				this.changedSigList.clear();
			}
			this.tableStateFlags.setFlag(2048L, true);
		}
		else {
			if (this.conditionCache != null) {
				this.conditionCache.remove("" + getCurrentRow());
			}
			if (this.changedSigList != null) {
				this.changedSigList.remove("" + getCurrentRow());
			}
			this.tableStateFlags.setFlag(1024L, true);
		}

		// Pending listener ids are resolved before broadcasting, so a bean created since the last
		// event also receives this one.
		checkForListeners();

		if (this.listeners != null)
			for (int i = 0; i < this.listeners.size(); i++) {
				DataBeanListener dbl = (DataBeanListener) this.listeners.elementAt(i);
				dbl.dataChangedEvent(speaker);
			}
	}

	public synchronized void fireDataChangedEvent()
	{
		fireDataChangedEvent(this);
	}

	/**
	 * Registers listed beans that now exist; for example "a,b" where only a exists adds a and
	 * leaves "b", and when all are found the field becomes null so later calls skip this.
	 */
	private void checkForListeners() {
		if (this.otherListeners != null) {
			StringTokenizer tokens = new StringTokenizer(this.otherListeners, ",");
			String keepList = null;
			while (tokens.hasMoreTokens()) {
				String beanId = tokens.nextToken();
				DataBean bean = this.app.getDataBean(beanId);
				if (bean != null) {
					addListener(bean);
				}
				else if (keepList == null)
					keepList = beanId;
				else {
					keepList = keepList + "," + beanId;
				}

			}

			this.otherListeners = keepList;
		}
	}

	/**
	 * Drops every cached snapshot and condition cache and tells each listener that the data
	 * structure changed.
	 */
	public synchronized void fireStructureChangedEvent(DataBean speaker) {
		if ((speaker == this) && (!(this.fetchData))
				&& (!(this.screenDesignMode))) {
			this.fetchData = true;
			this.tableDataInvalid = true;
			this.tableStateFlags.setFlag(2048L, true);
		}

		this.newRowUnedited = false;

		this.currentRecordData = null;
		if (this.conditionCache != null) {
			this.conditionCache.clear();
		}
		if (this.changedSigList != null) {
			this.changedSigList.clear();
		}
		checkForListeners();

		if (this.listeners != null)
			for (int i = 0; i < this.listeners.size(); i++) {
				DataBeanListener dbl = (DataBeanListener) this.listeners.elementAt(i);
				// With a null speaker, each DataBean listener is told that it spoke itself, so it
				// reloads its set and turns fetching back on if it was empty.
				if ((speaker == null) && (dbl instanceof DataBean)) {
					dbl.structureChangedEvent((DataBean) dbl);
				}
				else
					dbl.structureChangedEvent(speaker);
			}
	}

	/**
	 * Marks only the direct DataBean listeners' pages stale; nothing propagates beyond them.
	 */
	public void sendRefreshTable()
	{
		if (this.listeners != null)
			for (int i = 0; i < this.listeners.size(); i++) {
				DataBeanListener dbl = (DataBeanListener) this.listeners.elementAt(i);
				if (dbl instanceof DataBean)
					((DataBean) dbl).refreshTable();
			}
	}

	public synchronized void fireStructureChangedEvent()
	{
		fireStructureChangedEvent(this);
	}

	/**
	 * Walks up the parent chain first, so ancestors hear about the change before this bean's own
	 * listeners.
	 */
	public synchronized void listenerChangedEvent(DataBean speaker) {
		if (this.parent != null)
			this.parent.listenerChangedEvent(speaker);
		fireDataChangedEvent(speaker);
	}

	/**
	 * A listener callback that simply re-broadcasts to this bean's own listeners.
	 */
	public synchronized void dataChangedEvent(DataBean speaker) {
		fireDataChangedEvent(speaker);
	}

	public synchronized void structureChangedEvent(DataBean speaker)
	{
		// Beans bound through a relationship reload their set from the parent's new current record
		// on the next getMboSet; beans with their own object name keep their set.
		this.resetRemote = (this.mboName == null);
		fireStructureChangedEvent(speaker);
		this.tableDataInvalid = true;
		this.tableStateFlags.setFlag(2048L, true);
	}

	/**
	 * Fires a structure event with a null speaker when the attribute is in the reset list; returns
	 * true if it did, so callers skip the refresh-list check.
	 */
	private boolean checkFireStructureChangedEvent(String attribute) {
		if ((this.resetList != null) && (this.resetList.contains(attribute.toUpperCase()))) {
			fireStructureChangedEvent(null);

			return true;
		}

		return false;
	}

	/**
	 * Marks the whole page stale when the attribute is in the refresh list, so values that depend
	 * on it are read again.
	 */
	private boolean checkRefreshTableAllRows(String attribute) {
		if ((this.refreshList != null) && (this.refreshList.contains(attribute.toUpperCase()))) {
			this.tableDataInvalid = true;
			this.tableStateFlags.setFlag(2048L, true);
			return true;
		}

		return false;
	}

	/**
	 * Re-enables fetching for an empty bean, notifies the ancestors with this bean as speaker,
	 * then notifies this bean's own listeners.
	 */
	public synchronized void fireChildChangedEvent() {
		if ((!(this.fetchData)) && (!(this.screenDesignMode))) {
			this.fetchData = true;
			this.tableDataInvalid = true;
			this.tableStateFlags.setFlag(2048L, true);
		}

		if (this.parent != null)
			this.parent.listenerChangedEvent(this);
		fireDataChangedEvent();
	}

	public void setMboName(String sMboName) {
		this.mboName = sMboName;
	}

	public String getMboName() {
		return this.mboName;
	}

	public MXSession getMXSession() {
		if (this.clientSession == null) {
			return null;
		}
		return this.clientSession.getMXSession();
	}

	public void setDefaultOrderBy(String sOrderByClause) throws MXException, RemoteException {
		this.defaultOrderBy = sOrderByClause;
		setOrderBy(sOrderByClause);
	}

	public String getDefaultOrderBy() {
		return this.defaultOrderBy;
	}

	/**
	 * Keeps the requested clause in orderBy; if the set's user where clause contains " order "
	 * (lowercase, with spaces) an empty order is sent instead, so the where clause's own ordering
	 * is not followed by a second one.
	 */
	public synchronized void setOrderBy(String sOrderByClause) throws MXException, RemoteException {
		this.orderBy = sOrderByClause;
		if (this.mboSetRemote == null) {
			return;
		}
		String whereClause = this.mboSetRemote.getUserWhere();
		if ((whereClause != null) && (whereClause.indexOf(" order ") > -1))
			sOrderByClause = "";
		this.mboSetRemote.setOrderBy(sOrderByClause);
	}

	public String getOrderBy() {
		return this.orderBy;
	}

	/**
	 * The clause is stored even without a set, and initialize applies it when the set is loaded.
	 */
	public synchronized void setAppWhere(String sWhereClause) throws MXException, RemoteException {
		this.appWhere = sWhereClause;
		if (this.mboSetRemote == null) {
			return;
		}
		this.mboSetRemote.setAppWhere(this.appWhere);
	}

	public synchronized String getAppWhere() throws MXException, RemoteException {
		if (this.mboSetRemote == null) {
			return null;
		}
		return this.mboSetRemote.getAppWhere();
	}

	/**
	 * Works out where the set comes from: a new set by object name from the session, or the
	 * parent's current record through the relationship; it returns null when neither is available
	 * or the parent has no current record.
	 */
	protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
		MboSetRemote setReturn = null;
		if (this.mboName != null) {
			MXSession s = getMXSession();
			if (s != null)
				setReturn = s.getMboSet(this.mboName);
		}
		else if (this.parentRelationship != null) {
			MXException caught = null;
			if (this.parent != null)
				try {
					MboRemote mboRemote = this.parent.getMbo();
					if (mboRemote != null)
						setReturn = mboRemote.getMboSet(this.parentRelationship);
				}
				catch (MXException mxe) {
					caught = mxe;
				}
			// In design mode without a parent record, the relationship's child object is looked up
			// in MAXRELATIONSHIP and an unfiltered set of that object is opened; failures here are
			// swallowed.
			if ((this.screenDesignMode) && (setReturn == null)) {
				try {
					MXSession s = getMXSession();
					MboSetRemote relSet = s.getMboSet("MAXRELATIONSHIP");
					relSet.setQbe("NAME", this.parentRelationship.toUpperCase());
					relSet.setQbeExactMatch(true);
					String mboName = relSet.getMbo(0).getString("CHILD");
					setReturn = s.getMboSet(mboName);
					if (setReturn != null)
						caught = null;
					relSet.close();
				}
				catch (Exception localException)
				{
				}
			}
			// An error from the parent is rethrown only when the design-mode fallback did not
			// produce a set.
			if (caught != null) {
				throw caught;
			}
		}
		return setReturn;
	}

	/**
	 * Lazy loader used by almost every method: while resetRemote is false it returns the cached
	 * set without any remote call.
	 */
	public MboSetRemote getMboSet() throws MXException, RemoteException {
		if (this.resetRemote)
			if ((this.screenDesignMode) && (this.designerMboName != null)) {
				MXSession s = getMXSession();
				if (s != null) {
					this.mboSetRemote = s.getMboSet(this.designerMboName);
				}
				this.resetRemote = false;
			}
			else {
				if (this.mboSetRemote != null) {
					resetDataBean();
				}
				// A new set is fetched when the old one came from a zombie, when none exists, for
				// relationship children, or when there is no object name; a bean with its own
				// named set just requeries the set it has.
				if ((this.mbosetfromzombie) || (this.mboSetRemote == null) || (this.parent != null) || (this.mboName == null))
				{
					this.mbosetfromzombie = false;
					try {
						this.mboSetRemote = getMboSetRemote();
						this.hasUnappliedAppDefaults = true;
					} catch (Throwable t) {
						// On failure fetching is turned off and resetRemote is cleared, so later
						// calls return the current set, possibly null, instead of retrying; only
						// MXException and RemoteException are rethrown.
						this.resetRemote = false;
						this.fetchData = false;
						t.printStackTrace();

						if (t instanceof MXException) {
							throw ((MXException) t);
						}if (t instanceof RemoteException) {
							throw ((RemoteException) t);
						}
					}
				}
				else {
					reset();
				}
				// Cleared before initialize, so calls back into getMboSet from initialize and the
				// QBE methods return at once.
				this.resetRemote = false;
				if (this.mboSetRemote != null) {
					initialize();
					// Named sets take a QBE snapshot for clearfilter, and a filter that was active
					// before the reload is applied again.
					saveCurrentQbeSettings(this.mboName != null);
					if (this.tableStateFlags.isFlagSet(256L))
						setQbe(this.savedFilterSettings);
				}
			}
		return this.mboSetRemote;
	}

	/**
	 * Clears every cached snapshot and position and asks the page to refresh all rows, the filter
	 * row and the row change.
	 */
	protected void resetDataBean() {
		this.currentRecordData = null;
		this.zombieData = null;
		this.zombieMbo = null;
		this.tableData = null;
		this.currentRow = -1;
		this.tableDataInvalid = true;
		this.newRowUnedited = false;
		this.saveCount = -1;
		this.startrow = 0;
		this.lastfetchedindex = -1;
		this.tableStateFlags.setFlag(1L, this.tableStateFlags.isFlagSet(1L));

		this.tableStateFlags.setFlag(32L, this.tableStateFlags
				.isFlagSet(32L));
		this.tableStateFlags.setFlag(2048L, true);

		this.tableStateFlags.setFlag(512L, true);

		this.tableStateFlags.setFlag(128L, true);
	}

	/**
	 * Returns without recording the name when there is no set; the name is sent uppercased.
	 */
	public void setApp(String appName) throws RemoteException {
		if (this.mboSetRemote == null) {
			return;
		}
		this.appName = appName;
		if (appName != null)
			this.mboSetRemote.setApp(appName.toUpperCase());
	}

	protected void setApp() throws RemoteException {
		setApp(this.clientSession.getCurrentAppId());
	}

	/**
	 * Picks the first key attribute after index 0 that is not SITEID or ORGID, otherwise the first
	 * one; for example ORGID, SITEID, WONUM gives WONUM, and a lone WONUM gives WONUM.
	 */
	public String getKeyAttribute() {
		if ((WebClientRuntime.isNull(this.keyAttribute)) && (this.mboSetRemote != null)) {
			try {
				String[] attrs = this.mboSetRemote.getKeyAttributes();
				this.keyAttribute = attrs[0];
				// An empty key array throws at attrs[0] before anything is assigned; the error is
				// printed and the result stays null.
				for (int xx = 1; xx < attrs.length; xx++) {
					if ((!(attrs[xx].equalsIgnoreCase("SITEID"))) && (!(attrs[xx].equalsIgnoreCase("ORGID"))))
					{
						this.keyAttribute = attrs[xx];
						break;
					}
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return this.keyAttribute;
	}

	/**
	 * Cached after the first successful read; errors are printed and leave the result null.
	 */
	public String[] getKeyAttributes() {
		if ((this.keyAttributes == null) && (this.mboSetRemote != null)) {
			try {
				this.keyAttributes = this.mboSetRemote.getKeyAttributes();
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return this.keyAttributes;
	}

	/**
	 * Order follows the HashMap's iteration; this list is what record snapshots are built from.
	 */
	public String[] getAttributes() {
		if (this.attributes == null) {
			return new String[0];
		}
		String[] attributeList = new String[this.attributes.size()];
		int i = 0;
		for (Iterator itAttributeKeys = this.attributes.keySet().iterator(); itAttributeKeys
				.hasNext(); ) {
			attributeList[i] = ((String) itAttributeKeys.next());
			i++;
		}
		return attributeList;
	}

	public boolean isAttribute(String attribute) {
		if (this.attributes == null) {
			return false;
		}
		return this.attributes.containsKey(attribute.toUpperCase());
	}

	public boolean isTableAttribute(String attribute) {
		if (this.tableAttributes == null) {
			return false;
		}
		return this.tableAttributes.contains(attribute.toUpperCase());
	}

	/**
	 * Registers an attribute under its uppercase name; reset, refresh, table and query memberships
	 * are updated even when the name is already known, but flags and required status are stored
	 * only on first registration.
	 */
	public void addAttribute(String attribute, BitFlag flags) {
		if (attribute == null) {
			return;
		}
		String attributeUpCase = attribute.toUpperCase();

		if (flags == null) {
			flags = new BitFlag(0L);
		}
		// For example, flags 32|4 on a new attribute STATUS add it to the table columns, set
		// hasTableData, store the flags and add it to the required fields.
		if (flags.isFlagSet(64L)) {
			if (this.resetList == null) {
				this.resetList = new HashSet();
			}
			this.resetList.add(attributeUpCase);
		}

		if (flags.isFlagSet(128L)) {
			if (this.refreshList == null) {
				this.refreshList = new HashSet();
			}
			this.refreshList.add(attributeUpCase);
		}

		if (flags.isFlagSet(32L)) {
			this.hasTableData = true;
			this.tableDataInvalid = true;
			if (this.tableAttributes == null) {
				this.tableAttributes = new HashSet();
				this.tableAttributes.add(attributeUpCase);
			} else if (!(this.tableAttributes.contains(attributeUpCase))) {
				this.tableAttributes.add(attributeUpCase);
			}

		}

		if (flags.isFlagSet(16L)) {
			addQbeAttribute(attributeUpCase);
		}
		// Stored flags are never replaced, so a second call with other flags changes only the list
		// memberships above.
		if (isAttribute(attributeUpCase)) {
			return;
		}
		if (this.attributes == null) {
			this.attributes = new HashMap();
		}
		this.attributes.put(attributeUpCase, flags);

		if (flags.isFlagSet(4L)) {
			if (this.requiredFields == null) {
				this.requiredFields = new HashSet();
			}
			this.requiredFields.add(attributeUpCase);
		}

		// Dropping both snapshots forces the next read to include the new attribute.
		this.zombieData = null;
		this.currentRecordData = null;
	}

	/**
	 * Adds a filter attribute with an empty value and sets refreshQbe, so the next getQbe reads
	 * its real value from the set; an existing entry is left unchanged.
	 */
	public void addQbeAttribute(String attribute) {
		if (attribute == null) {
			return;
		}
		String attr = attribute.toUpperCase();
		if (this.qbeAttributes == null) {
			this.qbeAttributes = new Hashtable();
		}
		else if (this.qbeAttributes.containsKey(attr)) {
			return;
		}

		this.qbeAttributes.put(attr, "");
		this.refreshQbe = true;
	}

	/**
	 * Replaces the attribute map, while the table, reset and refresh lists keep their earlier
	 * entries; flags missing from a shorter array count as no flags.
	 */
	public void setAttributes(String[] attributelist, BitFlag[] flags)
	{
		if (attributelist == null) {
			return;
		}
		this.attributes = new HashMap();
		int nCount = attributelist.length;
		for (int i = 0; i < nCount; i++) {
			BitFlag flag = null;
			if ((flags != null) && (flags.length > i)) {
				flag = flags[i];
			}
			addAttribute(attributelist[i], flag);
		}
	}

	/**
	 * Keeps every filter attribute but blanks its expression.
	 */
	protected void clearQbeAttributes() {
		if (this.qbeAttributes == null) {
			return;
		}
		Enumeration<String> enumQbeAttributeKeys = this.qbeAttributes.keys();
		while (enumQbeAttributeKeys.hasMoreElements()) {
			this.qbeAttributes.put(enumQbeAttributeKeys.nextElement(), "");
		}
	}

	/**
	 * Drops all references and detaches from the parent; the remote set itself is cleaned up only
	 * through close.
	 */
	protected void cleanup()
	{
		// Set first, so child beans removing themselves during this teardown do not change the
		// list.
		this.closingBean = true;
		this.currentRecordData = null;
		this.zombieData = null;
		this.zombieMbo = null;
		this.tableData = null;
		this.attributes = null;
		this.qbeAttributes = null;
		this.tableAttributes = null;
		this.zombieData = null;
		this.tableData = null;
		this.boundInputs = null;
		this.boundAttributes = null;
		this.creatingEvent = null;
		this.lastEventHandled = null;
		this.returnComponent = null;
		this.app = null;
		if (this.parent != null) {
			this.parent.removeListener(this);
		}
		this.parent = null;
		this.listeners = null;
		this.mboSetRemote = null;
		super.cleanup();
	}

	/**
	 * Returns 0 in design mode or in the empty state without asking the remote set.
	 */
	public synchronized int count() throws MXException, RemoteException {
		if ((this.screenDesignMode) || (!(this.fetchData)) || (getMboSet() == null)) {
			return 0;
		}
		return this.mboSetRemote.count();
	}

	/**
	 * Replaces the current filter with a user where clause: QBE is reset first, the clause is
	 * decoded through decodeSafevalue, and the saved QBE snapshot is discarded; the set is not
	 * requeried, so callers such as sqlwhere call reset.
	 */
	public synchronized void setUserWhere(String whereClause) throws MXException
	{
		try {
			if (getMboSet() == null) {
				return;
			}
			resetQbe();
			this.mboSetRemote.setUserWhere(WebClientRuntime.decodeSafevalue(whereClause));
			clearSavedQbeSettings();
			this.tableStateFlags.setFlag(256L, false);
			this.tableStateFlags.setFlag(512L, true); } catch (RemoteException e) {
				handleRemoteException(e);
			}
	}

	/**
	 * Same sequence as setUserWhere, but the clause goes to setUserWhereAfterParse without
	 * decoding.
	 */
	public void setUserWhereAfterParse(DataBean results, String whereClause) throws MXException
	{
		try {
			if (getMboSet() == null) {
				return;
			}
			resetQbe();
			this.mboSetRemote.setUserWhereAfterParse(whereClause);
			clearSavedQbeSettings();
			this.tableStateFlags.setFlag(256L, false);
			this.tableStateFlags.setFlag(512L, true); } catch (RemoteException e) {
				handleRemoteException(e);
			}
	}

	public synchronized String getUserWhere() throws MXException, RemoteException {
		if (getMboSet() == null) {
			return null;
		}
		return this.mboSetRemote.getUserWhere();
	}

	public synchronized String getUserAndQbeWhere() throws MXException, RemoteException {
		if (getMboSet() == null) {
			return null;
		}
		return this.mboSetRemote.getUserAndQbeWhere();
	}

	/**
	 * The structure event runs first, clearing the record snapshot and condition caches and
	 * notifying children; then the page cache is dropped.
	 */
	protected void invalidateTableData()
	{
		fireStructureChangedEvent();
		this.tableDataInvalid = true;
		this.tableData = null;
		this.tableStateFlags.setFlag(2048L, true);
	}

	/**
	 * Order matters: filters are cleared, the stored query is applied and the set is requeried;
	 * the name is kept for getCurrentQueryName.
	 */
	public synchronized void useStoredQuery(String queryName) throws MXException, RemoteException
	{
		if (getMboSet() == null) {
			return;
		}
		resetQbe();
		clearSavedQbeSettings();
		this.mboSetRemote.useStoredQuery(queryName);
		reset();
		this.currentRow = -1;
		this.tableStateFlags.setFlag(256L, false);
		this.tableStateFlags.setFlag(2048L, true);
		this.currentQuery = queryName;
	}

	/**
	 * Returns the filter expression for an attribute, or "" when there is none; the attribute is
	 * registered first and, when refreshQbe is set, all known filter values are read from the set
	 * in one call.
	 */
	public synchronized String getQbe(String attribute) {
		try {
			if (getMboSet() == null)
				return "";
		}
		catch (Exception localException)
		{
		}
		addQbeAttribute(attribute);
		// For example, with STATUS and SITEID known, one remote call with both names returns two
		// values, stored in the same order, with null turned into "".
		if ((this.refreshQbe) && (!(this.qbeAttributes.isEmpty()))) {
			String[] attributeList = new String[this.qbeAttributes.size()];
			int i = 0;
			for (Enumeration enumQbeAttributeKeys = this.qbeAttributes.keys(); enumQbeAttributeKeys
					.hasMoreElements(); )
			{
				attributeList[i] = ((String) enumQbeAttributeKeys
						.nextElement());
				i++;
			}
			try {
				String[] values = this.mboSetRemote.getQbe(attributeList);

				for (int x = 0; x < values.length; x++)
					this.qbeAttributes.put(attributeList[x],
							(values[x] == null) ? "" : values[x]);
			} catch (Exception localException1) {
			}
			this.refreshQbe = false;
		}
		String val = (String) this.qbeAttributes.get(attribute.toUpperCase());
		return (val == null) ? "" : val;
	}

	/**
	 * Acts only when forceOverride is true; the snapshot is taken only if filters exist, but saved
	 * filter settings are cleared either way.
	 */
	public synchronized void saveCurrentQbeSettings(boolean forceOverride)
			throws MXException, RemoteException
			{
		if (forceOverride) {
			if ((this.qbeAttributes != null) && (!(this.qbeAttributes.isEmpty())))
				this.savedQbeAttributes = new Hashtable(this.qbeAttributes);
			clearSavedFilterSettings();
		}
			}

	public synchronized void clearSavedQbeSettings() {
		this.savedQbeAttributes = null;
	}

	/**
	 * Always clears the filter first, then reapplies the saved snapshot to the set by walking the
	 * snapshot's keys and values side by side.
	 */
	public synchronized void restoreSavedQbeSettings()
			throws MXException, RemoteException
			{
		resetQbe();
		if (this.savedQbeAttributes != null) {
			if (this.mboSetRemote == null) {
				return;
			}
			Enumeration qbeAttribs = this.savedQbeAttributes.keys();
			Enumeration values = this.savedQbeAttributes.elements();
			while (qbeAttribs.hasMoreElements()) {
				this.mboSetRemote.setQbe((String) qbeAttribs.nextElement(),
						(String) values.nextElement());
			}
			this.qbeAttributes = new Hashtable(this.savedQbeAttributes);
		}
			}

	/**
	 * Uses a new table, so the reference handed out earlier is unaffected.
	 */
	public void clearSavedFilterSettings()
	{
		this.savedFilterSettings = new Hashtable();
	}

	/**
	 * Applies one filter and records it both in qbeAttributes and in savedFilterSettings, so
	 * getMboSet can apply it again after a reload.
	 */
	public synchronized void setQbe(String attribute, String expression) throws MXException
	{
		try {
			if (getMboSet() == null) {
				return;
			}
			this.mboSetRemote.setQbe(attribute, expression);
			if (this.qbeAttributes == null) {
				this.qbeAttributes = new Hashtable();
			}

			// Hashtable rejects null, so a null expression throws NullPointerException here after
			// the remote set has already accepted it.
			this.qbeAttributes.put(attribute.toUpperCase(), expression);

			this.savedFilterSettings.put(attribute.toUpperCase(), expression);
			this.tableStateFlags.setFlag(512L, true); } catch (RemoteException e) {
				handleRemoteException(e);
			}
	}

	/**
	 * Filters by the records of another set and records the expression string that the remote set
	 * builds from it.
	 */
	public synchronized void setQbe(String attribute, MboSetRemote expression) throws MXException
	{
		try {
			if (getMboSet() == null) {
				return;
			}
			this.mboSetRemote.setQbe(attribute, expression);
			if (this.qbeAttributes == null) {
				this.qbeAttributes = new Hashtable();
			}

			this.qbeAttributes.put(attribute.toUpperCase(), this.mboSetRemote.getQbe(attribute));

			this.savedFilterSettings.put(attribute.toUpperCase(), this.mboSetRemote.getQbe(attribute));
			this.tableStateFlags.setFlag(512L, true); } catch (RemoteException e) {
				handleRemoteException(e);
			}
	}

	/**
	 * Only the remote set is updated; refreshQbe makes the next getQbe read the new values back.
	 */
	public synchronized void setQbe(String[] attributes, String expression) throws MXException, RemoteException
	{
		if (getMboSet() == null) {
			return;
		}
		this.refreshQbe = true;
		this.mboSetRemote.setQbe(attributes, expression);
	}

	/**
	 * Sends each pair straight to the remote set without touching the local maps; mboSetRemote
	 * must be non-null, as it is when getMboSet calls this.
	 */
	public synchronized void setQbe(Hashtable qbeAttrs) throws MXException, RemoteException
	{
		Enumeration keys = qbeAttrs.keys();
		Enumeration values = qbeAttrs.elements();
		while (keys.hasMoreElements()) {
			this.mboSetRemote.setQbe((String) keys.nextElement(), (String) values.nextElement());
		}
	}

	/**
	 * Stored until setQbeDefaults runs; keys keep their case here and are uppercased when copied
	 * into qbeAttributes.
	 */
	public void setDefaultQbe(String attribute, String expression)
	{
		if (this.defaultQbe == null) {
			this.defaultQbe = new Hashtable();
		}
		this.defaultQbe.put(attribute, expression);
		this.hasUnappliedQbeDefaults = true;
	}

	/**
	 * Applies one expression to every registered attribute at once.
	 */
	public synchronized void setQbe(String expression) throws MXException, RemoteException
	{
		if (getMboSet() == null) {
			return;
		}
		this.multiQbe = expression;
		this.refreshQbe = true;
		this.mboSetRemote.setQbe(getAttributes(), expression);
	}

	public synchronized String getQbe() throws MXException, RemoteException {
		return this.multiQbe;
	}

	public synchronized Hashtable getQbeAttributes() {
		return this.qbeAttributes;
	}

	/**
	 * Blanks the existing filters, then applies each non-empty value from the given table; sets
	 * the filtered and refresh-filter bits and clears multiQbe.
	 */
	public synchronized void setQbeAttributes(Hashtable newQbeAttributes)
			throws MXException
			{
		clearQbeAttributes();
		if (newQbeAttributes == null) {
			return;
		}
		Enumeration enumQbeAttributeKeys = newQbeAttributes.keys();
		while (enumQbeAttributeKeys.hasMoreElements()) {
			String qbeCol = (String) enumQbeAttributeKeys.nextElement();

			String qbeVal = (String) newQbeAttributes.get(qbeCol);

			if (!(WebClientRuntime.isNull(qbeVal)))
				setQbe(qbeCol, qbeVal);
		}
		this.tableStateFlags.setFlag(256L, true);
		this.multiQbe = "";
		this.tableStateFlags.setFlag(512L, true);
			}

	public synchronized void setQbeExactMatch(boolean exact)
			throws MXException, RemoteException
			{
		if (getMboSet() == null) {
			return;
		}
		this.mboSetRemote.setQbeExactMatch(exact);
			}

	public synchronized void setQbeCaseSensitive(boolean caseSensitive)
			throws MXException, RemoteException
			{
		if (getMboSet() == null) {
			return;
		}
		this.mboSetRemote.setQbeCaseSensitive(caseSensitive);
			}

	/**
	 * The local values and flags are cleared even when no set can be loaded.
	 */
	public synchronized void resetQbe()
			throws MXException, RemoteException
			{
		clearQbeAttributes();
		if (getMboSet() != null) {
			this.mboSetRemote.resetQbe();
		}
		this.tableStateFlags.setFlag(256L, false);
		this.multiQbe = "";
		this.tableStateFlags.setFlag(512L, true);
			}

	/**
	 * Returns false when there is no value for the attribute.
	 */
	public synchronized boolean getBoolean(String col) throws MXException, RemoteException
	{
		MboValueData mvd = getMboValueData(col);
		if (mvd == null) {
			return false;
		}
		return mvd.getDataAsBoolean();
	}

	public synchronized boolean getBoolean(int row, String col)
			throws MXException, RemoteException
			{
		MboValueData mvd = getMboValueData(row, col);
		if (mvd == null) {
			return false;
		}
		return mvd.getDataAsBoolean();
			}

	/**
	 * Errors are printed and give "", so callers cannot tell a failure from an empty value.
	 */
	public synchronized String getString(String attribute) {
		try {
			MboValueData mvd = getMboValueData(attribute);
			if (mvd == null) {
				return "";
			}
			return mvd.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}return "";
	}

	public synchronized String getString(int row, String attribute)
	{
		try {
			MboValueData mvd = getMboValueData(row, attribute);
			if (mvd == null) {
				return "";
			}
			return mvd.getData();
		} catch (Exception e) {
			e.printStackTrace();
		}return "";
	}

	public synchronized String getColumnString(int row, String col)
			throws MXException, RemoteException
			{
		MboValueData mvd = getMboValueData(row, col);
		if (mvd == null) {
			return "";
		}
		return mvd.getData();
			}

	public synchronized Date getColumnDate(int row, String col)
			throws MXException, RemoteException
			{
		MboValueData mvd = getMboValueData(row, col);
		if (mvd != null) {
			return mvd.getDataAsDate();
		}
		return null;
			}

	public synchronized Date getDate(String attribute) throws MXException, RemoteException
	{
		MboValueData mvd = getMboValueData(attribute);
		if (mvd != null) {
			return mvd.getDataAsDate();
		}
		return null;
	}

	/**
	 * Reads the title from zombie metadata, so it works without a current record; null when
	 * unknown.
	 */
	public synchronized String getTitle(String attribute) throws MXException, RemoteException
	{
		MboValueInfoStatic mvi = getMboValueInfo(attribute);
		if (mvi != null) {
			return mvi.getTitle();
		}
		return null;
	}

	/**
	 * Caches the set's zombie record, a placeholder that supplies metadata and values when no real
	 * record is current.
	 */
	public MboRemote getZombie()
			throws MXException, RemoteException
			{
		if (this.zombieMbo == null)
			if (getMboSet() == null) {
				if ((this.parent != null) && (this.parentRelationship != null)) {
					MboRemote parentMbo = this.parent.getMboOrZombie();
					if (parentMbo != null) {
						this.mboSetRemote = parentMbo.getMboSet(this.parentRelationship);
						// A relationship child without its own set borrows the related set from
						// the parent's record or zombie; when the parent itself was a zombie the
						// set is marked as zombie-sourced, so the next getMboSet replaces it.
						this.mbosetfromzombie = (
								(!(this.screenDesignMode)) && (this.mboSetRemote != null) && (parentMbo.isZombie()));
						if (this.mboSetRemote != null)
							this.zombieMbo = this.mboSetRemote.getZombie();
					}
				}
			}
			else
				this.zombieMbo = this.mboSetRemote.getZombie();
		return this.zombieMbo;
	}

	/**
	 * Prefers the current record and falls back to the zombie.
	 */
	public MboRemote getMboOrZombie()
			throws MXException, RemoteException
			{
		MboRemote mbo = null;
		if ((mbo = getMbo()) == null) {
			mbo = getZombie();
		}
		return mbo;
	}

	/**
	 * Metadata comes from the zombie because it does not vary by row; errors other than
	 * MXException and RemoteException give null.
	 */
	public synchronized MboValueInfoStatic getMboValueInfo(String attribute)
			throws MXException, RemoteException
			{
		MboValueInfoStatic mvi = null;
		try {
			if (!(WebClientRuntime.isNull(attribute))) {
				MboRemote mbo = getZombie();
				if (mbo != null)
					mvi = mbo.getMboValueInfoStatic(attribute);
			}
		} catch (RemoteException e) {
			throw e;
		} catch (MXException e) {
			throw e;
		} catch (Throwable localThrowable) {
		}
		return mvi;
			}

	/**
	 * Zombie record cached by getZombie; cleared with the other snapshots by resetDataBean and
	 * cleanup.
	 */
	private MboRemote zombieMbo = null;

	public synchronized MboValueData getZombieMboValueData(String attribute)
			throws MXException, RemoteException
			{
		if ((WebClientRuntime.isNull(attribute)) || (getZombie() == null)) {
			return null;
		}
		return this.zombieMbo.getMboValueData(attribute);
			}

	/**
	 * Returns one attribute of any row; returns null for negative rows, a missing set or a blank
	 * attribute.
	 */
	public synchronized MboValueData getMboValueData(int nRow, String attribute)
			throws MXException, RemoteException
			{
		MboValueData mvd = null;
		if ((nRow < 0) || (getMboSet() == null) || (WebClientRuntime.isNull(attribute)))
		{
			return null;
		}
		// Table path: an attribute that is not yet a column is added, which marks the page stale,
		// and the page is fetched again when stale.
		if ((!(this.mbosetfromzombie)) && (this.tableAttributes != null))
		{
			if (!(isTableAttribute(attribute)))
				addAttribute(attribute, new BitFlag(32L));
			// Null when the requested row lies past what the fetched page can hold.
			if (this.tableDataInvalid) {
				if (fetchTableData() < getCacheRowIndex(nRow))
					return null;
			}
			else if ((this.currentRow == nRow) && (this.currentRecordData == null)) {
				fetchRecordData();
			}

			// Rows outside the cached range are read from the remote record; for example with
			// startrow 10 and lastfetchedindex 20, row 15 comes from cache entry 5 and row 22 from
			// the remote set.
			if ((nRow > this.lastfetchedindex) || (nRow < this.startrow)) {
				if (nRow >= 0) {
					MboRemote mbo = getMbo(nRow);
					if (mbo != null)
						mvd = mbo.getMboValueData(attribute);
				}
			} else {
				MboData mboData = (MboData) this.tableData
						.get(getCacheRowIndex(nRow));
				if (mboData != null)
					mvd = mboData.getMboValueData(attribute);
			}
		}
		else if ((!(this.mbosetfromzombie)) && (nRow != this.currentRow)) {
			MboRemote mbo = getMbo(nRow);
			if (mbo != null)
				mvd = mbo.getMboValueData(attribute);
		} else {
			mvd = getMboValueData(attribute);
		}
		// Design mode masks each value with one x per character, so "abc" shows as "xxx".
		if ((this.screenDesignMode) && (mvd != null) && (!(mvd.isNull()))) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < mvd.getData().length(); i++)
				buf.append('x');
			mvd.overrideStringData(buf.toString());
		}
		return mvd;
			}

	/**
	 * Never hidden in design mode; the current row is answered from its snapshot and other rows
	 * from the remote record.
	 */
	public boolean isAttributeHidden(String attribute) throws RemoteException, MXException
	{
		return isAttributeHidden(this.currentRow, attribute);
	}

	public boolean isAttributeHidden(int row, String attribute) throws RemoteException, MXException
	{
		boolean hidden = false;
		if (!(this.screenDesignMode)) {
			if ((row == this.currentRow) && (this.currentRecordData != null)) {
				MboValueData mvd = this.currentRecordData.getMboValueData(attribute);
				if (mvd != null)
					hidden = mvd.isHidden();
			}
			else {
				MboRemote mbo = getMbo(row);
				if (mbo != null) {
					MboValueData mvd = mbo.getMboValueData(attribute);
					if (mvd != null)
						hidden = mvd.isHidden();
				}
			}
		}
		return hidden;
	}

	public boolean isMboHidden()
			throws RemoteException, MXException
			{
		return isMboHidden(this.currentRow);
			}

	/**
	 * Tests the combined mask 263 (256+4+2+1) with isFlagSet on the snapshot or the record; always
	 * false in design mode.
	 */
	public boolean isMboHidden(int row) throws RemoteException, MXException {
		boolean hidden = false;
		if (!(this.screenDesignMode)) {
			if ((row == this.currentRow) && (this.currentRecordData != null))
				hidden = this.currentRecordData.isFlagSet(256L + 4L + 2L + 1L);
			else {
				MboRemote mbo = getMbo(row);
				if (mbo != null)
					hidden = mbo.isFlagSet(256L + 4L + 2L + 1L);
			}
		}
		return hidden;
	}

	/**
	 * Returns one attribute of the current row, falling back to the zombie when there is no
	 * current row or the set is zombie-sourced.
	 */
	public synchronized MboValueData getMboValueData(String attribute) throws MXException, RemoteException
	{
		MboValueData mvd = null;
		if (!(WebClientRuntime.isNull(attribute))) {
			if (getMboSet() == null)
				return null;
			// Registering the attribute drops the snapshots, so the fetch below includes it.
			if (!(isAttribute(attribute))) {
				addAttribute(attribute, null);
			}
			// If the snapshot cannot be fetched, the bean gives up its current row and the zombie
			// branch below answers instead.
			if ((!(this.mbosetfromzombie)) && (this.currentRow >= 0)) {
				if ((this.currentRecordData == null) && (!(fetchRecordData())))
				{
					this.currentRow = -1;
				}

				if (this.currentRow >= 0)
					mvd = this.currentRecordData.getMboValueData(attribute);
			}
			// The zombie snapshot holds all registered attributes and is returned directly,
			// without design-mode masking.
			if ((this.mbosetfromzombie) || (this.currentRow < 0)) {
				if (this.zombieData == null) {
					if (getZombie() != null)
						this.zombieData = this.zombieMbo
								.getMboData(getAttributes());
					if (this.zombieData == null) {
						return null;
					}
				}
				return this.zombieData.getMboValueData(attribute);
			}
		}
		if ((this.screenDesignMode) && (mvd != null) && (!(mvd.isNull()))) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < mvd.getData().length(); i++)
				buf.append('x');
			mvd.overrideStringData(buf.toString());
		}
		return mvd;
	}

	/**
	 * Falls back to the id with row marker 0 added, for components repeated on table rows.
	 */
	private BoundAttribute getBoundAttribute(String componentId)
	{
		BoundAttribute ba = null;
		if (this.boundAttributes != null) {
			ba = (BoundAttribute) this.boundAttributes.get(componentId);
		}
		if ((ba == null) && (this.boundAttributes != null)) {
			ba = (BoundAttribute) this.boundAttributes.get(WebClientRuntime.addRowMarker(componentId, 0));
		}

		return ba;
	}

	/**
	 * Query and default fields pass row -1, so getList answers from the zombie instead of the
	 * current record.
	 */
	public MboSetRemote getRemoteForLookup() throws MXException, RemoteException
	{
		if ((getReturnComponentId() == null) || (getReturnAttribute() == null)) {
			return null;
		}
		BoundAttribute ba = getBoundAttribute(getReturnComponentId());
		if ((ba != null) && ((ba.getFlags().isFlagSet(16L)) || (
				(ba.getFlags().isFlagSet(8L)))))
		{
			return getList(-1, getReturnAttribute());
		}
		return getList(getReturnAttribute());
	}

	public synchronized MboSetRemote getList(String attribute) throws MXException, RemoteException
	{
		return getList(getCurrentRow(), attribute);
	}

	public synchronized MboSetRemote getList(Integer row, String attribute) throws MXException, RemoteException
	{
		return getList(row.intValue(), attribute);
	}

	/**
	 * Design mode and negative rows take the list from the zombie; otherwise the list comes from
	 * the set for that row.
	 */
	public synchronized MboSetRemote getList(int nRow, String attribute)
			throws MXException, RemoteException
			{
		if (this.mboSetRemote == null) {
			return null;
		}
		if ((nRow >= 0) && (!(this.screenDesignMode))) {
			return this.mboSetRemote.getList(nRow, attribute);
		}
		if (getZombie() != null) {
			return this.zombieMbo.getList(attribute);
		}
		return null;
			}

	public synchronized String[][] getDataList(String dataAttribute) throws MXException, RemoteException
	{
		return getDataList(getCurrentRow(), dataAttribute, dataAttribute);
	}

	public synchronized String[][] getDataList(int row, String dataAttribute) throws MXException, RemoteException
	{
		return getDataList(row, dataAttribute, dataAttribute);
	}

	/**
	 * A blank key attribute falls back to the two- or three-argument form depending on whether a
	 * display attribute is given.
	 */
	public synchronized String[][] getDataList(int row, String dataAttribute, String keyAttributeName, String displayAttribute)
			throws MXException, RemoteException
			{
		if (WebClientRuntime.isNull(keyAttributeName)) {
			if (WebClientRuntime.isNull(displayAttribute))
				return getDataList(row, dataAttribute);
			else {
				return getDataList(row, dataAttribute, displayAttribute);
			}

		}

		MboSetRemote listSet = getList(row, dataAttribute);
		String[][] values = getDataListFromMboSetRemote(listSet, keyAttributeName, displayAttribute);

		return values;
			}

	public synchronized String[][] getDataList(int row, String dataAttribute, String displayAttribute)
			throws MXException, RemoteException
			{
		MboSetRemote listSet = getList(row, dataAttribute);
		String[][] values = getDataListFromMboSetRemote(listSet, dataAttribute, displayAttribute);

		return values;
			}

	/**
	 * Builds rows of [value, display] from a list set; display falls back to the value when it
	 * names the same attribute or is empty, and a null set gives an empty array.
	 */
	public synchronized String[][] getDataListFromMboSetRemote(MboSetRemote setRemote, String dataAttribute, String displayAttribute)
			throws MXException, RemoteException
	{
		if (setRemote == null) {
			return new String[0][2];
		}
		String objectName = setRemote.getName();
		// Domain sets always use their value and description attributes, whatever the caller asked
		// for.
		if ((objectName.equalsIgnoreCase("synonymdomain")) || (objectName.equalsIgnoreCase("numericdomain")) || (objectName.equalsIgnoreCase("alndomain"))) {
			dataAttribute = "value";
			displayAttribute = "description";
		}
		int rowCount = setRemote.count();
		String[][] values = new String[rowCount][2];
		MboRemote mboRemote = null;
		int arrayIndex = 0;
		mboRemote = setRemote.moveFirst();
		if (mboRemote == null) {
			return values;
		}
		String data = mboRemote.getString(dataAttribute);
		String display = mboRemote.getString(displayAttribute);

		values[arrayIndex][0] = data;
		// For example a row with value "A" and an empty description gives ["A", "A"].
		if ((!(displayAttribute.equals(dataAttribute))) && (!(display.equals("")))) {
			values[arrayIndex][1] = mboRemote.getString(displayAttribute);
		}
		else {
			values[arrayIndex][1] = data;
		}
		while ((mboRemote = setRemote.moveNext()) != null) {
			arrayIndex++;
			data = mboRemote.getString(dataAttribute);
			display = mboRemote.getString(displayAttribute);

			values[arrayIndex][0] = data;
			if ((!(displayAttribute.equals(dataAttribute))) && (!(display.equals(""))))
				values[arrayIndex][1] = WebClientRuntime.decodeSafevalue(mboRemote.getString(displayAttribute));
			else {
				values[arrayIndex][1] = WebClientRuntime.decodeSafevalue(data);
			}
		}

		return values;
	}

	/**
	 * Validates the whole set; does nothing without a set.
	 */
	public void validate()
			throws MXException, RemoteException
			{
		if (this.mboSetRemote == null) {
			return;
		}
		this.mboSetRemote.validate();
			}

	/**
	 * Validates the current record at most once per event; revalidate forces another run after a
	 * yes/no/cancel prompt has been answered.
	 */
	public void validateMbo()
			throws MXException, RemoteException
			{
		MboRemote mboRemote = getMbo();
		if (mboRemote != null) {
			try {
				WebClientEvent event = this.clientSession.getCurrentEvent();
				if (this.validatedEvent != event) {
					// Validation runs only when a rerun was requested or the event carries no
					// reply (a negative message return).
					if ((this.revalidate) || (event.getMessageReturn() < 0)) {
						this.revalidate = false;
						mboRemote.validate();
						// A reply of 4 after validation stops processing with an
						// MXGenericException that has empty group and key.
						if ((event.getMessageReturn() == 4))
						{
							throw new MXGenericException("", "");
						}
					}
					event.setMessageReturn(-1);
					event.setStatus(1);
					this.validatedEvent = event;
				}
			}
			catch (MXApplicationYesNoCancelException yne)
			{
				this.revalidate = true;
				throw yne;
			} catch (RemoteException e) {
				handleRemoteException(e);
			}
			// Table beans also validate each child bean's current record.
			if (this.hasTableData)
				validateChildren();
		}
			}

	/**
	 * Each DataBean listener validates its own current record, and table children in turn validate
	 * theirs.
	 */
	public void validateChildren()
			throws MXException, RemoteException
			{
		if (this.listeners != null)
			for (int i = 0; i < this.listeners.size(); i++) {
				DataBeanListener dbl = (DataBeanListener) this.listeners.elementAt(i);
				if (dbl instanceof DataBean) {
					DataBean child = (DataBean) dbl;
					child.validateMbo();
				}
			}
			}

	/**
	 * Saves, or executes a non-persistent set, then reloads the page and stays on the same row
	 * index; currentRow becomes -1 if that index no longer exists.
	 */
	public synchronized void save() throws MXException
	{
		if (this.mboSetRemote == null) {
			return;
		}
		try {
			if ((this.mboSetRemote instanceof NonPersistentMboSetRemote))
				((NonPersistentMboSetRemote) this.mboSetRemote).execute();
			else
				this.mboSetRemote.save();
			this.clientSession.addMXWarnings(this.mboSetRemote.getWarnings());
			invalidateTableData();
			MboRemote mbo = this.mboSetRemote.moveTo(getCurrentRow());
			if (mbo == null)
				this.currentRow = -1;
			else
				setCurrentRecordData(mbo); } catch (RemoteException e) {
					handleRemoteException(e);
				}
	}

	/**
	 * Takes a new snapshot of the record with all registered attributes; a null record leaves the
	 * old snapshot in place.
	 */
	protected void setCurrentRecordData(MboRemote mbo)
			throws MXException, RemoteException
			{
		if (mbo != null) {
			// Required fields are flagged before the snapshot so it already carries them.
			if (this.requiredFields != null) {
				mbo.setFieldFlag((String[]) this.requiredFields.toArray(new String[0]), 128L, true);
			}

			this.currentRecordData = mbo.getMboData(getAttributes());
			if (this.conditionCache != null) {
				this.conditionCache.remove("" + getCurrentRow());
			}
			if (this.changedSigList != null)
				this.changedSigList.remove("" + getCurrentRow());
		}
			}

	/**
	 * Acts only on non-persistent sets, executing just the given record.
	 */
	public synchronized void save(MboRemote mbo) throws MXException, RemoteException
	{
		if (this.mboSetRemote == null) {
			return;
		}
		if ((this.mboSetRemote instanceof NonPersistentMboSetRemote))
			((NonPersistentMboSetRemote) this.mboSetRemote).execute(mbo);
	}

	/**
	 * Requeries the remote set and clears every position; startrow -1 makes the next
	 * fetchTableData start again at row 0.
	 */
	public synchronized void reset() throws MXException
	{
		if (this.mboSetRemote == null) {
			return;
		}
		try {
			this.mboSetRemote.reset(); } catch (RemoteException e) {
				handleRemoteException(e);
			}
		this.currentRow = -1;
		this.startrow = -1;
		this.lastfetchedindex = -1;
		this.saveCount = -1;
		this.userQbeNotCommited = false;
		invalidateTableData();
	}

	/**
	 * True when there is no set, the set is non-persistent, or the bean owns a named set.
	 */
	public boolean canCloseBean()
	{
		return ((this.mboSetRemote == null) || (this.mboSetRemote instanceof NonPersistentMboSetRemote) || (this.mboName != null));
	}

	/**
	 * hasSameMboSet passes this bean's set to the other bean, which compares it with its own with
	 * equals.
	 */
	protected boolean isMboSetSame(MboSetRemote msr)
	{
		return ((this.mboSetRemote != null) && (this.mboSetRemote.equals(msr)));
	}

	public boolean hasSameMboSet(DataBean bean)
	{
		return ((this.mboSetRemote != null) && (bean.isMboSetSame(this.mboSetRemote)));
	}

	/**
	 * Each reference makes one later close call a no-op.
	 */
	public void addDialogReference()
	{
		this.dialogReferences += 1;
	}

	public void removeDialogReference() {
		if (this.dialogReferences > 0)
			this.dialogReferences -= 1;
	}

	/**
	 * Each outstanding dialog reference absorbs one close; the last one cleans up the remote set,
	 * ignoring errors, then the local state.
	 */
	public synchronized void close()
	{
		if (this.dialogReferences > 0) {
			this.dialogReferences -= 1;
			return;
		}
		try {
			if (this.mboSetRemote != null)
				this.mboSetRemote.cleanup();
		}
		catch (Exception localException)
		{
		}

		cleanup();
	}

	/**
	 * Returns false for negative rows or no set and true without moving when the row is already
	 * current.
	 */
	public synchronized boolean setCurrentRow(int nRow) throws MXException, RemoteException
	{
		if ((nRow < 0) || (getMboSet() == null)) {
			return false;
		}
		// getMboSet has just run, so resetRemote is false and this returns the real current row.
		if (getCurrentRow() == nRow) {
			return true;
		}
		getTableStateFlags().setFlag(1024L, true);

		return moveTo(nRow);
	}

	/**
	 * Moves the remote cursor and makes that row current; design mode never moves.
	 */
	protected synchronized boolean moveTo(int row) throws MXException, RemoteException
	{
		if ((this.mboSetRemote == null) || (this.screenDesignMode)) {
			return false;
		}
		MboRemote mbo = this.mboSetRemote.moveTo(row);
		if (mbo != null) {
			this.currentRow = row;
			// On a page that has been scrolled (startrow above 0), leaving the visible rows makes
			// the new row the page start; for example with startrow 10, rowsperpage 10 and
			// lastfetchedindex 20, moving to 25 reloads from 25.
			if ((this.hasTableData) && (this.startrow > 0) && ((
					(this.currentRow < this.startrow) || (this.currentRow > getPageEndRow()))))
			{
				invalidateTableData();
				this.startrow = this.currentRow;
			}
			else {
				fireStructureChangedEvent();
				this.tableStateFlags.setFlag(128L, true);
			}

			setCurrentRecordData(mbo);

			return true;
		}
		return false;
	}

	/**
	 * Reports -1 while a reload is pending, since the cached index belongs to the old set.
	 */
	public int getCurrentRow()
	{
		if (this.resetRemote) {
			return -1;
		}
		return this.currentRow;
	}

	/**
	 * Advances one record; when the new row reaches the exclusive page end, the page scrolls
	 * forward by one row.
	 */
	public synchronized boolean next() throws MXException, RemoteException
	{
		if ((this.fetchData) && (getMboSet() != null))
			try {
				MboRemote newMbo = this.mboSetRemote.moveNext();
				if (newMbo == null) {
					return false;
				}
				this.currentRow += 1;
				fireStructureChangedEvent();
				// For example with startrow 0, rowsperpage 10 and lastfetchedindex 10, the page
				// end is 10, so moving from row 9 to 10 refetches from row 1.
				if ((hasPageRows()) && (this.currentRow >= getPageEndRow())) {
					fetchTableData(this.startrow + 1);
					this.tableStateFlags.setFlag(2048L, true);
				}
				else {
					this.tableStateFlags.setFlag(128L, true);
				}

				setCurrentRecordData(newMbo);

				return true; } catch (RemoteException e) {
					handleRemoteException(e);
				}
		return false;
	}

	/**
	 * Steps back one record; returns false at row 0, and scrolls the page back by one row when the
	 * new row falls before startrow.
	 */
	public synchronized boolean previous() throws MXException, RemoteException
	{
		if ((this.fetchData) && (getMboSet() == null))
			return false;
		if (getCurrentRow() <= 0) {
			return false;
		}
		MboRemote newMbo = this.mboSetRemote.movePrev();
		if (newMbo != null) {
			this.currentRow -= 1;
			fireStructureChangedEvent();
			if ((hasPageRows()) && (this.currentRow < this.startrow)) {
				fetchTableData(this.startrow - 1);
				this.tableStateFlags.setFlag(2048L, true);
			} else {
				this.tableStateFlags.setFlag(128L, true);
			}

			setCurrentRecordData(newMbo);

			return true;
		}
		return false;
	}

	/**
	 * Adds a record at nRow and patches the page cache instead of reloading it.
	 */
	public synchronized void insert(int nRow) throws MXException, RemoteException
	{
		// A row beyond the fetched rows is simply appended.
		if (nRow > this.lastfetchedindex) {
			insertAtEnd();
			return;
		}
		if (getMboSet() == null) {
			return;
		}
		MboRemote mbo = this.mboSetRemote.addAtIndex(nRow);
		if (mbo != null) {
			setDynamicAppDefaults(mbo);
			int newIndex = this.mboSetRemote.getCurrentPosition();

			if (newIndex != this.currentRow) {
				this.tableStateFlags.setFlag(128L, true);
			}
			this.currentRow = newIndex;
			fireStructureChangedEvent();
			fireChildChangedEvent();

			setCurrentRecordData(mbo);
			if (this.saveCount > -1) {
				this.saveCount += 1;
			}
			// A stale page only shifts its start; a valid page gets the new snapshot inserted and
			// drops its first row when the new row falls past the page end, keeping its size.
			if (this.tableDataInvalid) {
				if (this.currentRow > getEndRow())
					this.startrow += 1;
			}
			else if (this.tableAttributes != null) {
				if (this.tableData == null) {
					this.tableData = new ArrayList(this.rowsperpage + 2);

					this.startrow = 0;
				}

				this.tableData.add(getCacheRowIndex(this.currentRow),
						this.currentRecordData);

				// For example with startrow 0 and rowsperpage 10, a new row 10 gives startrow 1
				// and drops the old cache entry 0.
				if (this.currentRow > getEndRow()) {
					this.startrow += 1;
					this.tableData.remove(0);
				}
				this.lastfetchedindex += 1;
			}
			this.tableStateFlags.setFlag(2048L, true);
		}
	}

	/**
	 * Adds a record at the set's chosen position, applies dynamic defaults and the initial values
	 * carried by the creating event, then reloads the whole page.
	 */
	public synchronized void insert()
			throws MXException, RemoteException
			{
		if (getMboSet() == null) {
			return;
		}
		MboRemote mbo = this.mboSetRemote.add();
		if (mbo != null) {
			setDynamicAppDefaults(mbo);

			// initial values come as "attr=value|attr=value", a doubled "||" is a literal pipe
			String initializeAttributes = this.creatingEvent.getAdditionalEventValue();
			if (!(WebClientRuntime.isNull(initializeAttributes))) {
				// The placeholder keeps doubled pipes intact through the split; for example
				// "a=1|b=x||y" sets a to 1 and b to x|y.
				initializeAttributes = initializeAttributes.replace("||", "\001");
				String[] individualAttributes = initializeAttributes.split("\\|");
				for (int idx = 0; idx < individualAttributes.length; idx++) {
					// A limit of 2 lets values contain "="; entries without "=" are skipped and a
					// failing attribute is ignored.
					String[] attributeAndValue = individualAttributes[idx].split("=", 2);
					if (attributeAndValue.length == 2) {
						try {
							mbo.setValue(attributeAndValue[0], attributeAndValue[1].replace('\001', '|'));
						}
						catch (MXException mxe)
						{
						}
					}
				}
			}

			int newIndex = this.mboSetRemote.getCurrentPosition();

			if (newIndex != this.currentRow) {
				this.tableStateFlags.setFlag(128L, true);
			}
			this.currentRow = newIndex;

			if (this.saveCount > -1)
				this.saveCount += 1;
			invalidateTableData();

			setCurrentRecordData(mbo);
		}
			}

	/**
	 * Appends a record and adds its snapshot to the end of a valid page cache, dropping the first
	 * entry when the new row falls past the page end.
	 */
	public synchronized void insertAtEnd() throws MXException, RemoteException
	{
		if (getMboSet() == null) {
			return;
		}
		MboRemote mbo = this.mboSetRemote.addAtEnd();
		if (mbo != null) {
			setDynamicAppDefaults(mbo);
			int newIndex = this.mboSetRemote.getCurrentPosition();

			if (newIndex != this.currentRow) {
				this.tableStateFlags.setFlag(128L, true);
			}
			this.currentRow = newIndex;
			fireStructureChangedEvent();
			fireChildChangedEvent();

			setCurrentRecordData(mbo);
			if (this.saveCount > -1) {
				this.saveCount += 1;
			}
			if (this.tableDataInvalid) {
				if (this.currentRow > getEndRow())
					this.startrow += 1;
			}
			else if (this.tableAttributes != null) {
				if (this.tableData == null) {
					this.tableData = new ArrayList(this.rowsperpage + 2);

					this.startrow = 0;
				}
				this.tableData.add(this.currentRecordData);
				this.lastfetchedindex = this.currentRow;

				if (this.currentRow > getEndRow()) {
					this.startrow += 1;
					this.tableData.remove(0);
				}
			}
			this.tableStateFlags.setFlag(2048L, true);
		}
	}

	/**
	 * Marks the current record for deletion.
	 */
	public synchronized void delete()
			throws MXException, RemoteException
			{
		delete(getCurrentRow());
			}

	/**
	 * Marks a record for deletion (modifier 16) but keeps it in the set, so it stays visible until
	 * saved.
	 */
	public synchronized void delete(int nRow) throws MXException, RemoteException {
		if ((this.mboSetRemote == null) || (nRow < 0))
			return;
		MboRemote mboRemote = getMbo(nRow);

		if (mboRemote != null) {
			mboRemote.delete(16L);
			fireChildChangedEvent();

			if (nRow == this.currentRow) {
				setCurrentRecordData(mboRemote);
			}
			// With a refresh list the whole page is refetched; otherwise only this row's cache
			// entry is replaced.
			if (this.refreshList != null) {
				this.tableDataInvalid = true;
				this.tableStateFlags.setFlag(2048L, true);
			}
			else if ((this.tableAttributes != null) && (!(this.tableDataInvalid)))
			{
				this.tableStateFlags.setFlag(1024L, true);

				int cacherow = getCacheRowIndex(nRow);
				if (cacherow > -1)
					this.tableData.set(cacherow, mboRemote.getMboData(getTableAttributes()));
			}
			if (this.resetList != null)
				fireStructureChangedEvent();
		}
	}

	public synchronized void deleteAndRemove()
			throws MXException, RemoteException
			{
		deleteAndRemove(getCurrentRow());
			}

	/**
	 * Removes the record from the set at once; the current position stays at the same index, which
	 * now holds the next record, or steps back when the last record was removed.
	 */
	public synchronized void deleteAndRemove(int nRow) throws MXException, RemoteException {
		if ((this.mboSetRemote == null) || (nRow < 0))
			return;
		this.mboSetRemote.deleteAndRemove(nRow);
		fireChildChangedEvent();
		// For example with rows 0..4 and row 4 current, removing it moves to row 3; if no record
		// is left, the bean's state is cleared.
		if (this.currentRow == nRow) {
			MboRemote mbo = this.mboSetRemote.moveTo(this.currentRow);

			if ((mbo == null) && (nRow > 0)) {
				this.currentRow = (nRow - 1);
				mbo = this.mboSetRemote.moveTo(this.currentRow);
			}
			if (mbo == null)
				resetDataBean();
			else {
				setCurrentRecordData(mbo);
			}
			setRemoveOnCancel(-1);
		}

		invalidateTableData();
		// The counter is lowered only while it is positive.
		if (this.saveCount > 0)
			this.saveCount -= 1;
	}

	public synchronized void undelete()
			throws MXException, RemoteException
			{
		undelete(getCurrentRow());
			}

	/**
	 * Clears the deletion mark and refreshes the same caches as delete.
	 */
	public synchronized void undelete(int nRow) throws MXException, RemoteException {
		if ((this.mboSetRemote == null) || (nRow < 0))
			return;
		MboRemote mboRemote = getMbo(nRow);

		if (mboRemote != null) {
			mboRemote.undelete();
			fireChildChangedEvent();

			if (nRow == this.currentRow) {
				setCurrentRecordData(mboRemote);
			}
			if (this.refreshList != null) {
				this.tableDataInvalid = true;
				this.tableStateFlags.setFlag(2048L, true);
			}
			else if ((this.tableAttributes != null) && (!(this.tableDataInvalid)))
			{
				this.tableStateFlags.setFlag(1024L, true);

				int cacherow = getCacheRowIndex(nRow);
				if (cacherow > -1)
					this.tableData.set(cacherow, mboRemote.getMboData(getTableAttributes()));
			}
			if (this.resetList != null)
				fireStructureChangedEvent();
		}
	}

	/**
	 * Sets a default from a related record and stores the resulting default string, so
	 * setUserDefaults can replay it on a reloaded set.
	 */
	public synchronized void setDefaultValue(String attribute, MboRemote value) throws MXException
	{
		if (WebClientRuntime.isNull(attribute)) {
			return;
		}
		try {
			if (getMboSet() == null) {
				return;
			}
			this.mboSetRemote.setDefaultValue(attribute, value);
			if (this.defaultUserValues == null) {
				this.defaultUserValues = new HashMap();
			}

			// Keys are uppercased here, while the remote call above used the name as given.
			this.defaultUserValues.put(attribute.toUpperCase(), this.mboSetRemote.getDefaultValue(attribute)); } catch (RemoteException e) {
				handleRemoteException(e);
			}
	}

	public synchronized void setDefaultValue(String attribute, String value) throws MXException
	{
		if (WebClientRuntime.isNull(attribute)) {
			return;
		}
		try {
			if (getMboSet() == null) {
				return;
			}
			this.mboSetRemote.setDefaultValue(attribute, value);
			if (this.defaultUserValues == null) {
				this.defaultUserValues = new HashMap();
			}

			this.defaultUserValues.put(attribute.toUpperCase(), value); } catch (RemoteException e) {
				handleRemoteException(e);
			}
	}

	/**
	 * Replays the stored user defaults onto the current set; initialize calls it after each load.
	 */
	public synchronized void setUserDefaults()
			throws MXException, RemoteException
			{
		if (this.defaultUserValues != null) {
			if (this.mboSetRemote == null) {
				return;
			}
			Iterator keys = this.defaultUserValues.keySet().iterator();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				String value = (String) this.defaultUserValues.get(key);
				this.mboSetRemote.setDefaultValue(key, value);
			}
		}
			}

	/**
	 * Returns only defaults stored by setDefaultValue, not application defaults; null when none or
	 * on error.
	 */
	public synchronized String getDefaultValue(String attribute)
	{
		try {
			if ((attribute == null) || (getMboSet() == null)) {
				return null;
			}
			String value = null;
			if (this.defaultUserValues != null) {
				value = (String) this.defaultUserValues.get(attribute.toUpperCase());
			}
			return value; } catch (Exception e) {
			}
		return null;
	}

	public synchronized void setValue(String attribute, String value) throws MXException
	{
		setValue(getCurrentRow(), attribute, value);
	}

	/**
	 * Finds the attribute bound on a control through its BoundControl; null when the control is
	 * unknown.
	 */
	private BoundAttribute getBoundAttribute(String controlId, String attribute) {
		if (this.boundInputs == null) {
			return null;
		}
		BoundControl bc = (BoundControl) this.boundInputs.get(controlId);
		if (bc == null) {
			return null;
		}
		return bc.getBoundAttribute(attribute);
	}

	/**
	 * Resolves the component through the control and sets a date on it.
	 */
	public synchronized void setDate(String controlId, String attribute, Date value) throws MXException
	{
		BoundAttribute ba = getBoundAttribute(controlId, attribute);
		if (ba != null)
			setDate(ba.getBoundComponent(), value);
	}

	/**
	 * Resolves the component by id and sets a date on it.
	 */
	public synchronized void setDate(String componentId, Date value) throws MXException
	{
		BoundAttribute ba = getBoundAttribute(componentId);
		if (ba != null)
			setDate(ba.getBoundComponent(), value);
	}

	/**
	 * Writes a date through a bound component: query and default fields take a formatted string,
	 * read-only fields refuse, and others set the Date on the current record.
	 */
	public synchronized void setDate(BoundComponentInstance boundComponent, Date value)
			throws MXException
			{
		if (boundComponent == null) {
			return;
		}
		try {
			String dataAttribute = boundComponent.getProperty("dataattribute");

			// Type 4 uses dateTimeToParseString and type 3 dateToString, both in the user's locale
			// and time zone; other types leave the string null.
			if ((boundComponent.isDefault()) || (boundComponent.isQuery())) {
				int maxType = getMboValueInfo(dataAttribute).getTypeAsInt();

				String dateStr = null;
				if (maxType == 4)
					dateStr = MXFormat.dateTimeToParseString(value, this.clientSession
							.getMXSession().getUserInfo().getLocale(),
							this.clientSession.getMXSession().getUserInfo().getTimeZone());

				else if (maxType == 3) {
					dateStr = MXFormat.dateToString(value, this.clientSession
							.getMXSession().getUserInfo().getLocale(),
							this.clientSession.getMXSession().getUserInfo()
							.getTimeZone());
				}

				if (boundComponent.isQuery()) {
					setQbe(boundComponent.getQbeNameWithPrepend(), dateStr);
					this.clientSession.addMXWarnings(this.mboSetRemote.getWarnings());
				} else {
					setDefaultValue(dataAttribute, dateStr);
				}
				return;
			}
			else if (boundComponent.isReadOnly()) {
				// The message carries the attribute's title.
				Object[] p = { getTitle(dataAttribute.toUpperCase()) };

				throw new MXApplicationException("jspmessages",
						"fieldreadonly", p);
			}

			// Returns false when there is no current row, so nothing is written.
			if (setCurrentRow(getCurrentRow())) {
				MboRemote mbo = this.mboSetRemote.getMbo(getCurrentRow());

				mbo.setValue(dataAttribute, value, 16L);
				setNewRowUnedited(false);
				this.clientSession.addMXWarnings(this.mboSetRemote.getWarnings());
				if (!(checkFireStructureChangedEvent(dataAttribute)))
					checkRefreshTableAllRows(dataAttribute);
				fireChildChangedEvent(); }
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
			}

	/**
	 * Uses access modifier 16.
	 */
	public synchronized void setValue(int nRow, String attribute, String value)
			throws MXException
			{
		setValue(nRow, attribute, value, 16L);
			}

	public synchronized void setValue(String attribute, String value, long accessModifier)
			throws MXException
			{
		setValue(getCurrentRow(), attribute, value, accessModifier);
			}

	/**
	 * Writes one attribute of row nRow and refreshes caches and listeners.
	 */
	public synchronized void setValue(int nRow, String attribute, String value, long accessModifier)
			throws MXException
			{
		if (WebClientRuntime.isNull(attribute)) {
			return;
		}
		try {
			// The row is made current first; if that fails, the call returns silently.
			if (!(setCurrentRow(nRow))) {
				return;
			}
			// Registering the attribute makes the snapshot refreshed below include it.
			addAttribute(attribute, new BitFlag(0L));

			MboRemote mbo = this.mboSetRemote.getMbo(nRow);
			try {
				// Bit 0x10 is always added to the caller's modifier.
				mbo.setValue(attribute, value, accessModifier | 0x10L);
			}
			catch (MXException mex) {
				// On failure the snapshot of this row is dropped, so the next read shows the
				// remote value instead of a stale one.
				if (nRow == this.currentRow) {
					this.currentRecordData = null;
				}
				// For a length error the entered text is kept on the event's target component.
				if (mex.getErrorKey().equals("maximumlength"))
				{
					WebClientEvent event = this.clientSession.getCurrentEvent();
					String targetId = event.getTargetId();
					BoundComponentInstance changedComponent = null;
					Object changeComp = this.clientSession
							.getCurrentApp().getCurrentPage()
							.getComponentInstance(targetId);
					if ((changeComp != null)
							&& (changeComp instanceof BoundComponentInstance)) {
						changedComponent = (BoundComponentInstance) changeComp;

						changedComponent.setDataValueInError(value);
					}
				}
				fireChildChangedEvent();

				throw mex;
			}

			setNewRowUnedited(false);

			this.clientSession.addMXWarnings(this.mboSetRemote.getWarnings());

			// A reset-list attribute reloads the children; otherwise a refresh-list attribute
			// marks the page stale.
			if (!(checkFireStructureChangedEvent(attribute)))
				checkRefreshTableAllRows(attribute);
			fireChildChangedEvent();

			// While the page is valid, the snapshot is refreshed so the new value and any values
			// it changed show at once.
			if (!(this.tableDataInvalid))
				fetchRecordData(); } catch (RemoteException e) {
					handleRemoteException(e);
				}
			}

	public synchronized void setValue(String attribute, MboRemote mboRemote)
			throws MXException
			{
		setValue(-1, attribute, mboRemote);
			}

	/**
	 * Sets a related record as the value; a negative row means the current record.
	 */
	public synchronized void setValue(int row, String attribute, MboRemote mboRemote)
			throws MXException
			{
		if (WebClientRuntime.isNull(attribute)) {
			return;
		}
		try {
			// Only a failed set drops the snapshot; the other caches are left alone.
			MboRemote mbo = null;
			if (row < 0)
				mbo = getMbo();
			else {
				mbo = getMbo(row);
			}
			if (mbo != null) {
				try {
					mbo.setValue(attribute, mboRemote); }
				catch (MXException mex) {
					this.currentRecordData = null;
					throw mex;
				}

				setNewRowUnedited(false);
				this.clientSession.addMXWarnings(this.mboSetRemote.getWarnings());
				if (!(checkFireStructureChangedEvent(attribute)))
					checkRefreshTableAllRows(attribute);
				fireChildChangedEvent();
				// For another row, that row's fresh snapshot is written into the page cache,
				// appended when its index is beyond the list size.
				if (!(this.tableDataInvalid)) {
					if ((row != this.currentRow) && (row > -1)) {
						MboData mboData = mbo.getMboData(getAttributes());
						if (this.tableData == null) {
							this.tableData = new ArrayList(this.rowsperpage + 2);
						}

						int tableIndex = getCacheRowIndex(row);
						if (tableIndex > this.tableData.size())
							this.tableData.add(mboData);
						else
							this.tableData.set(tableIndex, mboData);
					} else {
						fetchRecordData();
					}
				}
			}
		}
		catch (RemoteException e) {
			handleRemoteException(e);
		}
			}

	/**
	 * Sets a value from a whole set on the current record; only the reset list is checked and the
	 * page cache is not patched.
	 */
	public synchronized void setValue(String attribute, MboSetRemote mboSetRemote)
			throws MXException
			{
		if (WebClientRuntime.isNull(attribute)) {
			return;
		}
		try {
			MboRemote mbo = getMbo();
			if (mbo != null) {
				mbo.setValue(attribute, mboSetRemote);
				setNewRowUnedited(false);

				checkFireStructureChangedEvent(attribute);
				fireChildChangedEvent(); }
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
			}

	/**
	 * Returns a lookup result to the component recorded as the return target, according to that
	 * component's mode; read-only components throw first, and the result is always 1.
	 */
	public synchronized int returnLookupValue(String lookupValue) throws MXException
	{
		try {
			if ((this.mboSetRemote != null) && (lookupValue != null)) {
				BoundComponentInstance component = (BoundComponentInstance) getReturnComponent();

				if (component != null) {
					String dataAttribute = component.getProperty("dataattribute");

					checkComponentForReadonly(dataAttribute, component);

					// Query fields filter by the value, default fields store a default, and others
					// set the value on the current record.
					if (component.isQuery()) {
						setQbe(component.getQbeNameWithPrepend(), lookupValue);
						this.tableStateFlags.setFlag(512L, true);
					}
					else if (component.isDefault())
						setDefaultValue(dataAttribute, lookupValue);
					else
						setValue(dataAttribute, lookupValue);
					component.setDataValid(true);
				}
			}
		} catch (RemoteException e) {
			handleRemoteException(e);
		}

		return 1;
	}

	/**
	 * Points the return target at componentId when it differs, then delegates.
	 */
	public synchronized int returnLookupValue(String componentId, MboRemote lookupMbo)
			throws MXException
			{
		if (getReturnComponentId() != componentId) {
			setReturnComponentId(componentId);
		}
		return returnLookupValue(lookupMbo);
			}

	/**
	 * Returns a chosen lookup record to the return component according to its mode.
	 */
	public synchronized int returnLookupValue(MboRemote lookupMbo) throws MXException
	{
		try {
			if ((this.mboSetRemote != null) && (lookupMbo != null)) {
				BoundComponentInstance component = (BoundComponentInstance) getReturnComponent();

				if (component != null) {
					String dataAttribute = component.getProperty("dataattribute");
					checkComponentForReadonly(dataAttribute, component);

					if (component.isQuery()) {
						// The record is selected first, so filtering by its set uses the
						// selection.
						lookupMbo.select();
						setQbe(component.getQbeNameWithPrepend(), lookupMbo
								.getThisMboSet());
					}
					else if (component.isDefault())
						setDefaultValue(dataAttribute, lookupMbo);
					else
						setValue(dataAttribute, lookupMbo);
					component.setDataValid(true);
				}
			}
		} catch (RemoteException e) {
			handleRemoteException(e);
		}

		return 1;
	}

	/**
	 * Default fields ignore a returned set; query fields filter by it and others take it as their
	 * value.
	 */
	public synchronized int returnLookupValue(MboSetRemote lookupMboSet)
			throws MXException
			{
		try {
			if ((this.mboSetRemote != null) && (lookupMboSet != null)) {
				BoundComponentInstance component = (BoundComponentInstance) getReturnComponent();

				if (component != null) {
					String dataAttribute = component.getProperty("dataattribute");

					checkComponentForReadonly(dataAttribute, component);

					if (component.isQuery())
						setQbe(component.getQbeNameWithPrepend(), lookupMboSet);
					else if (!(component.isDefault())) {
						setValue(dataAttribute, lookupMboSet);
					}
					component.setDataValid(true);
				}
			}
		} catch (RemoteException e) {
			handleRemoteException(e);
		}

		return 1;
	}

	/**
	 * Throws fieldreadonly with the attribute's title when the component is read-only.
	 */
	private void checkComponentForReadonly(String attribute, BoundComponentInstance component) throws MXException, RemoteException, MXApplicationException
	{
		if (component.isReadOnly()) {
			Object[] p = { getTitle(attribute.toUpperCase()) };

			throw new MXApplicationException("jspmessages", "fieldreadonly", p);
		}
	}

	/**
	 * Design mode returns the zombie so layouts can render; null in the empty state, without a set
	 * or current row, or for a zombie-sourced set.
	 */
	public synchronized MboRemote getMbo() throws MXException, RemoteException
	{
		if (this.screenDesignMode) {
			return getZombie();
		}
		if ((!(this.fetchData)) || (getMboSet() == null) || (this.currentRow < 0)
				|| (this.mbosetfromzombie))
		{
			return null;
		}
		return this.mboSetRemote.getMbo(this.currentRow);
	}

	/**
	 * Same rules as getMbo, for an explicit row.
	 */
	public synchronized MboRemote getMbo(int row) throws MXException, RemoteException
	{
		if (this.screenDesignMode) {
			return getZombie();
		}
		if ((!(this.fetchData)) || (row < 0) || (getMboSet() == null) || (this.mbosetfromzombie))
		{
			return null;
		}
		return this.mboSetRemote.getMbo(row);
	}

	/**
	 * Validates a pending record, duplicates it and makes the copy current, then reloads the page.
	 */
	public synchronized boolean duplicateMbo()
			throws MXException, RemoteException
			{
		MboRemote mboRemote = getMbo();
		if (mboRemote != null) {
			if (mboRemote.toBeValidated()) {
				mboRemote.validate();
			}
			MboRemote newMbo = mboRemote.duplicate();
			if (newMbo != null) {
				this.currentRow = this.mboSetRemote.getCurrentPosition();
				invalidateTableData();
				setCurrentRecordData(newMbo);
				if (this.saveCount > -1) {
					this.saveCount += 1;
				}
				return true;
			}
		}
		return false;
			}

	public String[][] getDataAsArray() {
		return getDataAsArray(getTableAttributes());
	}

	/**
	 * Row 0 of the result holds the attribute names and each later row the values of one record,
	 * read from index 0; null on errors, in design mode or without a current record.
	 */
	public String[][] getDataAsArray(String[] attributeNames) {
		try {
			if ((!(this.screenDesignMode)) && (attributeNames != null) && (attributeNames.length > 0) && (getMbo() != null)
					)
			{
				// The row limit comes from webclient.maxselectrows, 200 when unset; for example 3
				// records and 2 attributes give a 4 by 2 array.
				int maxRows = Integer.parseInt(WebClientRuntime.getWebClientProperty("webclient.maxselectrows", "200"));

				MboValueData[][] tableMVD = this.mboSetRemote.getMboValueData(0,
						maxRows, attributeNames);
				if ((tableMVD != null) && (tableMVD.length > 0)) {
					// Columns are sized from the first returned row.
					String[][] tableFields = new String[tableMVD.length + 1][tableMVD[0].length];

					tableFields[0] = attributeNames;

					for (int i = 0; i < tableMVD.length; i++) {
						for (int j = 0; j < tableMVD[0].length; j++) {
							MboValueData mvd = tableMVD[i][j];
							if (mvd != null)
								tableFields[(i + 1)][j] = mvd.getData();
							else {
								tableFields[(i + 1)][j] = "";
							}
						}
					}
					return tableFields;
				}
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}

		return (String[][]) null;
	}

	public String[][] getSelectedDataAsArray() {
		return getSelectedDataAsArray(getTableAttributes());
	}

	/**
	 * Same layout as getDataAsArray, built from the selected records.
	 */
	public String[][] getSelectedDataAsArray(String[] attributeNames) {
		try {
			if ((attributeNames != null) && (attributeNames.length > 0) && (getMbo() != null)) {
				// With nothing selected, all records are returned instead.
				Vector selection = this.mboSetRemote.getSelection();
				if (selection.size() > 0) {
					Enumeration e = selection.elements();
					String[][] tableFields = new String[selection.size() + 1][attributeNames.length];

					tableFields[0] = attributeNames;

					int i = 1;
					while (e.hasMoreElements()) {
						MboRemote mbo = (MboRemote) e.nextElement();

						MboValueData[] mvds = mbo.getMboValueData(attributeNames);
						for (int j = 0; j < mvds.length; j++) {
							MboValueData mvd = mvds[j];
							if (mvd != null)
								tableFields[i][j] = mvd.getData();
							else {
								tableFields[i][j] = "";
							}
						}
						i++;
					}
					return tableFields;
				}

				return getDataAsArray(attributeNames);
			}
		}
		catch (RemoteException e) {
			e.printStackTrace();
		} catch (MXException e) {
			e.printStackTrace();
		}

		return (String[][]) null;
	}

	/**
	 * Fetches the current page and returns its visible row count; 0 without table columns.
	 */
	public int fetchTableData()
			throws MXException, RemoteException
			{
		if ((this.tableAttributes == null) || (this.tableAttributes.isEmpty())) {
			return 0;
		}
		// A pending reload, or a stale page with negative start, restarts at row 0.
		if ((this.resetRemote) || ((this.startrow < 0) && (this.tableDataInvalid))) {
			this.startrow = 0;
		}
		return fetchTableData(this.startrow);
			}

	/**
	 * Refetches when the page is stale or a different start row is requested; in every case the
	 * page counts as valid afterwards.
	 */
	public synchronized int fetchTableData(int startingRow) throws MXException, RemoteException {
		if ((this.fetchData) && (startingRow >= 0) && ((
				(this.tableDataInvalid) || (startingRow != this.startrow))) && (this.tableAttributes != null) && (!(this.tableAttributes.isEmpty())))
		{
			if (this.conditionCache != null) {
				this.conditionCache.clear();
			}
			if (this.changedSigList != null) {
				this.changedSigList.clear();
			}
			this.tableStateFlags.setFlag(2048L, true);
			// One extra row is asked for so that getTableStateFlags and scrollnext can tell
			// whether a further page exists.
			MboSetData tempData = getMboSetData(startingRow, this.rowsperpage + 1, getTableAttributes());

			if (tempData != null) {
				int size = tempData.getMboDataCount();

				if (size > 0) {
					if (this.tableData == null)
						this.tableData = new ArrayList(this.rowsperpage + 1);
					else {
						this.tableData.clear();
					}

					for (int i = 0; i < size; i++) {
						this.tableData.add(i, tempData.getMboData(i));
					}
					this.startrow = startingRow;
					// For example start 20 with 7 rows returned gives lastfetchedindex 26 and a
					// result of 7.
					this.lastfetchedindex = (startingRow + size - 1);
					// A current row outside the new page moves to the page's first row.
					if ((this.currentRow < startingRow) || (this.currentRow > startingRow + this.rowsperpage - 1) || (this.currentRow > this.lastfetchedindex))
					{
						moveTo(startingRow);
					}
				}
				else {
					// An empty result clears all positions and notifies the children.
					if (this.tableData != null)
						this.tableData.clear();
					this.currentRow = -1;
					this.startrow = -1;
					this.lastfetchedindex = -1;
					fireStructureChangedEvent();
				}
			}
			else {
				if (this.tableData != null)
					this.tableData.clear();
				this.currentRow = -1;
				this.startrow = -1;
				this.lastfetchedindex = -1;
				fireStructureChangedEvent();
			}
		}

		// The result is capped at rowsperpage, so the extra row is never counted.
		this.tableDataInvalid = false;
		if (this.tableData == null) {
			return 0;
		}
		return (this.tableData.size() > this.rowsperpage) ? this.rowsperpage : this.tableData.size();
	}

	/**
	 * Takes a new snapshot of the current row and copies it into its page cache entry when the
	 * page is valid; false in the empty state, without attributes or without a current row.
	 */
	public synchronized boolean fetchRecordData()
			throws MXException, RemoteException
			{
		if ((!(this.fetchData)) || (this.attributes == null) || (this.attributes.isEmpty()) || (this.currentRow < 0))
		{
			return false;
		}
		MboRemote mbo = getMbo(this.currentRow);
		setCurrentRecordData(mbo);
		if ((this.currentRecordData != null) && (this.tableAttributes != null) && (!(this.tableDataInvalid)))
		{
			if (this.tableData == null) {
				this.tableData = new ArrayList(this.rowsperpage + 2);
			}

			int tableIndex = getCacheRowIndex(this.currentRow);
			if (tableIndex > this.tableData.size())
				this.tableData.add(this.currentRecordData);
			else {
				this.tableData.set(tableIndex, this.currentRecordData);
			}
		}

		return this.currentRecordData != null;
			}

	/**
	 * Reads a block of rows from the set; null in the empty state, without a set or for a
	 * zombie-sourced set.
	 */
	public synchronized MboSetData getMboSetData(int row, int count, String[] attributeNames)
			throws MXException, RemoteException
			{
		if ((this.fetchData) && (getMboSet() != null) && (!(this.mbosetfromzombie)))
			try {
				return this.mboSetRemote.getMboSetData(row, count, attributeNames); } catch (RemoteException e) {
					// A failed read switches the bean to its empty state before the error
					// propagates; an MXException is rethrown as MXSystemException with the same
					// group and key.
					turnEmptyStateOn();
					handleRemoteException(e);
				} catch (MXException e) {
					turnEmptyStateOn();
					throw new MXSystemException(e.getErrorGroup(), e.getErrorKey(), e);
				}
		return null;
			}

	/**
	 * Checks the companion attribute named attribute + "_longdescription"; any error gives false.
	 */
	public boolean hasLongDescriptionText(int row, String attribute)
	{
		try {
			MboRemote mbo = getMbo(row);
			if (mbo == null) {
				return false;
			}
			MboValueData longDesc = mbo.getMboValueData(attribute + "_longdescription");
			if (longDesc == null) {
				return false;
			}
			return !(longDesc.isNull());
		} catch (Throwable t) {
		}
		return false;
	}

	public boolean hasLongDescriptionText(String attribute)
	{
		return hasLongDescriptionText(getCurrentRow(), attribute);
	}

	/**
	 * False without a set.
	 */
	public boolean toBeSaved()
			throws MXException
			{
		try
		{
			if (getMboSet() == null)
				return false;
			return this.mboSetRemote.toBeSaved();
		}
		catch (RemoteException e) {
			handleRemoteException(e);
		}
		return false;
			}

	/**
	 * A negative row means the current row; the answer comes from the snapshot, then the page
	 * cache after a fetch, then the remote record.
	 */
	public boolean isRowDeleted(int row)
	{
		try
		{
			if (row < 0) {
				row = this.currentRow;
			}
			// The current row's snapshot is used when it exists.
			if ((row == this.currentRow) && (this.currentRecordData != null)) {
				return this.currentRecordData.toBeDeleted();
			}
			// fetchTableData may refetch the page here, which can move the current row.
			if (fetchTableData() > 0) {
				int cacherow = getCacheRowIndex(row);
				if (cacherow >= 0) {
					MboData md = (MboData) this.tableData.get(cacherow);
					if (md != null) {
						return md.toBeDeleted();
					}
				}
			}
			MboRemote mbo = getMbo(row);
			if (mbo == null) {
				return false;
			}
			return mbo.toBeDeleted(); } catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}

	public boolean isModifiedRow()
	{
		return isModifiedRow(getCurrentRow());
	}

	public boolean isModifiedRow(int row)
	{
		try
		{
			if (row < 0) {
				row = this.currentRow;
			}
			if ((row == this.currentRow) && (this.currentRecordData != null)) {
				return this.currentRecordData.isModified();
			}
			if (fetchTableData() > 0) {
				int cacherow = getCacheRowIndex(row);
				if (cacherow >= 0) {
					MboData md = (MboData) this.tableData.get(cacherow);
					if (md != null) {
						return md.isModified();
					}
				}
			}
			MboRemote mbo = getMbo(row);
			if (mbo == null) {
				return false;
			}
			return mbo.isModified(); } catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}

	/**
	 * True only for rows that are both on the visible page and fetched; for example startrow 10,
	 * rowsperpage 10 and lastfetchedindex 14 cover rows 10 to 14.
	 */
	public boolean hasRow(int row)
	{
		if ((this.tableData == null) || (this.tableData.size() == 0) || (this.startrow < 0)) {
			return false;
		}
		return (this.startrow <= row) && (row < this.startrow + this.rowsperpage) && (row <= this.lastfetchedindex);
	}

	public boolean isNewRow()
	{
		return isNewRow(getCurrentRow());
	}

	public boolean isNewRow(int row)
	{
		try
		{
			if (row < 0) {
				row = this.currentRow;
			}
			if ((row == this.currentRow) && (this.currentRecordData != null)) {
				return this.currentRecordData.toBeAdded();
			}
			if (fetchTableData() > 0) {
				int cacherow = getCacheRowIndex(row);
				if (cacherow >= 0) {
					MboData md = (MboData) this.tableData.get(cacherow);
					if (md != null) {
						return md.toBeAdded();
					}
				}
			}
			MboRemote mbo = getMbo(row);
			if (mbo == null) {
				return false;
			}
			return mbo.toBeAdded(); } catch (Exception e) {
				e.printStackTrace();
			}
		return false;
	}

	public void valueBound(HttpSessionBindingEvent event)
	{
	}

	/**
	 * Cleans up when removed from the HTTP session, except under the attribute name "WFMAP_MSB".
	 */
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		if (event.getName().equals("WFMAP_MSB")) {
			return;
		}
		cleanup();
	}

	/**
	 * Selects a record and refreshes its snapshot and cache entry so its selection state shows at
	 * once.
	 */
	public synchronized void select(int row) throws MXException
	{
		if ((this.mboSetRemote == null) || (row <= -1))
			return;
		try {
			MboRemote mboRemote = this.mboSetRemote.getMbo(row);

			if (mboRemote != null) {
				mboRemote.select();
			}
			if (row == this.currentRow) {
				setCurrentRecordData(mboRemote);
			}

			// Rows inside the cached range get a new entry and the row-refresh bit.
			if ((this.tableAttributes != null) && (this.tableData != null))
			{
				int cacheRow = getCacheRowIndex(row);
				if (cacheRow < this.tableData.size()) {
					if (row == this.currentRow)
						this.tableData.set(cacheRow, this.currentRecordData);
					else {
						this.tableData.set(cacheRow, mboRemote
								.getMboData(getTableAttributes()));
					}

					this.tableStateFlags.setFlag(1024L, true);
				}
			}
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
	}

	public synchronized void unselect(int row) throws MXException
	{
		if ((this.mboSetRemote == null) || (row <= -1))
			return;
		try {
			MboRemote mboRemote = this.mboSetRemote.getMbo(row);

			if (mboRemote != null) {
				mboRemote.unselect();
			}
			if (row == this.currentRow) {
				setCurrentRecordData(mboRemote);
			}

			if ((this.tableAttributes != null) && (this.tableData != null))
			{
				int cacheRow = getCacheRowIndex(row);
				if (cacheRow < this.tableData.size()) {
					if (row == this.currentRow)
						this.tableData.set(cacheRow, this.currentRecordData);
					else {
						this.tableData.set(cacheRow, mboRemote
								.getMboData(getTableAttributes()));
					}

					this.tableStateFlags.setFlag(1024L, true);
				}
			}
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
	}

	/**
	 * A negative row means the current row; table beans answer from the page cache, other beans
	 * from the snapshot, and the remote record answers otherwise.
	 */
	public synchronized boolean isSelected(int row) throws MXException
	{
		try
		{
			if (row < 0) {
				row = this.currentRow;
			}

			// An empty page answers false without asking the remote set.
			if (this.hasTableData) {
				if (fetchTableData() <= 0) {
					return false;
				}
				int cacherow = getCacheRowIndex(row);
				if (cacherow >= 0) {
					MboData md = (MboData) this.tableData.get(cacherow);
					if (md != null) {
						return md.isSelected();
					}
				}
			} else if ((row == this.currentRow) && (this.currentRecordData != null)) {
				return this.currentRecordData.isSelected();
			}

			MboRemote mbo = getMbo(row);
			if (mbo == null) {
				return false;
			}
			return mbo.isSelected(); } catch (RemoteException e) {
				handleRemoteException(e);
			}
		return false;
	}

	/**
	 * Returns an empty Vector when there is no set.
	 */
	public synchronized Vector getSelection()
			throws MXException
			{
		if (this.mboSetRemote != null) {
			try {
				return this.mboSetRemote.getSelection();
			} catch (RemoteException e) {
				handleRemoteException(e);
			}
		}
		return new Vector();
			}

	/**
	 * Many rows change, so the whole page is marked for refetch.
	 */
	public synchronized void selectAll() throws MXException
	{
		if (this.mboSetRemote != null)
			try {
				this.mboSetRemote.selectAll();
				this.tableStateFlags.setFlag(2048L, true);
				this.tableDataInvalid = true; } catch (RemoteException e) {
					handleRemoteException(e);
				}
	}

	public synchronized void unselect(int startIndex, int count)
			throws MXException
			{
		if ((this.mboSetRemote == null) || (startIndex < 0) || (count <= 0)) {
			return;
		}
		try {
			this.mboSetRemote.unselect(startIndex, count);
			this.tableStateFlags.setFlag(2048L, true);
			this.tableDataInvalid = true; } catch (RemoteException e) {
				handleRemoteException(e);
			}
			}

	public synchronized void select(int startIndex, int count) throws MXException
	{
		if ((this.mboSetRemote == null) || (startIndex < 0) || (count <= 0)) {
			return;
		}
		try {
			this.mboSetRemote.select(startIndex, count);
			this.tableStateFlags.setFlag(2048L, true);
			this.tableDataInvalid = true; } catch (RemoteException e) {
				handleRemoteException(e);
			}
	}

	public synchronized void unselectAll()
			throws MXException
			{
		if (this.mboSetRemote != null)
			try {
				this.mboSetRemote.unselectAll();
				this.tableStateFlags.setFlag(2048L, true);
				this.tableDataInvalid = true; } catch (RemoteException e) {
					handleRemoteException(e);
				}
	}

	/**
	 * Unselects first, then selects, so a record in both lists ends up selected.
	 */
	public synchronized void selectRows(Vector selectMboRows, Vector unselectMboRows)
			throws MXException
			{
		if (this.mboSetRemote != null)
			try {
				this.mboSetRemote.unselect(unselectMboRows);

				this.mboSetRemote.select(selectMboRows);
				this.tableStateFlags.setFlag(2048L, true);
				this.tableDataInvalid = true; } catch (RemoteException e) {
					handleRemoteException(e);
				}
			}

	/**
	 * Acts only when something is selected; resets the set through resetWithSelection and clears
	 * the position and page.
	 */
	public synchronized void resetWithSelection() throws MXException
	{
		if (this.mboSetRemote != null)
			try {
				Vector selectedRows = this.mboSetRemote.getSelection();
				if ((selectedRows != null) && (!(selectedRows.isEmpty()))) {
					this.refreshQbe = true;
					this.mboSetRemote.resetWithSelection();
					this.currentRow = -1;
					this.saveCount = -1;
					invalidateTableData();
				} } catch (RemoteException e) {
					handleRemoteException(e);
				}
	}

	public synchronized void sort()
			throws MXException
			{
		sort(getDefaultOrderBy());
			}

	/**
	 * Applies an order and requeries from the first row.
	 */
	public synchronized void sort(String sOrderByClause)
			throws MXException
			{
		try
		{
			if (!(this.fetchData)) {
				return;
			}
			// Sorting is refused while changes are unsaved, since the requery would lose them.
			if (toBeSaved()) {
				throw new MXApplicationException("jspmessages", "table_cancelsort");
			}
			// A blank clause falls back to the default order.
			this.orderBy = sOrderByClause.trim();
			if (this.mboSetRemote != null) {
				if (WebClientRuntime.isNull(this.orderBy))
					this.mboSetRemote.setOrderBy(getDefaultOrderBy());
				else
					this.mboSetRemote.setOrderBy(this.orderBy);
				this.mboSetRemote.reset();
				resetDataBean();
				invalidateTableData();
				try {
					moveTo(0);
				}
				catch (MXException e) {
					// If the first move fails while a typed filter has not been committed, the
					// filter is cleared and the move retried before the error is rethrown;
					// otherwise the error is swallowed.
					if (this.userQbeNotCommited) {
						clearfilter();
						moveTo(0);
						throw e;
					}
				}
				setTableFlag(2048L, true);
			}
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
			}

	/**
	 * Returns 2 for DESC, 1 for ASC and 0 otherwise, from the value stored on the component's
	 * bound attribute.
	 */
	public int isColumnSorted(String componentId)
			throws MXException
			{
		BoundAttribute ba = getBoundAttribute(componentId);
		if ((ba != null) && ((ba.getValue() instanceof String))) {
			String sortOrder = (String) ba.getValue();
			if (sortOrder != null) {
				if (sortOrder.equals("DESC"))
					return 2;
				if (sortOrder.equals("ASC")) {
					return 1;
				}
			}
		}
		return 0;
			}

	/**
	 * True in the empty state or without a set.
	 */
	public synchronized boolean isEmpty()
			throws MXException, RemoteException
			{
		try
		{
			if ((!(this.fetchData)) || (getMboSet() == null))
				return true;
			return this.mboSetRemote.isEmpty();
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
		return true;
			}

	public synchronized String getCompleteWhere()
			throws MXException
			{
		try
		{
			if (this.mboSetRemote == null) {
				return null;
			}
			return this.mboSetRemote.getCompleteWhere();
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
		return null;
			}

	/**
	 * True when the set allows the method; a denial surfaces as the exception thrown by
	 * checkMethodAccess.
	 */
	public synchronized boolean checkMethodAccess(String methodName)
			throws MXException
			{
		try
		{
			if (getMboSet() == null)
				return false;
			this.mboSetRemote.checkMethodAccess(methodName);
			return true;
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
		return false;
			}

	/**
	 * Tells whether an electronic signature is needed for an option; a one-shot session attribute
	 * "authenticated" skips the check once and is removed.
	 */
	public synchronized boolean needToAuthenticate(SessionContext sc, String option)
			throws MXException, RemoteException
			{
		if (this.mboSetRemote == null) {
			return false;
		}
		HttpServletRequest request = this.clientSession.getRequest();
		HttpSession session = request.getSession(false);
		// getSession(false) gives null when the request has no session.
		String authenticated = (String) session.getAttribute("authenticated");
		if (!(WebClientRuntime.isNull(authenticated))) {
			session.removeAttribute("authenticated");
			return false;
		}
		// "LIST_STATUS" becomes "STATUS"; other options pass unchanged.
		if (option.equalsIgnoreCase("LIST_STATUS")) {
			option = option.substring(option.indexOf("_") + 1, option.length());
		}

		return this.mboSetRemote.isESigNeeded(option);
	}

	public void setShowDetails(boolean b) {
		this.tableStateFlags.setFlag(64L, b);
	}

	/**
	 * Forces validateMbo to validate again after a yes/no/cancel prompt.
	 */
	private boolean revalidate = false;

	private boolean validated = false;

	/**
	 * The event for which validateMbo last ran; it limits validation to once per event.
	 */
	WebClientEvent validatedEvent = null;

	/**
	 * Validates the current row at most once per event, and only when it is modified and not
	 * marked for deletion.
	 */
	protected void validateRow()
			throws MXException, RemoteException
			{

		WebClientEvent currentEvent = this.clientSession.getCurrentEvent();
		if ((this.validated) && (currentEvent == this.validatedEvent)) {
			return;
		}
		this.validated = false;

		if ((getCurrentRow() >= 0) && (isModifiedRow()) && (!(isRowDeleted(getCurrentRow())))) {
			validateMbo();
		}
		else {
			this.validatedEvent = currentEvent;
		}
		this.validated = true;
			}

	/**
	 * Test-runs the "clause" value on the application's quick-find set by fetching its first row.
	 */
	protected void validateClause()
			throws MXException, RemoteException
			{
		MboSetRemote qfr = ((AppBean) this.app.getAppBean()).getQuickFindRemote();
		qfr.resetQbe();
		String userClause = getString("clause");

		// A system error from the query becomes an application error with key "clause".
		qfr.setUserWhereAfterParse(userClause);

		qfr.reset();
		try
		{
			qfr.getMbo(0);
		} catch (MXSystemException mxse) {
			mxse.printStackTrace();
			throw new MXApplicationException(mxse.getErrorGroup(), "clause", mxse
					.getParameters());
		}
			}

	public void setRemoveOnCancel(int row)
	{
		this.removeOnCancel = row;
	}

	public int getLastFetchIndex()
	{
		return this.lastfetchedindex;
	}

	/**
	 * Last row index of the visible page; for example startrow 20 and rowsperpage 10 give 29, and
	 * startrow -1 gives 9.
	 */
	public int getEndRow()
	{
		if (this.startrow < 0)
			return this.rowsperpage - 1;
		return this.startrow + this.rowsperpage - 1;
	}

	/**
	 * Maps a record index to its page cache index; negative input gives -1.
	 */
	public int getCacheRowIndex(int rowDataBeanIndex)
	{
		if (rowDataBeanIndex < 0) {
			return -1;
		}
		// Without a page, or beyond the fetched rows, an index maps to itself only below
		// rowsperpage; for example with startrow 20 and lastfetchedindex 30, row 25 gives 5, row
		// 35 gives -1, and row 15 gives -5.
		if ((this.startrow < 0) || (rowDataBeanIndex > this.lastfetchedindex))
			return (rowDataBeanIndex < this.rowsperpage) ? rowDataBeanIndex : -1;

		return rowDataBeanIndex - this.startrow;
	}

	/**
	 * Inverse of getCacheRowIndex; -1 when there is no page.
	 */
	public int getMboRowIndex(int tableRow)
	{
		if (this.startrow < 0) {
			return -1;
		}
		return this.startrow + tableRow;
	}

	public int getPageStartIndex()
	{
		return this.startrow;
	}

	/**
	 * The event's row, or the current row when the event carries none.
	 */
	public int getRowIndexFromEvent(WebClientEvent event) {
		int eventRow = event.getRow();

		if (eventRow != -1) {
			return eventRow;
		}
		return this.currentRow;
	}

	public boolean hasPageRows() {
		return (this.tableData != null) && (this.tableData.size() > 0);
	}

	/**
	 * True only for the row just added by addrow or copytonewrow, while it is new and unedited.
	 */
	public boolean removeRowOnCancel(int row) {
		return (this.newRowUnedited) && (this.removeOnCancel == row) && (isNewRow(row));
	}

	public boolean isTableRowSelected(int row)
	{
		try
		{
			return isSelected(row); } catch (MXException e) {
				e.printStackTrace();
			}
		return false;
	}

	public boolean getShowDetails()
	{
		return this.tableStateFlags.isFlagSet(64L);
	}

	/**
	 * Exclusive end of the visible rows: min(lastfetchedindex, getEndRow()) + 1; for example
	 * startrow 0, rowsperpage 10 and lastfetchedindex 10 give 10, and an empty page gives 0.
	 */
	public int getPageEndRow()
	{
		return (getLastFetchIndex() > getEndRow() ? getEndRow() : getLastFetchIndex()) + 1; }

	/**
	 * Fetches the page and returns its visible row count; errors give 0.
	 */
	public int getPageRowCount()
	{
		try {
			fetchTableData(); } catch (Exception e) {
				return 0;
			}

		if (this.tableData != null)
			return (this.tableData.size() < this.rowsperpage) ? this.tableData.size() : this.rowsperpage;
		return 0;
	}

	/**
	 * Event handler: the filter name comes from a bound component or from the attributename
	 * property, and the event value becomes the expression.
	 */
	public int setfiltervalue()
			throws MXException
			{
		WebClientEvent event = this.clientSession.getCurrentEvent();
		ComponentInstance component = event.getSourceComponentInstance();
		String dataAttribute = null;
		if ((component instanceof BoundComponentInstance)) {
			dataAttribute = ((BoundComponentInstance) component).getQbeNameWithPrepend();
		}
		else {
			dataAttribute = component.getProperty("attributename");
		}

		setQbe(dataAttribute, (String) event.getValue());

		return 1;
			}

	/**
	 * Event handler for a changed input: read-only components ignore explicit setvalue requests,
	 * and others route the new value to a filter, a default or the record.
	 */
	public int setvalue()
			throws MXException, RemoteException
			{
		HttpServletRequest request = this.clientSession.getRequest();
		WebClientEvent event = this.clientSession.getCurrentEvent();
		String targetId = event.getTargetId();
		BoundComponentInstance changedComponent = null;
		Object changeComp = this.clientSession.getCurrentApp()
				.getCurrentPage().getComponentInstance(targetId);
		if ((changeComp != null) && (changeComp instanceof BoundComponentInstance)) {
			changedComponent = (BoundComponentInstance) changeComp;
			// The component stays marked invalid until the value is accepted.
			if ((this.clientSession.getRequest().getParameter("event") != null)

					&& (this.clientSession.getRequest().getParameter("event").equalsIgnoreCase("setvalue")) && (changedComponent.isReadOnly())) {
				return 1;
			}
			changedComponent.setDataValid(false);

			String dataAttribute = changedComponent.getProperty("dataattribute");
			if ((event.getValue() instanceof MboRemote)) {
				setValue(dataAttribute, (MboRemote) event.getValue());
			}
			else {
				// The value posted as changedcomponentvalue wins over the event's own value.
				String newValue = request.getParameter("changedcomponentvalue");
				if (WebClientRuntime.isNull(newValue)) {
					newValue = (String) event.getValueString();
				}

				// Query fields only record the filter; it counts as uncommitted until a reset.
				if (changedComponent.isQuery())
				{
					setQbe(changedComponent.getQbeNameWithPrepend(), WebClientRuntime.decodeSafevalue(newValue));
					this.tableStateFlags.setFlag(512L, false);
					this.userQbeNotCommited = true;
				}
				else if (changedComponent.isDefault()) {
					setDefaultValue(dataAttribute, WebClientRuntime.decodeSafevalue(newValue));
				} else {
					int eventRow = getRowIndexFromEvent(event);
					ControlInstance controlInstance = this.clientSession.getCurrentEventHandler();

					if (newValue != null) {
						newValue = WebClientRuntime.decodeSafevalue(newValue);
					}
					// Smart fill runs only for non-empty values, with webclient.smartfill on and
					// the control's smartfilloff not true.
					if ((!(WebClientRuntime.isNull(newValue))) && (WebClientRuntime.getWebClientProperty("webclient.smartfill", "on").equals("on")) && (!(Boolean.valueOf(controlInstance

							.getProperty("smartfilloff")).booleanValue())))
					{
						String lookup = controlInstance.getProperty("lookup");
						if (WebClientRuntime.isNull(lookup)) {
							MboValueData mvd = getMboValueData(eventRow,
									dataAttribute);
							if (mvd != null) {
								lookup = mvd.getLookupName();
							}
						}

						// Long description, date and GL navigator lookups never smart fill.
						if ((!(WebClientRuntime.isNull(lookup))) && (!(lookup.equalsIgnoreCase("longdesc")))
								&& (!(lookup.equalsIgnoreCase("datelookup")))
								&& (!(lookup.equalsIgnoreCase("glnavigator"))))
						{
							MboSetRemote msr = smartFill(eventRow,
									dataAttribute, newValue, false);
							if (msr != null) {
								MboRemote mbo = msr.getMbo(0);
								// Exactly one match (record 0 present, record 1 absent) is set
								// directly as the related record.
								if ((mbo != null) && (msr.getMbo(1) == null)) {
									try {
										setValue(eventRow, dataAttribute, mbo);
										if (!(msr.toBeSaved()))
										{
											msr.cleanup();
										}
									}
									catch (MXException e) {
										// On failure the matched record is put on the event before
										// rethrowing.
										event.setValue(mbo);
										throw e;
									}

									this.app.getCurrentPage().remove(
											"changedcomponentid");
									return 1;
								}
								// Several matches clear the event queue and queue a selectvalue
								// event carrying the match set, so the user can pick one.
								this.smartFillValue = newValue;
								controlInstance.getPage().focusOnLast();
								if (changedComponent != null) {
									changedComponent.setDataValid(false);
								}
								this.clientSession.getEventQueue().clear();
								this.clientSession
										.queueEvent(new WebClientEvent(
												"selectvalue", targetId, msr,
												this.clientSession));
								return 1;
							}
						}
					}

					setValue(eventRow, dataAttribute, newValue, 16L);

				}

			}

			this.app.getCurrentPage().remove("changedcomponentid");
		}
		return 1;
			}

	/**
	 * Event handler returning a fixed English text with the record count.
	 */
	public String displaycount()
			throws MXException
			{
		int thecount = 0;
		try {
			thecount = count();
		}
		catch (RemoteException e) {
			handleRemoteException(e);
		}
		return "The count  is: " + thecount;
			}

	/**
	 * Event handler: validates the current row, duplicates it and patches the page cache like
	 * insert, then marks the copy for removal on cancel and opens its details.
	 */
	public int copytonewrow() throws MXException
	{
		try {
			MboRemote mboRemote = getMbo();
			if (mboRemote != null) {
				validateRow();
				MboRemote mbo = mboRemote.duplicate();
				if (mbo != null) {
					int newIndex = this.mboSetRemote.getCurrentPosition();

					if (newIndex != this.currentRow) {
						this.tableStateFlags.setFlag(128L, true);
					}
					this.currentRow = newIndex;
					fireStructureChangedEvent();
					fireChildChangedEvent();

					setCurrentRecordData(mbo);
					if (this.saveCount > -1) {
						this.saveCount += 1;
					}
					if (this.tableDataInvalid) {
						if (this.currentRow > getEndRow())
							this.startrow += 1;
					}
					else if (this.tableAttributes != null) {
						if (this.tableData == null) {
							this.tableData = new ArrayList(this.rowsperpage + 2);

							this.startrow = 0;
						}

						this.tableData.add(getCacheRowIndex(this.currentRow), this.currentRecordData);

						if (this.currentRow > getEndRow()) {
							this.startrow += 1;
							this.tableData.remove(0);
						}
						this.lastfetchedindex += 1;
					}
					this.tableStateFlags.setFlag(2048L, true);
				}

				// These run even when duplicate returned null.
				setRemoveOnCancel(this.currentRow);
				setNewRowUnedited(true);
				this.tableStateFlags.setFlag(64L, true); }
		} catch (RemoteException e) {
			handleRemoteException(e);
		}

		return 1;
	}

	/**
	 * Event handler that adds a new row; it refuses without a set or with a zombie-sourced set,
	 * and validates the current row first.
	 */
	public int addrow()
			throws MXException
			{
		try
		{
			if ((getMboSet() == null) || (this.mbosetfromzombie))
				throw new MXApplicationException("jspmessages", "table_cannotadd");
			validateRow();
			// When more rows were fetched past the page, the row is inserted right after the
			// visible rows; for example startrow 0, rowsperpage 10 and lastfetchedindex 10 give
			// insert(10).
			if (getLastFetchIndex() > getEndRow())
				insert(getEndRow() + 1);
			else
				insertAtEnd();
			setRemoveOnCancel(this.currentRow);
			setNewRowUnedited(true);
			this.tableStateFlags.setFlag(64L, true);
			refreshTable(); } catch (RemoteException e) {
				handleRemoteException(e);
			}

			return 1;
	}

	/**
	 * Event handler that scrolls forward one full page.
	 */
	public int scrollnext()
			throws MXException
			{
		if (this.fetchData)
			try {
				// Scrolls only when a row past the visible page was fetched; for example startrow
				// 0 and lastfetchedindex 10 refetch from row 10.
				if (getEndRow() <= this.lastfetchedindex) {
					fetchTableData(getPageEndRow());

					this.tableStateFlags.setFlag(2048L, true);
					fireStructureChangedEvent();
				} } catch (RemoteException e) {
					handleRemoteException(e);
				}

			return 1;
	}

	/**
	 * Event handler that scrolls back one full page.
	 */
	public int scrollprev()
			throws MXException
			{
		if (this.fetchData)
			try {
				if (this.startrow >= 1) {
					int newstartrow = 0;
					// The start is clamped at 0; for example startrow 15 gives 5, and startrow 7
					// or 10 gives 0.
					if (this.startrow > this.rowsperpage) {
						newstartrow = this.startrow - this.rowsperpage;
					}
					fetchTableData(newstartrow);
					this.tableStateFlags.setFlag(2048L, true);
					fireStructureChangedEvent();
				}
			} catch (RemoteException e) {
				handleRemoteException(e);
			}
		return 1;
			}

	/**
	 * Event handler: moves down only within fetched rows, validating the current row first.
	 */
	public int nextrow()
			throws MXException, RemoteException
			{
		if ((hasPageRows()) && (this.currentRow < this.lastfetchedindex)) {
			validateRow();
			next();
		}
		return 1;
			}

	/**
	 * Event handler: moves up one row after validating the current row.
	 */
	public int prevrow()
			throws MXException
			{
		if ((this.fetchData) && (this.startrow >= 0) && (this.currentRow > 0)) {
			try {
				validateRow();
				previous(); } catch (RemoteException e) {
					handleRemoteException(e);
				}
		}
		return 1;
			}

	/**
	 * Event handler that opens or closes the detail section for the event's row.
	 */
	public int toggledetailstate(boolean open) throws MXException
	{
		WebClientEvent event = this.clientSession.getCurrentEvent();
		try {
			int row = getRowIndexFromEvent(event);
			// On the current row, open details are validated, then a refresh event is sent to the
			// current handler, whose reflection errors are ignored; this path returns 0.
			if (this.currentRow == row) {
				if (this.tableStateFlags.isFlagSet(64L)) {
					validateRow();
				}
				this.tableStateFlags.setFlag(64L, open);
				try {
					this.clientSession.getCurrentEventHandler()
							.handleEvent(
									new WebClientEvent("refresh", getId(),
											event, this.clientSession));
				}
				catch (InvocationTargetException ite)
				{
				}
				catch (IllegalAccessException iae)
				{
				}
				catch (NoSuchMethodException nsmee)
				{
				}
				return 0;
			}
			// For another row, open details are validated before moving there and the row-changed
			// bit is set.
			if (this.tableStateFlags.isFlagSet(64L)) {
				validateRow();
			}
			setCurrentRow(row);
			this.tableStateFlags.setFlag(128L, true);
			this.tableStateFlags.setFlag(64L, open); } catch (RemoteException e) {
				handleRemoteException(e);
			}
			return 1;
	}

	/**
	 * Event handler: an unedited new row is removed outright; otherwise its deletion mark is
	 * toggled using the cached snapshot and the children refresh their pages.
	 */
	public int toggledeleterow()
			throws MXException
			{
		WebClientEvent event = this.clientSession.getCurrentEvent();
		try {
			int row = getRowIndexFromEvent(event);

			int saverow = this.currentRow;
			if (removeRowOnCancel(row)) {
				deleteAndRemove(row);
			}
			else {
				MboData md = (MboData) this.tableData
						.get(getCacheRowIndex(row));
				// The row must be in the page cache.
				if (md.toBeDeleted())
					undelete(row);
				else
					delete(row);
				sendRefreshTable();
			} } catch (RemoteException e) {
				handleRemoteException(e);
			}
			return 1;
	}

	public int highlightrow()
			throws MXException
			{
		WebClientEvent event = this.clientSession.getCurrentEvent();
		int row = getRowIndexFromEvent(event);
		return highlightrow(row);
			}

	/**
	 * Validates the current row before making another one current.
	 */
	public int highlightrow(int row)
			throws MXException
			{
		try {
			if ((row >= 0) && (this.currentRow != row)) {
				validateRow();
				setCurrentRow(row);
			} } catch (RemoteException e) {
				handleRemoteException(e);
			}
			return 1;
	}

	/**
	 * Event handler that toggles the selection of one row.
	 */
	public int toggleselectrow()
			throws MXException, RemoteException
			{
		WebClientEvent event = this.clientSession.getCurrentEvent();
		int row = getRowIndexFromEvent(event);
		// Without a row on the event, the event value is parsed as the row number.
		if (row < 0) {
			row = Integer.parseInt((String) event.getValue());
		}

		if (isTableRowSelected(row))
			unselect(row);
		else
			select(row);
		return 1;
			}

	/**
	 * Event handler: applies to the visible page range, based on the all-selected bit (4096)
	 * computed by getTableStateFlags.
	 */
	public int toggleselectallrows()
			throws MXException
			{
		if (this.fetchData) {
			if (this.tableStateFlags.isFlagSet(4096L))
				unselect(this.startrow, this.rowsperpage);
			else
				select(this.startrow, this.rowsperpage);
		}
		return 1;
			}

	/**
	 * Returns 1 without doing anything; the overload below calls it before sorting.
	 */
	public int sortcolumn()
			throws MXException
			{
		return 1;
			}

	/**
	 * Refuses while changes are unsaved, then sorts; returns 0 in the empty state.
	 */
	public int sortcolumn(String sortString)
			throws MXException
			{
		if (this.fetchData) {
			if (toBeSaved()) {
				throw new MXApplicationException("jspmessages", "table_cancelsort");
			}

			sortcolumn();

			sort(sortString);
			return 1;
		}

		return 0;
			}

	/**
	 * Event handler: deletes the event's row, saves at once and requeries.
	 */
	public int instantdelete()
			throws MXException
			{
		WebClientEvent event = this.clientSession.getCurrentEvent();
		try {
			int saveStartRow = this.startrow;
			int saveLastFetchIndex = this.lastfetchedindex;
			int row = getRowIndexFromEvent(event);
			delete(row);
			save();
			reset();
			if ((row == saveStartRow) && (row == saveLastFetchIndex)) {
				saveStartRow -= this.rowsperpage;
				if (saveStartRow < 0) {
					saveStartRow = 0;
				}
			}
		} catch (RemoteException e) {
			handleRemoteException(e);
		}
		return 1;
			}

	/**
	 * Event handler that runs the typed filter, only when hasLongOpCompleted is false and
	 * runLongOpQuery returns true.
	 */
	public int filterrows()
			throws MXException
			{
		if ((!(this.clientSession.hasLongOpCompleted())) && (this.clientSession.runLongOpQuery(this, "filterrows", false, ""))) {
			try {
				MboSetRemote rmboset = getMboSet();
				this.app.setQueryCancelMboset(rmboset);
				this.app.setQueryCancelResultsBean(this);
				String resultsetQueryTimeOutValue = MXServer.getMXServer().getProperty("webclient.ResultSetQueryTimeout");

				rmboset.setQueryTimeout(new Integer(resultsetQueryTimeOutValue));

				// Filtering is refused while changes are unsaved.
				if (toBeSaved()) {
					throw new MXApplicationException("jspmessages", "table_cannotfilter");
				}
				reset();
				this.tableStateFlags.setFlag(256L, true);
				try {
					// A failing first fetch clears the filter, empties the bean and shows the
					// error in a message box.
					getMbo(0);
				}
				catch (MXException e) {
					clearfilter();
					turnEmptyStateOn();
					this.clientSession.showMessageBox(e);
				} } catch (RemoteException e) {
					handleRemoteException(e);
				}
		}
		return 1;
	}

	/**
	 * Event handler: restores the saved filter snapshot and requeries; refused while changes are
	 * unsaved.
	 */
	public int clearfilter()
			throws MXException
	{
		try {
			if (toBeSaved()) {
				throw new MXApplicationException("jspmessages", "table_cannotclear");
			}
			// The snapshot is the filter recorded when the set was loaded, so defaults survive
			// clearing.
			restoreSavedQbeSettings();
			reset();
			this.tableStateFlags.setFlag(256L, false);
			this.tableStateFlags.setFlag(512L, true); } catch (RemoteException e) {
				handleRemoteException(e);
			}
			return 1;
	}

	/**
	 * Makes sure the page is fetched, then recomputes the position bits from the current indexes
	 * on every call.
	 */
	public BitFlag getTableStateFlags() {
		try {
			if (!(this.screenDesignMode))
				fetchTableData();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// First-row and last-row bits follow the current row; for example row 0 sets bit 8.
		this.tableStateFlags.setFlag(8L, this.currentRow == 0);

		this.tableStateFlags.setFlag(16L, (this.currentRow >= 0) && (this.currentRow == this.lastfetchedindex));

		this.tableStateFlags.setFlag(2L, this.startrow <= 0);

		// For example startrow 0, rowsperpage 10 and lastfetchedindex 9 mark the last page, while
		// lastfetchedindex 10 shows a further row exists.
		this.tableStateFlags.setFlag(4L, this.startrow + this.rowsperpage > this.lastfetchedindex);

		this.tableStateFlags.setFlag(8192L, !(this.fetchData));

		// All-selected needs at least one cached row and every visible row selected.
		boolean allselected = (this.tableData != null) && (this.tableData.size() > 0);
		if (allselected) {
			for (int i = 0; i < ((this.tableData.size() > this.rowsperpage) ? this.rowsperpage : this.tableData.size()); i++) {
				if (!(((MboData) this.tableData.get(i)).isSelected())) {
					allselected = false;
					break;
				}
			}
		}
		this.tableStateFlags.setFlag(4096L, allselected);

		return this.tableStateFlags;
	}

	public int selectrecord() throws MXException, RemoteException {
		highlightrow();

		return 1;
	}

	/**
	 * Clears the one-shot refresh bits (2048, 1024, 512, 128, 65536) and leaves the state and
	 * position bits.
	 */
	public void resetJSPFlags() {
		this.tableStateFlags.setFlag(2048L, false);
		this.tableStateFlags.setFlag(1024L, false);
		this.tableStateFlags.setFlag(512L, false);
		this.tableStateFlags.setFlag(128L, false);
		this.tableStateFlags.setFlag(65536L, false);
	}

	public int getEventRowIndex()
	{
		return this.eventrow;
	}

	public void setEventRowIndex(int i)
	{
		this.eventrow = i;
	}

	public WebClientEvent getLastEventHandled()
	{
		return this.lastEventHandled;
	}

	public void setLastEventHandled(WebClientEvent event)
	{
		this.lastEventHandled = event;
	}

	public void setTableFlag(long flag, boolean value) {
		this.tableStateFlags.setFlag(flag, value);
	}

	/**
	 * Runs the bean's work: a non-persistent set is executed, then the parent's execute or the
	 * application bean's save follows; a persistent set saves.
	 */
	public synchronized int execute()
			throws MXException, RemoteException
			{
		if (this.mboSetRemote != null) {
			if ((this.mboSetRemote instanceof NonPersistentMboSetRemote)) {
				((NonPersistentMboSetRemote) this.mboSetRemote).execute();
				this.clientSession.addMXWarnings(this.mboSetRemote.getWarnings());
				if (this.parent != null) {
					return this.parent.execute();
				}

				this.app.getAppBean().save();
			}
			else {
				// Relationship children delegate to the parent, so the save happens at the top of
				// the chain.
				if ((this.parent != null) && (this.parentRelationship != null)) {
					return this.parent.execute();
				}
				save();
			}
		}

		return 1;
			}

	public int callMethod(WebClientEvent event)
			throws MXException, NoSuchMethodException, RemoteException
			{
		String methodName = (String) event.getValueString();
		return callMethod(methodName, event, null, null);
			}

	public int callMethod(String methodName, WebClientEvent event)
			throws MXException, RemoteException
			{
		return callMethod(methodName, event, null, null);
			}

	public int callMethod(WebClientEvent event, Class[] paramTypes, Object[] params)
			throws MXException, RemoteException
			{
		String methodName = (String) event.getValueString();
		return callMethod(methodName, event, paramTypes, params);
			}

	/**
	 * Resolves a method name in this order: a method on this bean, a method on the current record
	 * or on the set, then beans up the parent chain.
	 */
	public int callMethod(String methodName, WebClientEvent event, Class[] paramTypes, Object[] params)
			throws MXException, RemoteException
			{
		int ret = 1;
		try {
			ret = callBeanMethod(methodName, event, paramTypes, params);
		} catch (NoSuchMethodException nsm) {
			// Without a parent, the search starts at the data source of the control that raised
			// the creating event, or its creator's parent, then the application's data source.
			try {
				ret = callRemoteMethod(methodName, paramTypes, params);
			} catch (NoSuchMethodException nsm2) {
				DataBean targetBean = getParent();
				if (targetBean == null) {
					ControlInstance parentHandler = this.creatingEvent
							.getSourceControlInstance();
					if (parentHandler == null) {
						parentHandler = (ControlInstance) this.creator
								.getParentInstance();
					}
					targetBean = this.clientSession.getDataBean(parentHandler
							.getProperty("datasrc"));
				}
				if (targetBean == null) {
					targetBean = this.clientSession.getDataBean(this.app.getProperty("datasrc"));
				}

				ret = findAndCallMethod(event, targetBean, methodName, paramTypes, params);
			}

		}

		// Runs after any successful call, clearing user input and reporting warnings.
		this.clientSession.clearUserInput();
		if (this.mboSetRemote != null)
			this.clientSession.addMXWarnings(this.mboSetRemote.getWarnings());
		this.clientSession.handleMXWarnings();

		return ret;
			}

	/**
	 * Tries the bean, then its remote record or set, then recurses up the parents; returns 0 when
	 * none has the method.
	 */
	public int findAndCallMethod(WebClientEvent event, DataBean datasrc, String method, Class[] paramTypes, Object[] params)
			throws MXException, RemoteException
			{
		int ret = 1;
		try {
			ret = datasrc.callBeanMethod(method, event, paramTypes, params);
		} catch (NoSuchMethodException nsm) {
			try {
				ret = datasrc.callRemoteMethod(method, paramTypes, params);
			} catch (NoSuchMethodException nsm2) {
				DataBean parentBean = datasrc.getParent();
				if (parentBean != null)
					ret = findAndCallMethod(event, parentBean, method, paramTypes, params);
				else {
					ret = 0;
				}
			}
		}

		return ret;
	}

	public int callRemoteMethod(String method)
			throws MXException, NoSuchMethodException, RemoteException
			{
		return callRemoteMethod(method, null, null);
			}

	/**
	 * Invokes a named method on the current record, or the zombie, by reflection, falling back to
	 * the set; throws NoSuchMethodException when the name is blank or there is no set.
	 */
	public int callRemoteMethod(String method, Class[] paramTypes, Object[] params)
			throws MXException, NoSuchMethodException, RemoteException
			{
		if ((WebClientRuntime.isNull(method)) || (this.mboSetRemote == null)) {
			throw new NoSuchMethodException();
		}
		// With neither record nor zombie, nothing is called and 1 is returned.
		MboRemote mbo = getMbo();
		if (mbo == null) {
			mbo = getZombie();
		}
		if (mbo != null) {
			try {
				Method m = mbo.getClass().
						getMethod(method, paramTypes);
				m.invoke(mbo, params);

				if (this.mboSetRemote != null) {
					this.clientSession.addMXWarnings(this.mboSetRemote
							.getWarnings());
				}
				invalidateTableData();
				fireChildChangedEvent();
			}

			catch (NoSuchMethodException nsm) {
				// The set's class is tried only when the record's class lacks the method.
				Method m = this.mboSetRemote.getClass().
						getMethod(method, paramTypes);
				try {
					m.invoke(this.mboSetRemote, params);
					if (this.mboSetRemote != null) {
						this.clientSession.addMXWarnings(this.mboSetRemote
								.getWarnings());
					}
					// A method called on the set may change many records, so a full structure
					// change is fired.
					structureChangedEvent(this);
					fireChildChangedEvent(); }
				catch (InvocationTargetException ex) {
					if ((ex.getTargetException() instanceof MXException))
						throw ((MXException) ex.getTargetException());
					ex.printStackTrace();
				}
				catch (SecurityException ex) {
					ex.printStackTrace();
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				}
				catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				if ((e.getTargetException() instanceof MXException))
					throw ((MXException) e.getTargetException());
				e.printStackTrace();
			}

		}

		return 1;
	}

	public int callBeanMethod(WebClientEvent event)
			throws MXException, NoSuchMethodException, RemoteException
			{
		String method = (String) event.getValue();
		return callBeanMethod(method, event, null, null);
			}

	public int callBeanMethod(String method, WebClientEvent event)
			throws MXException, NoSuchMethodException, RemoteException
			{
		return callBeanMethod(method, event, null, null);
			}

	public int callBeanMethod(WebClientEvent event, Class[] paramTypes, Object[] params)
			throws MXException, NoSuchMethodException, RemoteException
			{
		String method = (String) event.getValue();
		return callBeanMethod(method, event, paramTypes, params);
			}

	/**
	 * Invokes a public method of this bean by name; NoSuchMethodException propagates so callers
	 * can fall back.
	 */
	public int callBeanMethod(String method, WebClientEvent event, Class[] paramTypes, Object[] params)
			throws MXException, NoSuchMethodException, RemoteException
			{
		int ret = 1;
		try {
			Class beanClass = getClass();
			Method m = beanClass.getMethod(method, paramTypes);

			Object retInt = m.invoke(this, params);
			if (this.mboSetRemote != null) {
				this.clientSession.addMXWarnings(this.mboSetRemote
						.getWarnings());
			}
			// Only an Integer result counts as handled: it becomes the return value, and the event
			// gets status 0 and is recorded as last handled.
			if ((retInt instanceof Integer)) {
				ret = ((Integer) retInt).intValue();
				event.setStatus(0);
				setLastEventHandled(event);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if ((t instanceof MXException)) {
				throw ((MXException) e.getTargetException());
			}
			// Errors other than MXException are converted through MXExceptionMediator when
			// possible, otherwise printed.
			MXException mxException = MXExceptionMediator.toMXException(t);
			if (mxException != null) {
				throw mxException;
			}
			e.printStackTrace();
		}
		return ret;
			}

	public String getReturnAttribute()
	{
		return this.returnAttribute;
	}

	public void setReturnAttribute(String string)
	{
		this.returnAttribute = string;
	}

	public String getReturnControlId() {
		return this.returnComponentlId;
	}

	public String getReturnComponentId() {
		return this.returnComponentlId;
	}

	/**
	 * Looks the component up again only when the id changes, ignoring case.
	 */
	public void setReturnControlId(String string) {
		this.returnComponentlId = string;
		if ((this.returnComponent == null) || (!(this.returnComponent.getId().equalsIgnoreCase(string))))
		{
			this.returnComponent = this.clientSession.getCurrentPage().getComponent(string);
		}
	}

	/**
	 * Same as setReturnControlId.
	 */
	public void setReturnComponentId(String id) {
		this.returnComponentlId = id;
		if ((this.returnComponent == null) || (!(this.returnComponent.getId().equalsIgnoreCase(id))))
		{
			this.returnComponent = this.clientSession.getCurrentPage().getComponent(id);
		}
	}

	public void setReturnComponent(ComponentInstance comp) {
		this.returnComponent = comp;
	}

	/**
	 * Falls back to the bound attribute's component when none has been set.
	 */
	public ComponentInstance getReturnComponent() {
		if ((this.returnComponent == null) && (getReturnComponentId() != null)) {
			BoundAttribute ba = getBoundAttribute(getReturnComponentId());
			if (ba != null) {
				return ba.getBoundComponent();
			}
		}
		return this.returnComponent;
	}

	/**
	 * As defined here it always throws, so the fallback returns that callers place after their
	 * catch blocks are not reached through this path.
	 */
	public void handleRemoteException(RemoteException e)
			throws MXException
			{
		e.printStackTrace();
		throw new MXSystemException("system", "remoteexception", e);
			}

	/**
	 * Acts once: turns fetching off and clears all cached state.
	 */
	public void turnEmptyStateOn() {
		if (this.fetchData) {
			this.fetchData = false;
			resetDataBean();
		}
	}

	/**
	 * Finds a record by unique id and makes it current; negative ids or no set give null.
	 */
	public MboRemote getMboForUniqueId(long uid)
			throws MXException, RemoteException
			{
		MboRemote mbo = null;
		if ((uid < 0L) || (getMboSet() == null)) {
			return mbo;
		}
		// The filter on the remote set is cleared first, so the record can be found whatever was
		// filtered.
		this.mboSetRemote.resetQbe();

		mbo = this.mboSetRemote.getMboForUniqueId(uid);
		if (mbo != null) {
			this.currentRow = this.mboSetRemote.getCurrentPosition();
			invalidateTableData();
			setCurrentRecordData(mbo);
			// Sets the filtered bit (256) after moving.
			this.tableStateFlags.setFlag(256L, true);

			return mbo;
		}
		return mbo;
			}

	/**
	 * -1 when there is no current record.
	 */
	public long getUniqueIdValue() throws MXException, RemoteException, NullPointerException
	{
		MboRemote mbo = getMbo();
		if (mbo != null) {
			return mbo.getUniqueIDValue();
		}
		return -1L;
	}

	public String getUniqueIdName() throws MXException, RemoteException
	{
		MboRemote mbo = getMboOrZombie();
		if (mbo != null) {
			return mbo.getUniqueIDName();
		}
		return null;
	}

	/**
	 * Null for negative rows or a missing record; the record's smartFill is always called with
	 * false.
	 */
	public MboSetRemote smartFill(int row, String attribute, String value, boolean exactMatch) throws MXException, RemoteException
	{
		if (row >= 0) {
			MboRemote mbo = getMbo(row);
			if (mbo != null) {
				return mbo.smartFill(attribute, value, false);
			}
		}
		return null;
	}

	public MboSetRemote smartFill(String attribute, String value, boolean exactMatch) throws MXException, RemoteException
	{
		return smartFill(getCurrentRow(), attribute, value, exactMatch);
	}

	/**
	 * Unique id of the first exact match, or -1.
	 */
	public long getUniqueIdFromSmartFill(String attribute, String value)
			throws MXException, RemoteException
			{
		if ((attribute == null) || (WebClientRuntime.isNull(value))) {
			return -1L;
		}
		MboRemote mbo = getMbo();
		if (mbo != null) {
			MboSetRemote msr = mbo.smartFind(attribute, value, true);
			if (msr != null) {
				MboRemote mbo2 = msr.getMbo(0);
				if (mbo2 != null)
					return mbo2.getUniqueIDValue();
			}
		}
		return -1L;
			}

	public long getUniqueIdFromSmartFill(String applicName, String attribute, String value) throws MXException, RemoteException
	{
		if ((attribute == null) || (WebClientRuntime.isNull(value))) {
			return -1L;
		}
		MboRemote mbo = getMbo();
		if (mbo != null) {
			MboSetRemote msr = mbo.smartFind(applicName, attribute, value, true);
			if (msr != null) {
				MboRemote mbo2 = msr.getMbo(0);
				if (mbo2 != null)
					return mbo2.getUniqueIDValue();
			}
		}
		return -1L;
	}

	/**
	 * Marks the page and snapshot stale without notifying anyone.
	 */
	public void refreshTable()
	{
		this.tableStateFlags.setFlag(2048L, true);
		this.tableDataInvalid = true;
		this.currentRecordData = null;
	}

	/**
	 * A full structure change as if this bean spoke; relationship beans reload their set on next
	 * access.
	 */
	public void reloadTable() {
		structureChangedEvent(this);
	}

	public String getSmartFillValue() {
		return this.smartFillValue;
	}

	public void setSmartFillValue(String smartFillValue) {
		this.smartFillValue = smartFillValue;
	}

	public int cancelDialog()
			throws MXException, RemoteException
			{
		return 1;
			}

	/**
	 * Requires an electronic signature when the application's set asks for one, by throwing
	 * ESigLoginException.
	 */
	public synchronized void checkESigAuthenticated(String option) throws MXException, RemoteException
	{
		if (this.mboSetRemote == null) {
			return;
		}
		// After a successful signature the flag is consumed and a marker is left on the app during
		// a long operation, otherwise on the request, so later checks pass.
		if (this.esigvalidated) {
			this.esigvalidated = false;
			if (this.clientSession.hasLongOpStarted()) {
				this.app.put("esigvalidated", "true");
			}
			else {
				this.clientSession.getRequest().setAttribute("esigvalidated", "true");
			}

			return;
		}

		Object esigparam = null;
		if (this.clientSession.hasLongOpStarted())
			esigparam = this.app.get("esigvalidated");
		else {
			esigparam = this.clientSession.getRequest().getAttribute("esigvalidated");
		}

		// An existing marker means the signature was already given.
		if (esigparam != null) {
			return;
		}

		if (option.equalsIgnoreCase("LIST_STATUS")) {
			option = option.substring(option.indexOf("_") + 1, option.length());
		}

		// The check uses the application bean's set, not this bean's own set.
		MboSetRemote appRemote = this.clientSession.getCurrentApp().getAppBean().getMboSet();

		if (appRemote.isESigNeeded(option.toUpperCase()))
			throw new ESigLoginException(this.clientSession.getCurrentEvent(), option, this);
	}

	public synchronized void setEsigValidated(boolean validated)
	{
		this.esigvalidated = validated;
	}

	public String getDescAttributeId() {
		return this.descAttributeId;
	}

	public void setDescAttributeId(String string) {
		this.descAttributeId = string;
	}

	/**
	 * Ignores values of zero or less; a larger page marks the cache stale, while a smaller one
	 * reuses it.
	 */
	public void setPageRowCount(int rowCount) {
		if (rowCount > 0) {
			if (this.rowsperpage < rowCount)
				refreshTable();
			this.rowsperpage = rowCount;
		}
	}

	/**
	 * Event handler: queries all records in the results bean, or the application bean, and
	 * switches to the list tab.
	 */
	public int useAllRecsQuery() throws MXException, RemoteException
	{
		if ((!(this.clientSession.hasLongOpCompleted())) && (this.clientSession.runLongOpQuery(this, "useAllRecsQuery", false, ""))) {
			DataBean results = this.app.getResultsBean();

			if (results == null) {
				results = this.app.getAppBean();
			}
			MboSetRemote rmboset = results.getMboSet();
			this.app.setQueryCancelMboset(rmboset);
			this.app.setQueryCancelResultsBean(results);
			String resultsetQueryTimeOutValue = MXServer.getMXServer().getProperty("webclient.ResultSetQueryTimeout");

			rmboset.setQueryTimeout(new Integer(resultsetQueryTimeOutValue));

			results.queryAllRecs();
			results.setCurrentQueryName(
					this.clientSession.getMaxMessage("jspmessages", "ALL_RECORDS").getMessage());
			if (!(this.app.onListTab())) {
				((AppBean) this.app.getAppBean()).gotoTab(this.clientSession, "list");
			}
		}

		return 1;
	}

	/**
	 * Event handler: queries the user's bookmarks in the results bean, or the application bean,
	 * and switches to the list tab.
	 */
	public int useAllBookmarksQuery()
			throws MXException, RemoteException
			{
		DataBean results = this.app.getResultsBean();

		if (results == null) {
			results = this.app.getAppBean();
		}

		results.queryAllBookmarks();
		results.setCurrentQueryName(
				this.clientSession.getMaxMessage("jspmessages", "ALL_BOOKMARKS").getMessage());
		if (!(this.app.onListTab())) {
			((AppBean) this.app.getAppBean()).gotoTab(this.clientSession, "list");
		}

		return 1;
			}

	/**
	 * Event handler: applies the stored query named in the event to the results bean or this bean.
	 */
	public int usequery()
			throws MXException, RemoteException
			{
		if ((!(this.clientSession.hasLongOpCompleted())) && (this.clientSession.runLongOpQuery(this, "usequery", false, ""))) {
			String queryName = (String) this.clientSession.getCurrentEvent().getValueString();

			if (!(WebClientRuntime.isNull(queryName))) {
				DataBean results = null;

				results = this.app.getResultsBean();

				if (results == null) {
					results = this;
				}
				MboSetRemote rmboset = results.getMboSet();

				this.app.setQueryCancelMboset(rmboset);
				this.app.setQueryCancelResultsBean(results);
				String resultsetQueryTimeOutValue = MXServer.getMXServer().getProperty("webclient.ResultSetQueryTimeout");
				rmboset.setQueryTimeout(new Integer(resultsetQueryTimeOutValue));

				results.useQuery(queryName);
				if (!(this.app.onListTab())) {
					((AppBean) this.app.getAppBean()).gotoTab(this.clientSession, "list");
				}
			}
		}

		return 1;
			}

	/**
	 * Prefers the results bean when one exists.
	 */
	public void useQuery(String queryName)
			throws MXException, RemoteException
			{
		ResultsBean resultsBean = this.app.getResultsBean();
		if (resultsBean != null)
			resultsBean.useStoredQuery(queryName);
		else
			useStoredQuery(queryName);
			}

	/**
	 * Event handler: applies a where clause from the event and requeries; returns 2 when the
	 * clause is blank.
	 */
	public int sqlwhere()
			throws MXException, RemoteException
			{
		String whereClause = (String) this.clientSession.getCurrentEvent().getValueString();
		if (!(WebClientRuntime.isNull(whereClause))) {
			if (!(WebClientRuntime.isNull(whereClause))) {
				ResultsBean resultsBean = this.app.getResultsBean();
				if (resultsBean != null) {
					resultsBean.setUserWhere(whereClause);
					resultsBean.reset();
				} else {
					setUserWhere(whereClause);
					reset();
				}
			}

			return 1;
		}

		return 2;
			}

	/**
	 * Event handler: applies filters given as "attr=value|attr=value" in the event; returns 2 when
	 * empty.
	 */
	public int useqbe()
			throws MXException, RemoteException
			{
		String qbes = (String) this.clientSession.getCurrentEvent().getValueString();
		if (!(WebClientRuntime.isNull(qbes))) {
			// For example "STATUS=A|DESCRIPTION=x||y" filters STATUS by A and DESCRIPTION by x|y.
			qbes = qbes.replace("||", "\001");
			String[] individualQbes = qbes.split("\\|");
			if (individualQbes.length > 0) {
				ResultsBean resultsBean = this.app.getResultsBean();
				if (resultsBean != null) {
					useqbeInternal(resultsBean, individualQbes);
				} else {
					useqbeInternal(this, individualQbes);
				}
			}

			return 1;
		}

		return 2;
			}

	/**
	 * Clears the filter, applies each pair that contains "=", then requeries.
	 */
	private void useqbeInternal(DataBean bean, String[] individualQbes)
			throws RemoteException, MXException
			{
		bean.resetQbe();
		for (int idx = 0; idx < individualQbes.length; idx++) {
			String[] attributeAndValue = individualQbes[idx].split("=", 2);
			if (attributeAndValue.length == 2) {
				bean.setQbe(attributeAndValue[0],
						attributeAndValue[1].replace('\001', '|'));
			}
		}
		bean.reset();
			}

	/**
	 * Clears the user where clause and the filter, then requeries.
	 */
	public void queryAllRecs() throws MXException, RemoteException
	{
		setUserWhere("");
		resetQbe();
		reset();
	}

	/**
	 * Restricts to records whose unique id is bookmarked for this app and user; both values are
	 * bound through SqlFormat as :1 and :2.
	 */
	public void queryAllBookmarks()
			throws MXException, RemoteException
			{
		SqlFormat sqf = new SqlFormat(this.clientSession.getUserInfo(),
				getUniqueIdName() + " in (select keyvalue from bookmark where app= :1 and userid = :2) ");

		sqf.setObject(1, "BOOKMARK", "APP", this.app.getId());

		sqf.setObject(2, "BOOKMARK", "USERID", this.clientSession.getUserInfo()
				.getUserName());

		setUserWhere(sqf.format());
		resetQbe();
		reset();
			}

	public String getCurrentQueryName()
	{
		return this.currentQuery;
	}

	/**
	 * Clears all query state, resets the application's query option to -1, requeries and
	 * re-applies defaults through initialize.
	 */
	public void clearBean() throws MXException, RemoteException {
		clearSavedQbeSettings();
		resetQbe();
		((AppBean) this.app.getAppBean()).setQueryOption(-1);
		setUserWhere("");
		reset();
		initialize();
	}

	protected void setCurrentQueryName(String queryName) {
		this.currentQuery = queryName;
	}

	/**
	 * Copies the filter pairs produced by setQueryBySiteQbe back into qbeAttributes under
	 * uppercase names.
	 */
	public void setQueryBySiteQbe() throws MXException, RemoteException
	{
		if (this.mboSetRemote != null) {
			this.mboSetRemote.setQueryBySiteQbe();

			String[][] qbeSettings = this.mboSetRemote.getQbe();
			if (qbeSettings != null) {
				if (this.qbeAttributes == null) {
					this.qbeAttributes = new Hashtable();
				}

				for (int i = 0; i < qbeSettings.length; i++)
					this.qbeAttributes.put(qbeSettings[i][0].toUpperCase(),
							qbeSettings[i][1]);
			}
		}
	}

	/**
	 * Turns workflow directions into queued UI events.
	 */
	protected void getWorkflowDirections(WorkflowDirector director)
			throws MXException
			{
		this.clientSession.addMXWarnings(director.getWorkflowWarnings());

		String newApp = director.getNextApp();

		long showRecordId = director.getNextUniqueId();
		// Another app or a specific record leads to a changeapp event; the explicit action wins,
		// then launchwf when a process is pending, then changetab.
		if (((newApp != null) && (!(newApp.equalsIgnoreCase(this.app.getId())))) || (showRecordId != -1L)) {
			String action = director.getNextAction();
			if ((action == null) && (director.getLaunchProcess() != null)) {
				action = "launchwf";
			}
			String actionvalue = null;
			if ((action == null) && (director.getNextTab() != null)) {
				action = "changetab";

				actionvalue = director.getNextTab().toLowerCase();
			}

			WebClientEvent wfEvent = new WebClientEvent("changeapp", this.app.getId(), newApp, null, action, actionvalue, showRecordId, this.clientSession);

			wfEvent.setSourceControl(this.app);

			director.clearInteraction();
			this.clientSession.queueEvent(wfEvent);
		} else if (director.getNextAction() != null) {
			// The table reloads before the action event is queued.
			reloadTable();
			WebClientEvent wfEvent = new WebClientEvent(director.getNextAction(), this.app.getId(), null, this.clientSession);

			wfEvent.setSourceControl(this.app);

			// The tab change is queued before the action event.
			if (director.getNextTab() != null) {
				String nextTab = director.getNextTab().toLowerCase();
				WebClientEvent wfEvent2 = new WebClientEvent("changetab", this.clientSession.getCurrentAppId(), nextTab, this.clientSession);

				wfEvent2.setSourceControl(this.app);
				this.clientSession.queueEvent(wfEvent2);
			}
			director.clearInteraction();
			this.clientSession.queueEvent(wfEvent);
		} else if (director.getNextTab() != null) {
			// With only a tab given, a single changetab event is queued.
			String nextTab = director.getNextTab().toLowerCase();
			WebClientEvent wfEvent = new WebClientEvent("changetab", this.clientSession.getCurrentAppId(), nextTab, this.clientSession);

			wfEvent.setSourceControl(this.app);
			director.clearInteraction();
			this.clientSession.queueEvent(wfEvent);
		} else {
			// With no direction at all, workflow information is shown.
			this.clientSession.queueEvent(new WebClientEvent("showwfinfo", this.clientSession.getCurrentAppId(), null, this.clientSession));
		}

		// The toolbar is refreshed in every case.
		WebClientRuntime.sendEvent(this.clientSession, this.app.getCurrentPageId(), "refreshtoolbar", null);
	}

	public MXException[] getWarnings() throws MXException, RemoteException
	{
		if (this.mboSetRemote != null) {
			return this.mboSetRemote.getWarnings();
		}
		return null;
	}

	/**
	 * Finds the record of this bean's object whose dataAttribute matches the other bean's current
	 * value, clears filters and makes it current; true on success.
	 */
	public boolean moveToMboFromDataBean(DataBean dataBean, String dataAttribute) throws MXException, RemoteException
	{
		if (getMboSet() == null) {
			return false;
		}
		if (dataBean != null) {
			MboRemote mbo = dataBean.getMbo();
			if (mbo != null) {
				setUserWhere("");
				resetQbe();
				// The match must be exact; the first match's unique id is used.
				MboSetRemote retMsr = mbo.smartFindByObjectName(this.mboSetRemote.getName(), dataAttribute, mbo.getString(dataAttribute), true);

				if (retMsr != null) {
					long uniqueid = -1L;
					MboRemote mbo2 = retMsr.getMbo(0);
					if (mbo2 != null)
						uniqueid = mbo2.getUniqueIDValue();
					if (uniqueid >= 0L)
						return getMboForUniqueId(uniqueid) != null;
				}
			}
		}
		return false;
	}

	/**
	 * Event handler that jumps to the record named by the attribute's value in another bean.
	 */
	public int hierarchicalmove() throws MXException, RemoteException
	{
		WebClientEvent event = this.clientSession.getCurrentEvent();

		ComponentInstance component = event.getSourceComponentInstance();
		ControlInstance ctrl = event.getSourceControlInstance();

		String dataAttribute = component.getProperty("attributename");
		if (!(WebClientRuntime.isNull(getString(dataAttribute)))) {
			String moveToSrc = ctrl.getProperty("movetodatasrc");
			DataBean moveToBean = null;
			if (!(WebClientRuntime.isNull(moveToSrc)))
				moveToBean = this.app.getDataBean(moveToSrc);
			else {
				// Without movetodatasrc the results bean is used, refusing while the application
				// bean has unsaved changes, or the application bean when there is no results bean.
				moveToBean = this.app.getResultsBean();
				if (moveToBean != null) {
					if (this.app.getAppBean().toBeSaved())
						throw new MXApplicationException("jspmessages", "cancelactionsave");
				} else moveToBean = this.app.getAppBean();

			}

			if (moveToBean != null) {
				// Refused while either bean has unsaved changes.
				if ((moveToBean.toBeSaved()) || (toBeSaved())) {
					throw new MXApplicationException("jspmessages", "cancelactionsave");
				}

				moveToBean.moveToMboFromDataBean(this, dataAttribute);
			}
		}
		return 1;
	}

	/**
	 * Fetches the page and returns its start row; errors give 0.
	 */
	public int getTableOffset()
	{
		try {
			fetchTableData(); } catch (Exception e) {
				return 0;
			}
		return this.startrow;
	}

	/**
	 * Looks for ASC before DESC anywhere in the whole order clause; for example "a ASC, b DESC"
	 * gives ASC.
	 */
	public String getSortOrder(String sortAttribute) {
		String orderBy = getOrderBy();

		if (orderBy.indexOf("ASC") >= 0)
			return "ASC";
		if (orderBy.indexOf("DESC") >= 0) {
			return "DESC";
		}
		return "";
	}

	/**
	 * Options registered here are evaluated for every row by addToCondtionCache.
	 */
	public void addSigOption(String sigoption)
	{
		if (this.controlSigOptions == null) {
			this.controlSigOptions = new HashSet();
		}

		this.controlSigOptions.add(sigoption);
	}

	/**
	 * Evaluates the control conditions of one row's record and caches both the conditions and a
	 * map of the options that have conditions, with null placeholders.
	 */
	private HashMap<String, HashMap<String, String>> addToCondtionCache(int row) throws RemoteException, MXException
	{
		MboRemote mbo = getMbo(row);
		HashMap changedList = null;
		HashMap<String, TreeMap<Integer, String[]>> ctrlConds = null;

		// Both maps are created together on first use.
		if (this.changedSigList == null) {
			this.changedSigList = new HashMap();
			this.conditionCache = new HashMap();
		}
		if (mbo != null) {
			ctrlConds = mbo.evaluateCtrlConditions(this.controlSigOptions);
			if ((ctrlConds != null) && (!(ctrlConds.isEmpty()))) {
				changedList = new HashMap();
				for (Iterator it = ctrlConds.keySet().iterator(); it.hasNext(); )
					changedList.put((String) it.next(), null);
			}
		}
		// A row with no conditions stores null, so later lookups skip evaluation.
		this.changedSigList.put(row + "", changedList);

		this.conditionCache.put(row + "", ctrlConds);

		return changedList;
	}

	/**
	 * Returns the merged conditional properties of one option for one row, or null when the option
	 * has no condition there.
	 */
	public HashMap<String, String> getConditionalProperties(int row, String sigOption)
			throws MXException, RemoteException
			{
		// Makes sure the page or the row snapshot is current before the caches are used.
		if (this.hasTableData)
			fetchTableData();
		else if (this.currentRecordData == null) {
			if (row != this.currentRow)
				setCurrentRow(row);
			else
				fetchRecordData();
		}
		HashMap<String, HashMap<String, String>> changedList = null;
		if ((this.changedSigList != null) && (this.changedSigList.containsKey(row + ""))) {
			changedList = (HashMap<String, HashMap<String, String>>) this.changedSigList.get(row + "");
		}
		else {
			changedList = addToCondtionCache(row);
		}

		// Properties are resolved lazily on first request for each option and row.
		if ((changedList != null) && (changedList.containsKey(sigOption))) {
			HashMap properties = (HashMap) changedList.get(sigOption);

			if (properties == null) {
				properties = new HashMap();
				// The property cache is looked up once from the APPSETUP service.
				if (this.propCache == null) {
					AppSetupServiceRemote ar = (AppSetupServiceRemote) MXServer.getMXServer().lookup("APPSETUP");

					if (ar != null) {
						this.propCache = ar.getCondPropCache();
					}
				}

				if (this.propCache != null) {
					HashMap<String, TreeMap<Integer, String[]>> cache = (HashMap) this.conditionCache.get(row + "");

					if (cache != null) {
						TreeMap<Integer, String[]> conditions = (TreeMap) cache
								.get(sigOption);

						// Conditions are visited in TreeMap key order, so a later condition's
						// properties overwrite earlier ones with the same key.
						for (Iterator it = conditions.values().iterator(); it.hasNext(); ) {
							String[] result = (String[]) it.next();
							UserInfo ui = getMXSession().getUserInfo();

							HashMap condProps = this.propCache.getPropertyCache(ui, result[0], result[1]);

							if (condProps != null)
								properties.putAll(condProps);
						}
					}
				}
				// The merged map replaces the placeholder, so the next call returns it directly.
				changedList.put(sigOption, properties);
			}
			return properties;
		}
		return null;
			}

	public boolean hasSigOptionAccess(String sigOption) throws RemoteException, MXException
	{
		return hasSigOptionAccess(getCurrentRow(), sigOption);
	}

	/**
	 * Checks the option on the row's record under its uppercase name, or at application level
	 * without a record; false for a null option.
	 */
	public boolean hasSigOptionAccess(int row, String sigOption) throws RemoteException, MXException
	{
		if (sigOption != null) {
			MboRemote mbo = getMbo(row);
			if (mbo != null) {
				return mbo.sigopGranted(sigOption.toUpperCase());
			}
			return this.clientSession.getCurrentApp().hasSigOptionAccess(sigOption);
		}

		return false;
	}

	/**
	 * Smart-finds records matching the current record's value of the attribute; null when there is
	 * no value or no record.
	 */
	public MboSetRemote getMboSetFromSmartFind(String attribute) throws MXException, RemoteException
	{
		if (attribute != null) {
			MboRemote mbo = getMbo();
			if (mbo != null) {
				String value = mbo.getString(attribute);
				if (!(WebClientRuntime.isNull(value))) {
					return mbo.smartFind(attribute, value, true);
				}
			}
		}
		return null;
	}

	public MboSetRemote getMboSetFromSmartFind(String app, String attribute) throws MXException, RemoteException
	{
		if (attribute != null) {
			MboRemote mbo = getMbo();
			if (mbo != null) {
				String value = mbo.getString(attribute);
				if (!(WebClientRuntime.isNull(value))) {
					return mbo.smartFind(app, attribute, value, true);
				}
			}
		}
		return null;
	}

	/**
	 * False while the bean is in its empty state.
	 */
	public boolean canFetchData() {
		return this.fetchData;
	}

	/**
	 * Builds a separate set for downloading, so the displayed set is not disturbed; it falls back
	 * to the displayed set whenever that is not possible.
	 */
	public MboSetRemote getRemoteForDownload()
			throws RemoteException, MXException
			{
		MboSetRemote dnldRemote = null;
		MboSetRemote tblRemote = getMboSet();
		MboSetRemote topMostSet = null;

		boolean lookup = (this instanceof LookupBean);
		if (tblRemote != null) {
			// Only persistent, unchanged, non-empty sets get a separate copy.
			if ((!(tblRemote instanceof NonPersistentMboSetRemote)) && (!(tblRemote.toBeSaved())) && (tblRemote.getMbo(0) != null))

				try
			{
					MboRemote owner = tblRemote.getOwner();

					Stack<MboRemote> mbos = new Stack();
					boolean discardable = true;

					// Owners are collected from the nearest upward until a set without a relation
					// name; a non-persistent owner forces use of the displayed set.
					if (!(lookup)) {
						while (owner != null) {
							if ((owner.getThisMboSet() instanceof NonPersistentMboSetRemote)) {
								discardable = false;
								break;
							}

							mbos.push(owner);

							// A blank relation name marks the top-level owner.
							if (WebClientRuntime.isNull(owner.getThisMboSet().getRelationName()))
								break;
							owner = owner.getThisMboSet().getOwner();
						}

					}

					// Lookup beans and sets without owners open a fresh set of the same object for
					// the current app.
					if (discardable) {
						if ((lookup) || (mbos.isEmpty())) {
							dnldRemote = getMXSession().getMboSet(tblRemote.getName());

							dnldRemote.setApp(this.clientSession.getCurrentAppId());
						}
						else {
							// The stack pops the topmost owner first, which is re-opened by unique
							// id; each level below is reached through its relationship and unique
							// id.
							owner = (MboRemote) mbos.pop();

							long unigueid = owner.getUniqueIDValue();
							MboSetRemote ownerSet = owner.getThisMboSet();
							MboSetRemote newParent = getMXSession().getMboSet(owner.getName());
							topMostSet = newParent;

							newParent.setApp(this.clientSession.getCurrentAppId());
							MboRemote parentMbo = newParent.getMboForUniqueId(unigueid);

							while (!(mbos.isEmpty())) {
								owner = (MboRemote) mbos.pop();

								unigueid = owner.getUniqueIDValue();
								ownerSet = owner.getThisMboSet();
								newParent = parentMbo.getMboSet(ownerSet
										.getRelationName());
								parentMbo = newParent.getMboForUniqueId(unigueid);
							}
							// The last hop uses the set's relation name, or the bean's
							// relationship when the set has none.
							if (WebClientRuntime.isNull(tblRemote.getRelationName()))
								dnldRemote = parentMbo.getMboSet(this.parentRelationship);
							else {
								dnldRemote = parentMbo.getMboSet(tblRemote.getRelationName());
							}
						}

						if (dnldRemote != null) {
							dnldRemote.setFlag(39L, true);
							// Faux sets copy the filter pairs; other sets copy the complete where
							// clause; the order is copied in both cases.
							if ((dnldRemote instanceof FauxMboSet)) {
								String[][] qbe = tblRemote.getQbe();
								if (qbe != null)
									for (int j = 0; j < qbe.length; j++)
										dnldRemote.setQbe(qbe[j][0], qbe[j][1]);
							}
							else {
								dnldRemote.setWhere(tblRemote.getCompleteWhere());
							}

							dnldRemote.setOrderBy(tblRemote.getOrderBy());
							dnldRemote.reset();
						}
						// An empty copy falls back first to a top-level set with the complete
						// where clause, then to the displayed set.
						if ((dnldRemote == null) || (dnldRemote.getMbo(0) == null)) {
							if (topMostSet != null) {
								topMostSet.cleanup();
								dnldRemote = getMXSession().getMboSet(tblRemote.getName());

								dnldRemote.setFlag(39L, true);

								dnldRemote.setWhere(tblRemote.getCompleteWhere());

								dnldRemote.setApp(this.app.getId());
								if (dnldRemote.getMbo(0) == null) {
									dnldRemote.cleanup();
									dnldRemote = tblRemote;
								}

							}
							else
							{
								dnldRemote.cleanup();
								dnldRemote = tblRemote;
							}
						}
					}
			}
			catch (Throwable thr) {
				// Any failure cleans up what was opened and returns the displayed set.
				thr.printStackTrace();
				if (topMostSet != null)
					topMostSet.cleanup();
				else if ((dnldRemote != null) && (dnldRemote != tblRemote)) {
					dnldRemote.cleanup();
				}
				dnldRemote = tblRemote;
		}

			if (dnldRemote == null) {
				dnldRemote = tblRemote;
			}
		}
		return dnldRemote;
			}

	/**
	 * Reads the subselect-on bit (32768).
	 */
	public boolean isSubSelect()
	{
		return this.tableStateFlags.isFlagSet(32768L);
	}

	/**
	 * Copies dynamic defaults into a new record with modifier 2; the value comes from the record
	 * itself when the source bean is this bean, otherwise from the source bean's current record,
	 * and failures are printed per attribute.
	 */
	public void setDynamicAppDefaults(MboRemote mbo)
	{
		if ((this.dynamicDefaults == null) || (this.dynamicDefaults.isEmpty())) {
			return;
		}
		Iterator i = this.dynamicDefaults.keySet().iterator();

		while (i.hasNext()) {
			String attribute = (String) i.next();
			Object[] frmValue = (Object[]) (Object[]) this.dynamicDefaults.get(attribute);

			DataBean frmBean = (DataBean) frmValue[0];
			try {
				// For the same bean the new record's own attribute is read, since the bean's
				// current row may still point elsewhere.
				if (frmBean == this)
					mbo.setValue(attribute, mbo.getString((String) frmValue[1]), 2L);
				else
					mbo.setValue(attribute, frmBean.getString((String) frmValue[1]), 2L);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers a default taken from another bean's attribute for future new records.
	 */
	public void setDynamicAppDefault(String attribute, DataBean frmDataBean, String frmAttribute) {
		if ((attribute != null) && (frmDataBean != null) && (frmAttribute != null)) {
			// The current record also gets the value at once when it is new and the attribute is
			// blank.
			if ((getCurrentRow() >= 0) && (this.mboSetRemote != null)) {
				try {
					MboRemote mbo = getMbo(getCurrentRow());
					if ((mbo != null) && (mbo.toBeAdded()) && (mbo.isNull(attribute)))
						if (frmDataBean == this)
							setValue(attribute, mbo.getString(frmAttribute), 2L);
						else
							setValue(attribute, frmDataBean.getString(frmAttribute), 2L);
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Registration happens even when the immediate set failed.
			if (this.dynamicDefaults == null) {
				this.dynamicDefaults = new HashMap();
			}

			Object[] value = { frmDataBean, frmAttribute };

			this.dynamicDefaults.put(attribute, value);
			this.hasUnappliedAppDefaults = true;
		}
	}

	/**
	 * Makes an attribute required or optional for a row (negative means current); false when there
	 * is no row or the flag cannot be set.
	 */
	public boolean changeRequiredField(int row, String attribute, boolean required) {
		if (row < 0) {
			row = getCurrentRow();
		}
		if ((attribute == null) || (row < 0)) {
			return false;
		}
		attribute = attribute.toUpperCase();
		boolean known = false;

		if (this.requiredFields == null) {
			this.requiredFields = new HashSet();
		}
		else {
			known = this.requiredFields.contains(attribute);
		}

		boolean changeRequired = false;
		if ((required) && (!(known))) {
			changeRequired = true;
			this.requiredFields.add(attribute);
		}
		else if ((!(required)) && (known)) {
			changeRequired = true;
			this.requiredFields.remove(attribute);
		}

		// The record's field flag is changed only when set membership changed; later records get
		// it through setCurrentRecordData.
		if (changeRequired) {
			try {
				getMbo(row).setFieldFlag(attribute, 128L, required); }
			catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public String getQueryNameBeforeReviseAction()
	{
		return this.queryNameBeforeReviseAction; }

	public void setQueryNameBeforeReviseAction(String queryName) {
		this.queryNameBeforeReviseAction = queryName;
	}
}
