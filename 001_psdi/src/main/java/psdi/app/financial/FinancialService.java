/*
 * Provides the server-side financial lookups and account maintenance. Org-level switches read
 * through getMaxVar decide whether GL account strings are checked against the chart of accounts or
 * segment by segment against GL components. Other methods resolve the financial period for a
 * transaction date, read account defaults, and read tax records, tax rates and tax-type flags.
 * update pushes changed default accounts into dependent tables with direct SQL, one source table
 * after another. Each pass then copies the new values into the "old" columns and saves, so the
 * same change is not pushed again.
 */
package psdi.app.financial;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import psdi.mbo.GLFormat;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * Every query here goes through SqlFormat so values are bound per attribute and org. Mbo sets come
 * from getMboSet (fresh server-side sets) or from a parent mbo's getMboSet (child sets tied to
 * that mbo).
 */
public class FinancialService extends AppService implements FinancialServiceRemote
{

 public FinancialService() throws RemoteException
 {
 }

 public FinancialService(MXServer mxServer)  throws RemoteException
 {
  super(mxServer);
 }

 /**
  * This API will validate a full GL Account. 
  * Returns a boolean variable true if account is valid .
  * Returns a boolean variable false if account is not valid .
  */
 public boolean validateFullGLAccount(UserInfo user,
                                      String account,
                                      String orgID) throws MXException, RemoteException
 {
  // Both switches are read first. DISABLEGLSWITCH short-circuits every check, and GLCHECKCOA
  // chooses between an exact chart-of-accounts lookup and a per-segment component lookup.
  boolean noGLAccountValidation = getMaxVar().getBoolean("DISABLEGLSWITCH", orgID);
  boolean glAccountValidation = getMaxVar().getBoolean("GLCHECKCOA", orgID);
  if ( noGLAccountValidation ) return true;
  // A null account is reported as valid, so callers that need a value present must test for it
  // themselves.
  if (account == null ) return true;
  GLFormat glAccount;
  try {
       // Any MXException while parsing the account into segments is turned into a false result
       // instead of being propagated.
       glAccount = new GLFormat(account,true,orgID);  
      }
      catch (MXException m)
      {
         return false;
      }
  // Component path: each segment value must exist as an active GLCOMPONENTS row at the same
  // position for this org.
  if(!glAccountValidation)
  {
    String[] segs = glAccount.getSegments();
    for (int x = 0; x < glAccount.getSegmentCount(); x++)
    {
       String glcompValue = segs[x].toString();
       // The first empty segment ends the check with true, and later segments are not looked at.
       // For segments "6000", "", "100", only "6000" at position 0 is checked, and the result is
       // true if that component exists.
       if(glcompValue.equals("")) return true;   
       // glorder is bound to the zero-based segment index, so the first segment is matched against
       // glorder 0, the second against 1, and so on.
       String query = "glorder = :1 and compvalue = :2 and active = :yes and orgid = :3";
       SqlFormat sqf = new SqlFormat( user, query);
       sqf.setInt(1, x); 
       sqf.setObject(2,"GLCOMPONENTS", "compvalue", glcompValue);
       sqf.setObject(3,"GLCOMPONENTS", "orgid", orgID);
       MboSetRemote glCompSet=getMboSet("GLCOMPONENTS",user);
       glCompSet.setWhere(sqf.format());
       glCompSet.reset(); 
       // A missing or inactive component for any non-empty segment makes the whole account
       // invalid.
       if (glCompSet.isEmpty()) return false;
    }
   return true;
  }
  // Chart-of-accounts path: the formatted query string must match a CHARTOFACCOUNTS row exactly
  // within the org.
  SqlFormat orgSqf = new SqlFormat(user, "glaccount = :1 and orgid = :2");
  orgSqf.setObject(1,"CHARTOFACCOUNTS", "glaccount", glAccount.toQueryString());
  orgSqf.setObject(2,"CHARTOFACCOUNTS", "orgid", orgID);
  String where = orgSqf.format();
  MboSetRemote temp = getMboSet("CHARTOFACCOUNTS", user);
  temp.setWhere(where);
  temp.reset();
  if(temp.isEmpty()) return false;
  // Only the first row of the result is tested for the active flag; an existing but inactive
  // account is invalid.
  if (!temp.getMbo(0).getBoolean("active")) return false;
  return true;
 }

 /**
  * Validates an account that may still contain unfilled segments. The switches, the null rule and
  * parse failures behave as in the full check, but the account is parsed with the shorter GLFormat
  * constructor.
  */
 public boolean validatePartialGLAccount(UserInfo user, String account, String orgID) throws MXException, RemoteException
 {
  boolean noGLAccountValidation = getMaxVar().getBoolean("DISABLEGLSWITCH", orgID);
  boolean glAccountValidation = getMaxVar().getBoolean("GLCHECKCOA", orgID);
  if ( noGLAccountValidation ) return true;
  if (account == null ) return true;
  GLFormat glAccount; 
  try
  {
  glAccount = new GLFormat(account,orgID);  
  }
  catch (MXException m)
  {
   return false;
  }
  if (glAccountValidation)
  {
    // With GLCHECKCOA on, "%" is appended to the query string, so any chart-of-accounts account
    // that begins with it counts as a match.
    String query = glAccount.toQueryString();
    SqlFormat orgSqf = new SqlFormat(user, "glaccount like :1 and orgid = :2");
    orgSqf.setObject(1,"CHARTOFACCOUNTS", "glaccount", query + "%");
    orgSqf.setObject(2,"CHARTOFACCOUNTS", "orgid", orgID);
    String where = orgSqf.format();
    MboSetRemote temp = getMboSet("CHARTOFACCOUNTS", user);
    temp.setWhere(where);
    temp.reset();
    // No chart-of-accounts account starting with the given text means the partial account can
    // never be completed into a valid one.
    if(temp.isEmpty()) return false;
    // A fully specified account only needs its first match to be active. A partial one must also
    // pass the per-segment component check.
    if(isFullySpecified(user,account,orgID)) 
    {
     if (!temp.getMbo(0).getBoolean("active")) return false;     //fully specified glaccount validation
    }
    else if(!validGLComponents(user,glAccount)) return false;
  }
  else
  {
    // With GLCHECKCOA off, only the component check applies. Empty segments are skipped there
    // rather than ending the check.
    if(!validGLComponents(user,glAccount)) return false;
  }
  return true;
 }

/*
 * Returns the appropriate financial period for a given transaction date
 */
 public String getSpecificFinancialPeriod(UserInfo user,Date transDate,String orgID) throws MXException, RemoteException
 {
  // With GLVALIDATEFP on, not finding a period is an error; with it off, the method returns an
  // empty string.
  boolean validateFP = getMaxVar().getBoolean("GLVALIDATEFP", orgID);
  String financialPeriod = "";
  Date sysDate = MXServer.getMXServer().getDate();
  // Selects periods where the transaction date is on or after periodstart and before periodend,
  // whose periodclosedate is still after the server's current date or unset, and whose closedate
  // is null. :1 appears twice and binds the same date both times.
  SqlFormat sqf = new SqlFormat(user,":1 >= periodstart and :1 < periodend and (:2 < periodclosedate or periodclosedate is null) and closedate is null and orgid = :3");
  sqf.setTimestamp(1, transDate);
  sqf.setTimestamp(2, sysDate);
  sqf.setObject(3,"FINANCIALPERIODS", "orgid", orgID);
  MboSetRemote getFinancialPeriodMboSet = getMboSet("FINANCIALPERIODS",user);
  getFinancialPeriodMboSet.setWhere(sqf.format());
  // Descending periodstart makes row 0 the latest-starting period when several ranges contain the
  // date.
  getFinancialPeriodMboSet.setOrderBy("periodstart desc");
  getFinancialPeriodMboSet.reset();
  // When nothing matches, financialPeriod stays "". The set is closed only in the found branch.
  if (!getFinancialPeriodMboSet.isEmpty())
  {
   financialPeriod = getFinancialPeriodMboSet.getMbo(0).getString("financialperiod");
   getFinancialPeriodMboSet.close();
  }
  // The empty result is turned into the invalidfinperiod error only when validation is switched
  // on.
  if (validateFP)
   if (financialPeriod.equalsIgnoreCase(""))
    throw new MXApplicationException("financial", "invalidfinperiod");

  return financialPeriod;
 }

/*
 * Returns the appropriate active financial period for a given transaction date
 */
 public String getActiveFinancialPeriod(UserInfo user,Date transDate,String orgID) throws MXException, RemoteException
 {
  // Unlike the method above, the first query ignores periodclosedate. That lets the method notice
  // a period that covers the date but is already past its close date, and offer the next open one.
  boolean validateFP = getMaxVar().getBoolean("GLVALIDATEFP", orgID);
  String financialPeriod = "";
  Date currentDate = MXServer.getMXServer().getDate();
  SqlFormat sqf1 = new SqlFormat(user,":1 >= periodstart and :1 < periodend and closedate is null and orgid = :2");
  sqf1.setTimestamp(1,transDate);
  sqf1.setObject(2,"FINANCIALPERIODS", "orgid", orgID);
  MboSetRemote getFPeriodSet1 = getMboSet("FINANCIALPERIODS",user);
  getFPeriodSet1.setWhere(sqf1.format());
  getFPeriodSet1.setOrderBy("periodstart desc");
  getFPeriodSet1.reset();
  // No period without a closedate covers the date: throw if validation is on, otherwise fall
  // through and return "".
  if (getFPeriodSet1.isEmpty())
  {
   if (validateFP)
    throw new MXApplicationException("financial", "invalidfinperiod");
  }
  else
  {
   MboRemote finPeriod = getFPeriodSet1.getMbo(0);
   // A period with no periodclosedate is returned directly. One with a periodclosedate returns its
   // own name when validation is off. When validation is on, only interactive users get a
   // replacement period, and for other users the method returns "".
   if (!finPeriod.isNull("periodclosedate"))
   {
    if (validateFP)
    {
     if (user.isInteractive())
     {
      // Reads the user's answer to the closedfinperioduseopen prompt. The same prompt id is
      // carried by the exception thrown below, so the question and its answer are tied to that id.
      int userInput = MXApplicationYesNoCancelException.getUserInput("closedfinperioduseopen", MXServer.getMXServer(), user);
      //the financial period is closed, want to use open period??
      switch(userInput)
      {
       // If the server date is on or after the period's close date, the method throws the
       // yes/no/cancel prompt for the user. If the close date is still in the future, no prompt is
       // thrown and control continues into the case 2 block, because case -1 has no break.
       case -1:
	if ((currentDate.after(finPeriod.getDate("periodclosedate"))) || (currentDate.equals(finPeriod.getDate("periodclosedate"))))
         throw new MXApplicationYesNoCancelException("closedfinperioduseopen", "financial", "closedfinperiod");	
       // Case 2 looks for the earliest open period ending after the transaction date. It does not
       // require the period to contain the date, so a later open period can be picked.
       case 2:	
       {
        // The conditions are periodend after the transaction date, periodclosedate after now or
        // unset, closedate null, and same org. Combined with the ascending order below, row 0 is
        // the earliest such period.
        SqlFormat newSqf = new SqlFormat(user,":1 < periodend and (:2 < periodclosedate or periodclosedate is null) and closedate is null and orgid = :3");
        newSqf.setTimestamp(1,transDate);
        newSqf.setTimestamp(2,currentDate);
        newSqf.setObject(3,"FINANCIALPERIODS", "orgid", orgID);
        MboSetRemote getFPeriodNewMboSet = getMboSet("FINANCIALPERIODS",user);
        getFPeriodNewMboSet.setWhere(newSqf.format());
        getFPeriodNewMboSet.setOrderBy("periodstart");
        getFPeriodNewMboSet.reset();

  	// No open period after the date is an error even at this point, regardless of any earlier
  	// answer.
  	if (getFPeriodNewMboSet.isEmpty())
  	 throw new MXApplicationException("financial", "invalidfinperiod");
  	else
  	{
  	 MboRemote finPeriod1 = getFPeriodNewMboSet.getMbo(0);
  	 financialPeriod = finPeriod1.getString("financialperiod");
  	 getFPeriodNewMboSet.close();
  	 // break leaves the switch with the new period set, and the method returns it at the end.
  	 break;
  	}
       }
       // Any other answer returns financialPeriod unchanged, which is still "" on this path.
       default:
        return financialPeriod;
       }
      }	
     } 
     else
     financialPeriod = finPeriod.getString("financialperiod");    
   }
   else
    financialPeriod = finPeriod.getString("financialperiod");
  }
  // Reached with the period name, or with "" when validation is off and nothing matched.
  return financialPeriod;
 }

/*
 * Returns the default GL Account for a given Account Defaults Group and its groupvalue
 */

 public String getAccountDefaults(UserInfo user,String defaultGroup,String groupValue,
                                  String orgID) throws MXException, RemoteException
 {
  // Looks up one ACCOUNTDEFAULTS row by group, group value and org, and returns its gldefault. It
  // returns null, not "", when no row exists.
  SqlFormat sqf = new SqlFormat(user,"dfltgroup = :1 and groupvalue = :2 and orgid = :3");
  sqf.setObject(1,"ACCOUNTDEFAULTS", "DFLTGROUP", defaultGroup );
  sqf.setObject(2,"ACCOUNTDEFAULTS", "GROUPVALUE", groupValue);
  sqf.setObject(3,"ACCOUNTDEFAULTS", "ORGID", orgID);
  MboSetRemote getAccountDefaultsSet = getMboSet( "ACCOUNTDEFAULTS" , user );
  getAccountDefaultsSet.setWhere(sqf.format());
  getAccountDefaultsSet.reset();
  if (getAccountDefaultsSet.isEmpty())
   return null;
  else
   {
     String defaultGLAccount = getAccountDefaultsSet.getMbo(0).getString("gldefault");
     getAccountDefaultsSet.close();
     return  defaultGLAccount;
   }
 }

/*
 * Returns the default GL Account for a given Account Defaults Group 
 */

 public String getAccountDefaults(UserInfo user,String defaultGroup,String orgID) throws MXException, RemoteException
 {
  // Matches on group and org only. No order is set, so when a group has rows for several group
  // values, the result is the gldefault of whichever row the set yields first.
  SqlFormat sqf = new SqlFormat(user,"dfltgroup = :1 and orgid = :2");
  sqf.setObject(1,"ACCOUNTDEFAULTS", "DFLTGROUP", defaultGroup );
  sqf.setObject(2,"ACCOUNTDEFAULTS", "ORGID", orgID);
  MboSetRemote getAccountDefaultsSet = getMboSet("ACCOUNTDEFAULTS" , user );
  getAccountDefaultsSet.setWhere(sqf.format());
  getAccountDefaultsSet.reset();
  if (getAccountDefaultsSet.isEmpty())
   return null;
  else
   {
     String defaultGLAccount = getAccountDefaultsSet.getMbo(0).getString("gldefault");
     getAccountDefaultsSet.close();
     return  defaultGLAccount;
   }
 }

/*
 * Determines if a TAX/TAXTYPE tax code is valid 
 */

 public boolean validateTax(UserInfo user,String typeCode,String taxCode, String orgID) throws MXException, RemoteException
 {
  // Checks only that a TAX row with this type, code and org exists. Effective dates play no part
  // here, unlike getTaxRate.
  SqlFormat sqf = new SqlFormat(user,"typecode = :1 and taxcode = :2 and orgid = :3");
  sqf.setObject(1,"TAX","typecode", typeCode);
  sqf.setObject(2,"TAX","taxcode", taxCode);
  sqf.setObject(3,"TAX","orgid", orgID);
  MboSetRemote taxSetRemote = getMboSet("TAX",user);
  taxSetRemote.setWhere(sqf.format());
  taxSetRemote.reset();
  if(taxSetRemote.isEmpty())
   return false;
  else
   return true;
 }

/*
 * Retrieves the tax rate of a type/code
 */

 public double getTaxRate(UserInfo user,String typeCode,String taxCode, String orgID) throws MXException, RemoteException
 {
  // The server date is written into the SQL text through getDateFunction rather than bound as a
  // parameter, so the condition is "effective on or before today".
  String currentDate = SqlFormat.getDateFunction(MXServer.getMXServer().getDate());
  SqlFormat sqf = new SqlFormat(user,"typecode = :1 and taxcode = :2 and " + currentDate + " >= effective and orgid = :3");
  sqf.setObject(1,"TAX","typecode", typeCode);
  sqf.setObject(2,"TAX","taxcode",taxCode);
  sqf.setObject(3,"TAX","orgid",orgID);
  MboSetRemote taxSetRemote = getMboSet("TAX" , user);
  taxSetRemote.setWhere(sqf.format());
  // Descending effective dates make row 0 the most recent rate already in effect. For rates
  // effective on the 1st and the 20th and a server date of the 25th, the 20th's rate wins.
  taxSetRemote.setOrderBy("effective desc");
  taxSetRemote.reset();
  // No rate in effect yet, or no such tax, yields 0 rather than an error.
  if(taxSetRemote.isEmpty())
   return 0; 
  else
   {
    double taxRate = taxSetRemote.getMbo(0).getDouble("taxrate");
    taxSetRemote.close();
    return taxRate;
   }
 }

/*
 * Retrieves the indicator for a tax of a type
 */

 public int getAddTaxIndcr(UserInfo user,String typeCode, String orgID, MboRemote mbo) throws MXException, RemoteException
 {
  // The tax-type set is a child of the passed mbo, so mbo must be non-null. No matching type, or a
  // null ADDTAXINDCR, both give 0.
  MboSetRemote taxTypeSet = getTaxTypeSet(user,typeCode,orgID,mbo);
  if(taxTypeSet.isEmpty())
   return 0;
  else
  {
   TaxTypeRemote taxMbo = (TaxTypeRemote) taxTypeSet.getMbo(0);
   if (taxMbo.isNull("ADDTAXINDCR"))
    return 0;
   else
    return taxMbo.getInt("ADDTAXINDCR");
  }  
 }

/*
 * Returns which tax types should have tax included for the given type code.
 */

 public boolean[] getIncludeTax(UserInfo user,String typeCode,String orgID,MboRemote mbo) throws MXException, RemoteException
 {
  // Index 0 is never set. Slots 1 to 5 hold INCLUDETAX1 to INCLUDETAX5, so callers index by tax
  // number. With no tax type, all six entries stay false.
  boolean[] includeTax = new boolean[6];
  MboSetRemote taxTypeSet = getTaxTypeSet(user,typeCode,orgID,mbo);
  if(taxTypeSet.isEmpty())
   return includeTax;
  else
  {
   TaxTypeRemote taxMbo = (TaxTypeRemote) taxTypeSet.getMbo(0);
   includeTax[1] = taxMbo.getBoolean("INCLUDETAX1");
   includeTax[2] = taxMbo.getBoolean("INCLUDETAX2");
   includeTax[3] = taxMbo.getBoolean("INCLUDETAX3");
   includeTax[4] = taxMbo.getBoolean("INCLUDETAX4");
   includeTax[5] = taxMbo.getBoolean("INCLUDETAX5");
   return includeTax;
  }  
 } 

 /**
  * Builds a named child set on the given mbo. The name "$taxtype" plus the type code and the where
  * clause define the set, and the user is used only to format the SQL.
  */
 public MboSetRemote getTaxTypeSet(UserInfo user,String typeCode, String orgID, MboRemote mbo) throws MXException, RemoteException
 {
  SqlFormat sqf = new SqlFormat(user,"typecode = :1 and orgid = :2");
  sqf.setObject(1,"TAXTYPE" ,"typecode", typeCode);
  sqf.setObject(2,"TAXTYPE" ,"orgid", orgID);
  MboSetRemote taxTypeSet = mbo.getMboSet("$taxtype" + typeCode,"TAXTYPE",sqf.format());
  return taxTypeSet;
 }

 /**
  * Like getTaxTypeSet, but for TAX rows by type and code. The set name includes the type code and
  * leaves out the tax code.
  */
 public MboSetRemote getTaxSet(UserInfo user,String typeCode,String taxCode, String orgID, MboRemote mbo) throws MXException, RemoteException
 {
  SqlFormat sqf = new SqlFormat(user,"typecode = :1 and taxcode = :2 and orgid = :3");
  sqf.setObject(1,"TAX","typecode", typeCode);
  sqf.setObject(2,"TAX","taxcode", taxCode );
  sqf.setObject(3,"TAX","orgid", orgID );
  MboSetRemote taxSet = mbo.getMboSet("TAX" + typeCode,"TAX",sqf.format());
  return taxSet;
 }

/*
 * Determines if an account is fully specified or not
 */

 public boolean isFullySpecified(UserInfo user, String account, String orgID) throws MXException, RemoteException 
 {
  // The account is first parsed, so a malformed account raises the GLFormat exception. Its
  // placeholder then decides the result.
  GLFormat gl = new GLFormat(account,orgID);
  String placeHolder = gl.getPlaceHolder();
  char[] ca = account.toCharArray();
   for (int curchar = 0; curchar < ca.length; curchar++)
   {
    // Any occurrence of the placeholder's first character marks the account as partial. If the
    // placeholder were "?", then "6000-???" would return false and "6000-100" would return true.
    if (ca[curchar] == placeHolder.charAt(0)) return false;
   }
   return true;
 }

 /**
  * Used only by validatePartialGLAccount. Each non-empty segment must match an active GLCOMPONENTS
  * row at its zero-based position; the query has no org condition.
  */
 private boolean validGLComponents(UserInfo user,GLFormat glAccount) throws MXException, 
                                                                            RemoteException
 {
  String[] segs = glAccount.getSegments();
  for (int x = 0; x < glAccount.getSegmentCount(); x++)
  {
   String glcompValue = segs[x].toString();
   // Empty segments are skipped rather than ending the loop, so later filled segments are still
   // checked.
   if(!(glcompValue.equals("")))
   {
    String query = "glorder = :1 and compvalue = :2 and active = :yes";
    SqlFormat sqf = new SqlFormat( user, query);
    sqf.setInt(1,x); 
    sqf.setObject(2,"GLCOMPONENTS", "compvalue", glcompValue);
    MboSetRemote glCompSet=getMboSet("GLCOMPONENTS",user);
    glCompSet.setWhere(sqf.format());
    glCompSet.reset(); 
    if (glCompSet.isEmpty()) return false;
   }
  }
   return true;
 }

 /*
  * This method would update all the rows in db which have changed default gl accounts.
  */
  public void update( UserInfo user, String updateDBCriteria, String orgID) throws MXException, RemoteException
  {
   // updateDBCriteria selects the rows overwritten. ALLACCOUNTS overwrites every matching row,
   // OLDDEFACCOUNTS only rows still holding the old default, and BLANKACCOUNTS only rows with a
   // null account. Any other value updates nothing.
   // The user's connection is held throughout, so the direct updates stay on it until the save of
   // the changed defaults commits them.
   getDBConnection(user.getConnectionKey());
   // The three passes run in this order and each saves its own set. If a later pass throws, the
   // saves already done by earlier passes are not undone by this method, and the finally block
   // still frees the connection.
   try {
    updateFromAccountDefaults(user, updateDBCriteria, orgID);
    updateFromCompanyAccDef(user, updateDBCriteria, orgID);
    updateFromLocations(user, updateDBCriteria, orgID);
   } finally {
    freeDBConnection(user.getConnectionKey());
   }
  }

  /*
   * update table accountdefaults
  */
  private void updateFromAccountDefaults(UserInfo user, String updateDBCriteria, String orgID) throws MXException, RemoteException
  {
    MboSetRemote accountDefaultsSet = getMboSet( "ACCOUNTDEFAULTS", user);
    // Column != column is not true in SQL when either side is null, so the two extra terms catch a
    // change to or from null. For gldefault "6100" with oldgldefault null, the first term is
    // unknown and the second is true.
    SqlFormat sqfAccDef = new SqlFormat(user,"((gldefault != oldgldefault) or (gldefault is not null and oldgldefault is null)  or (gldefault is null and oldgldefault is not null))  and orgid = :1");
    sqfAccDef.setObject(1,"ACCOUNTDEFAULTS", "orgid", orgID);
    accountDefaultsSet.setWhere(sqfAccDef.format());
    accountDefaultsSet.reset();
      
    // Update table row(s) if only there are changes in the account defaults.
    if (!accountDefaultsSet.isEmpty())
    {
      // con is taken again for each row from the user's connection key and released once in the
      // finally block, after the loop.
      Connection con = null;
      try {
	    MboRemote currMbo = null;
	    // Rows are read by index until getMbo returns null, which marks the end of the set.
	    for(int i=0; (currMbo = accountDefaultsSet.getMbo(i)) != null; i++)
	    {
	      String groupName = currMbo.getString("dfltgroup");
	      String groupValue = currMbo.getString("groupvalue");
	      String glDefault = currMbo.getString("gldefault");
	      String oldGLDefault = currMbo.getString("oldgldefault");
	      con = getDBConnection(user.getConnectionKey());
	      // The group name chooses the target table. Group names not listed here run no SQL, but
	      // their old value is still updated below.
	      if ( groupName.equalsIgnoreCase("EXLABREC"))
	      {
	       // EXLABREC: groupvalue is a vendor, and that vendor's labor craft rates get the new
	       // control account. ALLACCOUNTS overwrites them all, OLDDEFACCOUNTS only those still on
	       // the old default, and BLANKACCOUNTS only null ones.
	       if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
		{
		  SqlFormat sqf = new SqlFormat(user, "update laborcraftrate set controlaccount = :1 where vendor is not null and vendor = :2 and orgid = :3");
		  sqf.setObject(1,"LABORCRAFTRATE", "controlaccount", glDefault );
		  sqf.setObject(2,"LABORCRAFTRATE", "vendor", groupValue );
		  sqf.setObject(3,"LABORCRAFTRATE", "orgid", orgID );
		  String statement = sqf.format();
		  PreparedStatement pstmt = con.prepareStatement(statement.toString());
		  pstmt.executeUpdate();
		  pstmt.close();
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
		{
		  SqlFormat sqf1 = new SqlFormat(user, "update laborcraftrate set controlaccount = :1 where controlaccount = :2 and vendor = :3 and orgid = :4");
		  sqf1.setObject(1,"LABORCRAFTRATE", "controlaccount", glDefault );
		  sqf1.setObject(2,"LABORCRAFTRATE", "controlaccount", oldGLDefault );
		  sqf1.setObject(3,"LABORCRAFTRATE", "vendor", groupValue );
		  sqf1.setObject(4,"LABORCRAFTRATE", "orgid", orgID );
		  String statement = sqf1.format();
		  PreparedStatement pstmt = con.prepareStatement(statement.toString());
		  pstmt.executeUpdate();
		  pstmt.close();
		}
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
		{
		  SqlFormat sqf2 = new SqlFormat(user, "update laborcraftrate set controlaccount = :1 where controlaccount is null and vendor = :2 and orgid = :3");
		  sqf2.setObject(1,"LABORCRAFTRATE", "controlaccount", glDefault );
		  sqf2.setObject(2,"LABORCRAFTRATE", "vendor", groupValue );
		  sqf2.setObject(3,"LABORCRAFTRATE", "orgid", orgID );
		  String statement = sqf2.format();
		  PreparedStatement pstmt = con.prepareStatement(statement.toString());
		  pstmt.executeUpdate();
		  pstmt.close();
		}
	      }
	      else if(groupName.equalsIgnoreCase("INVRELACC"))
	      {
		// INVRELACC ignores groupvalue. It sets rotsuspacct on every asset in the org whose item
		// is rotating. Placeholder :2 appears only in the OLDDEFACCOUNTS statement, so it is bound
		// only there.
		SqlFormat sqfInvrel = null;
		if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
		{
		  sqfInvrel = new SqlFormat(user, "update asset set rotsuspacct = :3 where itemnum is not null and itemnum in (select itemnum from item where item.rotating = :YES) and orgid = :1");
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
		{
		  sqfInvrel = new SqlFormat(user, "update asset set rotsuspacct = :3 where itemnum is not null and itemnum in (select itemnum from item where item.rotating = :YES) and rotsuspacct = :2 and orgid = :1");
		  sqfInvrel.setObject(2,"ASSET", "rotsuspacct", oldGLDefault);    
		}
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
		{
		  sqfInvrel = new SqlFormat(user, "update asset set rotsuspacct = :3 where itemnum is not null and itemnum in (select itemnum from item where item.rotating = :YES) and rotsuspacct is null and orgid = :1");
		}
		// The shared bindings for :1 and :3 are set after the branch because every statement
		// variant uses them.
		sqfInvrel.setObject(1,"ASSET", "orgid", orgID);
		sqfInvrel.setObject(3,"ASSET", "rotsuspacct", glDefault);    
		String statement = sqfInvrel.format();
		PreparedStatement pstmt = con.prepareStatement(statement.toString());
		pstmt.executeUpdate();
		pstmt.close();
	      }
	      else if(groupName.equalsIgnoreCase("TOOLREC"))
	      {
		SqlFormat sqfInvTool = null;
		// The external values mapped to the internal ITEMTYPE value TOOL are inserted directly
		// into the IN (...) list. The result therefore has to be a ready-made SQL value list.
		String itemType = getMXServer().getMaximoDD().getTranslator().toExternalList("ITEMTYPE","TOOL");
		if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
		{
		  // TOOLREC sets the inventory control account for tool items whose outside flag is no,
		  // again narrowed by the update criteria.
		  sqfInvTool = new SqlFormat(user, "update inventory set controlacc = :3 where itemnum is not null and itemnum in (select itemnum from item where item.itemtype in ("+ itemType +") and item.outside = :NO) and orgid = :1");
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
		{
		  sqfInvTool = new SqlFormat(user, "update inventory set controlacc = :3 where itemnum is not null and itemnum in (select itemnum from item where item.itemtype in ("+ itemType +") and item.outside = :NO) and controlacc = :2 and orgid = :1");
		  sqfInvTool.setObject(2,"INVENTORY", "controlacc", oldGLDefault);    
		}
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
		{
		  sqfInvTool = new SqlFormat(user, "update inventory set controlacc = :3 where itemnum is not null and itemnum in (select itemnum from item where item.itemtype in ("+ itemType +") and item.outside = :NO) and controlacc is null and orgid = :1");
		}
		sqfInvTool.setObject(1,"INVENTORY", "orgid", orgID);
		sqfInvTool.setObject(3,"INVENTORY" ,"controlacc", glDefault);    
		String statement = sqfInvTool.format();
		PreparedStatement pstmt = con.prepareStatement(statement.toString());
		pstmt.executeUpdate();
		pstmt.close();
	      }
	      else if(groupName.equalsIgnoreCase("LABRESCODE"))
	      {          
		// groupvalue is read as a boolean in the user's locale. True selects labor craft rates
		// that have a vendor; false selects those without one.
		boolean labResValue = MXFormat.stringToBoolean(currMbo.getString("groupvalue"), user.getLocale());
		if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
		{
		  if (labResValue)
		  {
		    SqlFormat sqf = new SqlFormat(user, "update laborcraftrate set glaccount = :1 where vendor is not null and orgid = :2");	
		    sqf.setObject(1,"LABORCRAFTRATE", "glaccount", glDefault );
		    sqf.setObject(2,"LABORCRAFTRATE", "orgid", orgID );
		    String statement = sqf.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  else
		  {
		    SqlFormat sqf = new SqlFormat(user, "update laborcraftrate set glaccount = :1 where vendor is null and orgid = :2");	
		    sqf.setObject(1,"LABORCRAFTRATE", "glaccount", glDefault );
		    sqf.setObject(2,"LABORCRAFTRATE", "orgid", orgID );
		    String statement = sqf.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }   
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
		{
		  if (labResValue)
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update laborcraftrate set glaccount = :1 where glaccount = :2 and vendor is not null and orgid = :3");	
		    sqf1.setObject(1,"LABORCRAFTRATE", "glaccount", glDefault );
		    sqf1.setObject(2,"LABORCRAFTRATE", "glaccount", oldGLDefault );
		    sqf1.setObject(3,"LABORCRAFTRATE", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  else
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update laborcraftrate set glaccount = :1 where glaccount = :2 and vendor is null and orgid = :3");	
		    sqf1.setObject(1,"LABORCRAFTRATE", "glaccount", glDefault );
		    sqf1.setObject(2,"LABORCRAFTRATE", "glaccount", oldGLDefault );
		    sqf1.setObject(3,"LABORCRAFTRATE", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		}       
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
		{
		  if (labResValue)
		  {
		    SqlFormat sqf2 = new SqlFormat(user, "update laborcraftrate set glaccount = :1 where glaccount is null and vendor is not null and orgid = :2");	
		    sqf2.setObject(1,"LABORCRAFTRATE", "glaccount", glDefault );
		    sqf2.setObject(2,"LABORCRAFTRATE", "orgid", orgID );
		    String statement = sqf2.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }   
		  else
		  {
		    SqlFormat sqf2 = new SqlFormat(user, "update laborcraftrate set glaccount = :1 where glaccount is null and vendor is null and orgid = :2");	
		    sqf2.setObject(1,"LABORCRAFTRATE", "glaccount", glDefault );
		    sqf2.setObject(2,"LABORCRAFTRATE", "orgid", orgID );
		    String statement = sqf2.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		}
	      }
	      else if(groupName.equalsIgnoreCase("TOOLRESCODE"))
	      {          
		// TOOLRESCODE updates ITEMORGINFO.glaccount for tool items. The boolean group value picks
		// items with the outside flag yes (true) or no (false).
		boolean toolResValue = MXFormat.stringToBoolean(currMbo.getString("groupvalue"), user.getLocale());
		String itemType = getMXServer().getMaximoDD().getTranslator().toExternalList("ITEMTYPE","TOOL");
		if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
		{
		  if (toolResValue)
		  {
		    SqlFormat sqf = new SqlFormat(user, "update ITEMORGINFO set glaccount = :1 where itemnum in (select itemnum from item where itemtype in ("+ itemType +") and outside = :yes) and orgid = :2");
		    sqf.setObject(1,"ITEMORGINFO", "glaccount", glDefault );
		    sqf.setObject(2,"ITEMORGINFO", "orgid", orgID );
		    String statement = sqf.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  else
		  {
		    SqlFormat sqf = new SqlFormat(user, "update ITEMORGINFO set glaccount = :1 where itemnum in (select itemnum from item where itemtype in ("+ itemType +") and outside = :no) and orgid = :2");
		    sqf.setObject(1,"ITEMORGINFO", "glaccount", glDefault );
		    sqf.setObject(2,"ITEMORGINFO", "orgid", orgID );
		    String statement = sqf.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
		{
		  if (toolResValue)
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update ITEMORGINFO set glaccount = :1 where glaccount = :2 and itemnum in (select itemnum from item where itemtype in ("+ itemType +") and outside = :yes) and orgid = :3");
		    sqf1.setObject(1,"ITEMORGINFO", "glaccount", glDefault );
		    sqf1.setObject(2,"ITEMORGINFO", "glaccount", oldGLDefault );
		    sqf1.setObject(3,"ITEMORGINFO", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  else
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update ITEMORGINFO set glaccount = :1 where glaccount = :2 and itemnum in (select itemnum from item where itemtype in ("+ itemType +") and outside = :no) and orgid = :3");
		    sqf1.setObject(1,"ITEMORGINFO", "glaccount", glDefault );
		    sqf1.setObject(2,"ITEMORGINFO", "glaccount", oldGLDefault );
		    sqf1.setObject(3,"ITEMORGINFO", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		}
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
		{
		  if (toolResValue)
		  {
		    SqlFormat sqf2 = new SqlFormat(user, "update ITEMORGINFO set glaccount = :1 where glaccount is null and itemnum in (select itemnum from item where itemtype in ("+ itemType +") and outside = :yes) and orgid = :2");
		    sqf2.setObject(1,"ITEMORGINFO", "glaccount", glDefault );
		    sqf2.setObject(2,"ITEMORGINFO", "orgid", orgID );
		    String statement = sqf2.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  else
		  {
		    SqlFormat sqf2 = new SqlFormat(user, "update ITEMORGINFO set glaccount = :1 where glaccount is null and itemnum in (select itemnum from item where itemtype in ("+ itemType +") and outside = :no) and orgid = :2");
		    sqf2.setObject(1,"ITEMORGINFO", "glaccount", glDefault );
		    sqf2.setObject(2,"ITEMORGINFO", "orgid", orgID );
		    String statement = sqf2.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }   
		}
	      }
	      else if(groupName.equalsIgnoreCase("INVRESCODE"))
	      {
		// INVRESCODE treats groupvalue as a commodity group and updates inventory first, then
		// invcost, for items in that group, with the same criteria.
		SqlFormat sqfInvres = null;
		if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
		{
		  sqfInvres = new SqlFormat(user, "update inventory set glaccount = :4 where itemnum in (select itemnum from item where item.commoditygroup = :1) and orgid = :2");
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
		{
		  sqfInvres = new SqlFormat(user, "update inventory set glaccount = :4 where itemnum in (select itemnum from item where item.commoditygroup = :1) and glaccount = :3 and orgid = :2");
		  sqfInvres.setObject(3,"INVENTORY", "glaccount",oldGLDefault);
		}
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
		{
		  sqfInvres = new SqlFormat(user, "update inventory set glaccount = :4 where itemnum in (select itemnum from item where item.commoditygroup = :1) and glaccount is null and orgid = :2");
		}
		// Bindings shared by all three statement variants. :3 was bound only for the
		// OLDDEFACCOUNTS statement.
		sqfInvres.setObject(1,"ITEM", "commoditygroup", groupValue );
		sqfInvres.setObject(2,"INVENTORY", "orgid", orgID);
		sqfInvres.setObject(4,"INVENTORY", "glaccount", glDefault);    
		String statement = sqfInvres.format();
		PreparedStatement pstmt = con.prepareStatement(statement.toString());
		pstmt.executeUpdate();
		pstmt.close();
		// The invcost statement is built again from the same criteria, so both tables get the same
		// filter.
		SqlFormat sqfInvCost = null;
		if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
		{
		  sqfInvCost = new SqlFormat(user, "update invcost set glaccount = :4 where itemnum in (select itemnum from item where item.commoditygroup = :1) and orgid = :2" );
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
		{
		  sqfInvCost = new SqlFormat(user, "update invcost set glaccount = :4 where itemnum in (select itemnum from item where item.commoditygroup = :1) and glaccount = :3 and orgid = :2");
		  sqfInvCost.setObject(3,"INVCOST", "glaccount", oldGLDefault );
		}
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
		{
		  sqfInvCost = new SqlFormat(user, "update invcost set glaccount = :4 where itemnum in (select itemnum from item where item.commoditygroup = :1) and glaccount is null and orgid = :2");
		}
		sqfInvCost.setObject(1,"ITEM", "commoditygroup", groupValue );
		sqfInvCost.setObject(2,"INVCOST", "orgid", orgID );
		sqfInvCost.setObject(4,"INVCOST", "glaccount", glDefault );    
		String statement1 = sqfInvCost.format();
		PreparedStatement pstmt1 = con.prepareStatement(statement1.toString());
		pstmt1.executeUpdate();
		pstmt1.close();
	      }
	      // Copying the new default into oldgldefault makes the row stop matching the change
	      // filter once it is saved, so a rerun does not apply it again.
	      currMbo.setValue("oldgldefault", glDefault, 11L );
	    }
	  } catch (SQLException e)
	    {
	      // The SQL error is rethrown as a system error that carries the database vendor's error
	      // code as its only parameter. Because of the throw, the save below is skipped.
	      Object[] params = { new Integer(e.getErrorCode()).toString() };	
	      throw new MXSystemException("system", "sql", params, e);
	   } catch ( RemoteException re) {
	      throw re;
	   } finally { 
	      if(con != null)
		freeDBConnection(user.getConnectionKey());
	   }
	   // Saving writes the updated oldgldefault values. It runs only after every row's SQL has
	   // succeeded.
	   accountDefaultsSet.save();
     }
  }

  /*
   * update table companyaccdef
  */
  private void updateFromCompanyAccDef(UserInfo user, String updateDBCriteria, String orgID) throws MXException, RemoteException
  {
    MboSetRemote companyAccDefSet = getMboSet( "COMPANYACCDEF", user);
    // Same null-aware change test as for account defaults, applied to three account columns. A
    // change in any one of the three selects the row.
    SqlFormat sqfCompAccDef = new SqlFormat(user,"((rbniacc != oldrbniacc) or (rbniacc is not null and oldrbniacc is null) or (rbniacc is null and oldrbniacc is not null)  or (apsuspenseacc != oldapsuspenseacc) or (apsuspenseacc is not null and oldapsuspenseacc is null) or (apsuspenseacc is null and oldapsuspenseacc is not null)  or (apcontrolacc != oldapcontrolacc) or (apcontrolacc is not null and oldapcontrolacc is null) or (apcontrolacc is null and oldapcontrolacc is not null))  and orgid = :1");
    sqfCompAccDef.setObject(1,"COMPANYACCDEF", "orgid", orgID);
    companyAccDefSet.setWhere(sqfCompAccDef.format());
    companyAccDefSet.reset();
    if (!companyAccDefSet.isEmpty())
    {
      Connection con = null;
      try {
	    MboRemote currMbo = null;
	    for(int i=0; (currMbo = companyAccDefSet.getMbo(i)) != null; i++)
	    {
	      String type = currMbo.getString("type");
	      String rbniAcc = currMbo.getString("rbniacc");
	      String oldRbniAcc = currMbo.getString("oldrbniacc");
	      String apSuspenseAcc = currMbo.getString("apsuspenseacc");
	      String oldApSuspenseAcc = currMbo.getString("oldapsuspenseacc");
	      String apControlAcc = currMbo.getString("apcontrolacc");
	      String oldApControlAcc = currMbo.getString("oldapcontrolacc");
	      con = getDBConnection(user.getConnectionKey());

	       // ALLACCOUNTS writes all three accounts to every company of this type in the org,
	       // including accounts that did not change.
	       if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
	       {
		  SqlFormat sqf = new SqlFormat(user, "update companies set rbniacc = :1, apsuspenseacc = :2, apcontrolacc = :3  where type = :4 and orgid = :5");
		  sqf.setObject(1,"COMPANIES", "rbniacc", rbniAcc );
		  sqf.setObject(2,"COMPANIES", "apsuspenseacc", apSuspenseAcc );
		  sqf.setObject(3,"COMPANIES", "apcontrolacc", apControlAcc );
		  sqf.setObject(4,"COMPANIES", "type", type );
		  sqf.setObject(5,"COMPANIES", "orgid", orgID );
		  String statement = sqf.format();
		  PreparedStatement pstmt = con.prepareStatement(statement.toString());
		  pstmt.executeUpdate();
		  pstmt.close();
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
	       {
		  // In OLDDEFACCOUNTS, each account is pushed only if it changed (compared without case),
		  // and only to companies still holding the old value for that column.
		  if (!rbniAcc.equalsIgnoreCase(oldRbniAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update companies set rbniacc = :1 where rbniacc = :2 and type = :3 and orgid = :4");
		    sqf1.setObject(1,"COMPANIES", "rbniacc", rbniAcc );
		    sqf1.setObject(2,"COMPANIES", "rbniacc", oldRbniAcc );
		    sqf1.setObject(3,"COMPANIES", "type", type );
		    sqf1.setObject(4,"COMPANIES", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!apSuspenseAcc.equalsIgnoreCase(oldApSuspenseAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update companies set apsuspenseacc = :1 where apsuspenseacc = :2 and type = :3 and orgid = :4");
		    sqf1.setObject(1,"COMPANIES", "apsuspenseacc", apSuspenseAcc );
		    sqf1.setObject(2,"COMPANIES", "apsuspenseacc", oldApSuspenseAcc );
		    sqf1.setObject(3,"COMPANIES", "type", type );
		    sqf1.setObject(4,"COMPANIES", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!apControlAcc.equalsIgnoreCase(oldApControlAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update companies set apcontrolacc = :1 where apcontrolacc = :2 and type = :3 and orgid = :4");
		    sqf1.setObject(1,"COMPANIES", "apcontrolacc", apControlAcc );
		    sqf1.setObject(2,"COMPANIES", "apcontrolacc", oldApControlAcc );
		    sqf1.setObject(3,"COMPANIES", "type", type );
		    sqf1.setObject(4,"COMPANIES", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		}       
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
	       {
		  // BLANKACCOUNTS also pushes only changed accounts, but targets companies whose column is
		  // null instead of those on the old value.
		  if (!rbniAcc.equalsIgnoreCase(oldRbniAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update companies set rbniacc = :1 where rbniacc is null and type = :2 and orgid = :3");
		    sqf1.setObject(1,"COMPANIES", "rbniacc", rbniAcc );
		    sqf1.setObject(2,"COMPANIES", "type", type );
		    sqf1.setObject(3,"COMPANIES", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!apSuspenseAcc.equalsIgnoreCase(oldApSuspenseAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update companies set apsuspenseacc = :1 where apsuspenseacc is null and type = :2 and orgid = :3");
		    sqf1.setObject(1,"COMPANIES", "apsuspenseacc", apSuspenseAcc );
		    sqf1.setObject(2,"COMPANIES", "type", type );
		    sqf1.setObject(3,"COMPANIES", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!apControlAcc.equalsIgnoreCase(oldApControlAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update companies set apcontrolacc = :1 where apcontrolacc is null and type = :2 and orgid = :3");
		    sqf1.setObject(1,"COMPANIES", "apcontrolacc", apControlAcc );
		    sqf1.setObject(2,"COMPANIES", "type", type );
		    sqf1.setObject(3,"COMPANIES", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }   
	       }
	      // All three old columns are refreshed, whichever ones changed, so the row drops out of
	      // the change filter once saved.
	      currMbo.setValue("oldrbniacc", rbniAcc, 11L );
	      currMbo.setValue("oldapsuspenseacc", apSuspenseAcc, 11L );
	      currMbo.setValue("oldapcontrolacc", apControlAcc, 11L );
	    }
	  } catch (SQLException e)
	    {
	      Object[] params = { new Integer(e.getErrorCode()).toString() };	
	      throw new MXSystemException("system", "sql", params, e);
	   } catch ( RemoteException re) {
	      throw re;
	   } finally { 
	      if(con != null)
		freeDBConnection(user.getConnectionKey());
	   }
	   // Runs only if no row raised a SQL error, which persists the refreshed old values.
	   companyAccDefSet.save();
      }
  }
  
  /*
   * update table locations
  */
  private void updateFromLocations(UserInfo user, String updateDBCriteria, String orgID) throws MXException, RemoteException
  {
    MboSetRemote locationsSet = getMboSet( "LOCATIONS", user);
    // A location is selected when any of its control, shrinkage or inventory cost adjustment
    // accounts differs from its old copy, including changes to or from null.
    SqlFormat sqflocations = new SqlFormat(user,"((controlacc != oldcontrolacc) or (controlacc is not null and oldcontrolacc is null) or (controlacc is null and oldcontrolacc is not null)  or (shrinkageacc != oldshrinkageacc) or (shrinkageacc is not null and oldshrinkageacc is null) or (shrinkageacc is null and oldshrinkageacc is not null)  or (invcostadjacc != oldinvcostadjacc) or (invcostadjacc is not null and oldinvcostadjacc is null) or (invcostadjacc is null and oldinvcostadjacc is not null))  and orgid = :1");
    sqflocations.setObject(1,"LOCATIONS", "orgid", orgID);
    locationsSet.setWhere(sqflocations.format());
    locationsSet.reset();
    if (!locationsSet.isEmpty())
    {
      Connection con = null;
      try {
	    MboRemote currMbo = null;
	    for(int i=0; (currMbo = locationsSet.getMbo(i)) != null; i++)
	    {
	      String location = currMbo.getString("location");
	      String controlAcc = currMbo.getString("controlacc");
	      String oldControlAcc = currMbo.getString("oldcontrolacc");
	      String shrinkageAcc = currMbo.getString("shrinkageacc");
	      String oldShrinkageAcc = currMbo.getString("oldshrinkageacc");
	      String invCostAdjAcc = currMbo.getString("invcostadjacc");
	      String oldinvCostAdjAcc = currMbo.getString("oldinvcostadjacc");
	      con = getDBConnection(user.getConnectionKey());

	       // Inventory rows at the location are updated first. The invcost block below repeats the
	       // same criteria for invcost rows at that location.
	       if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
	       {
		  SqlFormat sqf = new SqlFormat(user, "update inventory set controlacc = :1, shrinkageacc = :2, invcostadjacc = :3  where location = :4 and orgid = :5");
		  sqf.setObject(1,"INVENTORY", "controlacc", controlAcc );
		  sqf.setObject(2,"INVENTORY", "shrinkageacc", shrinkageAcc );
		  sqf.setObject(3,"INVENTORY", "invcostadjacc", invCostAdjAcc);    
		  sqf.setObject(4,"INVENTORY", "location", location );
		  sqf.setObject(5,"INVENTORY", "orgid", orgID );
		  String statement = sqf.format();
		  PreparedStatement pstmt = con.prepareStatement(statement.toString());
		  pstmt.executeUpdate();
		  pstmt.close();
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
	       {
		  // As with the other tables, the OLDDEFACCOUNTS branch here only overwrites rows at the
		  // location whose account still equals the old value.
		  if (!controlAcc.equalsIgnoreCase(oldControlAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update inventory set controlacc = :1 where location = :2 and orgid = :3 and controlacc = :4");
		    sqf1.setObject(4,"INVENTORY", "controlacc", oldControlAcc );
		    sqf1.setObject(1,"INVENTORY", "controlacc", controlAcc );
		    sqf1.setObject(2,"INVENTORY", "location", location );
		    sqf1.setObject(3,"INVENTORY", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!shrinkageAcc.equalsIgnoreCase(oldShrinkageAcc))
		  {
		    SqlFormat sqf2 = new SqlFormat(user, "update inventory set shrinkageacc = :1 where location = :2 and orgid = :3 and shrinkageacc = :4");
		    sqf2.setObject(4,"INVENTORY", "shrinkageacc", oldShrinkageAcc );
		    sqf2.setObject(1,"INVENTORY", "shrinkageacc", shrinkageAcc );
		    sqf2.setObject(2,"INVENTORY", "location", location );
		    sqf2.setObject(3,"INVENTORY", "orgid", orgID );
		    String statement = sqf2.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!invCostAdjAcc.equalsIgnoreCase(oldinvCostAdjAcc))
		  {
		    SqlFormat sqf3 = new SqlFormat(user, "update inventory set invcostadjacc = :1 where location = :2 and orgid = :3 and invcostadjacc = :4");
		    sqf3.setObject(4,"INVENTORY", "invcostadjacc", oldinvCostAdjAcc );
		    sqf3.setObject(1,"INVENTORY", "invcostadjacc", invCostAdjAcc );
		    sqf3.setObject(2,"INVENTORY", "location", location );
		    sqf3.setObject(3,"INVENTORY", "orgid", orgID );
		    String statement = sqf3.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		}       
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
	       {
		  // BLANKACCOUNTS fills only inventory accounts that are null at the location, and only
		  // for accounts that changed on the location.
		  if (!controlAcc.equalsIgnoreCase(oldControlAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update inventory set controlacc = :1 where controlacc is null and location = :2 and orgid = :3");
		    sqf1.setObject(1,"INVENTORY", "controlacc", controlAcc );
		    sqf1.setObject(2,"INVENTORY", "location", location );
		    sqf1.setObject(3,"INVENTORY", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!shrinkageAcc.equalsIgnoreCase(oldShrinkageAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update inventory set shrinkageacc = :1 where shrinkageacc is null and location = :2 and orgid = :3");
		    sqf1.setObject(1,"INVENTORY", "shrinkageacc", shrinkageAcc );
		    sqf1.setObject(2,"INVENTORY", "location", location );
		    sqf1.setObject(3,"INVENTORY", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!invCostAdjAcc.equalsIgnoreCase(oldinvCostAdjAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update inventory set invcostadjacc = :1 where invcostadjacc is null and location = :2 and orgid = :3");
		    sqf1.setObject(1,"INVENTORY", "invcostadjacc", invCostAdjAcc );
		    sqf1.setObject(2,"INVENTORY", "location", location );
		    sqf1.setObject(3,"INVENTORY", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }   
	       }
	       // Second pass for the same location, against invcost. The three criteria behave as in
	       // the inventory pass above.
	       if(updateDBCriteria.equalsIgnoreCase("ALLACCOUNTS"))
	       {
		  SqlFormat sqf = new SqlFormat(user, "update invcost set controlacc = :1, shrinkageacc = :2, invcostadjacc = :3  where location = :4 and orgid = :5");
		  sqf.setObject(1,"INVCOST", "controlacc", controlAcc );
		  sqf.setObject(2,"INVCOST", "shrinkageacc", shrinkageAcc );
		  sqf.setObject(3,"INVCOST", "invcostadjacc", invCostAdjAcc );    
		  sqf.setObject(4,"INVCOST", "location", location );
		  sqf.setObject(5,"INVCOST", "orgid", orgID );
		  String statement = sqf.format();
		  PreparedStatement pstmt = con.prepareStatement(statement.toString());
		  pstmt.executeUpdate();
		  pstmt.close();
		}
	       else if(updateDBCriteria.equalsIgnoreCase("OLDDEFACCOUNTS"))
	       {
		  if (!controlAcc.equalsIgnoreCase(oldControlAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update invcost set controlacc = :1 where location = :2 and orgid = :3 and controlacc = :4");
		    sqf1.setObject(4,"INVCOST", "controlacc", oldControlAcc );
		    sqf1.setObject(1,"INVCOST", "controlacc", controlAcc );
		    sqf1.setObject(2,"INVCOST", "location", location );
		    sqf1.setObject(3,"INVCOST", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!shrinkageAcc.equalsIgnoreCase(oldShrinkageAcc))
		  {
		    SqlFormat sqf2 = new SqlFormat(user, "update invcost set shrinkageacc = :1 where location = :2 and orgid = :3 and shrinkageacc = :4");
		    sqf2.setObject(4,"INVCOST", "shrinkageacc", oldShrinkageAcc );
		    sqf2.setObject(1,"INVCOST", "shrinkageacc", shrinkageAcc );
		    sqf2.setObject(2,"INVCOST", "location", location );
		    sqf2.setObject(3,"INVCOST", "orgid", orgID );
		    String statement = sqf2.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!invCostAdjAcc.equalsIgnoreCase(oldinvCostAdjAcc))
		  {
		    SqlFormat sqf3 = new SqlFormat(user, "update invcost set invcostadjacc = :1 where location = :2 and orgid = :3 and invcostadjacc = :4");
		    sqf3.setObject(4,"INVCOST", "invcostadjacc", oldinvCostAdjAcc );
		    sqf3.setObject(1,"INVCOST", "invcostadjacc", invCostAdjAcc );
		    sqf3.setObject(2,"INVCOST", "location", location );
		    sqf3.setObject(3,"INVCOST", "orgid", orgID );
		    String statement = sqf3.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		}       
	       else if(updateDBCriteria.equalsIgnoreCase("BLANKACCOUNTS"))
	       {
		  if (!controlAcc.equalsIgnoreCase(oldControlAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update invcost set controlacc = :1 where controlacc is null and location = :2 and orgid = :3");
		    sqf1.setObject(1,"INVCOST", "controlacc", controlAcc );
		    sqf1.setObject(2,"INVCOST", "location", location );
		    sqf1.setObject(3,"INVCOST", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!shrinkageAcc.equalsIgnoreCase(oldShrinkageAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update invcost set shrinkageacc = :1 where shrinkageacc is null and location = :2 and orgid = :3");
		    sqf1.setObject(1,"INVCOST", "shrinkageacc", shrinkageAcc );
		    sqf1.setObject(2,"INVCOST", "location", location );
		    sqf1.setObject(3,"INVCOST", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }
		  if (!invCostAdjAcc.equalsIgnoreCase(oldinvCostAdjAcc))
		  {
		    SqlFormat sqf1 = new SqlFormat(user, "update invcost set invcostadjacc = :1 where invcostadjacc is null and location = :2 and orgid = :3");
		    sqf1.setObject(1,"INVCOST", "invcostadjacc", invCostAdjAcc );
		    sqf1.setObject(2,"INVCOST", "location", location );
		    sqf1.setObject(3,"INVCOST", "orgid", orgID );
		    String statement = sqf1.format();
		    PreparedStatement pstmt = con.prepareStatement(statement.toString());
		    pstmt.executeUpdate();
		    pstmt.close();
		  }   
	       }
	      // Old values are refreshed here with flag 2L, not the 11L used by the other two passes.
	      currMbo.setValue("oldcontrolacc", controlAcc, 2L );
	      currMbo.setValue("oldshrinkageacc", shrinkageAcc, 2L );
	      currMbo.setValue("oldinvcostadjacc", invCostAdjAcc, 2L );
	    }
	  } catch (SQLException e)
	    {
	      Object[] params = { new Integer(e.getErrorCode()).toString() };	
	      throw new MXSystemException("system", "sql", params, e);
	   } catch ( RemoteException re) {
	      throw re;
	   } finally { 
	      if(con != null)
		freeDBConnection(user.getConnectionKey());
	   }
	   // Persists the refreshed old values for all changed locations after every statement for
	   // every location has succeeded.
	   locationsSet.save();
     }
   } 

  /**
   * Returns the org's GLREQUIREDFORTRANS setting.
   */
  public boolean glRequiredForTrans(UserInfo user, String orgID) throws MXException, RemoteException
  {
    return getMaxVar().getBoolean("GLREQUIREDFORTRANS", orgID);
  }

  /*
   * To set the gl default description in the chartofaccount MBO.
   */
  public void setGLDefaultDescription( MboRemote chartOfAccount) throws MXException,
    RemoteException
  {
    // Builds the account name in every server language by joining the component texts of the
    // account's segments.
    String glAccount = chartOfAccount.getString("glaccount");
    String orgID = chartOfAccount.getString("orgid");
    // The account is parsed with the same two-argument-plus-flag form used by the full validation,
    // and its segments drive the lookups.
    GLFormat glFormat = new GLFormat(glAccount, true, orgID);
    String[] acctSegments = glFormat.getSegments();
    String compValue="", compText="", order="";
    MboRemote glCompMbo = null;
    // Each entry's first element is used as the language code. Each language starts again with an
    // empty description.
    String[][] langs = MXServer.getMXServer().getLanguageList();
    String langCode="", description="";
    for(int i=0;i<langs.length;i++) {//for each language
      langCode = langs[i][0];
      compValue="";
      order="";
      compText="";
      description = "";
      glCompMbo = null;
      for(int j=0;j<acctSegments.length;j++) {//for each segment
	order = String.valueOf(j);
	compValue = acctSegments[j];
	// This SqlFormat is built from the mbo rather than a UserInfo, and glorder is bound as the
	// string form of the zero-based segment index.
	SqlFormat sqf = new SqlFormat(chartOfAccount,"glorder = :1 and compvalue = :2 and orgid = :3");
	sqf.setObject(1,"GLCOMPONENTS", "GLORDER",order);
	sqf.setObject(2,"GLCOMPONENTS", "COMPVALUE",compValue);
	sqf.setObject(3,"GLCOMPONENTS", "ORGID",orgID);
	// The set name combines order, value and org, so each distinct component lookup gets its own
	// named child set on the chart-of-accounts mbo.
	MboSetRemote glCompSet = chartOfAccount.getMboSet(
		          "$order"+order+"compValue"+compValue+"orgId"+orgID,
		          "GLCOMPONENTS",sqf.format());
	//get the specific GLCOMPONENT mbo in each language
	if (!glCompSet.isEmpty()) {
	  glCompMbo = glCompSet.getMbo(0);
	  compText = glCompMbo.getStringTransparent("comptext", langCode);
	  // Texts are joined with " + ", and segments with no matching component are left out. For
	  // components "Labor" and "North", the description becomes "Labor + North".
	  description += ((description.equals(""))?compText:" + " + compText); 
	}
      }
      //finally set the gl description attribute on chart of account
      chartOfAccount.setMLValue("accountname", langCode, description, 
	  		       2L);
    }
  }

}
