package psdi.security.vmm;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.security.ldap.UniqueIdProvider;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Maximo Virtual Member Manager Synchronization Adapter.
 *
 */
public class DefaultVMMSyncAdapter extends VMMSyncAdapter {

   String everyoneGroup = null;

   /**
    * Synchronize user data to MAXUSER and PERSON tables.
    * @param event Details of a user in the form of a VMMSyncEvent instance.
    * @exception VMMSyncException is thrown if an error occurs.
    */
   public void syncUser(VMMSyncEvent event) throws VMMSyncException {

      MboRemote userMbo = null;
      MboRemote personMbo = null;

      try {
         // Get the connection
         Connection con = getConnection();
         // look for the phone type
         int phoneTypeAsInt = MXServer.getMXServer().getMaximoDD()
               .getMboSetInfo("PHONE").getMboValueInfo("TYPE").getTypeAsInt();

         // Get MAXUSER data
         VMMDataMap userVMMDataMap = event.getUserDataMap();
         VMMSyncData syncData = event.getUserSyncData();

         // Update or insert MAXUSER data:
         String tableId = userVMMDataMap.getTableId("MAXUSER");
         MboSetRemote userSet = getMaxUserSet(con, userVMMDataMap, tableId, syncData);

         // When several MAXUSER rows match, only the first one is updated.
         if (userSet.isEmpty()) {
            userMbo = insertRecord(con, tableId, userSet, syncData, userVMMDataMap);

         } else {
            userMbo = userSet.getMbo(0);
            updateRecord(con, tableId, userMbo, syncData, userVMMDataMap);
         }

         if (userMbo == null)
            return;

         // Update or insert PERSON data:
         tableId = userVMMDataMap.getTableId("PERSON");
         MboSetRemote personSet = userMbo.getMboSet("PERSON");

         if (personSet.isEmpty()) {
            personMbo = insertRecord(con, tableId, personSet, syncData, userVMMDataMap);

         } else {
            personMbo = personSet.getMbo(0);
            updateRecord(con, tableId, personMbo, syncData, userVMMDataMap);
         }

         if (personMbo == null)
            return;

         // Update or insert user's related records:
         Iterator tableIdIterator = userVMMDataMap.getTableIds();
         while (tableIdIterator.hasNext()) {
            tableId = (String) tableIdIterator.next();
            String objectName = userVMMDataMap.getObjectName(tableId, con);
            // Only the first row of the PRIMARYEMAIL relationship is updated. A new one is added
            // only when the relationship is empty.
            if (objectName.equalsIgnoreCase("EMAIL")) {
               MboSetRemote emailSet = personMbo.getMboSet("PRIMARYEMAIL");
               MboRemote emailMbo = emailSet.getMbo(0);
               if (emailMbo == null) {
                  emailMbo = insertRecord(con, tableId, emailSet, syncData, userVMMDataMap);

               } else {
                  updateRecord(con, tableId, emailMbo, syncData, userVMMDataMap);
               }

            } else if (objectName.equalsIgnoreCase("PHONE")) {
               MboSetRemote phoneSet = personMbo.getMboSet("PHONE");
               Object type = getDataMapValue(con, tableId, "TYPE", syncData, userVMMDataMap);

               // Match the case of the phone type column
               if (phoneTypeAsInt == 1) {
                  type = ((String) type).toUpperCase();
               } else if (phoneTypeAsInt == 2) {
                  type = ((String) type).toLowerCase();
               }

               Object phonenum = getDataMapValue(con, tableId, "PHONENUM", syncData, userVMMDataMap);

               // With no phone number mapped, no phone row is inserted or updated for this table
               // id.
               if (phonenum != null)
               {
                  MboRemote test = null;
                  MboRemote phoneMbo = null;

                  // The loop ends when getMbo returns null past the last row. Matching is exact
                  // and case-sensitive on both type and number, so a changed number adds a new
                  // phone row instead of updating the old one.
                  for (int xx = 0; (test = phoneSet.getMbo(xx)) != null; xx++) {
                     if (test.getString("type").equals((String) type)
                           && test.getString("phonenum").equals((String) phonenum)) {
                        phoneMbo = test;
                        break;
                     }
                  }

                  if (phoneMbo == null) {
                     phoneMbo = insertRecord(con, tableId, phoneSet, syncData, userVMMDataMap);
                  } else {
                     updateRecord(con, tableId, phoneMbo, syncData, userVMMDataMap);
                  }
               }
            } else if (!objectName.equalsIgnoreCase("MAXUSER")
                  && !objectName.equalsIgnoreCase("PERSON")) {
               MboSetRemote otherSet = userMbo.getMboSet(objectName);
               MboRemote otherMbo = otherSet.getMbo(0);
               if (otherMbo == null) {
                  otherMbo = insertRecord(con, tableId, otherSet, syncData, userVMMDataMap);

               } else {
                  updateRecord(con, tableId, otherMbo, syncData, userVMMDataMap);
               }
            }
         } // while

         // Save user data:
         userMbo.getThisMboSet().save();

      } catch (MXException e2) {
         //Look up an error message.
         String msg_from_maxmessages = null;
         // The message lookup must not mask the original error, so any failure here is swallowed
         // and the fixed text below is used instead.
         try {
           if (MXServer.getMXServer().getMaxMessageCache() != null)
           {
            msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache()
                  .getTaggedMessage("system", "defaultvmmsyncadapter01").getMessage();
           }
         } catch(Exception e_msg) {
         } finally {
            if (msg_from_maxmessages == null) {
               msg_from_maxmessages = "BMXAA6782E - Failed to synchronize VMM user data to database.";
            }
         }
         // The user id is appended on a best-effort basis; a failure reading it is ignored so the
         // original error is still thrown.
         try {
            if (userMbo != null) {
               msg_from_maxmessages = msg_from_maxmessages + " userid = " + userMbo.getString("userid");
            }
         } catch (Exception e3) {
         }
         // The original MXException is kept as the cause and its message is appended to the lookup
         // text.
         throw new VMMSyncException(msg_from_maxmessages + " " + e2.getMessage(), e2);

      } catch (RemoteException e3) {
         //Look up an error message.
         String msg_from_maxmessages = null;
         try {
           if (MXServer.getMXServer().getMaxMessageCache() != null)
           {
            msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache()
                  .getTaggedMessage("system", "defaultvmmsyncadapter01").getMessage();
           }
         } catch(Exception e_msg) {
         } finally {
            if (msg_from_maxmessages == null) {
               msg_from_maxmessages = "BMXAA6782E - Failed to synchronize VMM user data to database.";
            }
         }
         // No user id is added on this path.
         throw new VMMSyncException(msg_from_maxmessages + " " + e3.getMessage(), e3);
      }
   } // syncUser

   /**
    * Gets a MboSet for objects in MAXUSER table that match operated on user.
    *
    * @param con a Connection object.
    * @param userDataMap a VMMDataMap as read in for MAXUSER table.
    * @param tableId a String identifying a specific tableId in VMMDataMap.
    * @param syncData a VMMSyncData object representing sync data from vmm.
    * @return MboSetRemote representing MAXUSER data in Maximo database for the user
    *         being synchronized.
    * @exception VMMSyncException is thrown if an error occurs.
    */
   private MboSetRemote getMaxUserSet(Connection con, VMMDataMap userDataMap, String tableId,
         VMMSyncData syncData) throws VMMSyncException, MXException, RemoteException {

      Object userid = getDataMapValue(con, tableId, "USERID", syncData, userDataMap);

      // Lookup MAXUSER based on USERID column:
      MboSetRemote userSet = MXServer.getMXServer().getMboSet("MAXUSER", getUserInfo());
      // The user id is bound through SqlFormat instead of being pasted into the where clause. The
      // value must be a String.
      SqlFormat sqf = new SqlFormat(getUserInfo(), "userid = :1");
      sqf.setObject(1, "MAXUSER", "USERID", (String) userid);
      userSet.setWhere(sqf.format());

      return userSet;
   }

   /**
    * Synchronize group data to MAXGROUP tables.
    * @param event Details of a group in the form of a VMMSyncEvent instance.
    * @exception VMMSyncException is thrown if an error occurs.
    */
   public void syncGroup(VMMSyncEvent event) throws VMMSyncException {

      MboRemote groupMbo = null;
      try {
         // Get the connection
         Connection con = getConnection();

         // Get MAXGROUP data
         VMMDataMap groupVMMDataMap = event.getGroupDataMap();
         VMMSyncData syncData = event.getGroupSyncData();

         // Update or insert MAXGROUP data:
         Iterator tableIdIterator = groupVMMDataMap.getTableIds();
         // Precondition: the data map must yield the MAXGROUP table id before any other one. Every
         // other table id is reached through groupMbo's relationships, so an earlier id would
         // dereference a null groupMbo.
         while (tableIdIterator.hasNext()) {
            String tableId = (String) tableIdIterator.next();
            String objectName = groupVMMDataMap.getObjectName(tableId, con);

            if (objectName.equalsIgnoreCase("MAXGROUP")) {
               Object groupname = getDataMapValue(con, tableId, "GROUPNAME", syncData, groupVMMDataMap);

               // Lookup MAXGROUP based on GROUPNAME column:
               MboSetRemote groupSet = MXServer.getMXServer().getMboSet("MAXGROUP", getUserInfo());
               // The group name is bound the same way and must be a String. Only the first
               // matching group is used.
               SqlFormat sqf = new SqlFormat(getUserInfo(), "groupname = :1");
               sqf.setObject(1, "MAXGROUP", "GROUPNAME", (String) groupname);
               groupSet.setWhere(sqf.format());
               groupMbo = groupSet.getMbo(0);

               if (groupMbo == null) {
                  groupMbo = insertRecord(con, tableId, groupSet, syncData, groupVMMDataMap);
                  if (groupMbo == null)
                     return;
               } else {
                  updateRecord(con, tableId, groupMbo, syncData, groupVMMDataMap);
               }
            } else {
               MboSetRemote otherSet = groupMbo.getMboSet(objectName);
               MboRemote otherMbo = otherSet.getMbo(0);
               if (otherMbo == null) {
                  otherMbo = insertRecord(con, tableId, otherSet, syncData, groupVMMDataMap);

               } else {
                  updateRecord(con, tableId, otherMbo, syncData, groupVMMDataMap);
               }
            }
         }

         // Save group data:
         groupMbo.getThisMboSet().save();

      } catch (MXException e2) {
         //Look up an error message.
         String msg_from_maxmessages = null;
         try {
           if (MXServer.getMXServer().getMaxMessageCache() != null)
           {
            msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache()
                  .getTaggedMessage("system", "defaultvmmsyncadapter02").getMessage();
           }
         } catch(Exception e_msg) {
         } finally {
            if (msg_from_maxmessages == null) {
               msg_from_maxmessages = "BMXAA6783E - Failed to synchronize VMM group data to database.";
            }
         }
         try {
            if (groupMbo != null) {
               msg_from_maxmessages = msg_from_maxmessages + " groupname = " + groupMbo.getString("groupname");
            }
         } catch (Exception e3) {
         }
         throw new VMMSyncException(msg_from_maxmessages + " " + e2.getMessage(), e2);

      } catch (RemoteException e3) {
         //Look up an error message.
         String msg_from_maxmessages = null;
         try {
           if (MXServer.getMXServer().getMaxMessageCache() != null)
           {
            msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache()
                  .getTaggedMessage("system", "defaultvmmsyncadapter02").getMessage();
           }
         } catch(Exception e_msg) {
         } finally {
            if (msg_from_maxmessages == null) {
               msg_from_maxmessages = "BMXAA6783E - Failed to synchronize VMM group data to database.";
            }
         }
         throw new VMMSyncException(msg_from_maxmessages + " " + e3.getMessage(), e3);
      }
   } // syncGroup

   /**
    * Synchronize user's group membership with table mapped to GROUP_MEMBER object
    * class.
    *
    * @param event a VMMSyncEvent.
    * @exception VMMSyncException is thrown if an error occurs.
    */
   public void syncGroupMembers(VMMSyncEvent event) throws VMMSyncException {

      try {

         // Get the connection
         Connection con = getConnection();

         // Get the VMMDataMap and the VMMSyncData for the group's membership:
         MemberDataMap memberVMMDataMap = event.getGroupMemberDataMap();
         // Member rows are keyed by values from the group's own sync data.
         VMMSyncData syncData = event.getGroupSyncData(); // same as the group sync data

         // Get the members of the group for which the sync event is being
         // processed:
         Set groupMembers = event.getGroupMembers();

         // Delete any existing entries associated with this group, then add
         // entries for each of the group's current members.
         deleteMemberRecords(con, syncData, memberVMMDataMap);
         addMemberRecords(con, syncData, memberVMMDataMap, groupMembers);

      } catch (SQLException e) {
         //Look up an error message.
         String msg_from_maxmessages = null;
         try {
           if (MXServer.getMXServer().getMaxMessageCache() != null)
           {
            msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache()
                  .getTaggedMessage("system", "defaultvmmsyncadapter03").getMessage();
           }
         } catch(Exception e_msg) {
         } finally {
            if (msg_from_maxmessages == null) {
               msg_from_maxmessages = "BMXAA6784E - Failed to synchronize VMM group membership data to database.";
            }
         }
         throw new VMMSyncException(msg_from_maxmessages + " " + e.getMessage(), e);
      }
   } // syncGroupMembers

   /**
    * Delete entries from the group member association table whose key columns
    * match the group being synchronized.
    *
    * @param con a Connection object.
    * @param syncData a VMMSyncData object containing data about the group to be
    *           synchronized. Corresponds to a group's entry in the directory.
    * @param memberVMMDataMap a VMMDataMap object containing details about how
    *           groupmembership is modeled in the GROUP_MEMBER object class.
    * @exception SQLException is thrown if an error occurs.
    */
   protected void deleteMemberRecords(Connection con, VMMSyncData syncData,
         MemberDataMap memberVMMDataMap) throws SQLException  {

      // Build SQL DELETE statement using table name and key columns:
      StringBuffer deleteStmt = new StringBuffer();
      // Table and key column names come from the data map and are concatenated into the SQL text.
      // Only the key values are bound as parameters.
      String tableName = memberVMMDataMap.getTableName();
      deleteStmt.append("delete from ");
      deleteStmt.append(tableName);
      deleteStmt.append(" where ");
      // Key columns are joined with " and ", e.g. "delete from T where GROUPNAME=? and
      // DOMAINID=?". At least one key column is expected, or the statement ends in a bare "where
      // ".
      Iterator keyIterator = memberVMMDataMap.getKeyColumnNames();
      while (keyIterator.hasNext()) {
         String keyColumn = (String) keyIterator.next();
         deleteStmt.append(keyColumn);
         deleteStmt.append("=?");
         if (keyIterator.hasNext())
            deleteStmt.append(" and ");
      }

      // Execute the delete statement:
      PreparedStatement stmt = null;
      String query = deleteStmt.toString();

      // Statements are cached by their SQL text and reused across calls until syncEnded closes
      // them. A cached statement belongs to whatever connection prepared it.
      stmt = getCachedPreparedStatement(query);
      if (stmt == null) {
         stmt = con.prepareStatement(query);
         cachePreparedStatement(query, stmt);
      }

      if (sqlLogger.isInfoEnabled()) {
         sqlLogger.info(query);
      }
      // Clearing matters because a cached statement may still hold binds from a previous group.
      stmt.clearParameters();
      int bindIndex = 1;
      // Bind the value of each key column looked up in the MemberDataMap.
      keyIterator = memberVMMDataMap.getKeyColumnNames();
      while (keyIterator.hasNext()) {
         String keyColumn = (String) keyIterator.next();
         Object value = getMemberDataMapKeyColumnValue(keyColumn, syncData, memberVMMDataMap);
         logBindValue(keyColumn, value);
         stmt.setObject(bindIndex, value);
         bindIndex++;
      }

      stmt.executeUpdate();
   }

   /**
    * Add entries to the group membership association table, one for each member
    * of the group.
    *
    * @param con a Connection object.
    * @param syncData a VMMSyncData object containing data about the group to be
    *           synchronized. Corresponds to a group's entry in the directory.
    * @param memberVMMDataMap a VMMDataMap object containing details about how group
    *           membership is modeled in the GROUP_MEMBER object class's table.
    * @param members a set of member account names for the group being synchronized.
    * @exception VMMSyncException is thrown if an error occurs.
    * @exception SQLException is thrown if an error occurs.
    */
   protected void addMemberRecords(Connection con, VMMSyncData syncData,
         MemberDataMap memberVMMDataMap, Set members) throws VMMSyncException, SQLException {

      // Build SQL INSERT statement using table name and member and group id
      // columns:
      StringBuffer insertStmt = new StringBuffer();
      String tableName = memberVMMDataMap.getTableName();

      insertStmt.append("insert into ");
      insertStmt.append(tableName);
      insertStmt.append(" (");

      // The statement lists the member column first, then the data map columns in iteration order.
      // For example, member column USERID plus GROUPNAME and ID gives "insert into T
      // (USERID,GROUPNAME,ID )  values (?,?,?) ". At least one data map column is expected, or the
      // column list ends in a bare comma.
      String memberColumn = memberVMMDataMap.getMemberColumn();
      insertStmt.append(memberColumn);
      insertStmt.append(",");

      StringBuffer valuesStmt = new StringBuffer();
      valuesStmt.append(" values (");
      valuesStmt.append("?");
      valuesStmt.append(",");
      Iterator colIterator = memberVMMDataMap.getColumnNames();
      while (colIterator.hasNext()) {
         String column = (String) colIterator.next();

         // Insert value clause and bind values:
         insertStmt.append(column);
         valuesStmt.append("?");
         if (colIterator.hasNext()) {
            insertStmt.append(",");
            valuesStmt.append(",");
         }
      }
      insertStmt.append(" ) ");
      insertStmt.append(valuesStmt.toString());
      insertStmt.append(") ");

      // Execute the INSERT statement for each member of the group:
      PreparedStatement stmt = null;
      String query = insertStmt.toString();

      stmt = getCachedPreparedStatement(query);
      if (stmt == null) {
         stmt = con.prepareStatement(query);
         cachePreparedStatement(query, stmt);
      }

      if (sqlLogger.isInfoEnabled()) {
         sqlLogger.info(query);
      }
      // Parameters are cleared once here; each member overwrites every bind index before its own
      // executeUpdate.
      stmt.clearParameters();
      Iterator memberIterator = members.iterator();
      while (memberIterator.hasNext()) {
         String memberAccountName = (String) memberIterator.next();

         // Set the member and group values:
         int bindIndex = 1;
         // Each member name gets the member column's type conversion, so for example a type 2
         // member column stores the name in upper case.
         int memberColumnType = memberVMMDataMap.getMemberColumnTypeAsInt();
         Object memberAccName = convertToTypeSpecificValue(memberColumnType,
               memberAccountName);
         logBindValue(memberColumn, memberAccName);
         stmt.setObject(bindIndex, memberAccName);
         bindIndex++;

         // To figure out bindValues, looks up data map, to determine mapped
         // vmm attribute name:
         colIterator = memberVMMDataMap.getColumnNames();
         while (colIterator.hasNext()) {
            String column = (String) colIterator.next();
            // Column values are recomputed for every member, so a unique id column gets a fresh id
            // and a system date column gets the current date on each inserted row.
            Object value = getMemberDataMapColumnValue(con, column, syncData, memberVMMDataMap);
            logBindValue(column, value);
            stmt.setObject(bindIndex, value);
            bindIndex++;
         }

         stmt.executeUpdate();
      }
   } // addMemberRecords

   /**
    * Get value for a key column in GROUP_MEMBER table.
    *
    * @param keyColumn a String representing the name of a column in
    *           GROUP_MEMBER table.
    * @param syncData a VMMSyncData containing data from directory mapped to
    *           MAXFIELDNAME and TYPE attributes for column in memberDataMap.
    * @param memberVMMDataMap a MemberDataMap representing data config for how
    *           group's user membership list is mapped.
    * @return Object representing value for the column, properly converted to
    *         datatype specified in the MemberDataMap.
    */
   protected Object getMemberDataMapKeyColumnValue(String keyColumn, VMMSyncData syncData,
         MemberDataMap memberVMMDataMap) {

      String attribute = memberVMMDataMap.getKeyAttribute(keyColumn);
      String value = syncData.get(attribute);
      int type = memberVMMDataMap.getTypeAsInt(keyColumn);
      return convertToTypeSpecificValue(type, value);
   }

   /**
    * Get value for a column in GROUP_MEMBER table.
    *
    * @param con a Connection object.
    * @param column a String representing the name of a column in GROUP_MEMBER
    *           table.
    * @param syncData a VMMSyncData containing data from directory mapped to
    *           MAXFIELDNAME and TYPE attributes for column in memberDataMap.
    * @param memberVMMDataMap a MemberDataMap representing data config for how
    *           group's user membership list is mapped.
    */
   protected Object getMemberDataMapColumnValue(Connection con, String column,
         VMMSyncData syncData,  MemberDataMap memberVMMDataMap) throws VMMSyncException {

      String attribute = memberVMMDataMap.getAttribute(column);
      int type = memberVMMDataMap.getTypeAsInt(column);

      // Get newly inserted record's unique id value (if designated):
      if (memberVMMDataMap.isUniqueIdColumn(column)) {
         // The id stays empty only until the provider returns. A provider failure is rethrown as a
         // VMMSyncException rather than producing an empty id.
         String uniqueId = "";
         try {
            String tableName = memberVMMDataMap.getTableName();
            UniqueIdProvider idProvider = new UniqueIdProvider();
            uniqueId = idProvider.getUniqueId(con, tableName, column);
         } catch (MXException e) {
            //Look up an error message.
            String msg_from_maxmessages = null;
            try {
              if (MXServer.getMXServer().getMaxMessageCache() != null)
              {
               msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache()
                     .getTaggedMessage("system", "defaultvmmsyncadapter04").getMessage();
              }
            } catch(Exception e_msg) {
            } finally {
               if (msg_from_maxmessages == null) {
                  msg_from_maxmessages = "BMXAA6785E - Failed to generate unique id.";
               }
            }
            throw new VMMSyncException(msg_from_maxmessages + " " + e.getMessage(), e);
         }
         // The generated id goes through the same type conversion as mapped values, so a type 4
         // column receives a Long.
         return convertToTypeSpecificValue(type, uniqueId);
      }

      // If this is the system date column, get the system date value:
      if (memberVMMDataMap.isSysDateColumn(column)) {
         return new java.sql.Date(System.currentTimeMillis());
      }

      // If this is mapped to a hard-coded value:
      if (attribute.startsWith("{") && attribute.endsWith("}")) {
         String substitutionValue = attribute.substring(1, attribute.length() - 1);
         substitutionValue = convertToExternalValue(con, memberVMMDataMap.getTableName(), column,
               substitutionValue);
         return convertToTypeSpecificValue(type, substitutionValue);
      }

      // Get value from the syncData:
      String value = syncData.get(attribute);
      return convertToTypeSpecificValue(type, value);
   }

   /**
    * Replaces a value by its default synonym domain value when the column is
    * bound to a domain.
    */
   private String convertToExternalValue(Connection con, String tableName, String column,
         String value) {
      PreparedStatement s = null;
      try {
         MboValueInfo mvi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(tableName)
               .getMboValueInfo(column);
         int type = mvi.getTypeAsInt();
         // The synonym lookup runs only for these data dictionary types and only when the column
         // has a domain.
         if (type == 1 || type == 0 || type == 2) {
            String domainid = mvi.getDomainId();
            if (domainid != null && !domainid.equals("")) {
               // The value may match either the internal maxvalue or an external value. Only a row
               // flagged as the default synonym is used.
               s = con.prepareStatement("select value from synonymdomain where defaults=1 "
                     + "and (maxvalue=? or value=?) and domainid=?");
               // The same value is bound twice so it can match either column.
               s.setString(1, value);
               s.setString(2, value);
               s.setString(3, domainid);
               ResultSet rs = s.executeQuery();
               // If several default rows match, the first one returned wins. With no match the
               // value passes through unchanged.
               if (rs.next())
                  value = rs.getString(1);
               rs.close();
            }
         }
      } catch (RemoteException e1) {
         getLogger().error(e1);
      } catch (SQLException e2) {
         getLogger().error(e2);
      } finally {
         if (s != null) {
            try {
               s.close();
            } catch (Exception e) {
               getLogger().error(e);
            }
         }
      }
      return value;
   }

   /**
    * Clean up after processing the sync event.
    *
    * @param event a VMMSyncEvent describing details of the directory event being
    *           processed. Is ignored by this implementation.
    */
   public void syncEnded(VMMSyncEvent event) throws VMMSyncException {
      // This must run after each sync event is processed. It closes every cached statement and
      // starts a fresh cache, so the next event prepares its statements again.
      if (cachedPreparedStatements != null) {
         closeCachedPreparedStatements();
      }
      cachedPreparedStatements = new HashMap();
   }

   protected HashMap cachedPreparedStatements = new HashMap();

   protected void cachePreparedStatement(String query, PreparedStatement stmt) {
      // Key is Query, Value is PreparedStatement
      cachedPreparedStatements.put(query, stmt);
   }

   protected PreparedStatement getCachedPreparedStatement(String query) {
      return (PreparedStatement) cachedPreparedStatements.get(query);
   }

   protected void closeCachedPreparedStatements() {
      Iterator iterator = cachedPreparedStatements.values().iterator();
      while (iterator.hasNext()) {
         PreparedStatement stmt = (PreparedStatement) iterator.next();
         // A failed close is ignored so the remaining statements still get closed.
         try {
            if (stmt != null) {
               stmt.close();
            }
         } catch (Exception ex) {
         }
      }
      cachedPreparedStatements.clear();
   }

   /**
    * Get value for a column in a VMMDataMap table/object.
    *
    * @param con a Connection object.
    * @param columnName a String representing the name of a column in data map
    *           table.
    * @param tableId a String identifying the MXTable and mboClass pair.
    * @param syncData a VMMSyncData containing data from directory mapped to
    *           MAXFIELDNAME and TYPE attributes for column in dataMap.
    * @param dataMap a VMMDataMap representing data config for how mapped
    *           attributes are stored.
    */
   protected Object getDataMapValue(Connection con, String tableId, String columnName,
         VMMSyncData syncData, VMMDataMap dataMap) throws VMMSyncException {

      String attribute = dataMap.getAttribute(tableId, columnName);
      int type = dataMap.getTypeAsInt(tableId, columnName);

      // Get newly inserted record's unique id value (if designated):
      if (dataMap.isUniqueIdColumn(tableId, columnName)) {
         String uniqueId = "";
         try {
            String tableName = dataMap.getTableName(tableId);
            UniqueIdProvider idProvider = new UniqueIdProvider();
            uniqueId = idProvider.getUniqueId(con, tableName, columnName);
         } catch (MXException e) {
            //Look up an error message.
            String msg_from_maxmessages = null;
            try {
              if (MXServer.getMXServer().getMaxMessageCache() != null)
              {
               msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache()
                     .getTaggedMessage("system", "defaultvmmsyncadapter04").getMessage();
              }
            } catch(Exception e_msg) {
            } finally {
               if (msg_from_maxmessages == null) {
                  msg_from_maxmessages = "BMXAA6785E - Failed to generate unique id.";
               }
            }
            throw new VMMSyncException(msg_from_maxmessages + " " + e.getMessage(), e);
         }
         return convertToTypeSpecificValue(type, uniqueId);
      }

      // If this is the system date column, get the system date value:
      if (dataMap.isSysDateColumn(tableId, columnName)) {
         return new java.sql.Date(System.currentTimeMillis());
      }

      // If this is mapped to a hard-coded value:
      if (attribute.startsWith("{") && attribute.endsWith("}")) {
         String substitutionValue = attribute.substring(1, attribute.length() - 1);
         substitutionValue = convertToExternalValue(con, dataMap.getTableName(tableId), columnName,
               substitutionValue);
         return convertToTypeSpecificValue(type, substitutionValue);
      }

      // Get value from syncData collection:
      String value = syncData.get(attribute);
      return convertToTypeSpecificValue(type, value);
   }

   /**
    * Convert String to an object of the type specified by the data map.
    *
    * @param type an int representing the data type for an attribute's value.
    * @param value a String representing the value from the directory for a mapped
    *           attribute.
    * @return Object representing value converted to the data type.
    */
   private Object convertToTypeSpecificValue(int type, String value) {
      // Convert the String value to a datatype specific value:
      Object convertedValue = value;
      // A null stays null for every type. Types 1 and 6 keep the string as is, 2 makes it upper
      // case, 3 lower case, 4 a Long and 5 an Integer, e.g. type 4 "42" gives 42L. Any other type
      // returns the string unchanged.
      if (value == null)
         return convertedValue;
      switch (type) {
         case 1:
         case 6:
            convertedValue = value;
            break;
         case 2:
            convertedValue = value.toUpperCase();
            break;
         case 3:
            convertedValue = value.toLowerCase();
            break;
         case 4:
            // A non-numeric string such as "12a" throws NumberFormatException, which is not caught
            // in this class.
            convertedValue = new Long(value);
            break;
         case 5:
            convertedValue = new Integer(value);
            break;
      }
      return convertedValue;
   }

   /**
    * Insert data from the VMMSyncData object into Maximo database.
    *
    * @param con a Connection object.
    * @param tableId a String identifying the MXTable and mboClass pair.
    * @param mboSet an MboSet corresponding to the Mbo that is being inserted into
    *           table corresponding to tableId.
    * @param syncData a VMMSyncData containing data from directory mapped to
    *           MAXFIELDNAME and TYPE attributes for column in dataMap.
    * @param dataMap a VMMDataMap representing data config for how attributes are
    *           stored.
    */
   protected MboRemote insertRecord(Connection con, String tableId, MboSetRemote mboSet,
         VMMSyncData syncData, VMMDataMap dataMap) throws VMMSyncException, MXException,
         RemoteException {
      // need to get objectname and pass to getMboSetInfo
      String objectname = "";
      objectname = mboSet.getName();

      MboRemote mbo = mboSet.add(2L);
      Iterator colIterator = dataMap.getColumnNames(tableId);
      while (colIterator.hasNext()) {
         String columnName = (String) colIterator.next();
         Object value = getDataMapValue(con, tableId, columnName, syncData, dataMap);
         boolean mviRequired = MXServer.getMXServer().getMaximoDD()
               .getMboSetInfo(objectname).getMboValueInfo(columnName).isRequired();
         // The value is still computed above before this skip, so a unique id is drawn from the
         // provider even though it is not set.
         if (dataMap.isUniqueIdColumn(tableId, columnName)) {
            continue; // skip if unique id column
         }

         // A null value on insert has three outcomes. If the column is optional in both the data
         // dictionary and the data map, it is set null. If it is required and the new record has
         // no default for it, the record is deleted and mapping stops. If it is required but
         // already has a default from add, the default is kept.
         if (value == null) {
            if (!mviRequired && !dataMap.isRequired(tableId, columnName)) {
               mbo.setValueNull(columnName, 6L);
            } else if (mbo.isNull(columnName)) {
               // a required value is missing: discard the new record
               mbo.delete(2L);
               // Null is returned, and the remaining columns are not mapped.
               return null;
            }

         } else if (columnName.equalsIgnoreCase("password")) {
            continue;
         } else {
            // With data map type 6 the value is set as a string whatever the column's own type.
            if (dataMap.getTypeAsInt(tableId, columnName) == 6) {
                mbo.setValue(columnName, (String) value, 6L);
            }
            else if (dataMap.getTypeAsInt(tableId, columnName) == 5) {
               // boolean column given as 0/1 or false/true
               if (value instanceof Integer) {
                  if (((Integer) value).intValue() == 0) {
                     mbo.setValue(columnName, false, 6L);
                  } else if (((Integer) value).intValue() == 1) {
                     mbo.setValue(columnName, true, 6L);
                  }
               } else if (value instanceof String) {
                  if (((String) value).equalsIgnoreCase("false"))
                     mbo.setValue(columnName, false, 6L);
                  else if (((String) value).equalsIgnoreCase("true"))
                     mbo.setValue(columnName, true, 6L);
               }
            }

            else if (value instanceof String) {
               mbo.setValue(columnName, (String) value, 6L);
            } else if (value instanceof Integer) {
               mbo.setValue(columnName, ((Integer) value).intValue(),
                     6L);
            } else if (value instanceof Long) {
               mbo.setValue(columnName, ((Long) value).longValue(),
                     6L);
            } else if (value instanceof java.sql.Date) {
               mbo.setValue(columnName, (java.sql.Date) value,
                     6L);
            }
         }
      }
      return mbo;
   }

   /**
    * Update Maximo database with data from the vmm sync data.
    *
    * @param con a Connection object.
    * @param tableId a String identifying the MXTable and mboClass pair.
    * @param mbo an Mbo corresponding to the row in to be updated in table
    *           corresponding to tableId.
    * @param syncData a VMMSyncData containing data from directory mapped to
    *           MAXFIELDNAME and TYPE attributes for column in dataMap.
    * @param dataMap a VMMDataMap representing data config for how attributes are
    *           stored.
    */
   protected void updateRecord(Connection con, String tableId, MboRemote mbo,
         VMMSyncData syncData, VMMDataMap dataMap) throws VMMSyncException, MXException,
         RemoteException {
      // need to get objectname and pass to getMboSetInfo
      String objectname = "";
      objectname = mbo.getThisMboSet().getName();

      Iterator colIterator = dataMap.getColumnNames(tableId);
      while (colIterator.hasNext()) {
         String columnName = (String) colIterator.next();
         if (dataMap.isUniqueIdColumn(tableId, columnName)) {
            continue; // skip if unique id column
         }
         // Unlike insertRecord, columns without a mapped directory attribute are left untouched on
         // update.
         if (!dataMap.isMappedToVMMAttribute(tableId, columnName)) {
            continue; // skip if attribute is not mapped
         }
         Object value = getDataMapValue(con, tableId, columnName, syncData, dataMap);
         boolean mviRequired = MXServer.getMXServer().getMaximoDD()
               .getMboSetInfo(objectname).getMboValueInfo(columnName).isRequired();
         // On update, a null for a required column leaves the existing value unchanged.
         if (value == null) {
            if (!mviRequired && !dataMap.isRequired(tableId, columnName)) {
               mbo.setValueNull(columnName, 6L);
            }
         } else if (columnName.equalsIgnoreCase("password")) {
            continue;
         } else {

            if (dataMap.getTypeAsInt(tableId, columnName) == 6) {
                mbo.setValue(columnName, (String) value, 6L);
            }
            else if (dataMap.getTypeAsInt(tableId, columnName) == 5) {
               // boolean column given as 0/1 or false/true
               if (value instanceof Integer) {
                  if (((Integer) value).intValue() == 0) {
                     mbo.setValue(columnName, false, 6L);
                  } else if (((Integer) value).intValue() == 1) {
                     mbo.setValue(columnName, true, 6L);
                  }
               } else if (value instanceof String) {
                  if (((String) value).equalsIgnoreCase("false"))
                     mbo.setValue(columnName, false, 6L);
                  else if (((String) value).equalsIgnoreCase("true"))
                     mbo.setValue(columnName, true, 6L);
               }
            }

            else if (value instanceof String) {
               mbo.setValue(columnName, (String) value, 6L);
            } else if (value instanceof Integer) {
               mbo.setValue(columnName, ((Integer) value).intValue(),
                     6L);
            } else if (value instanceof Long) {
               mbo.setValue(columnName, ((Long) value).longValue(),
                     6L);
            } else if (value instanceof java.sql.Date) {
               mbo.setValue(columnName, (java.sql.Date) value,
                     6L);
            }
         }
      }
   }

   /**
    * Delete data corresponding to the mbo from Maximo database.
    *
    * @param mbo an MboRemote corresponding to the record to be deleted.
    */
   protected void deleteRecord(MboRemote mbo) throws MXException, RemoteException {
      mbo.delete(2L);
   }

   /**
    * Writes bind column name and value to the vmmsync sql log.
    */
   protected void logBindValue(String bindColumnName, Object bindValue) {
      // The message lookup and formatting only happen when SQL info logging is on, so nothing is
      // built otherwise.
      if (getSqlLogger().isInfoEnabled()) {
         String bindVal;
         // A null bind value is logged as the text "null".
         if (bindValue == null) {
            bindVal = "null"; // display null for null object
         } else {
            bindVal = bindValue.toString();
         }
         Object[] params_msg = {bindColumnName, bindVal };
         //Look up the message.
         String msg_from_maxmessages = null;
         try {
           if (MXServer.getMXServer().getMaxMessageCache() != null)
           {
            msg_from_maxmessages = MXServer.getMXServer().getMaxMessageCache()
                  .getTaggedMessage("system", "defaultvmmsyncadapter05").getMessage(params_msg);
           }
         } catch(Exception e_msg) {
         } finally {
            // If the message cache is unavailable or the lookup fails, this fixed text with the
            // same two values is logged instead.
            if (msg_from_maxmessages == null) {
               msg_from_maxmessages = "BMXAA6786I - Bind value for " + bindColumnName + " = " + bindVal;
            }
         }
         getSqlLogger().info(msg_from_maxmessages);
      }
   }

} // DefaultVMMSyncAdapter
