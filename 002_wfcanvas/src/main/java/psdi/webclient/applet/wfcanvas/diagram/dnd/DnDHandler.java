/*
 * Runs drag and drop inside the applet without the platform's native drag machinery: it stands in
 * as the drag source peer and turns the source component's own mouse drags and releases into
 * drag-source and drop-target events. startDrag must come first, because it saves the cursor and
 * attaches this handler as a mouse listener to the component where the gesture began. Each
 * mouseDragged finds the deepest component under the pointer and sends enter, exit, action-change
 * and over events to both sides. mouseReleased detaches the handler and sends the drop. The drop
 * is sent only if the target's context peer, created lazily per drop context and cached in
 * contextTable, reports that the drag was accepted.
 */
package psdi.webclient.applet.wfcanvas.diagram.dnd;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.peer.DragSourceContextPeer;
import java.awt.dnd.peer.DropTargetContextPeer;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

public class DnDHandler implements DragSourceContextPeer, MouseListener, MouseMotionListener 
{

    protected Cursor cursor;
    protected Cursor oldCursor;
    protected DragSourceContext dsc;
    protected Component comp, over;
    /**
     * Last drop action reported for each target component, so dropActionChanged fires only when
     * that action differs from the previous one sent for the component.
     */
    protected Hashtable<Component, Integer> actionTable = new Hashtable<Component, Integer>();
    /**
     * One context peer per drop context, created on first hover and reused on later drags over the
     * same target.
     */
    protected Hashtable<DropTargetContext, DropTargetContextPeer> contextTable = new Hashtable<DropTargetContext, DropTargetContextPeer>();
    protected Component root;
    protected DropTargetContext dropContext;
	
	/**
	 * The root is the nearest enclosing JApplet, or the topmost parent if there is none;
	 * hit-testing and cursor changes all happen on it so they cover the whole applet.
	 */
	public DnDHandler(DragGestureEvent trigger) 
	{ 
        comp = trigger.getComponent();
        root = comp;
        while(root.getParent() != null 
        && !(root instanceof JApplet)) {
        	root = root.getParent();
        }
	}
	public void startDrag(DragSourceContext dsc, Cursor cursor, Image dragImage, Point imageOffset) throws InvalidDnDOperationException 
	{ 
        this.dsc = dsc;
        
        // Keep the current cursor so it can be restored when the drag ends
        this.oldCursor = root.getCursor();
        
        setCursor(cursor);
        comp.addMouseListener(this);
        comp.addMouseMotionListener(this);
	}
	public Cursor getCursor() 
	{ 
		return cursor;
	}

	/**
	 * A null cursor only clears the stored value and leaves the root's cursor unchanged. A cursor
	 * of the same type as the current one is ignored, so repeated calls during a drag do not reset
	 * the root's cursor.
	 */
	public void setCursor(Cursor cursor) throws InvalidDnDOperationException 
	{ 
        if(cursor == null) {
            this.cursor = cursor;
        }
        
        if(this.cursor != null && cursor.getType() == this.cursor.getType()) {
            return;
        }
        
        this.cursor = cursor;
        if(cursor != null) {
            root.setCursor(cursor);
        }		
	}
	public void transferablesFlavorsChanged() 
	{ 
	}

    /**
     * Converts the event point from the source component into root coordinates and returns the
     * deepest component there, or null when the point lies outside the root.
     */
    protected Component getDropTarget(MouseEvent e) 
    {
        Point p = SwingUtilities.convertPoint((Component)e.getSource(), e.getX(), e.getY(), root);
        return SwingUtilities.getDeepestComponentAt(root, p.x, p.y);
    }

    /**
     * Without Ctrl the action is MOVE and with Ctrl it is COPY. A source that allows only COPY
     * always gets COPY, so a copy-only drag with no Ctrl still yields COPY rather than MOVE.
     */
    protected int getDropAction(MouseEvent e)
    {

        int actions = dsc.getSourceActions();
        int dropAction = ((e.getModifiers() & InputEvent.CTRL_MASK) == 0)
                       ? DnDConstants.ACTION_MOVE : DnDConstants.ACTION_COPY;
        if(actions == DnDConstants.ACTION_COPY) {
            dropAction = DnDConstants.ACTION_COPY;
        }

        return dropAction;
    }
    	
	public void mouseClicked(MouseEvent e) 
	{
	}
	public void mouseEntered(MouseEvent e) 
	{
	}
	public void mouseExited(MouseEvent e) 
	{ 
	}
	public void mousePressed(MouseEvent e) 
	{
	}
	/**
	 * Ends the drag: restores the cursor, detaches the listeners and, if the pointer is over a
	 * component that has a drop target, sends it a drop event.
	 */
	public void mouseReleased(MouseEvent e) 
	{ 
        // Restore the cursor saved in startDrag
        root.setCursor(oldCursor);
        
        comp.removeMouseListener(this);
        comp.removeMouseMotionListener(this);

        if(over == null) {
            return;
        }

        DropTarget target = over.getDropTarget();
        if(target == null) {
            return;
        }

        dropContext = target.getDropTargetContext();

        DropTargetContextPeer contextPeer = contextTable.get(dropContext);

        int actions = target.getDefaultActions();
        int dropAction = getDropAction(e);

        // The peer's target actions are NONE unless the target listener accepted the drag, so
        // masking with them cancels drops that the target rejected. Example: a MOVE drag with the
        // peer accepting COPY_OR_MOVE stays MOVE, and one with the peer rejected becomes NONE.
        if(contextPeer == null) {
            dropAction = DnDConstants.ACTION_NONE;

        } else {
            dropAction &= contextPeer.getTargetActions();
        }

        if(dropAction != DnDConstants.ACTION_NONE) {

            Point cursorLocation = SwingUtilities.convertPoint((Component)e.getSource(), e.getX(), 
                    e.getY(), over);

            DropTargetDropEvent dropEvent = new DropTargetDropEvent(dropContext, 
                    cursorLocation, dropAction, actions);

            target.drop(dropEvent);
        }

        // Resets the drop context through the JDK-internal AWT accessor, and then turns the target
        // off and on again, so the next drag begins from a fresh state.
        sun.awt.AWTAccessor.getDropTargetContextAccessor().reset(dropContext);        
        
        // Reset the target for the next drag
        target.setActive(false);
        target.setActive(true);	
	}

	/**
	 * Each drag step first sends exit events when the pointer has left the previous component. It
	 * then sets up the context peer of the new target and sends the enter, action-changed and over
	 * events.
	 */
	public void mouseDragged(MouseEvent e) 
	{ 
        Component current = getDropTarget(e);
        Component previous = over;

        if(current != previous && over != null) {
            
            ((DragSourceListener)comp).dragExit(new DragSourceEvent(dsc));

            if(dropContext != null) {
                over.getDropTarget().dragExit(new DropTargetEvent(dropContext));            	
            }
        }

        // dropContext is cleared before the new target is found, so a later move off a component
        // with no drop target does not send dragExit to a stale context.
        dropContext = null;
        over = current;
        
        if(current == null) { 
            return;
        }

        DropTarget target = current.getDropTarget();

        if(target == null) { 
            return; 
        }

        dropContext = target.getDropTargetContext();
        DropTargetContextPeer contextPeer = contextTable.get(dropContext);

        // The peer has to be registered on the context through the internal accessor before the
        // target sees any events, because the context sends acceptDrag and rejectDrag to this
        // peer.
        if(contextPeer == null) {
            contextPeer = new WorkflowDropTargetContextPeer(target, dsc.getTransferable());
            contextTable.put(dropContext, contextPeer);
            sun.awt.AWTAccessor.getDropTargetContextAccessor().setDropTargetContextPeer(dropContext, contextPeer);

            contextPeer.setTargetActions(target.getDefaultActions());
        }

        int actions = target.getDefaultActions();
        int dropAction = getDropAction(e);
        Point cursorLocation = SwingUtilities.convertPoint((Component)e.getSource(), e.getX(), 
                e.getY(), over);

        DragSourceDragEvent dragEvent = new DragSourceDragEvent(dsc, dropAction, actions, 
                e.getModifiers());

        DropTargetDragEvent dropEvent = new DropTargetDragEvent(dropContext, cursorLocation, 
                dropAction, actions);

        if(current != previous) {

            ((DragSourceListener)comp).dragEnter(dragEvent);
            target.dragEnter(dropEvent);
        }

        Integer oldAction = actionTable.get(current);

        if(oldAction == null || oldAction.intValue() != dropAction) {

            ((DragSourceListener)comp).dropActionChanged(dragEvent);
            target.dropActionChanged(dropEvent);
            actionTable.put(current, new Integer(dropAction));
        }

        // The target listener runs first so that its accept or reject can update the peer. The
        // source then receives a dragOver whose action has been masked by that result.
        target.dragOver(dropEvent);
        dropAction &= contextPeer.getTargetActions();

        dragEvent = new DragSourceDragEvent(dsc, dropAction, actions, 
                e.getModifiers());

        ((DragSourceListener)comp).dragOver(dragEvent);	
	}
	public void mouseMoved(MouseEvent e) 
	{ 
	}
	
	/**
	 * These factories create the workflow-specific drag source and drop target classes that drags
	 * go through in place of the platform defaults.
	 */
	public static DragSource createDragSource() 
	{ 
        return new WorkflowDragSource();
	}
    
    public static DropTarget createDropTarget(Component c, DropTargetListener dtl) {
        return new WorkflowDropTarget(c, dtl);
    }
}
