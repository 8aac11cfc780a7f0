/*
 * Wraps one workflow node, together with whether the drag is a copy, as a Transferable under its
 * own custom flavor created when the class loads. Requesting that flavor returns the proxy itself,
 * and any other flavor throws UnsupportedFlavorException.
 */
package psdi.webclient.applet.wfcanvas.diagram.editable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.Serializable;

import psdi.webclient.applet.wfcanvas.WorkflowNode;

public class WorkflowNodeProxy implements Transferable, Serializable {
	protected WorkflowNode node;
	protected boolean copying;
	public static DataFlavor nodeFlavor = null;

	static {
		constructFlavors();
	}

	public WorkflowNodeProxy(WorkflowNode node, boolean copying) {
		this.node = node;
		this.copying = copying;
	}

	public WorkflowNode getNode() {
		return node;
	}

	public boolean isCopying() {
		return copying;
	}

	public String toString() {
		return "DnDProxy for : " + node;
	}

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
		// The MIME type differs from WorkflowLineProxy's, so the two flavors never compare equal
		// and a drop target can tell the two kinds of drag apart.
		nodeFlavor = new DataFlavor("application/workflownode", "Workflow Node");
	}

}
