package psdi.webclient.applet.wfcanvas.diagram;

import java.util.EventListener;

/**
 * Listener for what happens on a diagram.
 */
public interface DiagramListener extends EventListener
{
   /**
    * The event's type tells what happened, and getObject tells what it happened to.
    */
   public void diagramChanged(DiagramEvent e);
}
