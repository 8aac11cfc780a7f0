/*
 * Acts as a minimal in-process drop target context peer: it hands the drop target the transferable
 * of the current drag and records whether the target's listener accepted the drag. The drag
 * handler reads getTargetActions after each listener call, so the accepted flag, set by acceptDrag
 * and cleared by rejectDrag, decides which actions the drag source sees and whether a drop is sent
 * at all. It starts out false, so nothing counts as accepted until the listener accepts.
 */
package psdi.webclient.applet.wfcanvas.diagram.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.peer.DropTargetContextPeer;

public class WorkflowDropTargetContextPeer implements DropTargetContextPeer 
{
    
    protected DropTarget target;
    protected int actions;
    protected Transferable t;
    protected boolean accepted;
    
	public WorkflowDropTargetContextPeer(DropTarget target, Transferable t) 
	{
        this.target = target;
        this.t = t;
	}
	
	public void setTargetActions(int actions) 
	{
        this.actions = actions;
	}
	/**
	 * Returns the stored actions only while the drag is accepted, and NONE otherwise; this is the
	 * gate the handler applies to drop actions.
	 */
	public int getTargetActions() 
	{
        return accepted ? actions : DnDConstants.ACTION_NONE;
	}
	public DropTarget getDropTarget() 
	{
        return target;
	}
	public DataFlavor[] getTransferDataFlavors() 
	{
        return t.getTransferDataFlavors();		
	}
	public Transferable getTransferable() throws InvalidDnDOperationException 
	{
        return t;
	}
	/**
	 * The transferable is always the object passed in from the drag source in this JVM, so it is
	 * reported as local.
	 */
	public boolean isTransferableJVMLocal() 
	{
        return true;
	}
    /**
     * @see java.awt.dnd.peer.DropTargetContextPeer#acceptDrag(int)
     */
    public void acceptDrag(int dragAction) 
    {
        accepted = true;
    }
    /**
     * @see java.awt.dnd.peer.DropTargetContextPeer#rejectDrag()
     */
    public void rejectDrag() 
    {
        accepted = false;
    }
    /**
     * @see java.awt.dnd.peer.DropTargetContextPeer#acceptDrop(int)
     */
    public void acceptDrop(int dropAction) 
    {
    }
    /**
     * @see java.awt.dnd.peer.DropTargetContextPeer#rejectDrop()
     */
    public void rejectDrop() 
    {
    }
    /**
     * @see java.awt.dnd.peer.DropTargetContextPeer#dropComplete(boolean)
     */
    public void dropComplete(boolean success) 
    {
    }


}
