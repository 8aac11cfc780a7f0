package psdi.webclient.applet.wfcanvas.util;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows a message in a modal dialog. A message is a key, looked up first in the strings given and
 * then in the resources; a text that is no key is shown as it is.
 */
public class MessageDialog
{
  public static void showMessage( String key )
  {
    showMessage( null, null, key );
  }

  public static void showMessage( final Component parent, final Hashtable strings, final Object msgOrKey )
  {
    // Swing must be used on the event thread; callers off it get the dialog later.
    if( !SwingUtilities.isEventDispatchThread() )
    {
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          // The re-entered call is on the event thread, so the check passes and the dialog shows.
          showMessage( parent, strings, msgOrKey );
        }
      } );
      return;
    }
    // A null message shows the text for "unknown.error".
    String text = getString( strings, msgOrKey == null ? "unknown.error" : msgOrKey.toString() );
    String title = getString( strings, "dialog.title" );
    String ok = getString( strings, "dialog.ok" );
    Object[] options = { ok };
    // Modal with one button. On the event thread this returns only when the dialog is closed.
    JOptionPane.showOptionDialog( parent, text, title, JOptionPane.DEFAULT_OPTION,
        JOptionPane.WARNING_MESSAGE, null, options, ok );
  }

  protected static String getString( Hashtable strings, String key )
  {
    Object value = ( strings == null ) ? null : strings.get( key );
    if( value == null )
      value = Resources.getString( key, key );
    return value.toString();
  }
}
