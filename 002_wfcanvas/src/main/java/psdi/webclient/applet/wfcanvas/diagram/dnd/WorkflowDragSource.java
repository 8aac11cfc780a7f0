package psdi.webclient.applet.wfcanvas.diagram.dnd;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceListener;

/**
 * Drag source whose drags are run by a DnDHandler instead of the platform, so they stay inside the
 * applet and work on Swing mouse events alone.
 */
public class WorkflowDragSource extends DragSource
{
    /**
     * All the shorter startDrag calls end here. The handler plays the platform's drag peer.
     */
    @Override
    public void startDrag(DragGestureEvent trigger, Cursor dragCursor, Image dragImage, Point imageOffset,
        Transferable transferable, DragSourceListener dsl, FlavorMap flavorMap)
    {
        // Each drag gets its own handler, built from the gesture that started it.
        DnDHandler handler = new DnDHandler(trigger);
        // The context binds the listener and the transferable. The handler then drives it where a
        // platform peer would.
        DragSourceContext dsc = createDragSourceContext(trigger, dragCursor, dragImage, imageOffset, transferable, dsl);
        handler.startDrag(dsc, dragCursor, dragImage, imageOffset);
    }
}
