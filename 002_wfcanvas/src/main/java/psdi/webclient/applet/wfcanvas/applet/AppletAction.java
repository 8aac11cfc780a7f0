/*
 * Keyboard-shortcut action that ignores the incoming event and forwards a new ActionEvent, with
 * itself as source, id 0 and an empty command, to the owning applet.
 */
package psdi.webclient.applet.wfcanvas.applet;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * Class for handling keyboard shortcuts
 */
public class AppletAction extends AbstractAction 
{
   protected KeyStroke accelerator;
   protected WorkflowApplet applet;
   
   public AppletAction(WorkflowApplet applet, KeyStroke accelerator)
   {
      super("", null);
      this.applet = applet;
      this.accelerator = accelerator;
   }
   
   public void actionPerformed(ActionEvent event) 
   {
      applet.actionPerformed(new ActionEvent(this,0,""));
	 }
   
}
