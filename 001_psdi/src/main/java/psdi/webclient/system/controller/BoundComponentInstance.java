/*
 * Binds a web-client component to one attribute of a data bean and keeps its value and state in
 * step with the record. initialize resolves the bean, fills unset presentation properties from the
 * attribute's metadata and sets bound only if every step succeeds. Reads go through one of three
 * sources: the default value, the query-by-example value, or the row or current record. hasChanged
 * compares the current value, read-only, required, long-description, lookup and app-link states
 * with caches that render refreshes, and the hasXChanged methods each read and clear one flag. The
 * cached MboValueData is dropped at the start of hasChanged and at the end of render, so each
 * check-and-render cycle fetches it again.
 */
package psdi.webclient.system.controller;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.MboValueInfoStatic;
import psdi.util.BitFlag;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.runtime.AppDescriptor;
import psdi.webclient.system.runtime.LibraryDescriptor;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * A component counts as bound only after initialize passes all of its early returns;
 * instantiatedatasrc can attach the bean, but it does not set bound.
 */
public class BoundComponentInstance extends ComponentInstance
{
	// select all available attributes
	public static final String ID = "id";
	public static final String CSS_CLASS = "cssclass";
	public static final String DATA_ATTRIBUTE = "dataattribute";
	public static final String REMARKS = "remarks";
	public static final String TITLE = "title";
	public static final String LENGTH = "length";
	public static final String SCALE = "scale";
	public static final String IS_NUMERIC = "isnumeric";
	public static final String HAS_LONG_DESCRIPTION = "haslongdescription";
	public static final String INT_TYPE =  "inttype";
	public static final String IS_PERSISTENT = "ispersistent";
	public static final String ENTITY_NAME = "entityname";
	public static final String OBJECT_NAME = "objectname";
	public static final String ATTRIBUTE_NAME = "attributename";
	public static final String COLUMN_NAME = "columnname";
	public static final String BOUND_LABEL = "boundlabel";
	public static final String FIELD_LABEL = "fieldlabel";
	public static final String HIDE_LABEL = "hidelabel";
	public static final String INTERNAL = "internal";
	public static final String LABEL = "label";
	public static final String DEFAULT_LABEL = "defaultlabel";
	public static final String SIZE = "size";
	public static final String LABELFORMAT = "labelformat";
	/**
	 * getString returns this marker whenever the component is not bound, in place of real data.
	 */
	public static final String INVALID_BINDING = "Invalid Binding";
	public static final String BAD_BINDING_CSS = "unbound";
	/**
	 * Set to true only on the last line of initialize. While false, getString returns
	 * INVALID_BINDING, getLongDescription and getApplink return "", hasChanged forces dataChanged
	 * to false, and both getMboValueData overloads return null.
	 */
	public boolean bound = false;
	
	/**
	 * Added to the data attribute to name its long-description attribute unless it already ends
	 * with it, so "description" becomes "description_longdescription" and "x_longdescription"
	 * stays as it is.
	 */
	private static final String LONGDESC_ATTRIBUTE_SUFFIX = "_longdescription";

	/**
	 * Read once, when the class loads. getString swaps it in for a non-empty masked value; when
	 * the property is null, no swap takes place.
	 */
	private static String mask = WebClientRuntime.getWebClientProperty("webclient.mask");
	
    /**
     * dataBean being bound to.
     */
	protected DataBean dataBean = null;
	
    /**
     * States cached from the last check or render.
     */
	protected boolean cachedReadonlyState = false;
	/**
	 * Refreshed during render only when needsRender() is true, through isMasked.
	 */
	protected boolean cachedMaskedState = false;
	protected boolean cachedRequiredState = false;
	/**
	 * A null value means there is no baseline, so the next hasChanged reports a change whenever
	 * getString gives a non-null value.
	 */
	protected String cachedDataValue = null;
	protected boolean cachedLongDesc = false;
	/**
	 * Starts as "", so the first hasChanged reports a lookup change only when getLookupName
	 * returns a non-empty name.
	 */
	protected String cachedLookup = "";
	protected String cachedAppLink = "";
	
    /**
     * Set from inputmode in initialize. At most one of isdefault and isquery is true, and between
     * them they pick where values and MboValueData come from.
     */
    private boolean isdefault = false;
    private boolean isquery = false;
    
    /**
     * The prepend value
     */
    private String prepend = null;
    
    /**
     * Whether the value, readonly state, required state, or long description has changed.
     */
    protected boolean dataChanged = false;
    /**
     * hasChanged sets these flags and the matching hasXChanged methods clear them, so each change
     * is reported once per check.
     */
    protected boolean readonlyChanged = false;
    protected boolean requiredChanged = false;
    protected boolean longDescChanged = false;
    
    /**
     * Whether the data is valid; reset to valid on the next change check of a bound component.
     */
    protected boolean isDataValid = true;
    
    /**
     * Whether this component supports long description; determined at runtime.
     */
    protected boolean supportsLongDesc = false;

	/**
	 * The component whose linkedcomponent points here; its initialize sets this field through
	 * setLinkBack.
	 */
	protected ComponentInstance componentLinkBack = null;

    /**
     * Whether data, readonly or required changes are to be ignored by this component.
     */
    protected boolean ignoreDataChange = false;
    /**
     * In accessibility mode ignoreDataChange and ignoreRequiredChange have no effect, but
     * ignoreReadonlyChange still does.
     */
    protected boolean ignoreReadonlyChange = false;
    protected boolean ignoreRequiredChange = false;
    /**
     * Cache used by the no-argument getMboValueData. Components on a table row fetch it again on
     * every call, so the cache only matters for single-record components.
     */
    private MboValueData mvd = null;
    
    /**
     * True after requiredCheck has made the bean treat this field as required, or after
     * setBoundAsRequired. It decides whether a later check may make the field optional again.
     */
    private boolean boundAsRequired = false;
    
    /**
     * Guards the long-description detection so it runs once. instantiatedatasrc also sets it, so
     * if that method runs first, initialize skips its own detection.
     */
    protected boolean ldCheck = false; 
    
    /**
     * caches dataValue that has thrown exception
     */
    protected String dataValueInError = null;

    public BoundComponentInstance()
    {
    }

    /**
     * checks cached status to detect changes
     */
    @Override
    public boolean hasChanged()
    {
    	boolean lookupChanged = false, appLinkChanged = false;

    	// Dropping the cached MboValueData makes isReadOnly and isRequired below read the record
    	// as it is now, not as it was at the last render.
    	mvd = null;
       
    	// exceptionhandled marks the data invalid. Clearing the cache then makes the comparison
    	// below report a change for any non-null value, which forces the field to render again.
    	if (!isDataValid())
    	{
    		cachedDataValue = null;
    	}

    	// check lookup/applink changes
    	String oldLookup = cachedLookup;
    	cachedLookup = getLookupName();
    	
    	// Null-safe comparison. Lookup names are compared without regard to case, while app links
    	// below are compared exactly.
    	if (oldLookup == null)
    		lookupChanged = (cachedLookup != null);
    	else
    		lookupChanged = !oldLookup.equalsIgnoreCase(cachedLookup);
    	
    	String oldAppLink = cachedAppLink;
    	cachedAppLink = getApplink();
    	
    	if (oldAppLink == null)
    		appLinkChanged = (cachedAppLink != null);
    	else
    		appLinkChanged = !oldAppLink.equals(cachedAppLink);
    	
    	// check data changes
    	if (bound)
    	{
    		String oldValue = cachedDataValue;
    		cachedDataValue = getString();

    		// When the change is ignored, cachedDataValue is still updated but dataChanged keeps
    		// whatever value it had before.
    		if ((getWebClientSession().getAccessibilityMode()) || !ignoreDataChange) 
    		{
    			
    			// A change in masking also counts as a data change, even when the text itself is
    			// unchanged.
    			dataChanged = (((oldValue == null) ? cachedDataValue != null : !oldValue.equals(cachedDataValue)) || hasMaskedChanged());

    		}

    		// a bound component is considered valid again after the check
    		isDataValid = true;
    	}
    	else
    	{
    		dataChanged = false;
    	}

    	boolean oldReadonly = cachedReadonlyState;
    	cachedReadonlyState = isReadOnly();

    	// Computed before the required check so that check can see whether the field just became
    	// editable.
    	readonlyChanged = (oldReadonly != cachedReadonlyState);

    	// When the check is skipped, both cachedRequiredState and requiredChanged keep their
    	// earlier values.
    	if ((getWebClientSession().getAccessibilityMode()) || !ignoreRequiredChange)
    	{
    		boolean oldRequired = cachedRequiredState;
    		boolean isreq = isRequired();
    		cachedRequiredState = isreq;

    		requiredChanged = (oldRequired != isreq);

    		// a required field that has just become editable
    		if (isreq && readonlyChanged && !cachedReadonlyState)
    		{
    			// For example, a field that stays required but goes from read-only to editable is
    			// reported as a required change, so the required marker is drawn again.
    			requiredChanged = true;
    		}
    	}

    	// Cleared only after the required logic has used the real read-only transition.
    	if( ignoreReadonlyChange )
    	{
    		readonlyChanged = false;
    	}

    	// Long-description state is tracked only when initialize or instantiatedatasrc found
    	// support for it.
    	if (supportsLongDesc)
    	{
	    	boolean oldLongDesc = cachedLongDesc;
	    	cachedLongDesc = hasLongDescription();
	    	
	    	longDescChanged = (oldLongDesc != cachedLongDesc);
    	}
    	
		// Because || stops at the first true value, super.hasChanged() runs only when none of the
		// local flags is set.
		return (longDescChanged || dataChanged || readonlyChanged || requiredChanged || lookupChanged || appLinkChanged || super.hasChanged());
    }
    
    /**
     * To be called via the render() controller object after hasChanged() to see if the data has changed.  Resets the
     * dataChanged flag.
     */
    public boolean hasDataChanged()
    {
    	// Reading clears the flag, so a second call returns false until hasChanged sets it again.
    	boolean b = dataChanged;
    	dataChanged = false;
    	return b;
    }
    
    public boolean hasLongDescChanged()
    {
    	// Same read-and-clear pattern as hasDataChanged.
    	boolean b = longDescChanged;
    	longDescChanged = false;
    	return b;
    }
    
    public boolean hasReadonlyChanged()
    {
    	boolean b = readonlyChanged;
    	readonlyChanged = false;
    	return b;
    }
    
    public boolean hasRequiredChanged()
    {
    	boolean b = requiredChanged;
    	requiredChanged = false;
    	return b;
    }
    
    /**
     * Sets whether the data is valid.
     */
    public void setDataValid(boolean isDataValid)
    {
    	// Setting this to false makes the next hasChanged discard the cached value; a bound
    	// component sets it back to true during that check.
    	this.isDataValid = isDataValid;
    }
    
    /**
     * Returns whether the data is valid
     */
    public boolean isDataValid()
    {
    	return this.isDataValid;
    }
    
    private String getInputModeWithoutPasswordPrefix(ComponentInstance component)
    {
    	// Assumes inputmode has a non-null value. It is lowercased and a leading "password" is
    	// removed, so "PasswordRequired" becomes "required" and "password" alone becomes "".
    	String presentationInputmodeLC = component.getProperty("inputmode").toLowerCase();
    	if ( presentationInputmodeLC.startsWith("password"))
    	{
    		// 8 is the length of "password".
    		return presentationInputmodeLC.substring(8);
    	}

    	return presentationInputmodeLC;
    
    }
    
    @Override
    public void initialize() 
    {
    	// The parent sets up first, so the properties read below are available.
    	super.initialize();
    	prepend = WebClientRuntime.getPrependValue(getProperty("prepend"));
    	String inputmode = getInputModeWithoutPasswordPrefix(this);
    	
    	// Each ignore flag is on only when its property equals "true", in any case.
    	ignoreDataChange = getProperty("ignoredatachange").equalsIgnoreCase("true");
    	ignoreReadonlyChange = getProperty("ignorereadonlychange").equalsIgnoreCase("true");
    	ignoreRequiredChange = getProperty("ignorerequiredchange").equalsIgnoreCase("true");

    	// A linked component must be a BoundComponentInstance. Its inputmode replaces this
    	// component's own inputmode, and it receives a back-reference to this component.
    	BoundComponentInstance linkedComponentInstance = (BoundComponentInstance) getLinkedComponentInstance();
    	if (linkedComponentInstance != null) {
    		inputmode = getInputModeWithoutPasswordPrefix(linkedComponentInstance);
    		linkedComponentInstance.setLinkBack(this);
    	}

        if (!WebClientRuntime.isNull(inputmode)) {
            // "queryrequired" selects query mode just as "query" does; any other mode leaves both
            // flags false.
            if (inputmode.equals("default")) {
                isdefault = true;
            } else if (inputmode.equals("query") || inputmode.equals("queryrequired")) {
                isquery = true;
            }
        }
        
        // instantiatedatasrc may already have set the bean; otherwise it is looked up through the
        // control's data source.
        if (dataBean == null) {
	        AppInstance app = (AppInstance) getWebClientSession().getCurrentApp();
	        String datasrc = getControl().getDataSource();
	        dataBean = app.getDataBean(datasrc);
	    }
	    
	    // With no bean, the component stays unbound.
	    if (dataBean == null) {
	    	return;
        }
	    
        // In design mode the data attribute and title are removed before the attribute is read
        // below.
        if (getWebClientSession().getDesignmode())
        {
	        removeProperty(DATA_ATTRIBUTE);
	        removeProperty(TITLE);
        }
        
        String attribute = getProperty(DATA_ATTRIBUTE);
        // With no attribute the component stays unbound. In design mode the title falls back to
        // the label, then to the control's defaultlabel.
        if (WebClientRuntime.isNull(attribute)) {
        	if (getWebClientSession().getDesignmode()) {
	        	String label = getProperty(LABEL);
	        	String defaultLabel = getControl().getProperty(DEFAULT_LABEL);
	            if (!WebClientRuntime.isNull(label)) {
	                setProperty(TITLE, label);
	            } else if (!WebClientRuntime.isNull(defaultLabel)) {
	                setProperty(TITLE, defaultLabel);
	            }
	        }
	        return;
        }
        
	    if (!(isdefault || isquery) &&
	    		!Boolean.valueOf(getBoolean("ontable"))  &&
	    		!isOnTableRow() ) {
	        // keep a reference on the control so it can find us if the parent
	        // table row goes away.  This will help us show the defaulting
	        // icon.
	        getControl().setBoundComponent(this);
	    }
	    
        MboValueInfoStatic mvi;
        HashMap compReg;
        try
        {
            // If the metadata lookup throws or returns null, inttype is set to -1 and the
            // component stays unbound.
            mvi = dataBean.getMboValueInfo(attribute);
            compReg = getDescriptor().getProperties();
        }
        catch (Exception e)
        {
            setProperty("inttype", "-1");
            return;
        }
        if (mvi == null)
        {
            setProperty("inttype", "-1");
            return;
        }
        
        // populate all unspecified default property attributes
        if (compReg.get(DATA_ATTRIBUTE) != null )
        {
           	setProperty(DATA_ATTRIBUTE, attribute);
        }
        
        if (compReg.get(REMARKS) != null && WebClientRuntime.isNull(getProperty(REMARKS)))
           setProperty(REMARKS, mvi.getRemarks());
        // The title comes from the metadata, but a non-empty label replaces it. For example,
        // metadata title "Status" with label "State" ends up as "State".
        if (compReg.get(TITLE) != null && WebClientRuntime.isNull(getProperty(TITLE))) {
           String title = mvi.getTitle();
           String labelFormat = getProperty(LABELFORMAT);
           if (!WebClientRuntime.isNull(labelFormat)) {
               this.labelFormat = labelFormat;
           }
           setProperty(TITLE, title);
           
           String label = getProperty(LABEL);
           if (!WebClientRuntime.isNull(label)) {
                setProperty(TITLE, label);
           }
        }
        if (compReg.get(LENGTH) != null && WebClientRuntime.isNull(getProperty(LENGTH)))
           setProperty(LENGTH, String.valueOf(mvi.getLength()));
        if (compReg.get(SCALE) != null && WebClientRuntime.isNull(getProperty(SCALE)))
           setProperty(SCALE, String.valueOf(mvi.getScale()));
        if (compReg.get(IS_NUMERIC) != null && WebClientRuntime.isNull(getProperty(IS_NUMERIC)))
           setProperty(IS_NUMERIC, String.valueOf(mvi.isNumeric()));
        if (compReg.get(INT_TYPE) != null && WebClientRuntime.isNull(getProperty(INT_TYPE)))
           setProperty(INT_TYPE, String.valueOf(mvi.getTypeAsInt()));
        if (compReg.get(IS_PERSISTENT) != null && WebClientRuntime.isNull(getProperty(IS_PERSISTENT)))
           setProperty(IS_PERSISTENT, String.valueOf(mvi.isPersistent()));
        if (compReg.get(ENTITY_NAME) != null && WebClientRuntime.isNull(getProperty(ENTITY_NAME)))
           setProperty(ENTITY_NAME, mvi.getEntityName());
        if (compReg.get(OBJECT_NAME) != null && WebClientRuntime.isNull(getProperty(OBJECT_NAME)))
           setProperty(OBJECT_NAME, mvi.getObjectName());
        if (compReg.get(ATTRIBUTE_NAME) != null && WebClientRuntime.isNull(getProperty(ATTRIBUTE_NAME)))
           setProperty(ATTRIBUTE_NAME, mvi.getAttributeName());
        if (compReg.get(COLUMN_NAME) != null && WebClientRuntime.isNull(getProperty(COLUMN_NAME)))
           setProperty(COLUMN_NAME, mvi.getEntityColumnName());
        // populate the "size" property based on the Mbo attribute size
        if (compReg.get(SIZE) != null && WebClientRuntime.isNull(getProperty(SIZE)))
        {
        	String size = getProperty(LENGTH);
        	if ( !getProperty("usefieldsizegroup").equalsIgnoreCase("false") )
        	{
        		size = String.valueOf(WebClientRuntime.getWebClientRuntime().getFieldSize( (Boolean.valueOf(getProperty("ontable")).booleanValue() || isOnTableRow()) && !
        									   isOnTableFilterRow(),
        									   Integer.parseInt(getProperty("inttype")),
        									   Integer.parseInt(getProperty(LENGTH))));
        	 }
           setProperty(SIZE, size);
        }
        
        if (!ldCheck) {

        	ldCheck = true;
        	// Detection runs only when the presentation lookup is "longdesc" or the longdesc
        	// property is true. An explicit haslongdescription property wins; otherwise the
        	// metadata decides, and any exception leaves support off.
        	if ("longdesc".equalsIgnoreCase(super.getLookupName()) || Boolean.valueOf(getProperty("longdesc"))) {
        		
            	if (WebClientRuntime.isNull(getProperty(HAS_LONG_DESCRIPTION))) {
            		try {
                        setProperty(HAS_LONG_DESCRIPTION, String.valueOf(mvi.hasLongDescription()));
                        supportsLongDesc = mvi.hasLongDescription();
                    } catch (Exception e) {
                    	// no long description available; leave support off
                    }            		
            	}
            	else {
            		supportsLongDesc = Boolean.valueOf(getProperty(HAS_LONG_DESCRIPTION));
            	}
            	
            }
    	}
    	
    	// Reached only when a bean, an attribute and its metadata were all found.
    	bound = true;
    }
    
    /**
    * Returns the data currently bound to.
    */
    public String getString()
    {
    	// Gives the marker text, not an empty string, so callers can tell an unbound component
    	// from an empty value.
    	if (!bound)
    	{
    		return INVALID_BINDING;
    	}
    	
        // Stays "" when there is no bean or no data attribute.
        String value = "";
        String attribute = getProperty(DATA_ATTRIBUTE);
        if (dataBean != null && !WebClientRuntime.isNull(attribute)) {
        	// Default mode reads the bean's default value and query mode reads the QBE value under
        	// the prepended name; a null from either becomes "". Otherwise the value comes from
        	// the component's row, or from the current record when getDataBeanRow gives -1.
        	if (isdefault) { 
        		value = dataBean.getDefaultValue(attribute);
        		if (value == null) {
        			value = "";
        		}
        	}
        	else if (isquery) {
        		value = dataBean.getQbe(getQbeNameWithPrepend());
        		if (value == null) {
        			value = "";
        		}
        	}
            else {
	            int row = getDataBeanRow();
	            if (row < 0) {
					value = dataBean.getString(attribute);
	            } else {
					value = dataBean.getString(row, attribute);
	            }
				// Masking applies only in normal mode and only to non-empty values.
				if (isMasked() && !WebClientRuntime.isNull(value) && (mask != null)) {
					value = mask;
				}
            }
        }

        // Leading backticks are removed one at a time, so "``abc" becomes "abc".
        while (value.startsWith("`"))
        {
	      value = value.substring(1, value.length());
        }
        
        return value;
    }

    /**
     * Returns the data bean row of this component.
     */
    protected int getDataBeanRow()
    {
    	// returning -1 will tell the caller to not pass in a row
        int row = -1;
        
        // An empty row number means the component is not on a row, and -1 tells callers to read
        // the current record.
        String rowString = getControl().getRowNum();
        if (WebClientRuntime.isNull(rowString)) {
        	return row;
        }

        {
            int rowForProperty = Integer.parseInt(rowString);
            // A negative row number stands for the bean's current row. For example, "-1" with
            // current row 3 gives 3; if the current row is also negative, -1 is returned.
            if (rowForProperty < 0)
            {
            	rowForProperty = getDataBean().getCurrentRow();
            }
            if (rowForProperty >= 0)
            {
            	// mark this component changed when the table state flag 2048 is set
            	if (dataBean.getTableStateFlags().isFlagSet(2048L))
            	{
            		// This is a side effect of every row lookup, so calls such as getString,
            		// isMasked and getBoolean can mark the component changed.
            		this.setChangedFlag();
            	}
            	row = rowForProperty;
            }
        }
        return row;
    }
    
    public boolean getBoolean()
    {
        boolean b = false;
        // A masked value always reads as false, and so does any exception.
        if (!isMasked())
        {
	        try {
		        String attribute = getProperty(DATA_ATTRIBUTE);
		        if (dataBean != null && !WebClientRuntime.isNull(attribute)) {
		            int row = getDataBeanRow();
		            if (row < 0) {
		            	b = dataBean.getBoolean(attribute);
		            } else {
				        b = dataBean.getBoolean(row, attribute);
		            }
		        }
	        } catch (Exception e) {}
        }
        return b;
    }

    public boolean isReadOnly()
    {
        boolean readonly = false;

        // Read-only wins if inputmode is "readonly", the value is masked, or the page does not
        // allow edits. Query inputs are exempt from the page rule, so search fields stay editable
        // on a read-only page.
        if (getInputModeWithoutPasswordPrefix(this).equals("readonly") || isMasked()
        		|| 
        		(!(isquery || getPage().getAppInstance().allowPageEdits())))
        {
        	readonly = true;
        }
        else if (!isdefault && !isquery && bound)
        {
            MboValueData mvd = getMboValueData();
    
            if (mvd == null)
            {
            	// With no MboValueData the field is read-only, except in design mode.
            	if ( !(getWebClientSession().getDesignmode()) )
            	{
            		readonly = true;
            	}
            	
            }
            else
            {
                readonly = mvd.isReadOnly();
            }
        }
        return readonly;
    }

    public boolean isRequired()
    {
        boolean required = false;

        String inputMode = getInputModeWithoutPasswordPrefix(this);
        
        // inputmode "required" or "queryrequired" forces required; plain "query" is never required
        // by the record.
        if (inputMode.equals("required") || inputMode.equals("queryrequired"))
        {
            required = true;
        }
        else if (!inputMode.equals("query") && bound)
        {
            MboValueData mvd = getMboValueData();
    
            if (mvd == null)
            {
                required = false;
            }
            else
            {
                required = mvd.isRequired();
            }
        }

        return required;
    }
    
    public String getLongDescription()
    {
        if (!bound)
        	return "";

        // The data attribute must be set; it is turned into its long-description name, e.g.
        // "description_longdescription".
        String ldattr = getProperty(DATA_ATTRIBUTE);
        
        if (!ldattr.endsWith(LONGDESC_ATTRIBUTE_SUFFIX)) {
        	ldattr = ldattr + LONGDESC_ATTRIBUTE_SUFFIX;
        }
               
    	// Uses the overload with an attribute name, so this lookup neither uses nor replaces the
    	// cached MboValueData.
    	MboValueData mvd = getMboValueData(ldattr);

	    if (mvd != null)
	        return mvd.getData();

      return "";
    }
    
    public boolean hasLongDescription()
    {
    	// Without support the result is false at once. With support it is true when the
    	// long-description text is non-empty, and the cache is updated only while a render is
    	// needed.
    	boolean hasLD = supportsLongDesc;
    	if (supportsLongDesc)
    	{
    		hasLD = !WebClientRuntime.isNull(getLongDescription());

    		if (needsRender())
    			cachedLongDesc = hasLD;
    	}

    	return hasLD;
    }

    public int applink() throws RemoteException, MXException
    {
		WebClientSession wcs = getWebClientSession();
		// The event value names the application to open.
		String linkedAppId = wcs.getCurrentEvent().getValueString();
		long uniqueid = -1;
		
		BoundComponentInstance linkedComponent = null;
	    // When no linkedcomponent is set, the component links to itself under its own id.
	    String linkedComponentId = getProperty("linkedcomponent");
	    if (WebClientRuntime.isNull(linkedComponentId)) {
	    	linkedComponentId = getProperty(ID);
	    	linkedComponent = this;
	    }
	    else {
			linkedComponent = (BoundComponentInstance) ((AppInstance) wcs.getCurrentApp()).getCurrentPage().getComponentInstance(linkedComponentId);
	    }
	    
        String value = linkedComponent.getString();
        String attribute = getProperty(DATA_ATTRIBUTE);
        // The target record is searched only when both the attribute and the value are non-empty;
        // otherwise the app opens with no start-up filter or unique id.
        if (!(WebClientRuntime.isNull(attribute) || WebClientRuntime.isNull(value))) {
            MboRemote mbo = null;
            // Default and query inputs use the bean's zombie record, since they have no real
            // current record.
            if (isDefault() || isQuery()) {
	            mbo = dataBean.getZombie();
            } else {
            	mbo = dataBean.getMbo();
            }
            
            if (mbo != null) {
        		// Find target mbo
        		MboSetRemote msr = mbo.smartFind(linkedAppId, attribute, linkedComponent.getString(), true);
        		if (msr != null) {
        			String completeWhereClause = msr.getCompleteWhere();
        			if (!WebClientRuntime.isNull(completeWhereClause)) {
        				wcs.getRequest().getSession().setAttribute("appstartupwhere", completeWhereClause);
        			}
        			else {
        				// set unique id
        				MboRemote mbo2 = msr.getMbo(0);
        				if (mbo2 != null)
        					uniqueid = mbo2.getUniqueIDValue();
        			}
        		}
        	}
        }
        
		// Set up to return selected data on exit
        dataBean.setReturnAttribute(attribute);
        dataBean.setReturnComponent(linkedComponent);
        dataBean.setReturnComponentId(linkedComponentId);
        ((AppInstance) wcs.getCurrentApp()).setAppLinkBean(dataBean);
        // Set flag so that this information can be passed back to caller for editing
        if (isReadOnly()) {
        	((AppInstance) wcs.getCurrentApp()).put("returninputR/O", "true");
        }
		// Go to requested application
		StringBuffer newUrl = new StringBuffer(wcs.getRequest().getRequestURI());
		// For target app X and unique id 42 the URL becomes the request URI followed by
		// ?event=gotoapp&value=X&uniqueid=42. With no id, the uniqueid part is left out.
		newUrl.append("?event=gotoapp&value=");
		newUrl.append(linkedAppId);
		if (uniqueid > -1) {
			newUrl.append("&uniqueid=");
			newUrl.append(uniqueid);
		}
		wcs.gotoApplink(newUrl.toString());
        return 1;
    }

    public int selectvalue() throws MXException
    {
        return showLookup(getLookupName());
    }

    private int showLookup(String lookup) throws DOMException, MXException
    {
        // An empty lookup name does nothing and still returns 1.
        if (!WebClientRuntime.isNull(lookup)) {
            WebClientSession wcs = getWebClientSession();
            AppInstance app = (AppInstance) wcs.getCurrentApp();
            String inputMode = getInputModeWithoutPasswordPrefix(this);
            String linkedComponentId = getProperty("linkedcomponent");
            if (WebClientRuntime.isNull(linkedComponentId)) {
            	linkedComponentId = getProperty(ID);
            }
            // The linked component is looked up on the same control, and the bean's return
            // attribute is taken from its data attribute.
            ComponentInstance linkedComp = getControl().getComponent(linkedComponentId);
            dataBean.setReturnComponent(linkedComp);
            dataBean.setReturnAttribute(linkedComp.getProperty(DATA_ATTRIBUTE));
            dataBean.setReturnComponent(linkedComp);
            dataBean.setReturnComponentId(linkedComponentId);
            
            // This input counts as a query when its own mode is exactly "query", or when the
            // linked component's mode contains "query", which also covers "queryrequired".
            boolean queryInput = inputMode.equals("query") || getInputModeWithoutPasswordPrefix(linkedComp).indexOf("query") >= 0;
            //  DATELOOKUP
            if (lookup.equalsIgnoreCase("datelookup")) {
                // Dates use a queued popup event instead of a lookup dialog.
                datelookup();
                return 1;
            }
            // LOOKUP BY TABLE ELEMENT
            Element dialogElement = getDialogElement(lookup, queryInput);
            if (dialogElement != null) {
            	// A new page is built from the dialog. Its data source is created first and its
            	// record set is fetched before "initialize" is broadcast, so a fetch error removes
            	// the page and is rethrown. Any other failure except MXException also removes the
            	// page, is printed and returns 0.
            	PageInstance pi = app.createPageInstance(wcs, dialogElement);
        		try {
        			pi.broadcastEvent(new WebClientEvent("instantiatedatasrc", getLookupDialogId(lookup,queryInput), null, wcs));
	    			DataBean dialogBean = ((DatasrcInstance) pi).getDataBean();
	    			try {
	    				if (dialogBean != null) {
							dialogBean.getMboSet();
	    				}
	    			} catch (MXException e) {
	    				app.popPage(pi, true);
	    				throw e;
	    			}
	    			pi.broadcastEvent(new WebClientEvent("initialize", getLookupDialogId(lookup, queryInput), null, wcs));
        		} catch (MXException e) {
					throw e;
        		} catch (Throwable t) {
        			app.popPage(pi, true);
	        		t.printStackTrace();
                    return 0;
				}
            }
        }
        return 1;
    }
    
    private String getLookupDialogId(String lookup, boolean queryInput) {
    	// For lookup "x" this gives "query_lookup_x" in query mode and "lookup_x" otherwise.
    	return (queryInput ? "query_lookup_" : "lookup_") + lookup;
    }
    
    private Element getDialogElement(String lookup, boolean queryInput) throws DOMException {
    	WebClientSession wcs = getWebClientSession();
    	AppInstance app = (AppInstance) wcs.getCurrentApp();
        AppDescriptor ad = app.getAppDescriptor();
        String dialogId = getLookupDialogId(lookup,queryInput);
        // A dialog the application defines under the lookup id is used as it is. Otherwise one is
        // built from the table of the same name in the shared "lookups" library.
        Element dialogElement = ad.getDialog(dialogId, wcs);
        if (dialogElement == null) {
            LibraryDescriptor lookups = WebClientRuntime.getWebClientRuntime().getLibraryDescriptor("lookups",wcs);
            if (lookups != null) {
                Element tableElement = lookups.getDialog(lookup, null);
                if (tableElement != null) {
                	String selectMode = tableElement.getAttribute("selectmode");
                	if (!queryInput) {
                		// A library table whose selectmode is "multiple" switches a non-query
                		// input to the query template. The dialog id was already computed from the
                		// original flag, so it keeps the "lookup_" prefix.
                		queryInput = (selectMode != null && selectMode.equalsIgnoreCase("multiple"));
                	}
	                dialogElement = ad.getDialog((queryInput ? "query_lookup" : "lookup"), wcs);
	                // A shallow clone keeps the template's attributes but none of its children;
	                // the table and buttons are added to it below.
	                Element newDialogElement = (Element) dialogElement.cloneNode(false);
	                newDialogElement.setAttribute(ID, dialogId);
	                Node lookupElement = WebClientRuntime.findElement(dialogElement, (queryInput ? "querylookupcontrol" : "lookupcontrol"));
	                // When the template has no lookupcontrol element, the template itself is
	                // returned without changes.
	                if (lookupElement != null) {
	                	Node copyOfTheTable = newDialogElement.getOwnerDocument().importNode(tableElement, true);
	                	if (queryInput) {
	                		((Element) copyOfTheTable).setAttribute("selectmode", "multiple");
	                		LibraryDescriptor ld = WebClientRuntime.getWebClientRuntime().getLibraryDescriptor("library",wcs);
	                		Node selectionBoxColumn = newDialogElement.getOwnerDocument().importNode(ld.getElement("query_lookup_mult_sel"), true);
	                		Node firstColumnElement = WebClientRuntime.findElementByTagName((Element) copyOfTheTable, "tablecol");
	                		firstColumnElement.getParentNode().insertBefore(selectionBoxColumn,firstColumnElement);
	                	}
	                	newDialogElement.appendChild(copyOfTheTable);
	                	Element buttons = WebClientRuntime.findElementByTagName(dialogElement,"buttongroup");
	                	newDialogElement.appendChild(buttons.cloneNode(true));
	                	newDialogElement.setAttribute("datasrc", dialogId);
	                	// The table's orderby, whereclause, relationship, mboname and
	                	// parentdatasrc fill only attributes the template leaves empty.
	                	if (WebClientRuntime.isNull(newDialogElement.getAttribute("orderby"))) {
	                		newDialogElement.setAttribute("orderby", tableElement.getAttribute("orderby"));
	                	}
	                	if (WebClientRuntime.isNull(newDialogElement.getAttribute("whereclause"))) {
	                		newDialogElement.setAttribute("whereclause", tableElement.getAttribute("whereclause"));
	                	}
	                	if (WebClientRuntime.isNull(newDialogElement.getAttribute("relationship"))) {
	                		newDialogElement.setAttribute("relationship", tableElement.getAttribute("relationship"));
	                	}
	                	if (WebClientRuntime.isNull(newDialogElement.getAttribute("mboname"))) {
	                		newDialogElement.setAttribute("mboname", tableElement.getAttribute("mboname"));
	                	}
	                	if (WebClientRuntime.isNull(newDialogElement.getAttribute("parentdatasrc"))) {
	                		newDialogElement.setAttribute("parentdatasrc", tableElement.getAttribute("parentdatasrc"));
	                	}
		                dialogElement = newDialogElement;
	                }
                }
            }
        }
        return dialogElement;
    }

    /**
     * Are we on the current row of a table
     */
    public boolean isOnCurrentRow()
    {
    	// Without a bean, or when the parent has an empty row number, the component counts as
    	// being on the current row. This uses the parent instance's row, while isRowDeleted uses
    	// the control's row.
    	if (dataBean == null)
    	{
    		return true;
    	}
    	int currentRow = dataBean.getCurrentRow();
    	String tableRow = getControl().getParentInstance().getRowNum();
    	boolean current = true;
    	if (!tableRow.equals("")) {
    		current = (Integer.parseInt(tableRow) == currentRow);
    	}
    	return current;
    }

    /**
     * Is the parent row of the component deleted?
     */
    public boolean isRowDeleted()
    {
    	if (dataBean == null) {
    		return false;
    	}
    	// A missing row number, or a row the bean does not have, counts as not deleted.
    	String tableRow = getControl().getRowNum();
    	if (WebClientRuntime.isNull(tableRow)) {
    		return false;
    	}
    	int row = Integer.parseInt(tableRow);
    	if (!dataBean.hasRow(row)) {
    		return false;
    	}
    	return dataBean.isRowDeleted(row);
    }
    
    /**
     * Returns the QBE name for the component, taking into account the prepend attribute.
     */
    public String getQbeNameWithPrepend()
    {
    	String attribute = getProperty(DATA_ATTRIBUTE);
    	
    	// With control id "c1", prepend "p" and attribute "status" the name is "c1/p/status"; with
    	// no prepend it is just "status".
    	if (!WebClientRuntime.isNull(this.prepend))
    		attribute = getControl().getId() + "/" + this.prepend + "/" + attribute;
    	
    	return attribute;
    }
    
    /**
     * Used to process any profiles.
     * @param profileName
     */
    public int processProfile(String profileName)
    {
        WebClientSession wcs = getWebClientSession();
        AppInstance app = (AppInstance) wcs.getCurrentApp();
        AppDescriptor ad = app.getAppDescriptor();
        // The dialog is edited in place: its datasrc is set to its own id and marked as forced
        // before a page is built from it. Any failure during initialize is printed and returns 0.
        Element dialogElement = ad.getDialog(profileName, wcs);
        
        if (dialogElement != null)
        {
        	String id = dialogElement.getAttribute("id");
        	dialogElement.setAttribute("datasrc", id);
        	dialogElement.setAttribute("_forced_datasrc_", "true");
        	PageInstance pi = app.createPageInstance(wcs, dialogElement);
    		try {
    			pi.broadcastEvent(new WebClientEvent("initialize", profileName, null, wcs));
    		} catch (Throwable t) {
        		t.printStackTrace();
                return 0;
			}
    	}

        return 1;
    }
    
    @Override
    public DataBean getDataBean()
    {
    	return dataBean;
    }
    
    public int exceptionhandled()
    {
    	// just reset the focus
    	getControl().getPage().focusOnLast();
        // After an error the next hasChanged discards the cached value, so the field is drawn
        // again with the bean's value.
        setDataValid(false); // reset to invalid
        return 1;
    }
    
    public int datelookup() {
        // Type 4 picks the "datetimepopup" event and every other type picks "datepopup". The event
        // is queued, not run at once.
        String popupName = getDataType() == 4 ? "datetimepopup" : "datepopup";
        WebClientEvent popupevent = new WebClientEvent(popupName, getId(), null, getWebClientSession(), this);
        getWebClientSession().queueEvent(popupevent);
        return 1;
    }
    

    
//--------------------------------------------------------------------------
// method overrides
//--------------------------------------------------------------------------

    @Override
    public String getLookupName()
    {
        // 1st see if one is specified in the source
        String presentationDefinition = super.getLookupName();
        // A lookup given in the presentation wins; after that the record's own lookup is used.
        if (!WebClientRuntime.isNull(presentationDefinition))
        	return presentationDefinition;
    	if (dataBean == null) {
    		return "";
    	}
    	if (!bound) {
    	    return "";
    	}
        MboValueData mvd = getMboValueData();
        if (mvd != null)
        {
        	String lName = mvd.getLookupName();
        	if (lName != null) {
        		return mvd.getLookupName();
        	}
        	else if (getControl().getType().equals("textbox") && isQuery()) {
        		// map yes or no textbox to yorn lookup
        		int mvdtype = mvd.getTypeAsInt();
        		if (mvdtype == 12) {
        			return "yornlookuplist";
        		}
        	}
        }
        return "";
    }

    @Override
    public String getApplink() {
    	// first check for specified in presentation file
    	String presentationDefinition = super.getApplink();
        if (!WebClientRuntime.isNull(presentationDefinition))
        	return presentationDefinition;

    	// now check for defined in application dictionary 
    	if (!bound) {
    	    return "";
    	}
        MboValueData mvd = getMboValueData();
        if (mvd != null) {
            // Several links are joined with commas, e.g. {"A","B"} gives "A,B"; a null array gives
            // "".
            String[] links = mvd.getAppLink();
            StringBuffer applink = new StringBuffer("");
            if (links != null) {
            	int idx = 0;
            	for (; idx < links.length; idx++) {
            		if (idx > 0) {
            			applink.append(",");
            		}
            		applink.append(links[idx]);
            	}
            }
            return applink.toString();
        }
        return "";
    }
    
    public boolean isDefault()
    {
    	return isdefault;
    }
    
    public boolean isQuery()
    {
    	return isquery;
    }

    @Override
    public void instantiatedatasrc() 
    {
        AppInstance app = (AppInstance) getWebClientSession().getCurrentApp();
        String datasrc = getControl().getDataSource();
        // The bean is always taken from the data source again here, and the component is
        // registered with it; cleanup unregisters it.
        dataBean = app.getDataBean(datasrc);
        if (dataBean != null) {
        	dataBean.bindComponent(this);

        	String attribute = getProperty(DATA_ATTRIBUTE);

        	// see if we need to add a column to our datasrc that has the long description
        	// for our element    	
        	ldCheck = true;
        	if ("longdesc".equalsIgnoreCase(super.getLookupName()) || Boolean.valueOf(getProperty("longdesc"))) {
        		
                if (WebClientRuntime.isNull(getProperty(HAS_LONG_DESCRIPTION))) {
		            try
		            {
		                MboValueInfoStatic mvi = dataBean.getMboValueInfo(attribute);
		                setProperty(HAS_LONG_DESCRIPTION, String.valueOf(mvi.hasLongDescription()));
		                supportsLongDesc = mvi.hasLongDescription();
		            } catch (Exception e) {
		            	// no long description available; leave support off
		            }
                }
                else {
            		supportsLongDesc = Boolean.valueOf(getProperty(HAS_LONG_DESCRIPTION));
                }
                
                // The long-description attribute is added to the bean: with flag 32 on a table
                // row; otherwise with flag 0, and again with flag 32 when the data attribute is a
                // table attribute.
                if (supportsLongDesc) {
            		String ldattr = attribute;
            		if (!ldattr.endsWith(LONGDESC_ATTRIBUTE_SUFFIX)) {
            			ldattr = ldattr + LONGDESC_ATTRIBUTE_SUFFIX; 
            		}
            		
	        	    if (isOnTableRow() )
	        	    {
	   		        	dataBean.addAttribute(ldattr, new BitFlag(32L));
	        	    }
	        	    else
	        	    {
	   		        	dataBean.addAttribute(ldattr, new BitFlag(0L));
			            if ( dataBean.isTableAttribute(attribute) )
	        	    	{
	   		        	dataBean.addAttribute(ldattr, new BitFlag(32L));
	        	    	}
	        	    }
		       	}
        	}
        }
    }

    // Helper methods for general/special properties
    public int getDataType() 
    {
    	// Gives 0 when there is no bean or when anything fails, including missing metadata.
    	int ret = 0;
    	try {
    		if (dataBean == null) {
    			return ret;
    		}
	    	return dataBean.getMboValueInfo(getProperty(DATA_ATTRIBUTE)).getTypeAsInt();
    	} catch (Throwable t) {
    		return ret;
    	}
    }

    @Override
    public void cleanup()
    {
    	// The component is unregistered from the bean before the parent cleans up, and references
    	// are dropped afterwards.
    	if (dataBean != null) {
    		dataBean.unbindComponent(this);
    	}
    	super.cleanup();
        mvd = null;
        dataBean = null;
        componentLinkBack = null;
    }

//----------------------------------------------------------------------------------
// Utility methods
//----------------------------------------------------------------------------------
    private MboValueData getMboValueData()
    {
    	// Single-record components reuse the cached value until hasChanged or render clears it.
    	// Table-row components fetch it again each time because rows can change.
    	if (mvd == null || isOnTableRow()) {
    		mvd = getMboValueData(getProperty(DATA_ATTRIBUTE));
    	}
    	return mvd;
    }

    private MboValueData getMboValueData(String attribute)
    {
        if (bound && dataBean != null && attribute != null) {
        	try {
	        	// Default and query modes read the zombie record. A table-row component whose row
	        	// is -1 gets null, and any exception is printed and gives null.
	        	if (isquery || isdefault) {
		            return dataBean.getZombieMboValueData(attribute);
	        	} else {
	        		if (isOnTableRow()) {
	        	        int row = getDataBeanRow();
	        	        if (row < 0) {
	        	            return null;
	        	        } else {
	        	        	return dataBean.getMboValueData(row, attribute);
	        	        }
	        		} else {
	        			return dataBean.getMboValueData(attribute);
	        		}
	        	}
        	} catch (Exception e) {
        		e.printStackTrace();
        		return null;
        	}
        }
        return null;
    }

    @Override
    public boolean isMasked()
    {
        boolean masked = false;
        // Masking by the parent wins. Otherwise a bound normal-mode field is masked when its
        // record or its attribute is hidden; on a table row a -1 row leaves it unmasked.
        if (super.isMasked())
        {
        	masked = true;
        }
        else
        {
	        if (!isdefault && !isquery && bound) {
	        	try {
	                String attribute = getProperty(DATA_ATTRIBUTE);
		            if (isOnTableRow()) {
		                int row = getDataBeanRow();
		                if (row >= 0) {
		    		        // is the whole row hidden or just the attribute?
		                	masked = (dataBean.isMboHidden(row) || dataBean.isAttributeHidden(row, attribute));
		                }
		            } else {
			    	    // is the whole row hidden or just the attribute?
		            	masked = (dataBean.isMboHidden() || dataBean.isAttributeHidden(attribute));
		            }
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	        }
        }

        if (needsRender())
        	cachedMaskedState = masked;
        
        return masked;
    }

    // override to handle "bound" titles
    @Override
    public void createChangedPropList() {
        super.createChangedPropList();
        // When the title was changed to empty, it is rebuilt from the metadata and the label, as
        // initialize does. Errors are printed and leave the title empty.
        if (hasPropertyChanged(TITLE) && WebClientRuntime.isNull(getProperty(TITLE))) {
            String attribute = getProperty(DATA_ATTRIBUTE);
            if ( !WebClientRuntime.isNull(attribute)) {
                try {
                    MboValueInfoStatic mvi = dataBean.getMboValueInfo(attribute);
                    String title = mvi.getTitle();
                    String labelFormat = getProperty(LABELFORMAT);
                    if (!WebClientRuntime.isNull(labelFormat)) {
                        this.labelFormat = labelFormat;
                    }
                    setProperty(TITLE, title);
                    String label = getProperty(LABEL);
                    if (!WebClientRuntime.isNull(label)) {
                        if (!WebClientRuntime.isNull(labelFormat)) {
                            this.labelFormat = labelFormat;
                        }
                        setProperty(TITLE, label);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace(); 
                } catch (MXException e) {
                    e.printStackTrace(); 
                }
            }
        }
    }
    
    @Override
    public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
    	// cache the current value and states before rendering
    	if (needsRender())
    	{
			cachedDataValue = getString();
			cachedReadonlyState = isReadOnly();
			cachedRequiredState = isRequired();
			cachedLookup = getLookupName();
			cachedAppLink = getApplink(); 
    	}

    	int ret = super.render();
    	
    	// see if the changes they made require that a field become required
    	requiredCheck();

    	// The cached record data is dropped so that it is not reused in the next request.
    	mvd = null;
    	
        return ret;
    }
        
    public String getDataValueInError()
    {
    	return dataValueInError;
    }
    
    public void setDataValueInError( String s )
    {
    	dataValueInError = s;
    }
    
    /**
     * Package-private; a component that names this one as its linkedcomponent calls it from
     * initialize.
     */
    void setLinkBack( ComponentInstance comp )
    {
    	componentLinkBack = comp;
    }
    
    public ComponentInstance getLinkBack()
    {
    	return componentLinkBack;
    }
    
    public boolean dataRestrictionCheck()
    {
        boolean ret = false;
        try {
        	// True only when the record is visible but the attribute is hidden. A hidden record,
        	// or any exception including a missing bean, gives false.
        	if (!dataBean.isMboHidden()) {
        		// is the whole row hidden or just the attribute?
        		ret = dataBean.isAttributeHidden(getProperty(DATA_ATTRIBUTE));
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
    	return ret;
    }

    public int increment() {
        int dataType = getDataType();

        try
        {
            // Only types 3, 4 and 5 are changed; any other type returns 1 with nothing changed.
            if ( (dataType != 3) && (dataType != 5) && (dataType != 4) )
            {
            	return 1;
            }
        
            Calendar currentCalendar = Calendar.getInstance(getWebClientSession().getTimeZone(),
					getWebClientSession().getLocale());
            
            // The calendar is strict, but add still rolls over correctly, so adding one day to the
            // 31st of a 31-day month gives the 1st of the next month.
            currentCalendar.setLenient(false);
            // A null value leaves the calendar at the current moment, so the result is tomorrow.
            Date attributeDataValue = dataBean.getDate(getProperty(DATA_ATTRIBUTE));
            if( attributeDataValue != null )
            {
            	currentCalendar.setTime(attributeDataValue);
            }

            currentCalendar.add(Calendar.DATE, 1);
            if ( dataBean != null )
            {
            	dataBean.setDate(this, currentCalendar.getTime());
            }
        }
        catch( MXException mx )
        {
            // Business errors are shown to the user; remote errors are only printed.
            getWebClientSession().showMessageBox(mx);
        }
        catch( RemoteException re )
        {
            re.printStackTrace();
        }

        return 1;
    }
    
    public int decrement() throws MXException
    {
        int dataType = getDataType();
        try
        {
            if ( (dataType != 3) && (dataType != 5) && (dataType != 4) )
            {
            	return 1;
            }
        
            Calendar currentCalendar = Calendar.getInstance(getWebClientSession().getTimeZone(),
					getWebClientSession().getLocale());
            
            currentCalendar.setLenient(false);
            Date attributeDataValue = dataBean.getDate(getProperty(DATA_ATTRIBUTE));
            if( attributeDataValue != null )
            {
            	currentCalendar.setTime(attributeDataValue);
            }

            // Same as increment but one day back; a null value gives yesterday.
            currentCalendar.add(Calendar.DATE, -1);
            if ( dataBean != null )
            {
            	dataBean.setDate(this, currentCalendar.getTime());
            }
        }
        catch( MXException mx )
        {
            getWebClientSession().showMessageBox(mx);
        }
        catch( RemoteException re )
        {
            re.printStackTrace();
        }

        return 1;
    }   

    public int setcurrentdate() throws MXException
    {
        int dataType = getDataType();
        try
        {
            if ( (dataType != 3) && (dataType != 5) && (dataType != 4) )
            {
            	return 1;
            }
        
            Calendar currentCalendar = Calendar.getInstance(getWebClientSession().getTimeZone(),
					getWebClientSession().getLocale());
            
            currentCalendar.setLenient(false);
            // Writes the current date and time, whether or not the attribute already has a value.
            Date attributeDataValue = dataBean.getDate(getProperty(DATA_ATTRIBUTE));
            if( attributeDataValue != null )
            {
            	// Calendar.getInstance already holds the current moment, so either branch writes
            	// the present time.
            	currentCalendar.setTime(new Date());
            }

            if (dataBean != null)
            {
            	dataBean.setDate(this, currentCalendar.getTime());
            }
        }
        catch( MXException mx )
        {
            getWebClientSession().showMessageBox(mx);
        }
        catch( RemoteException re )
        {
            re.printStackTrace();
        }

        return 1;
    }   
    
    public void setBoundAsRequired()
    {
    	// Lets the field later be made optional again by requiredCheck once its inputmode stops
    	// requiring it.
    	boundAsRequired = true;
    }
    
    protected void requiredCheck()
    {
 	    // get value from mbo value data 
    	boolean mvdRequired = false;
        // Uses the cached record data, which render clears right after this runs.
        MboValueData mvd = getMboValueData();
        if (mvd != null)
        {
        	mvdRequired = mvd.isRequired();
        }
        
        // get value from component  
        boolean componentRequired = false;

        String inputMode = getInputModeWithoutPasswordPrefix(this);
       
        if (inputMode.equals("required") || inputMode.equals("queryrequired"))
        {
        	componentRequired = true;
        }

        boolean changeRequired = false;
        boolean required = false;
        // change is required if the mbo does not require a field that the component says is required
        if( !mvdRequired && componentRequired )
        {
        	changeRequired = true;
        	required = true;
        }
        // a field was bound as required but now the component is not and the mvd is required 
        else if( boundAsRequired && mvdRequired && !componentRequired )
        {
        	changeRequired = true;
        	required = false;
        }
        
        // boundAsRequired is updated only when the bean reports success. For example, after a
        // required inputmode makes the field required, it becomes true, and a later optional mode
        // sets it back to false.
        if( changeRequired && dataBean.changeRequiredField(getDataBeanRow(), getProperty(DATA_ATTRIBUTE), required) )
        {
        	boundAsRequired = required;
        }
    }
}
