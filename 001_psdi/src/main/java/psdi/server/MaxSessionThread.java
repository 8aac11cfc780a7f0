package psdi.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.StringTokenizer;

import psdi.security.ConnectionKey;
import psdi.util.logging.FixedLoggers;

/**
 * Background thread that polls this server's maxsession record for pending cache reload requests
 * and refreshes the server timestamp there.
 */
public class MaxSessionThread extends MaximoThread  {

	private MXServer mxserver;

	/**
	 * Constructor for MaxSessionThread
	 * @param mxServer the server whose host and name identify its maxsession record.
	 */
	public MaxSessionThread(MXServer mxServer) {
		super("MaxSessionThread");
		mxserver = mxServer;
	}
   
	 /**
	 * run method
	 * <li>Every 60 seconds, read the pending cache reload request for this server from maxsession.
	 * <li>Reload all caches, a single cache, a single cache key, or a comma separated list of them.
	 * <li>Update the server timestamp in maxsession.
	 */
    public void run() {
        for (;;){
			try {
				// A sleep interrupted by shutdown lands in the catch, which checks the shutdown
				// mark again, so the thread ends without waiting for another full minute.
				sleep(60000 ); // poll every 60 seconds.
				if(isMarkedForShutDown()){
					break;
				}
			} catch (Exception ex) {
				if (isMarkedForShutDown())
					break;
			}
        	
        	Connection con = null;
        	ConnectionKey sKey = null;
			try{
				sKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey() ;
				con = MXServer.getMXServer().getDBManager().getConnection(sKey);
				String reloadCache = MaxSession.getServerInfo(con,mxserver.getServerHost(),mxserver.getName());
				// A null or blank value means no reload is pending, and only the timestamp is
				// refreshed.
				if (reloadCache != null && reloadCache.trim().length() > 0) { // there are cache changes
					// The timestamp is updated before the reload and again after it, so a slow
					// reload still leaves a recent timestamp.
					updateMaxSessionTimeStamp();
					// The value may be "ALL", "NAME", "NAME(KEY)" or a comma separated list of
					// these. For example "MAXVARS(X)" reloads key "X" of cache "MAXVARS".
					if(reloadCache.equalsIgnoreCase("ALL")) {
						mxserver.reloadMaximoCache(false);
					}
					else if(reloadCache.indexOf(',') < 0) { //single cache name to reload, check for CacheName(key)
						if(reloadCache.indexOf('(') < 0) {//no  key, just load the cache by cachename.
							mxserver.reloadMaximoCache(reloadCache,false);
						}
						else {	//we have cache key, so parse the name and key to reload the key.
							int ind = reloadCache.indexOf('(');
							String cacheName = reloadCache.substring(0,ind);
							// The key ends at the first ')', so a key that contains ')' is cut
							// short there, and a missing ')' throws and is logged by the outer
							// catch.
							int lastInd = reloadCache.indexOf(')');
							String key = reloadCache.substring(ind+1,lastInd);
							mxserver.reloadMaximoCache(cacheName,key,false);	
							
						}
					} 
					else if(reloadCache.indexOf(',') >= 0) { //multiple caches
						StringTokenizer st =  new StringTokenizer (reloadCache, ",");
                        while(st.hasMoreTokens()) {
                        	String token = st.nextToken();
                        	// Each list entry has its own try, so one bad entry is logged and the
                        	// remaining entries are still reloaded.
                        	try {
								if(token.indexOf('(') < 0) {
									mxserver.reloadMaximoCache(token,false);
								}
								else {
									int ind = token.indexOf('(');
									String cacheName = token.substring(0,ind);
									int lastInd = token.indexOf(')');
									String key = token.substring(ind+1,lastInd);
									mxserver.reloadMaximoCache(cacheName,key,false);
								}
							} catch(Exception ee){
								if (FixedLoggers.MAXIMOLOGGER.isErrorEnabled()) {
									FixedLoggers.MAXIMOLOGGER.error(ee);
								}
			    	        }
                        }
					}
					
				}
				updateMaxSessionTimeStamp();
			} 
			catch(Exception e) {
				if (FixedLoggers.MAXIMOLOGGER.isErrorEnabled()) {
					FixedLoggers.MAXIMOLOGGER.error(e);
				}
			}
			finally {
				// Freeing the connection is best effort, and a failure here must not end the
				// polling loop.
				try {
		    	    if (con != null)
			        	MXServer.getMXServer().getDBManager().freeConnection(sKey );
				} catch (Exception ex) { }
			}
        }
    }
    
    /**
    * Update the servertimestamp
    */
   public void updateMaxSessionTimeStamp() {
   	 Connection scon = null;
     PreparedStatement pstmt = null;
     ConnectionKey sKey = null;
       
     try {
	        sKey = MXServer.getMXServer().getDBManager().getSystemConnectionKey();
         	scon = MXServer.getMXServer().getDBManager().getConnection(sKey);
         	
	         if (scon != null) {
		         	StringBuffer updateStr = new StringBuffer();
		         	updateStr.append("update maxsession  set servertimestamp = ");
		         	updateStr.append(" ? ");
		         	updateStr.append(" where serverhost = ");
		         	updateStr.append(" ? ");
		         	updateStr.append(" and servername = ");
		         	updateStr.append(" ? ");
		         	updateStr.append(" and issystem = ");
		         	updateStr.append(" ? ");
		         	pstmt = scon.prepareStatement(updateStr.toString());
		         	
		         	Timestamp  appServerTimeStamp = new Timestamp(MXServer.getMXServer().getDate().getTime());
		         	
		         	pstmt.setTimestamp(1, appServerTimeStamp);	
		         	pstmt.setString(2, MXServer.getMXServer().getServerHost());
		         	pstmt.setString(3, MXServer.getMXServer().getName());
		         	// Only the system row (issystem = 1) for this host and server name gets the
		         	// new timestamp.
		         	pstmt.setInt(4, 1);
		         	pstmt.executeUpdate();
		         	// The commit is explicit, which assumes the system connection does not
		         	// auto-commit. On failure the rollback below undoes the partial update.
		         	scon.commit();
	         }
     } 
     catch (Exception ex) {
     	ex.printStackTrace();
	      	try {
	      		if (scon != null)
				scon.rollback();
            } catch (Exception ee) { }
	} 
     finally {
         	try {
             	if(pstmt != null)
             		pstmt.close();
             } catch (Exception ex) { }

             try {
		          if (scon != null)
		              MXServer.getMXServer().getDBManager().freeConnection(sKey);
             } catch (Exception ex) {  }
     }
   }
 
}
