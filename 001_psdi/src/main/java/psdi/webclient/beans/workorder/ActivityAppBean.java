/*
 * Extends the work order bean so that, outside app-link mode, the results list is reset with a
 * historyflag filter equal to the locale's display value for "no" before the inherited setup runs;
 * selectpredtasks loads the selectpredwos dialog and returns 1 only for records whose ISTASK is
 * false, and returns 2 for tasks.
 */
package psdi.webclient.beans.workorder;

import java.rmi.RemoteException;

import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.beans.DataBean;

public class ActivityAppBean extends WOAppBean
{
  
  public ActivityAppBean()
  {
  }
  
  public void initializeApp() throws MXException, RemoteException
  {
    if( !app.inAppLinkMode() )
    {
      DataBean resultsBean = app.getResultsBean();
      resultsBean.setQbe( "historyflag", MXFormat.getDisplayNoValue( clientSession.getLocale() ) );
      resultsBean.reset();
    }
    super.initializeApp();
  }

  public int selectpredtasks()
    throws MXException, RemoteException
  {
    boolean istask = getMbo().getBoolean( "ISTASK" );
    if( !istask )
    {
      clientSession.loadDialog( "selectpredwos" );
      return 1;
    } else
    {
      return 2;
    }
  }
}
