/*
 * Applies inbound object-structure XML to business records. processExternalData takes each
 * top-level object in turn. fillMaximoTables finds or adds the primary record, and createChildrens
 * walks the child elements recursively to add, change or delete related records. Each object is
 * then saved through the caller's transaction, and an XML key response may be built. State passes
 * between steps through shared fields, chiefly mbo (the current record, cleared to null before
 * each lookup), primaryMbo, processTable, actionInd and messageType. Several methods are default
 * hooks that subclasses override. Their integer results steer the flow: 2 skips the whole object,
 * 3 skips one element, and 4 stops deeper processing.
 */
package psdi.iface.mos;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jdom.Element;
import org.jdom.Namespace;

import psdi.app.assetcatalog.AssetCatalogServiceRemote;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicConstants;
import psdi.iface.mic.MicSetInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.MboValueInfoStatic;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.FixedLoggers;

/**
 * Fields are per-call working state and are reset at fixed points in processExternalData, so one
 * instance handles one message at a time.
 */
public class MosProcessImpl extends MosProcess implements MicConstants {

	/**
	 * Action of the current primary object, normalised to "" when absent. Together with
	 * messageType it picks add, update or delete in setMainMaximoTable.
	 */
	protected String actionInd = null;

	/**
	 * Compared case-insensitively against Create, Update, Delete and Sync. processExternalData
	 * turns null into "", so later equals calls never see null.
	 */
	protected String messageType = null;

	/**
	 * Reset to null for each primary object and then filled from the primary object name, unless
	 * applyXMLRules or checkBusinessRules has already set it. setAdditionalTableData overwrites it
	 * with each child's name.
	 */
	protected String processTable = null;

	protected StructureData struc = null;

	/**
	 * Child sets collected for Replace, or for an empty action on an existing parent. After the
	 * children are written, fillMaximoTables passes every row of these sets to afterReplace.
	 */
	protected ArrayList<MboSetRemote> updatedSet = new ArrayList<MboSetRemote>();

	/**
	 * Cleared before each primary object so org/site validation runs once per object.
	 */
	protected boolean validOrgSite = false;

	/**
	 * When non-null, the primary record comes from this set instead of a query; see processMboSet.
	 */
	protected MboSetRemote targetMboSet = null;

	protected MboRemote targetMbo = null;

	protected Map<String, ?> metaData = null;

	/**
	 * Keyed by the full key string from MboXMLUtil.getFullKeyValue, matching the lookup in
	 * findTargetMbo.
	 */
	protected Map<String, MboRemote> targetMbos;

	/**
	 * Gains one entry for each primary record written into the response.
	 */
	protected List<MboRemote> responseMbos;

	/**
	 * Set only by processObjectStructureService; processExternalData does not reset it.
	 */
	protected boolean replyRequired = false;

	protected long accessModifier;

	/**
	 * Consulted only when targetMboSet is set: 1 adds a row, 2 looks one up by key, and any other
	 * value throws invonvokeaction.
	 */
	protected int action = 0;

	/**
	 * When false, neither validation in checkValidateErrors nor the per-object save runs.
	 */
	protected boolean toBeSaved = true;

	/**
	 * Set once the structure is self-referencing and never cleared in this class.
	 */
	protected boolean selfRef = false;

	protected XMLStreamWriter writer = null;

	/**
	 * Null means no response has been opened yet during this call; buildResponse and
	 * processResponse both test it.
	 */
	protected ByteArrayOutputStream bo = null;

	private MBOStAXStructure responseStruc = null;

	/**
	 * Filled on the first primary object and reused for the rest, so every object in one instance
	 * shares the first object's key columns.
	 */
	private String[] primaryKeyArray = null;

	public MosProcessImpl() throws MXException, RemoteException {
	}

	/**
	 * Only a Create message asks for a reply. Every other type returns null from processResponse.
	 */
	public byte[] processObjectStructureService(StructureData struc, String mosName, String msgType, UserInfo userInfo, MXTransaction transac)
			throws MXException, RemoteException {
		setAccessModifier(38L);
		toBeSaved = true;
		messageType = msgType;
		if (messageType.equals("Create")) {
			replyRequired = true;
		} else {
			replyRequired = false;
		}
		return processExternalData(struc, mosName, userInfo, transac);
	}

	/**
	 * Runs the per-object cycle in a fixed order: fill tables, check additional rules, call the
	 * exit hook, add to the response, save, then clear mbo. After the loop, afterProcess runs once
	 * and the response bytes are returned.
	 */
	public byte[] processExternalData(StructureData data, String mosName, UserInfo info, MXTransaction transac) throws MXException,
			RemoteException {
		INTEGRATIONLOGGER.debug("Entering processExternalData");
		byte[] returnData = null;
		setUserInfo(info);
		mxTrans = transac;
		this.struc = data;
		this.mosName = mosName;
		// Clearing the buffer keeps a response from an earlier call on this instance from being
		// returned again.
		bo = null;
		int i = 0;
		if (messageType == null) {
			messageType = "";
		}
		List objectList = null;
		// Self-referencing structures use the hierarchy list, so nested records of the same type
		// come through as their own entries. Only entries marked top="1" go into the response.
		if (getInterDD().getMosInfo(mosName).isSelfReferencing()) {
			selfRef = true;
			objectList = struc.getHierarchyObjectList();
		} else {
			objectList = struc.getPrimaryObjectList();
		}
		int size = objectList.size();
		for (; i < size; i++) {
			if (IntegrationContext.getCurrentContext() != null) {
				IntegrationContext.getCurrentContext().setIntegerProperty("currentobjnum", i);
			}
			validOrgSite = false;
			struc.setCurrentPosition(i);
			if (i > 0) {
				struc.breakObjectStructure();
			}
			processTable = null;
			updatedSet.clear();
			actionInd = struc.getAction();
			if (actionInd == null) {
				actionInd = "";
			}
			// An object that raises SKIP_TRANSACTION is neither responded to nor saved, and the
			// loop moves on. The thrown keys are lower case, so the check has to ignore case.
			try {
				fillMaximoTables();
			} catch (MXException mxe) {
				if (mxe.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION")) {
					mbo = null;
					continue;
				}
				throw mxe;
			}
			// fillMaximoTables leaves a child element current, so the primary element is made
			// current again before the hooks read it.
			struc.setAsCurrent(struc.getPrimaryObject());
			checkAdditionalRules();
			callMboExit();
			if (selfRef) {
				if (struc.getAttr("top") != null && struc.getAttr("top").equals("1")) {
					buildResponse(primaryMbo, i, size);
				}
			} else {
				buildResponse(primaryMbo, i, size);
			}
			// The shared transaction is saved once per primary object, not once at the end of the
			// message.
			if (toBeSaved) {
				save();
			}
			mbo = null;
		}
		// afterProcess runs after the last object, including when every object was skipped.
		afterProcess();
		returnData = processResponse();
		INTEGRATIONLOGGER.debug("Leaving processExternalData " + getMosName());
		return returnData;
	}

	/**
	 * applyXMLRules runs before any lookup, so a subclass can rewrite the incoming data or set
	 * processTable first.
	 */
	private void fillMaximoTables() throws MXException, RemoteException {
		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("Entering fillMaximoTables" + getMosName());
		MosDetailInfo primaryInfo = null;
		applyXMLRules();
		struc.setAsCurrent(struc.getPrimaryObject());
		int rule = checkBusinessRules();
		// A result of 2 from the no-argument rule check skips the object before any record is
		// touched.
		if (rule == 2) {
			throw new MXApplicationException("iface", "skip_transaction");
		}
		if (processTable == null) {
			processTable = struc.getPrimaryObjectName();
		}
		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("rule = " + rule);
		primaryInfo = getInterDD().getMosInfo(mosName).getPrimaryMosDetailInfo();
		// The session language comes from the message, or from the BASELANGUAGE setting when the
		// message has none.
		if (struc.getTransLanguage() == null) {
			getUserInfo().setLangCode(MicUtil.getMaxVar("BASELANGUAGE"), MXServer.getMXServer());
		} else {
			getUserInfo().setLangCode(struc.getTransLanguage(), MXServer.getMXServer());
		}
		try {
			// A result of 4 means the primary was deleted, was not written, or its children are to
			// be skipped, so child processing and Replace cleanup are both bypassed.
			int ret = setMainMaximoTable(primaryInfo);
			if (ret == 4) {
				return;
			}
			// Cleared so child lookups find or add their own records instead of reusing the
			// primary.
			mbo = null;
			createChildrens(primaryMbo, primaryInfo, struc.getPrimaryObject());
			// Because && binds tighter than ||, this runs for an empty action, or for Replace when
			// at least one set was collected. With nothing collected the iterator simply has no
			// work.
			if (actionInd.equals("") || actionInd.equalsIgnoreCase("Replace") && !updatedSet.isEmpty()) {
				Iterator<MboSetRemote> itr = updatedSet.iterator();
				while (itr.hasNext()) {
					MboSetRemote set = (MboSetRemote) itr.next();
					MboRemote line = null;
					int j = 0;
					while ((line = set.getMbo(j)) != null) {
						// Base-language long-description rows are skipped by checkBusinessRules
						// and are never selected, so they are excluded here to keep afterReplace
						// from deleting them.
						if (!line.getName().equals("LONGDESCRIPTION") || !line.getString("LANGCODE").equals(MicUtil.getMaxVar("BASELANGUAGE"))) {
							afterReplace(line);
						}
						j++;
					}
				}
			}
		} catch (MXException e) {
			if (e.getErrorKey().equalsIgnoreCase("SKIP_TRANSACTION")) {
				if (mxTrans == primaryMboSet.getMXTransaction()) {
					primaryMboSet.getMXTransaction().clear();
					mxTrans.remove(primaryMboSet);
				} else {
					primaryMboSet.getMXTransaction().clear();
					mxTrans.remove(primaryMboSet.getMXTransaction());
				}
			}
			throw e;
		}
		INTEGRATIONLOGGER.debug("Leaving fillMaximoTables");
	}

	/**
	 * Returns the code of the last element it processed: 1 when there is nothing to do, 2 to
	 * abandon the object, and 4 when an element asked to stop its child type.
	 */
	private int createChildrens(MboRemote parentMbo, MosDetailInfo mdi, Element data) throws MXException, RemoteException {
		String action = "";
		List<String> replaceList = null;
		INTEGRATIONLOGGER.debug("Entering createChildrens");
		MboSetRemote childMboSet = null;
		List children = mdi.getChildren();
		if (children == null) {
			return 1;
		}
		// Only Change reads the deleteForInsert attribute, so other actions never clear child sets
		// that way.
		if (actionInd.equals("Change")) {
			replaceList = getDeleteForInsertList(data);
		}
		int retCode = 1;
		for (int i = 0; i < children.size(); i++) {
			MosDetailInfo childInfo = (MosDetailInfo) children.get(i);
			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("Child Name = " + childInfo.getObjectName());
			}
			// In a self-referencing structure, a child of the parent's own type is skipped here
			// because those records arrive as separate hierarchy entries.
			if (!getInterDD().getMosInfo(mosName).isSelfReferencing() || !childInfo.getObjectName().equals(mdi.getObjectName())) {
				// The namespace URI comes from the mxe.int.xmlnamespace property, or the default
				// locale's language code when the property is unset.
				List childData = data.getChildren(childInfo.getObjectName(), Namespace.getNamespace(MXServer.getMXServer().getProperty(
						"mxe.int.xmlnamespace", Locale.getDefault().getLanguage())));
				// The set is fetched when there is incoming data. It is also fetched for Replace,
				// or for an empty action on an existing parent, so that existing children missing
				// from the message can later be removed by afterReplace.
				if (!childData.isEmpty() || actionInd.equalsIgnoreCase("Replace") || (actionInd.equals("") && !parentMbo.toBeAdded())) {
					childMboSet = processMboSet(false, parentMbo, childInfo, childInfo.getObjectName());
					setAutokeyFlag(childMboSet);
					if (actionInd.equalsIgnoreCase("Replace") || (actionInd.equals("") && !parentMbo.toBeAdded())) {
						updatedSet.add(childMboSet);
					}
				}
				boolean childSetCleared = false;
				Iterator itr = childData.iterator();
				while (itr.hasNext()) {
					Element subLevel = (Element) itr.next();
					// Elements with no child elements carry no column data and are passed over.
					if (subLevel.getChildren() == null || subLevel.getChildren().isEmpty()) {
						continue;
					}
					struc.setAsCurrent(subLevel);
					// mbo is cleared so setAdditionalTableData finds or adds the record for this
					// element.
					mbo = null;
					// deleteAll runs once for a listed child, before its first incoming element is
					// added.
					if (replaceList != null && replaceList.contains(childInfo.getObjectName())) {
						if (!childSetCleared) {
							deleteAll(parentMbo, childMboSet);
							childSetCleared = true;
						}
						// Once the set is cleared, every listed element is treated as a new row.
						action = "Add";
					} else {
						action = "";
					}
					// The default resetMboSet returns the same set, so subclasses can swap it per
					// element.
					MboSetRemote processMboSet = resetMboSet(childMboSet);
					retCode = setAdditionalTableData(processMboSet, childInfo, action);
					// 2 abandons the whole object, 4 stops this child type but goes on to the next
					// one, and 3 skips this element's descendants.
					if (retCode == 2) {
						return retCode;
					}
					if (retCode == 4) {
						break;
					}
					if (retCode == 3) {
						continue;
					}
					// The record just written for this element becomes the parent of its own
					// sub-elements.
					retCode = createChildrens(mbo, childInfo, subLevel);
					mbo = null;
					if (retCode == 2) {
						return retCode;
					}
					if (retCode == 4) {
						break;
					}
				}
			}
		}
		INTEGRATIONLOGGER.debug("Leaving createChildrens");
		return retCode;
	}

	/**
	 * Returns 4 when children must not be processed, and 1 otherwise.
	 */
	private int setMainMaximoTable(MosDetailInfo mdi) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering setMainMaximoTable");
		MboSetRemote mboSet = processMboSet(true, null, mdi, processTable);
		// createMboSet already validates and sets the flag, so this mainly covers the target-set
		// and target-record paths in processMboSet.
		if (!validOrgSite) {
			MicUtil.validateOrgSite(struc, mboSet, getOrg(), getSite(), getItemSet(), getCompanySet());
			setValidOrgSite(true);
		}
		setAutokeyFlag(mboSet);
		if (primaryKeyArray == null) {
			primaryKeyArray = MicUtil.getKeyArray(mdi.getObjectName());
		}
		// The full key string is put into the integration context so errors and later steps can
		// name the object being handled.
		String key = MboXMLUtil.getFullKeyValue(mboSet.getMboSetInfo(), primaryKeyArray, struc);
		if (IntegrationContext.getCurrentContext() != null) {
			IntegrationContext.getCurrentContext().setProperty("currentkey", key);
			IntegrationContext.getCurrentContext().setProperty("primaryobject", mdi.getObjectName());
		}
		if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
			if (FixedLoggers.DMLOGGER.isDebugEnabled()) {
				FixedLoggers.DMLOGGER.debug("Object name " + mdi.getObjectName());
				FixedLoggers.DMLOGGER.debug("Operation " + messageType);
				FixedLoggers.DMLOGGER.debug("Keys " + key);
			}
		}
		// The set joins the caller's transaction, so the save in processExternalData includes it.
		mboSet.setMXTransaction(mxTrans);
		int rule = checkBusinessRules(mboSet, processTable);
		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("rule is " + rule);
		// At the primary level, both 2 and 3 skip the whole object.
		if (rule == 2 || rule == 3) {
			throw new MXSystemException("iface", "skip_transaction");
		}
		// Delete applies to a Delete message, or to Sync with a Delete action. An empty query
		// result returns 4 and deletes nothing.
		if (messageType.equalsIgnoreCase("Delete") || (messageType.equalsIgnoreCase("Sync") && actionInd.equalsIgnoreCase("Delete"))) {
			if (mboSet.isEmpty()) {
				return 4;
			}
			return deleteMaximoObject(mboSet, mdi);
		}
		int procReturn = 1;
		// Checks run in order: message type, the checkForUpdate hook, rules 5 and 6, then the
		// action. For example, Sync with no action adds when the key query found nothing and
		// updates when it found a row. An action such as "Foo" throws invalidActionInd.
		if (messageType.equalsIgnoreCase("Create")) {
			addMaximoObject(mboSet, mdi);
		} else if (messageType.equalsIgnoreCase("Update")) {
			procReturn = updateMaximoObject(mboSet, mdi);
		} else if (checkForUpdate()) {
			procReturn = updateMaximoObject(mboSet, mdi);
		}
		else if (rule == 5) {
			addMaximoObject(mboSet, mdi);
		}
		else if (rule == 6) {
			procReturn = updateMaximoObject(mboSet, mdi);
		}
		else if (actionInd.equalsIgnoreCase("Add")) {
			addMaximoObject(mboSet, mdi);
		}
		else if (actionInd.equalsIgnoreCase("Change")) {
			procReturn = updateMaximoObject(mboSet, mdi);
		}
		else if (actionInd.equalsIgnoreCase("Replace")) {
			procReturn = updateMaximoObject(mboSet, mdi);
		}
		else if ((actionInd.equals("") || actionInd.equals("AddChange")) && mboSet.isEmpty()) {
			addMaximoObject(mboSet, mdi);
		}
		else if (actionInd.equals("") || actionInd.equals("AddChange")) {
			procReturn = updateMaximoObject(mboSet, mdi);
		}
		else {
			String[] params = { actionInd };
			throw new MXApplicationException("iface", "invalidActionInd", params);
		}
		// primaryMbo is still recorded so a response can be built, but no column data is written.
		if (procReturn == 4) {
			primaryMbo = mbo;
			return 4;
		}
		setMboData(mboSet, mdi);
		setAdditionalData(mboSet, processTable);
		String objectName = mdi.getObjectName();
		// For a non-persistent object whose current record has a different name, the record is
		// copied into a set of the structure's own object. The real record is kept on the
		// structure.
		boolean isPersistent = getMboServer().getMaximoDD().getMboSetInfo(objectName).isPersistent();
		if (!isPersistent && !objectName.equals(mbo.getName())) {
			struc.setRealMbo(mbo);
			MboSetRemote nps = getMboServer().getMboSet(objectName, mbo.getUserInfo());
			primaryMbo = mbo.copy(nps);
		} else {
			struc.setRealMbo(null);
			primaryMbo = mbo;
		}
		// Rules run on primaryMbo, which may be the copy, while validation and the row-security
		// check use the underlying mbo.
		applyMboRules(primaryMbo, mdi.getObjectPath());
		checkValidateErrors();
		// If row-restriction flag 7 is set on the record, the object is rejected before any save.
		if (((Mbo) mbo).getRowRestrictionFlag().isFlagSet(7)) {
			String[] params = { mbo.getName() };
			throw new MXApplicationException("access", "SaveForbidRowSecurity", params);
		}
		// Rule 4 keeps the written primary but skips its children.
		if (rule == 4) {
			return 4;
		}
		INTEGRATIONLOGGER.debug("Leaving setMainMaximoTable");
		return 1;
	}

	/**
	 * Returns 3 to skip this element and its descendants, 4 to stop further elements of this child
	 * type after this one, and 1 to continue.
	 */
	private int setAdditionalTableData(MboSetRemote mboSet, MosDetailInfo mdi, String action) throws MXException, RemoteException {
		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("Entering setAdditionalTableData " + mdi.getObjectName());
		processTable = mdi.getObjectName();
		int rule = checkBusinessRules(mboSet, processTable);
		if (INTEGRATIONLOGGER.isDebugEnabled())
			INTEGRATIONLOGGER.debug("rule is " + rule);
		if (rule == 2) {
			throw new MXSystemException("iface", "skip_transaction");
		}
		if (rule == 3) {
			return rule;
		}
		// For Sync with Change, each element may carry its own action. Replace is not accepted at
		// child level.
		if (messageType.equalsIgnoreCase("Sync") && actionInd.equals("Change")) {
			if (action.equals("")) {
				action = struc.getCurrentAction();
			}
			if (action.equals("Replace")) {
				throw new MXApplicationException("iface", "invalidreplaceaction");
			}
		}
		MboRemote owner;
		// With no current record, missing key values are copied from the owner before the lookup.
		if (mbo == null) {
			owner = mboSet.getOwner();
			String keyName = null;
			String[] keys = getKeyArray(mdi.getObjectName());
			for (int i = 0; i < keys.length; i++) {
				if (INTEGRATIONLOGGER.isDebugEnabled())
					INTEGRATIONLOGGER.debug("Mbo key is " + keys[i]);
				MboSetInfo info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(mdi.getObjectName());
				// For language tables, LONGDESCRIPTION and DOCLINKS, the owner's unique ID is
				// placed in LDKEY (long descriptions) or OWNERID (the rest) instead of copying the
				// key by name.
				if (info.isLanguageTable() || mdi.getObjectName().equals("LONGDESCRIPTION") || mdi.getObjectName().equals("DOCLINKS")) {
					keyName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(owner.getName()).getUniqueIDName();
					if (!info.isLanguageTable() && !mdi.getObjectName().equals("DOCLINKS")) {
						struc.setCurrentData("LDKEY", owner.getLong(keyName));
					} else {
						struc.setCurrentData("OWNERID", owner.getLong(keyName));
					}
					continue;
				}
				// The set's own unique ID is not copied. Any other missing key must exist with a
				// value on the owner, otherwise missingkey is thrown. The value is converted to
				// text according to its type.
				if (!struc.isInCurrentData(keys[i])) {
					keyName = keys[i];
					String uniqueKeyName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(mboSet.getName()).getUniqueIDName();
					if (uniqueKeyName.equals(keyName)) {
						continue;
					}
					MboValueInfoStatic mvi = owner.getMboValueInfoStatic(keyName);
					if (mvi == null || owner.getMboValueData(keyName) == null) {
						String[] params = { keyName };
						throw new MXApplicationException("iface", "missingkey", params);
					}
					int maxType = mvi.getTypeAsInt();
					if (ConversionUtil.isMaxTypeDate(maxType)) {
						struc.setCurrentData(keys[i], ConversionUtil.dateToString(owner.getDate(keyName)));
					} else if (ConversionUtil.isMaxTypeDouble(maxType)) {
						struc.setCurrentData(keys[i], String.valueOf(owner.getDouble(keyName)));
					} else if (ConversionUtil.isMaxTypeLong(maxType)) {
						struc.setCurrentData(keys[i], String.valueOf(owner.getLong(keyName)));
					} else {
						struc.setCurrentData(keys[i], owner.getString(keyName));
					}
				}
			}
			// A row is added when the action is Add, the owner is new, the rule is 5, or the set
			// is empty, unless the rule is 6. For example, rule 6 on an empty set goes to the
			// lookup, and with no action it then adds.
			if ((action.equalsIgnoreCase("Add") || owner.toBeAdded() || rule == 5 || mboSet.isEmpty()) && rule != 6) {
				mbo = addMbo(mboSet);
			} else {
				// compareMboKeyValues also sets mbo to the found record, or to null.
				boolean mboExists = compareMboKeyValues(mboSet, new MicSetInfo(mdi), keys);
				if (INTEGRATIONLOGGER.isDebugEnabled())
					INTEGRATIONLOGGER.debug("Mbo Exists " + mboExists);
				if (action.equalsIgnoreCase("Add") && !mboSet.isEmpty() && mboExists && rule != 6) {
					String[] params = { processTable };
					throw new MXApplicationException("iface", "alreadyexist", params);
				}
				// When no record matches, an empty action adds one, Delete quietly skips the
				// element, and any other action throws doesntexist.
				if (!mboExists) {
					if (action.equals("")) {
						mbo = addMbo(mboSet);
					} else if (action.equalsIgnoreCase("Delete")) {
						return 3;
					} else {
						String[] params = { processTable };
						throw new MXApplicationException("iface", "doesntexist", params);
					}
				} else {
					if (mbo == null) {
						mbo = mboSet.moveFirst();
					}
					if (action.equalsIgnoreCase("Delete")) {
						delete(mbo, mdi);
						return 3;
					}
				}
			}
		} else {
			// When a record is already current, the action is checked against its state: Add needs
			// a new record and Change an existing one.
			if (action.equalsIgnoreCase("Delete")) {
				delete(mbo, mdi);
				return 3;
			}
			if (action.equalsIgnoreCase("Add") && !mbo.toBeAdded()) {
				String[] params = { processTable };
				throw new MXApplicationException("iface", "alreadyexist", params);
			}
			if (action.equalsIgnoreCase("Change") && mbo.toBeAdded()) {
				String[] params = { processTable };
				throw new MXApplicationException("iface", "doesntexist", params);
			}
		}
		setMboData(mboSet, mdi);
		setAdditionalData(mboSet, processTable);
		applyMboRules(mbo, mdi.getObjectPath());
		// This runs after setMboData, so incoming values take precedence. Only parent-key columns
		// that exist on the child and are still null are copied from the owner.
		String[] parentKeys = getKeyArray(mdi.getParentInfo().getObjectName());
		for (int l = 0; l < parentKeys.length; l++) {
			MboValueInfoStatic mvi = mbo.getMboValueInfoStatic(parentKeys[l]);
			if (mvi != null && mbo.isNull(parentKeys[l])) {
				if (INTEGRATIONLOGGER.isDebugEnabled())
					INTEGRATIONLOGGER.debug("Parent Mbo key is " + parentKeys[l]);
				mbo.setValue(parentKeys[l], mboSet.getOwner().getString(parentKeys[l]), 38L);
			}
		}
		checkValidateErrors();
		if (((Mbo) mbo).getRowRestrictionFlag().isFlagSet(7)) {
			String[] params = { mbo.getName() };
			throw new MXApplicationException("access", "SaveForbidRowSecurity", params);
		}
		// The element is fully written before rule 4 stops its remaining siblings.
		if (rule == 4) {
			return 4;
		}
		INTEGRATIONLOGGER.debug("Leaving setAdditionalTableData ");
		return 1;
	}

	/**
	 * The primary record comes from one of three sources: the preset target set, the preset target
	 * record, or a key query. Child sets always come from the parent's relation.
	 */
	public MboSetRemote processMboSet(boolean isPrimaryMbo, MboRemote parentMbo, MosDetailInfo mdi, String processTable) throws MXException,
			RemoteException {
		if (isPrimaryMbo && targetMboSet != null) {
			primaryMboSet = targetMboSet;
			if (action == 1) {
				mbo = targetMboSet.add();
			} else {
				if (action != 2) {
					throw new MXApplicationException("iface", "invonvokeaction");
				}
				// May leave mbo null when no target map is set or the key is absent. The later add
				// or update step then adds or looks up a row.
				mbo = findTargetMbo(mdi);
			}
			return targetMboSet;
		}
		if (isPrimaryMbo && targetMbo != null) {
			mbo = targetMbo;
			primaryMboSet = targetMbo.getThisMboSet();
			return targetMbo.getThisMboSet();
		}
		return createMboSet(isPrimaryMbo, parentMbo, new MicSetInfo(mdi), processTable);
	}

	public MboSetRemote createMboSet(boolean isPrimaryMbo, MboRemote parentMbo, MicSetInfo micInfo, String processTable) throws MXException,
			RemoteException {
		return createMboSet(isPrimaryMbo, parentMbo, micInfo.getMosDetailInfo(), processTable);
	}

	/**
	 * For the primary, the set is queried by the object's key columns with exact, case-sensitive
	 * QBE.
	 */
	public MboSetRemote createMboSet(boolean isPrimaryMbo, MboRemote parentMbo, MosDetailInfo mdi, String processTable) throws MXException,
			RemoteException {
		INTEGRATIONLOGGER.debug("Entering createMboSet ");
		MboSetRemote mboSet = null;
		if (isPrimaryMbo) {
			mboSet = MXServer.getMXServer().getMboSet(processTable, getUserInfo());
			MicUtil.validateOrgSite(struc, mboSet, getOrg(), getSite(), getItemSet(), getCompanySet());
			setValidOrgSite(true);
			primaryMboSet = mboSet;
			String[] keys = getKeyArray(mdi.getObjectName());
			// A single key with no incoming value is matched with "is null" instead of QBE.
			if (keys.length == 1 && struc.isCurrentDataNull(keys[0])) {
				mboSet.setWhere(keys[0] + " is null");
				mboSet.reset();
			} else {
				mboSet.setQbeExactMatch(true);
				mboSet.setQbeCaseSensitive(true);
				for (int i = 0; i < keys.length; i++) {
					String micData = null;
					MboValueInfo mvi = mboSet.getMboSetInfo().getMboValueInfo(keys[i]);
					int maxType = mvi.getTypeAsInt();
					// Type 13 keys are read through getGL and type 12 keys through getYORNValue.
					// Numbers are reformatted, dates pass through, and text is wrapped in double
					// quotes so that, for example, ABC is matched exactly as "ABC". A missing
					// value becomes ~NULL~.
					if (mvi.getTypeAsInt() == 13) {
						micData = struc.getGL(keys[i]);
					} else {
						micData = struc.getCurrentData(keys[i]);
					}
					if (micData != null) {
						if (mvi.getTypeAsInt() == 12) {
							mboSet.setQbe(keys[i], MicUtil.getYORNValue(struc.getCurrentDataAsInt(keys[i]), mboSet));
						} else if (ConversionUtil.isMaxTypeDate(maxType)) {
							mboSet.setQbe(keys[i], micData);
						} else if (ConversionUtil.isMaxTypeDouble(maxType)) {
							mboSet.setQbe(keys[i], MXFormat.doubleToString(struc.getCurrentDataAsDouble(keys[i])));
						} else if (ConversionUtil.isMaxTypeLong(maxType)) {
							mboSet.setQbe(keys[i], MXFormat.longToString(struc.getCurrentDataAsLong(keys[i])));
						} else {
							mboSet.setQbe(keys[i], "\"" + micData + "\"");
						}
					} else {
						mboSet.setQbe(keys[i], "~NULL~");
					}
				}
				mboSet.reset();
			}
		} else {
			mboSet = parentMbo.getMboSet(mdi.getRelation());
			// For a new parent, existing rows in the related set are deleted so only incoming
			// children remain.
			if (parentMbo.toBeAdded()) {
				deleteAll(parentMbo, mboSet);
			}
		}
		INTEGRATIONLOGGER.debug("Leaving createMboSet ");
		return mboSet;
	}

	/**
	 * Reuses a record already chosen, for example by the target-set path. A record that is not new
	 * throws alreadyexist.
	 */
	private void addMaximoObject(MboSetRemote mboSet, MosDetailInfo mdi) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering addMaximoObject ");
		if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
			if (FixedLoggers.DMLOGGER.isDebugEnabled()) {
				FixedLoggers.DMLOGGER.debug("Action is Add");
				FixedLoggers.DMLOGGER.debug("*******************");
			}
		}
		if (mbo == null) {
			mbo = mboSet.add();
		}
		if (!mbo.toBeAdded()) {
			String[] params = { processTable };
			throw new MXApplicationException("iface", "alreadyexist", params);
		}
		INTEGRATIONLOGGER.debug("Leaving addMaximoObject ");
	}

	/**
	 * Returns 4 when checkForUpdate asks to stop after the lookup, and 1 otherwise.
	 */
	private int updateMaximoObject(MboSetRemote mboSet, MosDetailInfo mdi) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering updateMaximoObject ");
		if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
			if (FixedLoggers.DMLOGGER.isDebugEnabled()) {
				FixedLoggers.DMLOGGER.debug("Action is Replace");
				FixedLoggers.DMLOGGER.debug("*******************");
			}
		}
		// An empty query result always throws, whatever the action.
		if (mboSet.isEmpty()) {
			String[] params = { processTable };
			throw new MXApplicationException("iface", "doesntexist", params);
		}
		if (mbo == null) {
			MicSetInfo msi = new MicSetInfo(mdi);
			// If the rows found do not match the integration key, an empty action adds a row. Any
			// named action throws doesntexist.
			if (!compareMboKeyValues(mboSet, msi, getKeyArray(msi))) {
				if (!actionInd.equals("")) {
					String[] params = { processTable };
					throw new MXApplicationException("iface", "doesntexist", params);
				}
				mbo = mboSet.add();
			}
		}
		if (checkForUpdate()) {
			return 4;
		}
		INTEGRATIONLOGGER.debug("Leaving updateMaximoObject ");
		return 1;
	}

	public void delete(MboRemote mbo, MosDetailInfo mdi) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering deleteMaximoObject ");
		mbo.delete();
		INTEGRATIONLOGGER.debug("Leaving deleteMaximoObject ");
	}

	/**
	 * select marks the record as touched, which later keeps afterReplace from deleting it. A
	 * presetMboRules result of 7 skips copying the XML columns.
	 */
	private void setMboData(MboSetRemote mboSet, MosDetailInfo mdi) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering setMboData ");
		mbo.select();
		int ret = presetMboRules();
		if (ret == 7) {
			return;
		}
		MboXMLUtil.mosXmlToMbo(mbo, struc.getCurrentObject(), mdi.getColumns(), getAccessModifier());
		INTEGRATIONLOGGER.debug("Leaving setMboData ");
	}

	/**
	 * Always returns 4, so children of a deleted primary are never processed.
	 */
	private int deleteMaximoObject(MboSetRemote mboSet, MosDetailInfo mdi) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering deleteMaximoObject ");
		if (MicUtil.getInternalValueList("INTUSEWITH", getInterDD().getMosInfo(mosName).getUseWithApp()).equals("MIGRATIONMGR")) {
			if (FixedLoggers.DMLOGGER.isDebugEnabled()) {
				FixedLoggers.DMLOGGER.debug("Action is Delete");
				FixedLoggers.DMLOGGER.debug("*******************");
			}
		}
		if (mboSet.isEmpty()) {
			String[] params = { processTable };
			throw new MXApplicationException("iface", "doesntexist", params);
		}
		if (mbo == null) {
			mbo = mboSet.moveFirst();
		}
		primaryMbo = mbo;
		delete(mbo, mdi);
		INTEGRATIONLOGGER.debug("Leaving deleteMaximoObject ");
		return 4;
	}

	public void checkValidateErrors() throws MXException, RemoteException {
		if (toBeSaved) {
			mbo.validate();
		}
	}

	public boolean compareMboKeyValues(MboSetRemote mboSet, MicSetInfo micInfo, String[] keys) throws MXException, RemoteException {
		return compareMboKeyValues(mboSet, micInfo.getMosDetailInfo(), keys);
	}

	/**
	 * Reads the key values from the current element and replaces mbo with the lookup result, which
	 * is null when nothing matches.
	 */
	public boolean compareMboKeyValues(MboSetRemote mboSet, MosDetailInfo mdi, String[] keys) throws MXException, RemoteException {
		INTEGRATIONLOGGER.debug("Entering compareMboKeyValues " + mboSet.getName());
		String[] keyValues = MboXMLUtil.getKeyValues(mboSet.getMboSetInfo(), keys, struc.getCurrentObject());
		mbo = mboSet.findByIntegrationKey(keys, keyValues);
		if (mbo == null) {
			INTEGRATIONLOGGER.debug("Mbo is not found");
			return false;
		}
		INTEGRATIONLOGGER.debug("Leaving compareMboKeyValues");
		return true;
	}

	public void deleteAll(MboRemote owner, MboSetRemote mboSet) throws MXException, RemoteException {
		mboSet.deleteAll(2);
	}

	public MboRemote addMbo(MboSetRemote mboSet) throws MXException, RemoteException {
		return mboSet.add();
	}

	public void save() throws MXException, RemoteException {
		mxTrans.save();
	}

	public void checkAdditionalRules() throws MXException, RemoteException {
	}

	/**
	 * Returning true makes setMainMaximoTable update the primary and then stop before writing data
	 * or children.
	 */
	public boolean checkForUpdate() throws MXException, RemoteException {
		return false;
	}

	public MboSetRemote resetMboSet(MboSetRemote childMboSet) throws MXException, RemoteException {
		return childMboSet;
	}

	public String getLanguage() throws MXException {
		return struc.getLanguage();
	}

	public int checkBusinessRules() throws MXException, RemoteException {
		return 1;
	}

	public int presetMboRules() throws MXException, RemoteException {
		return 1;
	}

	/**
	 * Base-language long descriptions return 3 and are skipped, at primary level as the whole
	 * object and at child level as that element only.
	 */
	public int checkBusinessRules(MboSetRemote mboSet, String tableName) throws MXException, RemoteException {
		if (tableName.equals("LONGDESCRIPTION") && MicUtil.getMaxVar("BASELANGUAGE").equals(struc.getCurrentData("LANGCODE"))) {
			return 3;
		}
		return 1;
	}

	public void setAdditionalData(MboSetRemote MboSet, String tableName) throws MXException, RemoteException {
	}

	protected void applyXMLRules() throws MXException, RemoteException {
	}

	protected int applyMboRules(MboRemote ruleMbo, String hpath) throws MXException, RemoteException {
		return 1;
	}

	protected void callMboExit() throws MXException, RemoteException {
	}

	/**
	 * If any key defaults to &AUTOKEY&, is present in the incoming data and is not restricted,
	 * autokeying is turned off for the whole set so the incoming value is kept.
	 */
	public void setAutokeyFlag(MboSetRemote set) throws MXException, RemoteException {
		String[] keys = getKeyArray(set.getName());
		for (int l = 0; l < keys.length; l++) {
			MboValueInfo mvi = set.getMboSetInfo().getMboValueInfo(keys[l]);
			if (mvi.getDefaultValue() != null && mvi.getDefaultValue().equals("&AUTOKEY&") && struc.isInCurrentData(keys[l].toUpperCase())
					&& !mvi.isRestricted()) {
				set.setAutoKeyFlag(false);
				break;
			}
		}
	}

	/**
	 * Column names passed to MicUtil.validateOrgSite; subclasses can return other names.
	 */
	public String getOrg() {
		return "ORGID";
	}

	public String getSite() {
		return "SITEID";
	}

	public String getItemSet() {
		return "ITEMSETID";
	}

	public String getCompanySet() {
		return "COMPANYSETID";
	}

	public long getAccessModifier() {
		return accessModifier;
	}

	public void setAccessModifier(long amd) {
		accessModifier = amd;
	}

	public void setValidOrgSite(boolean v) {
		validOrgSite = v;
	}

	/**
	 * Builds the key from targetMboSet's metadata and the current structure, and returns the
	 * matching entry from targetMbos or null.
	 */
	public MboRemote findTargetMbo(MosDetailInfo mdi) throws MXException, RemoteException {
		String key = MboXMLUtil.getFullKeyValue(targetMboSet.getMboSetInfo(), MicUtil.getKeyArray(mdi.getObjectName()), struc);
		if (targetMbos == null) {
			return null;
		}
		return targetMbos.get(key);
	}

	/**
	 * state 1 opens a multi-object response, 2 adds a middle entry, 3 adds the last entry and
	 * closes, and 4 opens and closes for a single object. For example, size 3 gives states 1, 2,
	 * 3.
	 */
	protected void buildResponse(MboRemote mbo, int itr, int size) throws MXException, RemoteException {
		if (!replyRequired) {
			return;
		}
		int state = 0;
		if (itr == 0) {
			if (size == 1) {
				state = 4;
			} else {
				state = 1;
			}
		} else if (itr == size - 1) {
			state = 3;
		} else {
			state = 2;
		}
		// When earlier objects were skipped, the first object that reaches here opens the writer.
		if (bo == null && (state == 2 || state == 3)) {
			// For example, with size 3 and the first object skipped, the second object's state 2
			// becomes 1. If only the last object is processed, its state 3 becomes 4.
			state = (state == 2) ? 1 : 4;
		}
		if (state == 1 || state == 4) {
			// The response root is the structure's root name followed by "Response", with the
			// record's language code as a common attribute.
			responseStruc = new MBOStAXStructure();
			try {
				bo = new ByteArrayOutputStream();
				writer = StAXUtil.initalizeStAX(bo);
				String top = struc.getRootName() + "Response";
				StAXUtil.createHeaderElements(writer, top);
				StAXUtil.setCommonContentAttributes(writer, mbo.getUserInfo().getLangCode());
			} catch (XMLStreamException e) {
				throw new MXApplicationException("iface", "xmlstrm", e);
			}
		}
		responseStruc.serializeMboAsKeySet(writer, mbo, state);
		if (responseMbos == null) {
			responseMbos = new ArrayList<MboRemote>();
		}
		responseMbos.add(mbo);
		// Closing writes the tail elements and closes the writer, but bo keeps the bytes for
		// processResponse.
		if (state == 3 || state == 4) {
			try {
				StAXUtil.createTailElements(writer, true);
			} catch (XMLStreamException e) {
				throw new MXApplicationException("iface", "xmlstrm", e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (XMLStreamException stre) {
						INTEGRATIONLOGGER.error(stre.getMessage(), stre);
					}
				}
			}
		}
	}

	protected byte[] processResponse() throws MXException, RemoteException {
		// Only Create messages with at least one processed object produce a response body; all
		// others return null.
		if (!replyRequired || bo == null) {
			return null;
		}
		return bo.toByteArray();
	}

	public void afterProcess() throws MXException, RemoteException {
	}

	/**
	 * A child not selected by setMboData during this message, and not already marked for deletion,
	 * is deleted. This gives Replace its "only what was sent remains" effect.
	 */
	public void afterReplace(MboRemote child) throws MXException, RemoteException {
		if (!child.isSelected() && !child.toBeDeleted()) {
			child.delete();
		}
	}

	/**
	 * Maps the primary object's site/org type to the column that scopes it. Types 0, 5, 6, 9 and
	 * 11, and any type not listed, give null.
	 */
	protected String getOrgSiteColumn() throws MXException, RemoteException {
		int type = 0;
		String primaryObjectName = getInterDD().getMosInfo(mosName).getPrimaryMosDetailInfo().getObjectName();
		type = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primaryObjectName).getSiteOrgType();
		if (type != 0 && type != 11 && type != 9 && type != 6 && type != 5) {
			if (type == 3) {
				return getItemSet();
			}
			if (type == 4) {
				return getCompanySet();
			}
			if (type == 2 || type == 10 || type == 7) {
				return getOrg();
			}
			if (type == 1 || type == 8) {
				return getSite();
			}
		}
		return null;
	}

	/**
	 * A non-null HIERARCHYPATH is resolved through the ASSETCATALOG service. An unknown path
	 * throws invalid_hierarchypath, and the value is written only when it differs from the current
	 * one.
	 */
	protected void setClassStructureId() throws MXException, RemoteException {
		if (!struc.isCurrentDataNull("HIERARCHYPATH")) {
			String hierarchyPath = struc.getCurrentData("HIERARCHYPATH");
			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("hierarchypath=" + hierarchyPath);
			}
			String classStructureId = getClassStructureId(hierarchyPath);
			if (classStructureId == null) {
				throw new MXApplicationException("iface", "invalid_hierarchypath", new String[] { hierarchyPath });
			}
			if (INTEGRATIONLOGGER.isDebugEnabled()) {
				INTEGRATIONLOGGER.debug("Got classStructureId:" + classStructureId);
			}
			if (!classStructureId.equals(mbo.getString("classstructureid"))) {
				mbo.setValue("classstructureid", classStructureId, 38L);
			}
		}
	}

	private String getClassStructureId(String hierarchyPath) throws MXException, RemoteException {
		AssetCatalogServiceRemote assetCatalogSvc = (AssetCatalogServiceRemote) MXServer.getMXServer().lookup("ASSETCATALOG");
		MboRemote classStructure = assetCatalogSvc.getClassStructureFromPath(getUserInfo(), hierarchyPath);
		if (classStructure == null) {
			return null;
		}
		return classStructure.getString("classstructureid");
	}

	/**
	 * Splits on commas without trimming, so "A, B" yields "A" and " B", and " B" matches no child
	 * object name. Returns null when the attribute is absent.
	 */
	private List<String> getDeleteForInsertList(Element data) {
		String repl = data.getAttributeValue("deleteForInsert");
		if (repl == null) {
			return null;
		}
		ArrayList<String> theReturn = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(repl, ",", false);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			theReturn.add(token);
		}
		return theReturn;
	}

}
