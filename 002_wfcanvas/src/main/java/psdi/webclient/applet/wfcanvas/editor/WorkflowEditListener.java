package psdi.webclient.applet.wfcanvas.editor;

import java.util.EventListener;

/**
 * Listener for the changes the workflow editor makes.
 */
public interface WorkflowEditListener extends EventListener
{
  /**
   * WorkflowEditor calls this synchronously, on the thread that made the edit.
   */
  public void workflowChanged( WorkflowEditEvent e );
}
