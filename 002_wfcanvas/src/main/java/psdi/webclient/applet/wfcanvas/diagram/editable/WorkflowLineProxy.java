/*
 * Wraps one workflow node as a Transferable offered under a single custom flavor, which is created
 * once when the class loads. Asking for that flavor returns the proxy itself, and any other flavor
 * throws UnsupportedFlavorException.
 */
package psdi.webclient.applet.wfcanvas.diagram.editable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;

import psdi.webclient.applet.wfcanvas.WorkflowNode;

public class WorkflowLineProxy implements Transferable, Serializable {
	protected WorkflowNode node;
	public static DataFlavor nodeFlavor = null;

	static {
		constructFlavors();
	}

	public WorkflowLineProxy(WorkflowNode node) {
		this.node = node;
	}

	public WorkflowNode getNode() {
		return node;
	}

	public String toString() {
		return "DnDLineProxy for : " + node;
	}

	/**
	 * Callers cast the returned proxy and unwrap the node with getNode, as
	 * EditableDiagramWorkflowNode.drop does.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(nodeFlavor))
			return this;
		throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor f[] = new DataFlavor[1];
		f[0] = nodeFlavor;
		return f;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(nodeFlavor);
	}

	protected static void constructFlavors() {
		nodeFlavor = new DataFlavor("application/workflowconnectnode", "Workflow Node");
	}

}
