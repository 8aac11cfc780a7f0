package psdi.webclient.applet.wfcanvas.diagram.editable;

import java.awt.datatransfer.Transferable;

import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.diagram.DiagramWorkflowNode;

/**
 * What holds editable diagram nodes: it gives the data a node drag carries, says whether its nodes
 * take drops, and hears of a line drawn from one node onto another.
 */
public interface DnDContainer
{
	/**
	 * The Transferable that a drag of this node carries.
	 */
	public Transferable getProxy(DiagramWorkflowNode node);

	public boolean isDropSupported();

	/**
	 * source is the node the line starts at; dest is the node it was dropped on.
	 */
	public void dropComplete(WorkflowNode source, WorkflowNode dest);

	public void clearCursor();
}
