package psdi.iface.jms;

import java.util.Map;

import javax.ejb.CreateException;

import psdi.iface.mic.IntErrorCache;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.mic.StructureData;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.Resolver;

public class JMSContQueueProcessor extends JMSListenerBean
{
	private UserInfo mdbUserInfo = null; 
	private MessageErrorHandler msgErrHandler = null;
	/* (non-Javadoc)
	 * @see psdi.iface.jms.JMSListenerBean#ejbCreate()
	 */
	public void ejbCreate() throws CreateException 
    {
		// the following code is to ensure that queue listeners are not started until the MIC Service
	    // is fully initialized.
		int i = 0;
    	try
    	{
			// The superclass is initialised before waiting on the MIC service.
			super.ejbCreate();

			// Waits up to 24 times 5 seconds.
			while ( i < 24)
			{
				try
		    	{
					if (MicService.getMicServiceInitDone())
						break;
					Thread.sleep(5000); // sleep 5 seconds
		    	}
				catch (Exception t)
				{
						t.printStackTrace();
						i++;
						Thread.sleep(5000);
				}
				i++;
			}

			if ( i==24 )
				throw new RuntimeException(Resolver.getResolver().getMessage("iface", "queuestartuperror").getMessage());	

			// To support calls that have multiple redirects to the failure queue, the same mdbUserInfo needs to passed
            // back to the message error handling, since the tracker will keep track of bookmarks and information accross
            // these redirects
        	final MicService ms = (MicService) MXServer.getMXServer().lookup("MIC");
			// One user info is created per bean and reused for every message. The tracker relies
			// on the same user info across failure-queue redirects.
			mdbUserInfo = ms.getNewUserInfo();
    	}
    	catch(Exception ex){
    		throw new CreateException("Failed to find environment value. " + ex.getMessage());
    	}
    	
	}
	
	
	/**
	 * @param data the message to process
	 */
	protected void processMessage(JMSData data) throws Exception
	{
		Map<String, String> msgProperties = null;
		
		try
		{
		    msgProperties = data.getMessageProperties();
			// The handler is resolved once, from the first message's destjndiname, and reused for
			// all later messages on this bean.
			if ( msgErrHandler == null )
			{
				// The msgErrHandler is needed to check if this message can be handled. Since this object is based on JMSdest, and that can be null
				// (e.g., exporting data, workflow, etc, and the generic performAction is used to route by hand)
				msgErrHandler = MessageErrorHandlerFactory.getInstance().getMsgErrHandler(msgProperties.get("destjndiname"));
			}

			// Anything read from an error queue, or with a cached error for its MEAMessageID, is
			// flagged as redelivered so it goes through the error-handler checks below.
			if (errorQueue || IntErrorCache.getInstance().hasError( (String)msgProperties.get("MEAMessageID") ) )
			{
				msgProperties.put("redelivered", "true");
			}

			if (msgProperties.get("redelivered") != null)
			{
				// this is a redelivered message ( redirected to failure queue by one of the other queues)
				// check if this can be processed
				int ret =msgErrHandler.canProcess(msgProperties);
				// 1 means the message was already fixed and replayed, so its record is removed and
				// it is not processed again. 2 rolls it back onto the queue to be retried later.
				if ( ret == 1 ) 
				{
					// this message was previously fixed in either 'add file' or 'replay file'. we will delete
                    // this from the db and it's corresponding flat file
					msgErrHandler.success(data);
					return;
				}
				else if ( ret == 2 )
				{
					// rollback the message - will end up in the end of the queue, waiting to be picked up again later
					m_context.setRollbackOnly();
					return;
				}
				
				//if canProcess indicates to continue processing, then we check if the data from disk is different
				//than the message body
				JMSData correctedData = msgErrHandler.getCorrectedFile(data);
				// A corrected file on disk replaces the original message body.
				if ( correctedData != null ) // there is a corrected file on disk
				{
					data = correctedData;
				}
			}
			// pass the parsed structure data along in the integration context.
			IntegrationContext.createCurrentContext().setProperty("erdata", new StructureData(data.getMessageBody()));
			IntegrationContext.getCurrentContext().setIntegerProperty("jta", 1);
			messageProcessorInstance.processMessage(msgProperties, data.getMessageBody(), null, getUserInfo());	
			afterProcess(data); // any additional handling for this message that is specific
			msgProperties.put("msgstatus", "PROCESSED");
			MsgTrackerFactory.getMsgTracker().trackMessage(msgProperties);
		}
		catch (Exception ex)
		{
			// A tracking failure is only logged, so the error handler below still runs.
			try {
				msgProperties.put("msgstatus", "ERROR");
				msgProperties.put("msgerrmsg", ex.getMessage());
				MsgTrackerFactory.getMsgTracker().trackMessage(msgProperties);
			} catch (Exception e) {
				if (integrationLogger.isErrorEnabled()) {
					integrationLogger.error(e.getMessage(), e);
				}
			}
			try
			{
				// When the handler reports it did not fully handle the error, the superclass error
				// processing runs.
				boolean complete = msgErrHandler.handleError(ex, msgProperties);
				if (!complete) { //allow further handling of the error
					super.processError(data, ex);
				}
			}
			catch(Exception e)
			{
				// If the handling above throws, the handler is called once more with the original
				// exception.
				msgErrHandler.handleError(ex, msgProperties);
			}
		}
		finally
		{
			// The context is always destroyed, so the next message on this thread starts without
			// stale properties.
			if ( IntegrationContext.getCurrentContext() != null )
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
	}	
	
	/** Do any additional processing when the message was successfully process. Requires to be individual within the
	 * transaction.
	 * @param data - which stores the message information.
	 */
	protected void afterProcess( JMSData data ) throws Exception 
	{
		// commit the transaction.
		if (mxtrans != null ) {
            // The commit happens before success(), so the error record and file are removed only
            // after the work is committed.
            mxtrans.commit();
        }

		// at this point call success, which will remove the record and data file from disk if a subsequent sub-flow failed and was replayed.
		msgErrHandler.success(data); 
	}
	
	/**
	 * The user info class used by the Processor to process data, obtained
	 * from the MIC service when the bean is created.
	 * 
	 * @return The user info class to be used to process the data. Can be null.
	 */
	protected UserInfo getUserInfo() {
		return mdbUserInfo;
	}
}
