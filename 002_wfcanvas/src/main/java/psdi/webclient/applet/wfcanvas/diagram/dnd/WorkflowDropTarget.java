package psdi.webclient.applet.wfcanvas.diagram.dnd;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;

/**
 * Drop target of the applet's components. DnDHandler finds it on the component under the pointer
 * and sends it the drag and drop events.
 */
public class WorkflowDropTarget extends DropTarget
{
    public WorkflowDropTarget(Component c, DropTargetListener dtl)
    {
        // DropTarget's constructor registers itself as the component's drop target.
        super(c, dtl);
    }
}
