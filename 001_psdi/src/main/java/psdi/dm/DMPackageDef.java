/*
 * Builds deployment packages from a package definition record and guards that record's edits,
 * copies and deletes. extractPkgData saves the new package, then createPackage runs four staging
 * phases in a fixed order (CFGDATA, DDMETADATA, PKGMETADATA, MANIFEST) through loadStagingForPkg,
 * which saves and re-fetches the package by unique id after each phase that writes. Each config
 * group's objects are extracted by MOS: snapshot definitions and package metadata query live rows,
 * while change definitions replay DMPKGEVENTTRK events recursively down the MOS detail tree into
 * non-saved MOS sets. Shared state matters: isSnapshot picks the extraction path and edit rules,
 * and ddGroupExist is set by the CFGDATA phase and read by the DDMETADATA phase, so that order is
 * required.
 */
package psdi.dm;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import psdi.app.system.SystemService;
import psdi.dm.changetracking.DMPkgEventTrackingRemote;
import psdi.dm.changetracking.DMPkgEventTrackingSet;
import psdi.dm.pkg.DMPackageRemote;
import psdi.dm.pkg.DMPkgStagingRemote;
import psdi.dm.util.DMManifest;
import psdi.dm.util.DMUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.Resolver;
import psdi.util.logging.FixedLoggers;

/**
 * Package definition record; a definition's packages, config groups, component sources,
 * distributions and event tracking rows are reached through its relationships.
 */
public class DMPackageDef extends StatefulMbo implements DMPackageDefRemote, FixedLoggers
{
	/**
	 * Upper-case attribute names that skipCopyField excludes when copy() duplicates a definition;
	 * one set is shared by every instance and filled lazily by loadSkipFieldCopyHashSet.
	 */
	private static Set<String> skipFieldCopy = new HashSet<String>();
	/**
	 * Guards the lazy fill; duplicate and skipCopyField both check it before reading
	 * skipFieldCopy.
	 */
	private static boolean isHashSetLoaded = false;
	/**
	 * True when the type translates to internal "snapshot". It routes extractRecordsForMos to
	 * live-row queries instead of event replay, keeps dmrole read-only, allows canSetWhere, and
	 * stops commit, moveEventTrackingToHistory and validateChangePkgDef from acting.
	 */
	boolean isSnapshot = false;
	/**
	 * Read by commit to decide whether the event listener cache is reloaded; setReadOnly sets it
	 * to true, and init calls setReadOnly, so every initialized record has it set.
	 */
	boolean reloadOnSave = false;
	/**
	 * Set to true during the CFGDATA phase when the DD group is among the package's groups; the
	 * DDMETADATA phase extracts DD metadata only when it is true, so both phases must run on the
	 * same instance, CFGDATA first.
	 */
	boolean ddGroupExist = false;
	
	
    public DMPackageDef(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * Derives isSnapshot from the type, sets msgfilter, then applies field flags through
     * setReadOnly; a RemoteException becomes a generic system application exception.
     */
    public void init()
            throws MXException
    {
        super.init();
        try
        {
        	// With a null type, isSnapshot keeps its current value and the dmrole flag is left as
        	// it was.
        	if(!isNull("type"))
        	{
        		// The domain translator maps the external type value to its internal value, so a
        		// synonym of snapshot is also recognised.
        		Translate tr = getTranslator();
        		//the role is read-only for snapshot packages
        		isSnapshot = tr.toInternalString("DMPKGTYPE", getString("type")).equalsIgnoreCase("snapshot");
        		getMboValue("dmrole").setReadOnly(isSnapshot);
        	}
            // msgfilter is reset to BYPKGDEF every time the record is initialized.
            setValue("msgfilter", "BYPKGDEF", 11L);
            // Also sets reloadOnSave, so a later commit of a change definition refreshes the
            // listener cache.
            setReadOnly();
        }
        catch(RemoteException e)
        {
        	throw new MXApplicationException("system", "remoteexception");
        }
    }
    

	/**
	 * Entry point for building a package: persists the new package, marks component-source
	 * progress when sources are staged, then runs createPackage with XML text validation switched
	 * on; a null package returns before anything is created.
	 */
	public void extractPkgData(MboRemote newPkg) throws MXException,RemoteException
    {
		if(newPkg == null)
			return;
		
		//create a bulletin board for this package
    	long bbId = DMUtil.createBulletinBoard(newPkg.getUserInfo(), true);
		// The SYSTEM service is used to toggle mxe.int.validatexmltext around the extraction.
		SystemService sysService = (SystemService) MXServer.getMXServer().lookup("SYSTEM");
    	
    	try{
    		// Captured before the save because the package is re-fetched by this id after every
    		// save.
    		long uId = newPkg.getUniqueIDValue();
    		// The package row must exist before staging rows and status history are attached to
    		// it.
    		newPkg.getThisMboSet().save(1L);
    		// Re-fetching gives an object that reflects the saved row; later steps use this
    		// object, not the one passed in.
    		newPkg = newPkg.getThisMboSet().getMboForUniqueId(uId);
    		
    		//if component sources are defined, then extract components
    		boolean hasCmpSrc = !newPkg.getMboSet("DMCMPSRCSTAGE").isEmpty();
    		// Only when DMCMPSRCSTAGE has rows does the status become CREATE_INPROGRESS with
    		// progress CREATED_CMPSRC; otherwise the status is left unchanged until the staging
    		// phases run.
    		if (hasCmpSrc)
    		{
    			String actionmsg = Resolver.getResolver().getMessage("dm", "dmactioncreate").getMessage();
    			String oldPrgStatus = newPkg.getString("progressstatus");
    			Object[] params = { DMUtil.getSourceName(), oldPrgStatus, actionmsg};
    			// The status memo is built from this system's source name, the previous progress
    			// status and the localized create action text.
    			String statusMsg = Resolver.getResolver().getMessage("dm", "dmsuccessstatus").getMessage(params);
    			String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_INPROGRESS", newPkg);
    			String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATED_CMPSRC", newPkg);
    			
    			//change the status of this package
    			((DMPackageRemote)newPkg).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
    			// Saving here records the component-source status before the longer extraction
    			// starts, then the object is re-fetched again.
    			newPkg.getThisMboSet().save(1L);
    			newPkg = newPkg.getThisMboSet().getMboForUniqueId(uId);
    		}
    		
    		// Validation is switched on only for the duration of createPackage; the finally block
    		// switches it back even if extraction throws.
    		sysService.setProperty("mxe.int.validatexmltext", "COMMON", null, "1", getUserInfo());

    		if(DMUtil.DMLOGGER.isDebugEnabled())
    			DMUtil.DMLOGGER.debug("Extracting change tracking records for package " + getString("pkgDefName"));
    		
    		//create the package; if the package extraction fails it throws an exception
    		createPackage(newPkg);
    	}
    	finally
    	{
    		// Runs whether createPackage succeeded or threw, so the property returns to "0" and
    		// the bulletin board created above is removed.
    		sysService.setProperty("mxe.int.validatexmltext", "COMMON", null, "0", getUserInfo());
    		DMUtil.removeBulletinBoard(newPkg.getUserInfo(), bbId);
    	}
    }
	
	/**
	 * Runs the four staging phases, marks the package CREATED, then re-extracts package metadata.
	 * A failure in a phase or in the CREATED status change records CREATE_ERROR and propagates,
	 * wrapped as dmcreatepkgfail. A failure in the re-extraction removes the CREATED status row
	 * and records CREATE_ERROR, but createPackage still returns normally. The user's language code
	 * is swapped to the base language for the run and restored in the finally block.
	 */
	private void createPackage(MboRemote pkgMbo) throws MXException, RemoteException
    {
		String pkgName = null;
		UserInfo langUserInfo = null;
		String userLangCode = null;
		try
		{
			// Read first so the outer catch can name the package even if a later step fails.
			pkgName = pkgMbo.getString("package");
			Object[] parPkg = new Object[] { pkgName };
			langUserInfo = pkgMbo.getUserInfo();
			userLangCode = langUserInfo.getLangCode();
			// BASELANGUAGE defaults to "" when unset, and a blank value leaves the user's language
			// in place.
			String baselang = ((Mbo)pkgMbo).getMboServer().getMaxVar().getString("BASELANGUAGE", "");
			// Example: base "EN" and user "FR" switches the session to EN for extraction; base
			// "EN" and user "en" is left alone because the comparison ignores case.
			if(!baselang.equalsIgnoreCase(userLangCode) && baselang.trim().length() > 0)
			{
				pkgMbo.getUserInfo().setLangCode(baselang);
			}
			//load Config Group data
			pkgMbo = loadStagingForPkg(pkgMbo,"CFGDATA");

			//load DD Meta data
			pkgMbo = loadStagingForPkg(pkgMbo,"DDMETADATA");

			//load package metadata
			pkgMbo = loadStagingForPkg(pkgMbo,"PKGMETADATA");

			//load Manifest	
			pkgMbo = loadStagingForPkg(pkgMbo,"MANIFEST");

			// The unique id is read again because pkgMbo may now be a re-fetched object returned
			// by a phase; it refers to the same package row.
			long uId = pkgMbo.getUniqueIDValue();
			String oldPrgStatus = pkgMbo.getString("progressstatus");
			String statusMsg = "";
			String actionmsg = Resolver.getResolver().getMessage("dm", "dmactioncreate").getMessage();
			Object[] params1 = { DMUtil.getSourceName(), oldPrgStatus, actionmsg};
			try
			{
				// The same success memo text is used on the success and the error branches; only
				// the status values differ.
				statusMsg = Resolver.getResolver().getMessage("dm", "dmsuccessstatus").getMessage(params1);
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATED", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATED", pkgMbo);
				
				//change the status of this package
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
				// Saved and re-fetched so the CREATED status is persisted before the package
				// metadata is re-extracted.
				pkgMbo.getThisMboSet().save(1L);
				pkgMbo = pkgMbo.getThisMboSet().getMboForUniqueId(uId);
			}
			catch(Exception e)
			{
				//change the status & progress status to CREATE_ERROR
				statusMsg = Resolver.getResolver().getMessage("dm", "dmsuccessstatus").getMessage(params1);
				// The error status is recorded, a DM message is written, and the set is saved
				// before rethrowing, so the failure survives even though the outer catch wraps the
				// exception.
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_ERROR", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATE_ERROR", pkgMbo);
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
				String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "ERROR", "dmcreatepkgfail", e, null, parPkg, true);
				DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
				//save and requery
				pkgMbo.getThisMboSet().save(1L);
				pkgMbo = pkgMbo.getThisMboSet().getMboForUniqueId(uId);
				// Goes to the outer catch, which logs it and throws dmcreatepkgfail.
				throw e;
			}
			
			// Second stage: package metadata is extracted again after the CREATED status is saved,
			// with reCreatePkgMeta deleting the staging rows written by the earlier PKGMETADATA
			// phase.
			try
			{
				//make sure that pkgmetadadata is created
				loadPKGMETADATAGrpForPkg(pkgMbo,true);
				// Plain save here, unlike the save(1L) calls used after the phases.
				pkgMbo.getThisMboSet().save();
				
				// The success message is only written once the re-extracted metadata has been
				// saved.
				String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "INFO", "dmcreatepkgok", null, null, parPkg, true);
				DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
			}
			catch(Exception e)
			{
				//requery and remove the CREATED status record of this package
				pkgMbo.getThisMboSet().reset();
				// reset discards the unsaved changes from the failed re-extraction, and the
				// package is fetched again from the database.
				pkgMbo = pkgMbo.getThisMboSet().getMboForUniqueId(uId);
				MboSetRemote statusSet = pkgMbo.getMboSet("DMPKGSTATUS");
				Translate tr = ((Mbo) pkgMbo).getTranslator();
				// toExternalList gives every external value that maps to CREATED, so the delete
				// below also matches a synonym of CREATED.
				String type = tr.toExternalList("DMPACKAGESTATUS", "CREATED");
				// Binds definition, source and package so only this package's CREATED status rows
				// are selected.
				String where = "pkgdefname=:1 and source=:2 and package=:3 and status in ("+type+")";
				SqlFormat sqf = new SqlFormat(where);
				sqf.setObject(1, "DMPKGSTATUS", "pkgdefname", pkgMbo.getString("pkgdefname"));
				sqf.setObject(2, "DMPKGSTATUS", "source", pkgMbo.getString("source"));
				sqf.setObject(3, "DMPKGSTATUS", "package", pkgMbo.getString("package"));
				where = sqf.format();
				statusSet.setWhere(where);
				statusSet.reset();
				// At most one row is deleted: the first matching status record.
				if(!statusSet.isEmpty())
				{
					MboRemote statusMbo = statusSet.getMbo(0);
					if(statusMbo != null)
					{
						statusMbo.delete();
					}
				}

				//change the status & progress status to CREATE_ERROR
				statusMsg = Resolver.getResolver().getMessage("dm", "dmsuccessstatus").getMessage(params1);
				// The package ends in CREATE_ERROR; this catch does not rethrow, so callers of
				// createPackage see no exception for this stage.
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_ERROR", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATE_ERROR", pkgMbo);
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
				String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "ERROR", "dmcreatepkgfail", e, null, parPkg, true);
				DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
				//save
				pkgMbo.getThisMboSet().save();
			}
		}
        catch(Exception e)
        {
        	// Every failure reaching here, including ones already recorded on the package, is
        	// logged and rethrown as dmcreatepkgfail with the package name.
        	Object[] parPkg = new Object[] { pkgName };
        	if (DMUtil.DMLOGGER.isErrorEnabled())
        		DMUtil.DMLOGGER.error(Resolver.getResolver().getMessage("dm", "dmcreatepkgfail").getMessage(parPkg), e);
            throw new MXApplicationException("dm", "dmcreatepkgfail", parPkg, e);
        }
        finally
        {
        	// Restores the language only if it was captured, so a failure before the first read
        	// does not overwrite it with null.
        	if(langUserInfo != null && userLangCode != null)
        		langUserInfo.setLangCode(userLangCode);
        }
    }
	
	/**
	 * Extracts every listed config group in cfggrouporder order and returns true if at least one
	 * group wrote records. An empty list gives a null set and returns false. Each group is
	 * processed even after one has returned true.
	 */
	public boolean loadCFGDATAGrpsForPkg(MboRemote pkgMbo, List<String> grpV) throws Exception
    {
		boolean anyCfgRecord = false;
		MboSetRemote dmCfgObjGroupSet = getDMCfgDataObjGroupInOrder(grpV);
		if ((dmCfgObjGroupSet != null) && !dmCfgObjGroupSet.isEmpty())
		{
			MboRemote cfgGrp = null;
			int i=0;
			// getMbo returns null past the last row, which ends the loop.
			while((cfgGrp = dmCfgObjGroupSet.getMbo(i++)) != null)
			{
				boolean recordExistForMos = extractRecordsForCfgGroup("CFGDATA", cfgGrp, pkgMbo, false);
				if(recordExistForMos)
					anyCfgRecord = recordExistForMos;
			}
			return anyCfgRecord;
		}
		else
		{
			return false;
		}
    }

	/**
	 * Builds an IN list of the given group names, each escaped by SqlFormat.getSQLString and
	 * quoted. Example: ["A", "B"] gives cfgobjgroup in ('A', 'B'). An empty list returns null
	 * rather than a set with an empty IN clause.
	 */
	public MboSetRemote getDMCfgDataObjGroupInOrder(List<String> cfgGroups) throws MXException,RemoteException
    {
		StringBuffer groupList = new StringBuffer();
		

		for (int i = 0; i < cfgGroups.size(); i++) 
		{
			if (groupList.length() > 0)
				groupList.append(", ");
			groupList.append("'" + SqlFormat.getSQLString(cfgGroups.get(i)) + "'");
		}
		if (groupList.length() == 0)
			return null;
		
		// A fresh set from the server, not a relationship of this record, so the where clause
		// fully replaces any filter.
		MboSetRemote dmCfgGroupSet = MXServer.getMXServer().getMboSet("dmcfggroup",getUserInfo());
		String whereClause = "cfgobjgroup in ("+groupList.toString()+")";
		dmCfgGroupSet.setWhere(whereClause);
		// Ordering by cfggrouporder keeps the groups' extraction order stable.
		dmCfgGroupSet.setOrderBy("cfggrouporder asc");
		dmCfgGroupSet.reset();
		return dmCfgGroupSet;
    }
	
	/**
	 * DD metadata comes from the single DD config group supplied by DMUtil; the result is true
	 * when any of its objects wrote records.
	 */
	public boolean loadDDMETADATAGrpForPkg(MboRemote pkgMbo) throws Exception
    {
		return extractRecordsForCfgGroup("DDMETADATA", DMUtil.getDDCfgGroup(), pkgMbo, false);
    }
	
	/**
	 * Always extracts the package metadata group; reCreatePkgMeta is passed through to clear
	 * earlier PKGMETADATA staging rows first.
	 */
	public void loadPKGMETADATAGrpForPkg(MboRemote pkgMbo, boolean reCreatePkgMeta) throws Exception
    {
		extractRecordsForCfgGroup("PKGMETADATA", DMUtil.getPKGMETADATACfgGroup(), pkgMbo, reCreatePkgMeta);
    }
	
	/**
	 * Streams the manifest for the package into memory over a borrowed database connection and
	 * stores the bytes as one new DMPKGSTAGING row of type MANIFEST. The stream is closed and the
	 * connection freed in the finally block, including when getManifestStreamForPkg throws.
	 */
	public void loadManifestForPkg(MboRemote newPkg) throws Exception
	{
		Connection conn = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try	
		{
			// The connection is taken with the package's user connection key.
			conn = getMboServer().getDBConnection(newPkg.getUserInfo()
					.getConnectionKey());
			DMManifest.getManifestStreamForPkg(conn, newPkg, stream);
			if (stream != null) 
			{
				MboSetRemote pkgStagingSet = (MboSetRemote) newPkg
						.getMboSet("DMPKGSTAGING");
				DMPkgStagingRemote pkgStaging = (DMPkgStagingRemote) pkgStagingSet
						.add();
				// The staging row is added to the package's DMPKGSTAGING set and is persisted when
				// loadStagingForPkg saves the package set.
				pkgStaging.fillRecord("MANIFEST", 0, stream.toByteArray(),
						null, null, 0);
			}
		} 
		catch (Exception thrownObject) 
		{
			// Rethrown unchanged so loadStagingForPkg can record CREATE_MANIFESTERROR.
			throw thrownObject;
		} 
		finally 
		{
			stream.close();
			if (conn != null)
				getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
		}
	}

	/**
	 * Extracts each config object of the group in cfgobjorder order and returns true if any object
	 * wrote records; a null group returns false. With reCreatePkgMeta, this package's existing
	 * PKGMETADATA staging rows are deleted first, whatever type is being extracted.
	 */
	public boolean extractRecordsForCfgGroup(String type, MboRemote cfgGrp , MboRemote newPkg, boolean reCreatePkgMeta) throws MXException, RemoteException
	{
		boolean recordExist = false;
		if (cfgGrp == null)
			return false;

		if (DMLOGGER.isDebugEnabled())
			DMLOGGER.debug("Extracting records for group " + cfgGrp.getString("cfgobjgroup"));

		//get children - object mbo set
		MboSetRemote cfgObjSet = cfgGrp.getMboSet("DMCFGOBJECT");
		//sort in the right order
		cfgObjSet.setOrderBy("cfgobjorder asc");
		// reset is needed for the new order to apply before the loop reads rows.
		cfgObjSet.reset();

		MboRemote cfgObj = null;
		int k=0;
		if(reCreatePkgMeta)
		{
			//delete older package metadata staging records
			MboSetRemote pkgStagingSet = (MboSetRemote) newPkg.getMboSet("DMPKGSTAGING");
			// Source and definition name come from this record, the package name from the new
			// package.
			String where = "pkgdefname=:1 and source=:2 and package=:3 and type ='PKGMETADATA'";
			SqlFormat sqf = new SqlFormat(where);
			sqf.setObject(1, "DMPKGSTAGING", "pkgdefname", getString("pkgdefname"));
			sqf.setObject(2, "DMPKGSTAGING", "source", getString("source"));
			sqf.setObject(3, "DMPKGSTAGING", "package", newPkg.getString("package"));
			where = sqf.format();
			pkgStagingSet.setWhere(where);
			pkgStagingSet.reset();
			// Deleting before extraction keeps the re-extracted metadata from being staged
			// alongside the rows from the earlier PKGMETADATA phase.
			pkgStagingSet.deleteAll();
		}
		
		// All objects are visited; recordExist stays true once any object reports records.
		while ((cfgObj = (MboRemote) cfgObjSet.getMbo(k++)) != null)  
		{
			boolean recordExistForMos = extractRecordsForMos(type, cfgObj, newPkg);
			if(recordExistForMos)
				recordExist = recordExistForMos;
		}
		return recordExist;
	}

	/**
	 * Resolves the config object's MOS from ObjectStructureCache, posts a progress message, and
	 * fills a set for the MOS root object by one of three paths: package metadata and snapshot
	 * definitions query live rows, while change definitions replay tracked events into an empty
	 * MOS set. The package's writeMosToXML then writes the set using this definition's batchsize,
	 * and its result is returned.
	 */
	private boolean extractRecordsForMos(String type, MboRemote cfgObj, MboRemote newPkg) throws MXException, RemoteException
	{
		boolean recordExist = false;
		String mosName = cfgObj.getString("cfgobject");
		ObjectStructureCache intDD = ObjectStructureCache.getInstance();
		MosInfo mosInfo = intDD.getMosInfo(mosName);
		if (DMLOGGER.isDebugEnabled())
			DMLOGGER.debug("Extracting records for config object " + mosName);
		Object[] params = { mosName
		};
		String statusMsg = Resolver.getResolver().getMessage("dm", "extractMos").getMessage(params);
		// One long-operation message per config object lets the caller follow progress.
		DMUtil.writeLongOpMsg(newPkg.getThisMboSet(), statusMsg);

		//extract detail of this MOS to get details of top level object
		MosDetailInfo primaryMosDetailInfo = mosInfo.getPrimaryMosDetailInfo();
		// The root object name is the primary MOS detail's object, e.g. the table the MOS is built
		// on.
		String rootMboName = primaryMosDetailInfo.getObjectName();

		if (DMLOGGER.isDebugEnabled())
			DMLOGGER.debug("\t root mbo is " + rootMboName);

		// A fresh, unfiltered set of the root object; the snapshot path narrows it with a where
		// clause, and the change path uses it as the live rows that events refer to.
		MboSetRemote objMboSet = MXServer.getMXServer().getMboSet(rootMboName, getUserInfo());
		// PKGMETADATA takes the snapshot path even for change definitions, so package metadata is
		// always a full query.
		if(type != null && type.equalsIgnoreCase("PKGMETADATA"))
		{
			extractSnapshotRecordsForMboSet(type, cfgObj, objMboSet, primaryMosDetailInfo, newPkg);
			recordExist = ((DMPackageRemote)newPkg).writeMosToXML(type, mosInfo.getDefClass(), cfgObj.getString("cfgobject"),
					objMboSet, false,getInt("batchsize"));
		}
		else if(isSnapshot)
		{
			extractSnapshotRecordsForMboSet(type, cfgObj, objMboSet, primaryMosDetailInfo, newPkg);
			recordExist = ((DMPackageRemote)newPkg).writeMosToXML(type, mosInfo.getDefClass(), cfgObj.getString("cfgobject"),
					objMboSet, false,getInt("batchsize"));
		}
		else
		{
			MboSetRemote mosMboSet;
			// A named relationship set on the config object, started empty with "1=0"; the change
			// replay adds MOS rows to it rather than loading them.
			mosMboSet = cfgObj.getMboSet("$mosMboSet", rootMboName);
			mosMboSet.setWhere("1=0");
			mosMboSet.reset();
			mosMboSet.setFlag(8L, true);
			// curPkgEvent is null at the top level, which makes the replay also include DELETE
			// events.
			extractChangeRecordsForMboSet(cfgObj, objMboSet, mosMboSet, primaryMosDetailInfo, null, newPkg);
			recordExist = ((DMPackageRemote)newPkg).writeMosToXML(type, mosInfo.getDefClass(), cfgObj.getString("cfgobject"),
					mosMboSet, true,getInt("batchsize"));
		}
		return recordExist;
	}

	/**
	 * Narrows objMboSet to the rows a snapshot should contain, based on the root object's name and
	 * the config object's optional where clause from getWhereClause. Sets for which no filter
	 * applies are left without a where clause here.
	 */
	private void extractSnapshotRecordsForMboSet(String type, MboRemote cfgObj, MboSetRemote objMboSet, MosDetailInfo primaryMosDetailInfo, MboRemote newPkg) throws MXException, RemoteException
	{
		// May be null when the definition holds no DMPKGCFGOBJDEF row for this group and object.
		String whereClause = getWhereClause(cfgObj);
		// Package definition rows: for PKGMETADATA restricted to this definition and source, plus
		// the optional where clause. Example: where clause active=1 gives pkgdefname=:1 and
		// source=:2 and active=1. For other types only the where clause applies, if any.
		if(objMboSet.getName().equalsIgnoreCase("DMPACKAGEDEF"))
		{
			String pkgWhere = null;
			if(type.equals("PKGMETADATA"))
				pkgWhere = "pkgdefname=:1 and source=:2";
			if(whereClause != null && whereClause.trim().length() > 0)
			{
				if(pkgWhere != null && pkgWhere.length() > 0)
				{
					pkgWhere += " and "+whereClause;
				}
				else
					pkgWhere = whereClause;
			}
			if(pkgWhere != null && pkgWhere.length() > 0)
			{
				SqlFormat sqf = new SqlFormat(pkgWhere);
				if(type.equals("PKGMETADATA"))
				{
					// Binding happens only for PKGMETADATA because only that type adds the :1 and
					// :2 placeholders.
					sqf.setObject(1, "dmpackagedef", "pkgdefname", getString("pkgdefName"));
					sqf.setObject(2, "dmpackagedef", "source", getString("source"));
				}
				objMboSet.setWhere(sqf.format());
				objMboSet.reset();
			}
		}
		else if(objMboSet.getName().equalsIgnoreCase("DMPACKAGE"))
		{
			// Package rows are always limited to this definition, source and the package being
			// created, with the optional where clause ANDed.
			String pkgWhere = "pkgdefname=:1 and source=:2 and package = :3";
			if(whereClause != null && whereClause.trim().length() > 0)
				pkgWhere += " and "+whereClause;
			SqlFormat sqf = new SqlFormat(pkgWhere);
			sqf.setObject(1, "dmpackage", "pkgdefname", getString("pkgdefName"));
			sqf.setObject(2, "dmpackage", "source", getString("source"));
			sqf.setObject(3, "dmpackage", "package", newPkg.getString("package"));
			objMboSet.setWhere(sqf.format());
			objMboSet.reset();
		}
		else if(!objMboSet.getName().equalsIgnoreCase("DMCFGGROUP") && !objMboSet.getName().equalsIgnoreCase("DMDEPENDENCY"))
		{
			// Distribution targets are limited to those named by this definition's DMPKGDIST rows.
			if(objMboSet.getName().equalsIgnoreCase("DMPKGDSTTRGT"))
			{
				String trgtWhere = " targetname in(select targetname from dmpkgdist where pkgdefname=:1 and source=:2)";
				if(whereClause != null && whereClause.trim().length() > 0)
					trgtWhere += " and "+whereClause;
				SqlFormat sqf = new SqlFormat(trgtWhere);
				sqf.setObject(1, "dmpackagedef", "pkgdefname", getString("pkgdefName"));
				sqf.setObject(2, "dmpackagedef", "source", getString("source"));
				objMboSet.setWhere(sqf.format());
				objMboSet.reset();
			}
			else if(whereClause != null)
			{
				// Any other object takes the where clause as given.
				objMboSet.setWhere(whereClause);
				objMboSet.reset();
			}
		}
		else
		{
			// Config groups and dependencies: for PKGMETADATA the filter is the package's groups
			// with dependents expanded; for other types only the where clause is used.
			String where = "";
			if (type.equals("PKGMETADATA"))
			{  
				//  constructing the 'IN' condition for the query  
				//  cfgGroups vector is obtained from function loadAllGroupsForPkg.  
				List<String> cfgGroups = loadAllGroupsForPkg();
				StringBuffer retStr = new StringBuffer("");  
				int numValues = cfgGroups.size();  
				StringBuffer inStr = new StringBuffer("");  
				//If the package definition contains groups to extract, then          
				if (numValues > 0)              
				{  
					for ( int x = 0; x < numValues; x++ ) 
					{  
						if ( x > 0 )   
							retStr.append(", ");  
						String grp = (String) cfgGroups.get (x);  
						// Names are upper-cased and escaped; example: groups a and b give ('A',
						// 'B') in the IN list.
						String grpStr="'" + SqlFormat.getSQLString(grp.toUpperCase() )  + "'" ;  
						retStr.append(grpStr);  
					}  
	              
					// The same IN list is applied to cfgobjgroup for groups and to dependinggroup
					// for dependencies.
					if (objMboSet.getName().equalsIgnoreCase("DMCFGGROUP") )
					{  
						inStr.append( " cfgobjgroup in (" );  
					}
					else if (objMboSet.getName().equalsIgnoreCase("DMDEPENDENCY") )
					{  
						inStr.append( " dependinggroup in (");              
					}

					inStr.append(retStr);  
					inStr.append(")");  
				}
				else             
				{  
					//Package is empty, restrict to the MIGRATION group
					if (objMboSet.getName().equalsIgnoreCase("DMCFGGROUP") )
					{  
						// With no configured groups, only the MIGRATION group and its dependencies
						// are staged.
						inStr.append( " cfgobjgroup = 'MIGRATION'" );  
					}
					else if (objMboSet.getName().equalsIgnoreCase("DMDEPENDENCY") )
					{  
						inStr.append( " dependinggroup = 'MIGRATION'");              
					}
				}
				where = inStr.toString();
			}
			else if(whereClause != null && whereClause.trim().length() > 0)
			{
				where = whereClause; 
			}
			// An empty filter leaves the set without a where clause.
			if(where != null && where.length() > 0)
			{
				SqlFormat sqf = new SqlFormat(where);
				objMboSet.setWhere(sqf.format());
				objMboSet.reset();
			}
		}
	}

	/**
	 * Replays tracked change events for one MOS level and recurses to its children. Events for the
	 * object are limited to rows of mboSet, plus, at the top level, all DELETE events, or, at a
	 * child level, the deleted-children events of the current event. Each event's live record,
	 * null if deleted, is looked up by unique id, its MOS row is built in mosMboSet, and its
	 * children are processed with this event as current. When children were deleted and the unique
	 * id is part of the key, the whole set is copied as a snapshot instead.
	 */
	private void extractChangeRecordsForMboSet(MboRemote cfgObj, MboSetRemote mboSet, MboSetRemote mosMboSet, MosDetailInfo primaryMosDetailInfo, MboRemote curPkgEvent, MboRemote newPkg) throws MXException, RemoteException
	{
		//read all records from the object defined in this MOS from DMPKGEVENTTRK table with this package scope,
		//using a set created with its own identifier per object
		String mboName = primaryMosDetailInfo.getObjectName();
		// Each object gets its own named relationship set, so sets for different objects do not
		// share a where clause; the relationship itself binds this definition's name and source.
		MboSetRemote pkgEventTrackingSet = getMboSet("$DMPKGEVENTTRK_"+mboName,"DMPKGEVENTTRK",  "pkgDefName=:pkgDefName and source=:source and object='"+ mboName +"'"); 
		// Clears the extra filter left by a previous call on the same named set before counting
		// all of the object's events.
		pkgEventTrackingSet.setWhere("");
		pkgEventTrackingSet.reset();

		//no events for this object
		if(pkgEventTrackingSet.count() == 0)
			return;

		//first, if mbo set is not null then get list of all mboids else null
		String mboIdClause = null;
		// Example of the subquery built below: a set named item with unique column itemid and
		// where status='A' gives select itemid from item where status='A'.
		if (mboSet == null || mboSet.count() == 0)
			mboIdClause = null;
		else
		{
			MboSetInfo msi = mboSet.getMboSetInfo();
			if(msi != null)
			{
				String uniqueColName = msi.getUniqueIDName();
				if (uniqueColName != null)
					uniqueColName = uniqueColName.toLowerCase();
				// The subquery reuses the set's complete where, so events are matched to exactly
				// the rows the set would load.
				mboIdClause = " select " + uniqueColName + " from " + msi.getName().toLowerCase();
				String compWhere = mboSet.getCompleteWhere();
				if(compWhere != null && compWhere.trim().length() > 0)
				{
					mboIdClause = mboIdClause + " where " + compWhere;
				}
			}
		}
		//now, get list of all event ids of children deleted under the current event
		String deletedChildrenIds = (curPkgEvent == null) ? null:((DMPkgEventTrackingRemote) curPkgEvent).getDeletedChildrenEventIds(mboName, mboSet);

		//nothing to look for, return
		if ((mboSet != null) && (mboIdClause == null) && (curPkgEvent != null) && (deletedChildrenIds == null))
			return;

		//see if we are only getting these ids
		StringBuffer strBuf = new StringBuffer("");
		// Example top-level filter: objectid in (select ...) or action in ('DELETE'); the DELETE
		// values come from the translator, so synonyms are included.
		if (mboIdClause !=null)
			strBuf.append("objectid in ("+mboIdClause+")");

		//also get events of deleted children if there is a current event
		if ((curPkgEvent !=null) && (deletedChildrenIds != null))
		{
			if (mboIdClause !=null)
				strBuf.append(" or ");
			strBuf.append("dmpkgeventtrkid in ("+deletedChildrenIds+")");
		}
		else if (curPkgEvent ==null)
		{
			//there is no current event, then also get all events whose action is DELETE
			if (mboIdClause !=null)
				strBuf.append(" or ");
			Translate tr = getTranslator();
			// At the top level, DELETE events are always included because deleted records no
			// longer appear in the live set.
			String action = tr.toExternalList("DMPKGEVENTACTION", "DELETE");
			strBuf.append (" action in (" + action+ ") ");
		}
		pkgEventTrackingSet.setWhere(strBuf.toString());
		pkgEventTrackingSet.reset();
		// Nothing matched the narrowed filter, so there is nothing to replay.
		if(pkgEventTrackingSet.count() == 0)
			return;

		//if children were deleted and the primary key contains the unique id
		//then first delete all children of this mboset and then get snapshot
		if((deletedChildrenIds != null) && isUniqueIdColInPrimaryKey(mboSet))
		{
			// The set's name is registered with the MOS set's owner as a delete-for-insert list
			// before the live rows are copied whole.
			mosMboSet.getOwner().addToDeleteForInsertList(mboSet.getName());
			getSnapshotForMboSet(cfgObj, mboSet, mosMboSet, primaryMosDetailInfo);
			return;
		}

		// Maps unique id to live record so each event's objectid finds its row in one lookup; an
		// id missing from the map gives null, as for a deleted record.
		Map<Long, Object> mboSetHash = getMboSetInHashtable(mboSet);
		MboRemote pkgEvent = null;
		int i =0;
		while ((pkgEvent = (MboRemote) pkgEventTrackingSet.getMbo(i++)) !=null)
		{
			if (DMLOGGER.isDebugEnabled())
				DMLOGGER.debug("\tGot event: object=" + pkgEvent.getString("object") + " objectid=" + pkgEvent.getString("objectid")
						+ " action=" +pkgEvent.getString("action") + " id="+ pkgEvent.getUniqueIDValue());

			MboRemote objMbo = (MboRemote)mboSetHash.get(pkgEvent.getLong("objectid"));
			// The event builds the MOS root row from the live record, which may be null.
			MboRemote mosRootMbo = ((DMPkgEventTrackingRemote)pkgEvent).constructMosMboSet(objMbo, mosMboSet);
			extractChangeRecordsForMbo(cfgObj, objMbo, mosRootMbo , mosMboSet, primaryMosDetailInfo, pkgEvent, newPkg);
		}
	}

	/**
	 * Recurses through each child relationship of a live record: the child live set and an empty
	 * child MOS set under the MOS root are passed back to extractChangeRecordsForMboSet with this
	 * event as current. A null objMbo, as for a deleted record, ends the recursion at this level.
	 */
	private void extractChangeRecordsForMbo(MboRemote cfgObj, MboRemote objMbo, MboRemote mosRootMbo, MboSetRemote mosMboSet,
			MosDetailInfo primaryMosDetailInfo, MboRemote pkgEvent, MboRemote newPkg) throws MXException, RemoteException
	{
		//recurse down if main obj is not null
		if (objMbo != null)
		{
			// Children come from the MOS detail tree, so the recursion depth follows that tree.
			List children = primaryMosDetailInfo.getChildren();
			//find out which are the children for this top level object
			for (int j = 0; (children != null) && (j < children.size()); j++)
			{
				//Get each child and using its relationship find out children set for each child
				MosDetailInfo childMosDetailInfo = (MosDetailInfo)children.get(j);
				String relationship= childMosDetailInfo.getRelation();
				// The live child set holds the current rows for the child relationship.
				MboSetRemote childMboSet = objMbo.getMboSet(relationship);
				//construct a MoS set for child object
				MboSetRemote childMosMboSet = mosRootMbo.getMboSet(relationship);

				// The child MOS set starts with no rows; the replay adds only the changed children
				// to it.
				childMosMboSet.setWhere("1=0");
				childMosMboSet.reset();
				//make sure it does not get saved
				childMosMboSet.setFlag(8L, true);

				if(DMLOGGER.isDebugEnabled())
					DMLOGGER.debug("\t\tLooking at children with relationship: " + relationship);        

				if (!isSnapshot)
				{
					// Change replay only; on a snapshot definition no events are read for the
					// children.
					extractChangeRecordsForMboSet(cfgObj, childMboSet, childMosMboSet, childMosDetailInfo, pkgEvent, newPkg);
				}
				if (DMLOGGER.isDebugEnabled())
					DMLOGGER.debug("\t\tDone with : " + relationship + "pkgEventId=" + pkgEvent.getUniqueIDValue());
			}
		}
	}

	/**
	 * Indexes the set's rows by unique id for the event lookup in extractChangeRecordsForMboSet;
	 * every row in the set is fetched.
	 */
	private Map<Long, Object> getMboSetInHashtable(MboSetRemote objMboSet) throws MXException, RemoteException
	{
		Hashtable<Long, Object> hash = new Hashtable<Long, Object>();
		int i=0;
		MboRemote mbo = null;
		while((mbo = objMboSet.getMbo(i++)) != null)
		{
			hash.put(mbo.getUniqueIDValue(), mbo);
		}
		return hash;
	}
	
	/**
	 * Returns the where clause of the first DMPKGCFGOBJDEF row of this definition matching the
	 * config object's group and object, or null when there is none. The same relationship set is
	 * reused and refiltered on each call.
	 */
	private String getWhereClause(MboRemote dmCfgObject) throws MXException, RemoteException
	{
		// get the root object where clause that we need
		MboSetRemote pkgCfgObjDetailSet = getMboSet("DMPKGCFGOBJDEF");  
		SqlFormat sqf = new SqlFormat( "cfgobjgroup=:1 and cfgobject=:2");                     

		sqf.setObject(1, "DMPKGCFGOBJDEF", "cfgobjgroup", dmCfgObject.getString("cfgobjgroup"));              
		sqf.setObject(2, "DMPKGCFGOBJDEF",  "cfgobject", dmCfgObject.getString("cfgobject"));  
		pkgCfgObjDetailSet.setWhere(sqf.format()); 
		pkgCfgObjDetailSet.reset();

		if(pkgCfgObjDetailSet.count() > 0)
			return pkgCfgObjDetailSet.getMbo(0).getString("whereclause");
		else
			return null;
	}

	/**
	 * True when any key attribute of the set's object has the unique id column's name, compared
	 * ignoring case.
	 */
	private boolean isUniqueIdColInPrimaryKey(MboSetRemote mboSet) throws RemoteException
	{
		String uniqueKeyCol = mboSet.getMboSetInfo().getUniqueIDName();
		MboValueInfo mvi;
		Iterator itr = mboSet.getMboSetInfo().getKeyAttributeIterator();
		while(itr.hasNext())
		{
			mvi = (MboValueInfo)itr.next();
			if(mvi.getAttributeName().equalsIgnoreCase(uniqueKeyCol))
				return true;
		}
		return false;
	}

	/**
	 * Copies every live row into the MOS set with copyFake and repeats for each child
	 * relationship, depth first, into an empty child MOS set under the copied row. The recursion
	 * stops at details with no children.
	 */
	private void getSnapshotForMboSet(MboRemote cfgObj, MboSetRemote mboSet, MboSetRemote mosMboSet, MosDetailInfo primaryMosDetailInfo) throws MXException, RemoteException
	{
		MboRemote objMbo = null;
		int i=0;
		while((objMbo = mboSet.getMbo(i++)) != null)
		{
			// The copy is made inside mosMboSet, so the child MOS sets hang off the copied row.
			MboRemote mosRootMbo = objMbo.copyFake(mosMboSet);
			
			List children = primaryMosDetailInfo.getChildren();
			//find out which are the children for this top level object
			for (int j = 0; (children != null) && (j < children.size()); j++)
			{
				//Get each child and using its relationship find out children set for each child
				MosDetailInfo childMosDetailInfo = (MosDetailInfo)children.get(j);
				String relationship= childMosDetailInfo.getRelation();
				MboSetRemote childMboSet = objMbo.getMboSet(relationship);
				//construct a MoS set for child object
				MboSetRemote childMosMboSet = mosRootMbo.getMboSet(relationship);
				//start with an empty set
				childMosMboSet.setWhere("1=0");
				childMosMboSet.reset();
				//make sure it does not get saved
				childMosMboSet.setFlag(8L, true);
				//call this method
				getSnapshotForMboSet(cfgObj, childMboSet, childMosMboSet, childMosDetailInfo);
			}
		}
	}
	
	/**
	 * Collects this definition's config groups with all dependents, each name once. Dependents are
	 * added depth first right after their group. Example: the definition lists A and D, A depends
	 * on B and B on C, giving [A, B, C, D]. A definition with no groups returns an empty list. Any
	 * failure is logged and rethrown as dmloadgrp with the definition name and source.
	 */
	public List<String> loadAllGroupsForPkg() throws MXException, RemoteException
    {
    	//get a list of all cfg groups associated with this package
		//expand the list of all its dependents
		String pkgDefName = "";
		String source = "";
		try
        {
        	pkgDefName  = getString("pkgDefName");
        	source = getString("source");
        	List<String>  pkgGrpV  = new ArrayList<String>();

        	//Get all the configuration groups for the package definition
        	MboSetRemote pkgCfgGrpDetailSet = getMboSet("DMPKGCFGGRPDEF");    
        	MboRemote pkgCfgGrp = null;

        	if (!pkgCfgGrpDetailSet.isEmpty() )
        	{        
        		// count() is re-read each pass; rows are fetched by index.
        		for(int j=0; j<pkgCfgGrpDetailSet.count() ; j++)
        		{
        			pkgCfgGrp = pkgCfgGrpDetailSet.getMbo(j);
            		
        			if (pkgCfgGrp != null)
        			{
        				String pkgCfgGroupStr = pkgCfgGrp.getString("cfgobjgroup");
						// A group already reached as a dependent is not added again, though its
						// dependents are still walked, adding nothing new.
						if (!pkgGrpV.contains(pkgCfgGroupStr))
							pkgGrpV.add(pkgCfgGroupStr);
						pkgGrpV = loadDependantGroupsForGroup(pkgCfgGroupStr, pkgGrpV);
        			}
            	}
        	}  
            return pkgGrpV;
        }
        catch(Exception e)
        {
        	Object[] params = { pkgDefName, source };
        	if (DMLOGGER.isErrorEnabled())
        		DMLOGGER.error(Resolver.getResolver().getMessage("dm", "dmloadgrp").getMessage(params), e);
            throw new MXApplicationException("dm", "dmloadgrp", params, e);
        }
    }
	
	//  Adds the dependent groups of the given group to the list, recursively
	private List<String> loadDependantGroupsForGroup(String groupName, List<String> grpVector) throws MXException
	{

		String dependantGrpStr;
		MboRemote dependantGrp = null;
		try
		{
			// A fresh set is queried per group, holding the rows where that group is the depending
			// group.
			MboSetRemote dmDependencySet = MXServer.getMXServer().getMboSet("DMDEPENDENCY",getUserInfo());
			String where = "dependinggroup =:1"; 	    
			SqlFormat sqlFormat = new SqlFormat(where);	    

			// Binding through SqlFormat keeps the group name escaped.
			sqlFormat.setObject(1, "DMDEPENDENCY", "DEPENDINGGROUP", groupName);

			dmDependencySet.setWhere(sqlFormat.format());
			dmDependencySet.reset();

			//Get all the dependent groups for the configuration group, add to the list and get
			//dependents of the new group
			if (!dmDependencySet.isEmpty() )
			{        
				for(int k=0 ; k< dmDependencySet.count() ; k++)
				{
					dependantGrp = dmDependencySet.getMbo(k);
					dependantGrpStr = dependantGrp.getString("dependentgroup");
					// The contains check stops cycles: A depends on B and B on A adds B once, and
					// the walk ends when A is seen again.
					if (!grpVector.contains(dependantGrpStr))
					{
						grpVector.add(dependantGrpStr);
						// The list is changed in place, so the recursive call's return value is
						// not needed.
						loadDependantGroupsForGroup(dependantGrpStr, grpVector);
					}         
				}          
			}
			return grpVector;
		}
		catch(Exception e)
		{
			Object[] params1 = { groupName	};
			if (DMLOGGER.isErrorEnabled())
				DMLOGGER.error(Resolver.getResolver().getMessage("dm", "dmgrpdepend").getMessage(params1), e);
			throw new MXApplicationException("dm", "dmgrpdepend", params1, e);
		}
	}
	 
    /**
     * Copies this definition into a new record, attributes in skipFieldCopy excluded, sets its
     * snapshot flag from its type, and copies its component sources, config groups and
     * distributions. A type that is neither change nor snapshot leaves the copy's flag as it is.
     */
    public MboRemote duplicate() throws MXException, RemoteException
    { 
    	if(!isHashSetLoaded) {
    		// Filled before copy() so the excluded attributes are known during the copy.
    		loadSkipFieldCopyHashSet();
    	}
    	
        MboRemote newPkgDef = copy();
 		//set isSnapshot flag based upon its type
		String type = newPkgDef.getString("type");
		if(getTranslator().toInternalString("DMPKGTYPE", type).equalsIgnoreCase("change"))
		{
			((DMPackageDef)newPkgDef).setSnapshotFlag(false);
		}
		else if(getTranslator().toInternalString("DMPKGTYPE", type).equalsIgnoreCase("snapshot"))
		{
			((DMPackageDef)newPkgDef).setSnapshotFlag(true);    	
		}
		
		//copy all component sources, config group, package distributions as well.
		//1. component sources attached to this 
    	MboSetRemote myCmpSrcSet = getMboSet("DMPKGCMPSRCDEF");
    	// Each child set is copied only when non-empty, and into the new record's matching
    	// relationship.
    	if(!myCmpSrcSet.isEmpty())
    		myCmpSrcSet.copy(newPkgDef.getMboSet("DMPKGCMPSRCDEF"));

    	//2. config groups attached to this
    	MboSetRemote myCfgGrpSet = getMboSet("DMPKGCFGGRPDEF");
    	if(!myCfgGrpSet.isEmpty())
    		myCfgGrpSet.copy(newPkgDef.getMboSet("DMPKGCFGGRPDEF"));

    	//3. pkg distributions
    	MboSetRemote myPkgDistSet = getMboSet("DMPKGDIST");
    	if(!myPkgDistSet.isEmpty())
    		myPkgDistSet.copy(newPkgDef.getMboSet("DMPKGDIST"));
    	
        return newPkgDef;
    }
    
    /**
     * The flag is set before the names are added; names are upper-case to match
     * MboValueInfo.getName.
     */
    private static void loadSkipFieldCopyHashSet()
    {
    	isHashSetLoaded = true;
    	skipFieldCopy.add("PKGDEFNAME");
    	skipFieldCopy.add("DMPACKAGEDEFID");
		skipFieldCopy.add("SOURCE");
		skipFieldCopy.add("ACTIVE");
		skipFieldCopy.add("STATUS");
		skipFieldCopy.add("DESCRIPTION");
		skipFieldCopy.add("CHANGEBY");
		skipFieldCopy.add("CHANGEDATE");
    }
    
    /**
     * Returning true keeps that attribute's value out of a copy, so name, id, source, active,
     * status, description and change stamps are not carried over.
     */
    protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException
    {
    	if(!isHashSetLoaded) {
    		loadSkipFieldCopyHashSet();
    	}
    	if(skipFieldCopy.contains(mvi.getName()))
    		return true;
    	return false;
    }
    
	/**
	 * Runs one staging phase for the given type and returns the package object to continue with.
	 * CFGDATA and DDMETADATA change status and save only when records were written; PKGMETADATA
	 * and MANIFEST always do. A save is followed by a re-fetch, whose result is returned,
	 * otherwise pkgMbo itself. On failure, CREATE_ERROR with a type-specific progress status and
	 * an error message are saved and the original exception rethrown. An unrecognised type does
	 * nothing and returns pkgMbo.
	 */
	public MboRemote loadStagingForPkg(MboRemote pkgMbo, String type) throws Exception
    {
    	MboRemote newPkg  = pkgMbo;
		long uId = pkgMbo.getUniqueIDValue();
		String oldPrgStatus = "";
		String statusMsg = "";
		String actionmsg = Resolver.getResolver().getMessage("dm", "dmactioncreate").getMessage();
		boolean cfgRecordExist = false;
		String typeMsg = "";
		if(type.equalsIgnoreCase("DDMETADATA"))
		{
			// The localized phase name and the package name fill the type-specific trace messages.
			typeMsg = Resolver.getResolver().getMessage("dm", "DMDD_METADATA").getMessage();
		}
		else if(type.equalsIgnoreCase("CFGDATA"))
		{
			typeMsg = Resolver.getResolver().getMessage("dm", "DMCFG_METADATA").getMessage();
		}
		else if(type.equalsIgnoreCase("PKGMETADATA"))
		{
			typeMsg = Resolver.getResolver().getMessage("dm", "PACKAGE_METADATA").getMessage();
		}
		else if(type.equalsIgnoreCase("MANIFEST"))
		{
			typeMsg = Resolver.getResolver().getMessage("dm", "DM_MANIFEST").getMessage();
		}
		Object[] parType = new Object[] { typeMsg, pkgMbo.getString("package")};
		try
    	{
			// Read inside the try; if this read fails, the catch uses the initial empty string in
			// its memo.
			oldPrgStatus = pkgMbo.getString("progressstatus");
			Object[] params1 = { DMUtil.getSourceName(), oldPrgStatus, actionmsg};
			statusMsg = Resolver.getResolver().getMessage("dm", "dmsuccessstatus").getMessage(params1);
			if(type.equalsIgnoreCase("CFGDATA"))
			{
				// The full group list, dependents included; the DD group is taken out here and
				// handled by the DDMETADATA phase.
				List<String> cfgGroups = loadAllGroupsForPkg();
				String ddGroupName = DMUtil.getDDCfgGroupName();
				//remove the dd group; it is extracted as DD metadata
				if(cfgGroups.contains(ddGroupName))
				{
					// Only set to true here; the DDMETADATA phase depends on it.
					ddGroupExist = true;
					cfgGroups.remove(ddGroupName);
				}
				// Status moves to CREATE_INPROGRESS/CREATED_CFGDATA only when at least one group
				// wrote records.
				cfgRecordExist = loadCFGDATAGrpsForPkg(pkgMbo, cfgGroups);
				if(cfgRecordExist)
				{
					String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_INPROGRESS", pkgMbo);
					String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATED_CFGDATA", pkgMbo);
					((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
				}
			}
			else if(type.equalsIgnoreCase("DDMETADATA"))
			{
				//extract DD metadata if there is a DD group
				if(ddGroupExist)
				{
					// Reached only when the CFGDATA phase found the DD group among the package's
					// groups.
					cfgRecordExist  = loadDDMETADATAGrpForPkg(pkgMbo);
					if(cfgRecordExist)
					{
						String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_INPROGRESS", pkgMbo);
						String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATED_DDMETADATA", pkgMbo);
						((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
					}
				}
			}
			else if(type.equalsIgnoreCase("PKGMETADATA"))
			{
				//always extract package metadata
				loadPKGMETADATAGrpForPkg(pkgMbo, false);
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_INPROGRESS", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATED_PKGMETADATA", pkgMbo);
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
			}
			else if(type.equalsIgnoreCase("MANIFEST"))
			{
				//always extract manifest
				loadManifestForPkg(pkgMbo);
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_INPROGRESS", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATED_MANIFEST", pkgMbo);
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
			}
			// These two phases always trace success and save; the other two do so only when
			// records were written.
			if(type.equalsIgnoreCase("MANIFEST") || type.equalsIgnoreCase("PKGMETADATA"))
			{
				//write this info about created in trace
				String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "INFO","CRTPKG_TYPESUCCESS", null, null, parType, true);
				DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
				//save and requery
				pkgMbo.getThisMboSet().save(1L);
				// Re-fetch after the save so the caller continues with an object that reflects the
				// saved row.
				newPkg = pkgMbo.getThisMboSet().getMboForUniqueId(uId);
			}
			else
			{
				//write package type staging success message
				if(cfgRecordExist)  
				{
					String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "INFO","CRTPKG_TYPESUCCESS", null, null, parType, true);
					DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
					//save and requery
					pkgMbo.getThisMboSet().save(1L);
					newPkg = pkgMbo.getThisMboSet().getMboForUniqueId(uId);
				}
			}
			// The caller must use this return value, which may be a different object than pkgMbo.
			return newPkg;
    	}
    	catch (Exception cfge)
    	{
    		// Built again because the failure may have come before statusMsg was set.
    		Object[] params1 = { DMUtil.getSourceName(), oldPrgStatus, actionmsg};
			Object[] pkgParam = new Object[] {  pkgMbo.getString("package")};
			statusMsg = Resolver.getResolver().getMessage("dm", "dmsuccessstatus").getMessage(params1);
			String detailMsg = Resolver.getResolver().getMessage("dm", "logdetailmsg").getMessage();
			if(type.equalsIgnoreCase("CFGDATA"))
			{
				//change the status & progress status to CREATE_ERROR
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_ERROR", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATE_CFGDATAERROR", pkgMbo);
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
				String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "ERROR", "CRTPKG_CFGDATAEXPORT", cfge, detailMsg, pkgParam, true);
				DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
			}
			else if(type.equalsIgnoreCase("DDMETADATA"))
			{
				//change the status & progress status to CREATE_ERROR
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_ERROR", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATE_DDMETADATAERROR", pkgMbo);
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
				String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "ERROR", "CRTPKG_DDMETADATAEXPORT", cfge, detailMsg, pkgParam, true);
				DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
			}
			else if(type.equalsIgnoreCase("PKGMETADATA"))
			{
				//change the status & progress status to CREATE_ERROR
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_ERROR", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATE_PKGMETADATAERROR", pkgMbo);
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
				String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "ERROR", "CRTPKG_PKGMETADATAEXPORT", cfge, detailMsg, pkgParam, true);
				DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
			}
			else if(type.equalsIgnoreCase("MANIFEST"))
			{
				//change the status & progress status to CREATE_ERROR
				String statusStr = getTranslator().toExternalDefaultValue("DMPACKAGESTATUS","CREATE_ERROR", pkgMbo);
				String prgStatusStr = getTranslator().toExternalDefaultValue("DMPKGPRGSTATUS","CREATE_MANIFESTERROR", pkgMbo);
				((DMPackageRemote)pkgMbo).changeStatus(statusStr,prgStatusStr,MXServer.getMXServer().getDate(),statusMsg, 2L);
				String msg = DMUtil.writeToDMMessage(pkgMbo, pkgMbo.getString("package"), "ERROR", "CRTPKG_MANIFESTEXPORT", cfge, detailMsg, pkgParam, true);
				DMUtil.writeLongOpMsg(pkgMbo.getThisMboSet(), msg);
			}
			//save
			pkgMbo.getThisMboSet().save();
    		// The original exception propagates; createPackage's outer catch wraps it.
    		throw cfge;
    	}
    }
    
    /**
     * Sets a new definition's defaults: this system's source, change user and date, inactive,
     * status date, and a UUID contentid unless inside a MEA transaction.
     */
    public void add() throws MXException, RemoteException
    {
        // The base add runs first so the record exists before the defaults are applied.
        super.add();
        //get source of this system and set it
        this.setValue("source", DMUtil.getSourceName());
        //changeby and changedate = current user and date
        this.setValue("changeby", this.getUserInfo().getUserName(), 11L);
        this.setValue("changedate", ((AppService)this.getMboServer()).getMXServer().getDate(), 11L);
        // new package definitions are inactive
        this.setValue("active", false, 11L);
        //statusdate to current date
        this.setValue("statusdate", ((AppService)this.getMboServer()).getMXServer().getDate(), 11L);
        // add contentid (a random UUID) to this record
        boolean fromMEA = DMUtil.inMEATransaction(getMXTransaction());
        // Inside a MEA transaction no contentid is set by this method.
        if(!fromMEA)
        {
        	UUID id = UUID.randomUUID();
        	if(id != null)
        	{
        		String idStr = id.toString();
        		// UUID.toString gives 36 characters, within the 50-character check.
        		if(idStr != null && idStr.trim().length() > 50)
        			idStr = idStr.substring(0, 49);
        		this.setValue("contentid", idStr, 11L);
        	}
        }
    }
    
    /**
     * Read by commit; setReadOnly sets it to true.
     */
    public void setReloadOnSave(boolean flag)
    {
    	this.reloadOnSave = flag;
    }
    
    public boolean getReloadOnSave()
    {
    	return this.reloadOnSave;
    }
    
    /**
     * After the base commit, a change definition with reloadOnSave reloads the DMEVENTLISTENERMGR
     * cache for key pkgdefname/%/source, e.g. PD1/%/SRC1. A failed reload is logged and not
     * rethrown, so commit does not fail because of it.
     */
    protected void commit()
    {
        super.commit();
        //for change packages refresh event listener cache if reload is needed
        if(!isSnapshot && reloadOnSave)
        {
	        try {
	        	// The % in the key stands between the definition name and its source.
	        	MXServer.getMXServer().reloadMaximoCache ("DMEVENTLISTENERMGR", this.getString("pkgdefname") + "/%/"+ this.getString("source"), true);
			} catch (Exception e) {
				if (DMLOGGER.isErrorEnabled()) {
						try {
							// getString can itself throw here; that second failure is ignored.
							DMLOGGER.error ("Failed to refresh event listener registration for package definition " + this.getString ("pkgdefname"));
						} catch (Exception e1) {
							// Ignore error
						}
				}
			}
        }
    }
    
    /**
     * A definition may be deleted only when it is editable and has no packages; the base checks
     * run last.
     */
    public void canDelete() throws MXException, RemoteException
    {
    	//can't delete if it can't be edited
    	canEdit();
    	//can't delete if it has any DMPACKAGES attached 
    	if(!getMboSet("DMPACKAGE").isEmpty())
    		throw new MXApplicationException("dm", "CantDeletePkgs", new String[] {getString("pkgdefname")});
        // Reached only when both checks above pass.
        super.canDelete();
    }
    
    /**
     * Outside a MEA transaction, an active definition or one whose internal status is APPR or
     * LOCKED cannot be edited; inside one, every check is skipped.
     */
    public void canEdit() throws MXException, RemoteException
    {
    	//if called from MEA it is allowed to edit
    	if(!DMUtil.inMEATransaction(getMXTransaction()))
    	{
    		Translate tr = getTranslator();
    		String status = tr.toInternalString("DMPKGDEFSTATUS", getString("status"));
    		//cannot edit if active, Approved or Locked
        	if(getBoolean("active") || status.equalsIgnoreCase("APPR") || status.equalsIgnoreCase("LOCKED"))
        		throw new MXApplicationException("dm", "editActive", new String[] {getString("pkgdefname")});
    	}
    }
    
    /**
     * Outside a MEA transaction: active or LOCKED blocks editing where clauses, and so does a
     * source other than this system's. Unlike canEdit, APPR alone does not block; all three cases
     * raise editActive.
     */
    public void canEditSetWhere() throws MXException, RemoteException
    {
    	//if called from MEA it is allowed to edit
    	if(!DMUtil.inMEATransaction(getMXTransaction()))
    	{
    		if(getBoolean("active"))
    			throw new MXApplicationException("dm", "editActive", new String[] {getString("pkgdefname")});
    		Translate tr = getTranslator();
    		String status = tr.toInternalString("DMPKGDEFSTATUS", getString("status"));
    		if(status != null && status.equalsIgnoreCase("LOCKED"))
    			throw new MXApplicationException("dm", "editActive", new String[] {getString("pkgdefname")});
    		//cannot edit a package definition from another source
    		String pkgSrc = this.getString("source");
    		String thisSrc = DMUtil.getSourceName();
    		// Both sources must be known for the mismatch check to apply.
    		if(pkgSrc != null && thisSrc != null && !pkgSrc.equalsIgnoreCase(thisSrc))
    			throw new MXApplicationException("dm", "editActive", new String[] {getString("pkgdefname")});
    	}
    }
    
    /**
     * Sets field flags from status: on existing records, description, language, type, batch size
     * and dmrole are locked when active, APPR or LOCKED, and otherwise unlocked except dmrole,
     * which follows isSnapshot. New records skip this part. The active attribute's flag is set
     * unless status equals APPR exactly, so active can be changed only on approved definitions.
     */
    public void setReadOnly() throws MXException, RemoteException
    {
    	Translate tr = getTranslator();
		String status = tr.toInternalString("DMPKGDEFSTATUS", getString("status"));
		// New records keep their fields editable while being entered.
		if (!toBeAdded())
		{
			String [] readOnly = {"DESCRIPTION", "LANGCODE", "TYPE", "BATCHSIZE"};
			//these four fields become RO once this record is active, Approved or Locked
			if(getBoolean("active") || status.equalsIgnoreCase("APPR") || status.equalsIgnoreCase("LOCKED"))
			{
				// dmrole is set separately because its unlocked state depends on isSnapshot.
				setFieldFlag(readOnly, 7L, true);
				setFieldFlag("dmrole", 7L, true);
			}
			else
			{
				setFieldFlag(readOnly, 7L, false);
				setFieldFlag("dmrole", 7L, isSnapshot);
			}
		}
		//active should be set only if status is APPROVED
		setFieldFlag("active", 7L, (status == null || (status != null && !status.equals("APPR"))) ? true:false);
		//set reload on save
		setReloadOnSave(true);
    }
    
    /**
     * Checks, in order: the definition must be active, must not be locked, and for interactive
     * users any user-defined MOS must be confirmed. A yes or any answer other than -1 and 16 lets
     * creation proceed. RemoteException is mapped to the generic system message.
     */
    public void canCreatePackage() throws MXException
    {
    	try {
			if(!getBoolean("active"))
				throw new MXApplicationException("dm", "InactivePkgDef", new String[] {getString("pkgdefname")});
			
			cantPerformOnLocked();
			
			//if package def is having user defined MOS then ask for a confirmation
			if(getUserInfo().isInteractive())
			{
				// Non-interactive callers skip the confirmation.
				boolean userMos = pkgContainsUserDefinedMOS();
				if(userMos)
				{
					// The stored answer for createusermosid decides whether to prompt, refuse or
					// continue.
					int userInput = MXApplicationYesNoCancelException.getUserInput("createusermosid", MXServer.getMXServer(), getUserInfo());
				    switch (userInput)
				    {
				      case -1:		//no answer yet, ask the user
				          throw new MXApplicationYesNoCancelException("createusermosid", "dm", "createusermos");
				      case 16:		//user declined
				  		throw new MXApplicationException("dm", "usermosex");
				     }
				}
			}
    	} catch (RemoteException e) {
    		throw new MXApplicationException("system", "remoteexception");
		}
    }
    
    /**
     * Only snapshot definitions accept where clauses; change definitions replay events and use
     * none.
     */
    public void canSetWhere() throws MXException, RemoteException
    {
    	//cannot add where clause if the type of this package is Change
    	if(!isSnapshot)
    		throw new MXApplicationException("dm", "SetWhereForChangePkg");
    }
    
    /**
     * Also set by duplicate on the copy; extraction and field rules read it.
     */
    public void setSnapshotFlag(boolean snapshot)
    {
    	this.isSnapshot = snapshot;
    }
    
    public boolean getSnapshotFlag()
    {
    	return this.isSnapshot;
    }
    
    /**
     * Deletes component sources, config groups, config object where clauses, distributions and
     * messages with the same access modifier before the base delete of this record.
     */
    public void delete(long accessModifier) throws MXException, RemoteException
    {
    	//delete everything attached to this package definition
    	//1. cmp src
    	getMboSet("DMPKGCMPSRCDEF").deleteAll(accessModifier);
    	//2. cfg grp
    	getMboSet("DMPKGCFGGRPDEF").deleteAll(accessModifier);
    	//3. cfg where
    	getMboSet("DMPKGCFGOBJDEF").deleteAll(accessModifier);
    	//4. distribution
    	getMboSet("DMPKGDIST").deleteAll(accessModifier);
    	//5. messages
    	getMboSet("DMMESSAGE").deleteAll(accessModifier);
        super.delete(accessModifier);
    }
    
    /**
     * A new handler is built per call for this record.
     */
    protected StatusHandler getStatusHandler()
    {
        return new DMPkgDefStatusHandler(this);
    }
    
    /**
     * Status history rows come from the DMPKGDEFSTATUS relationship.
     */
    protected MboSetRemote getStatusHistory() throws MXException, RemoteException
    {
        return getMboSet("DMPKGDEFSTATUS");
    }
    
    //Overriding this method so DMPKGDEFSTATUS will be used instead
    public String getStatusListName()
    {
        // The same list name serves as status domain and history relationship.
        return "DMPKGDEFSTATUS";
    }
    
    /**
     * For change definitions only: copies the tracked events into DMPKGTRACKHIST, deletes them,
     * then saves the event set before the history set. moveToHistory must run before deleteAll so
     * rows are copied before they are marked deleted.
     */
    public void moveEventTrackingToHistory() throws MXException, RemoteException
    {
    	if(!isSnapshot)
    	{
	    	DMPkgEventTrackingSet eventTrackSet = (DMPkgEventTrackingSet) getMboSet("DMPKGEVENTTRK");
	    	MboSet trackHistSet = (MboSet) getMboSet("DMPKGTRACKHIST");
	    	
	    	eventTrackSet.moveToHistory(trackHistSet);
	    	eventTrackSet.deleteAll(2L);
	    	eventTrackSet.save();
	    	//save backup set
			trackHistSet.save();
    	}
    }
    
	/**
	 * Throws LockedPkgDef when the internal status is LOCKED; any other status passes.
	 */
	public void cantPerformOnLocked() throws MXException,RemoteException
    {
		Translate tr = getTranslator();
		String status = tr.toInternalString("DMPKGDEFSTATUS", getString("status"));
		if(status.equalsIgnoreCase("LOCKED"))
			throw new MXApplicationException("dm", "LockedPkgDef", new String[] {getString("pkgdefname")});
    }
	
	/**
	 * True when any config object of any of this definition's groups has a DMCFGOBJINTOBJ row. The
	 * break leaves only the object loop, so the remaining groups are still visited, but the result
	 * stays true.
	 */
	public boolean pkgContainsUserDefinedMOS() throws MXException, RemoteException
    {
		boolean userDefinedMos = false;
    	MboSetRemote ms = getMboSet("DMPKGCFGGRPDEF");
    	MboRemote grp = null;
    	if(!ms.isEmpty())
    	{
    		for(int i=0; i<ms.count(); i++)
    		{
    			grp = ms.getMbo(i);
    			if(grp != null)
    			{
    				MboSetRemote objSet = grp.getMboSet("DMCFGOBJECT");
    				MboRemote intObj = null;
    				if(!objSet.isEmpty())
    				{
    					for(int j=0; j<objSet.count(); j++)
    					{
    						intObj = objSet.getMbo(j);
    						if(intObj != null)
    						{
    							//read user defined MOS
    							MboSetRemote intSet = intObj.getMboSet("DMCFGOBJINTOBJ");
    							if(!intSet.isEmpty())
    							{
    								userDefinedMos = true;
    								break;
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	return userDefinedMos;
    }
    
    /**
     * For change definitions only: every MOS detail object whose unique id column is part of its
     * primary key must have an alternate index. Each offender adds a line group:object:table, e.g.
     * GRP:OBJ:CHILD, and all are reported together in one InvalidChangePkg error; snapshot
     * definitions are not checked.
     */
    public void validateChangePkgDef() throws MXException, RemoteException
    {
    	if(!isSnapshot)
    	{
	    	StringBuffer strBuf = new StringBuffer();
	    	//loop through all objects in this package definition; every object whose unique id
	    	//is part of its primary key must have an alternate index name
			ObjectStructureCache intDD = ObjectStructureCache.getInstance();
			MboSetRemote cfgObjectSet = getMboSet("DMCFGOBJECT");
			MboRemote cfgObject = null;
			int i=0;
			while((cfgObject = cfgObjectSet.getMbo(i++)) != null)
			{
				List detailList = intDD.getMosInfo(cfgObject.getString("cfgobject")).getMosDetailList();
				MosDetailInfo detailInfo = null;
				for (int k = 0; k < detailList.size(); k++)
		        {
					detailInfo = (MosDetailInfo) detailList.get(k);
					String mboName = detailInfo.getObjectName();
					MboSetInfo ms = getMboServer().getMaximoDD().getMboSetInfo(mboName);
					// A key sequence above zero means the unique id column is part of the primary
					// key, the same case that makes the change replay copy whole child sets.
					if (ms.getMboValueInfo(ms.getUniqueIDName()).getPrimaryKeyColSequence() > 0)
					{
						String altIxName = MXServer.getMXServer().getMaximoDD().getAltIxName(ms.getName());
						if(altIxName == null || altIxName.trim().equals(""))
							strBuf.append(cfgObject.getString("cfgobjgroup")+":"+cfgObject.getString("cfgobject")+":"+mboName+ "\n");   	
					}
				} 
			}
			// Throws only after every object has been checked, so one error lists all offenders.
			if(strBuf.length() > 0)
    			throw new MXApplicationException("dm", "InvalidChangePkg", new String[] {getString("pkgdefname"), strBuf.toString()});	
    	}
    }
}
