/*
 * Makes a diagram workflow node both a drag source and, when its container allows drops, a drop
 * target for connecting nodes. A drag gesture starts a drag that carries the Transferable the
 * container builds for this node, and the source callbacks keep the cursor in step with the
 * current drop action. On the target side, only move drags that offer WorkflowLineProxy's flavor
 * are accepted.
 */
package psdi.webclient.applet.wfcanvas.diagram.editable;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

import javax.swing.JApplet;

import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.diagram.Diagram;
import psdi.webclient.applet.wfcanvas.diagram.DiagramConfiguration;
import psdi.webclient.applet.wfcanvas.diagram.DiagramWorkflowNode;
import psdi.webclient.applet.wfcanvas.diagram.dnd.DnDHandler;

public class EditableDiagramWorkflowNode extends DiagramWorkflowNode implements DragSourceListener, DragGestureListener, DropTargetListener {
	protected DragSource dragSource;
	protected Cursor moveCursor;
	protected Cursor copyCursor;
	protected Cursor currentCursor;
	protected DnDContainer container;

	protected Diagram diagram;

	/**
	 * Only the line-proxy flavor is listed, so drags that offer nothing but WorkflowNodeProxy's
	 * flavor are rejected here.
	 */
	static DataFlavor acceptableDropFlavors[] = { WorkflowLineProxy.nodeFlavor, };

	public EditableDiagramWorkflowNode(WorkflowNode node, DiagramConfiguration configuration, DnDContainer container) {
		this(node, configuration, false, container);
	}

	public EditableDiagramWorkflowNode(WorkflowNode node, DiagramConfiguration configuration, boolean inToolbar, DnDContainer container) {
		super(node, configuration, inToolbar);
		this.container = container;
		dragSource = DnDHandler.createDragSource();
		// Nodes in the toolbar can only be copied out, while nodes on the diagram may be copied or
		// moved.
		dragSource.createDefaultDragGestureRecognizer(this, (inToolbar ? DnDConstants.ACTION_COPY : DnDConstants.ACTION_COPY_OR_MOVE), this);
		// The node and both of its labels each get their own drop target, so a drop lands here
		// whichever part is under the pointer.
		if (container.isDropSupported()) {
			DropTarget dropTarget = DnDHandler.createDropTarget(this, this);
			dropTarget.setDefaultActions(DnDConstants.ACTION_MOVE);
			dropTarget = DnDHandler.createDropTarget(imageLabel, this);
			dropTarget.setDefaultActions(DnDConstants.ACTION_MOVE);
			dropTarget = DnDHandler.createDropTarget(textLabel, this);
			dropTarget.setDefaultActions(DnDConstants.ACTION_MOVE);
		}
	}

	/**
	 * A drag is acceptable only when its drop action equals MOVE and it offers one of the listed
	 * flavors.
	 */
	public boolean isDragOk(DropTargetDragEvent event) {
		if (event.getDropAction() != DnDConstants.ACTION_MOVE)
			return false;
		for (int i = 0; i < acceptableDropFlavors.length; i++)
			if (event.isDataFlavorSupported(acceptableDropFlavors[i]))
				return true;
		return false;
	}

	public void dragGestureRecognized(DragGestureEvent event) {
		if (!isEnabled())
			return;

		container.clearCursor();
		// Inside an applet, both cursors come from the node's image, so move and copy look the
		// same; elsewhere the standard drag cursors are used.
		if (container instanceof JApplet) {
			moveCursor = getCursorFromImage();
			copyCursor = getCursorFromImage();
		}
		else {
			moveCursor = DragSource.DefaultMoveDrop;
			copyCursor = DragSource.DefaultCopyDrop;
		}
		currentCursor = moveCursor;
		// The drag starts with the move cursor, and setDragCursor replaces it once the drop action
		// and the target are known.
		dragSource.startDrag(event, currentCursor, container.getProxy(this), this);
	}

	public void dragDropEnd(DragSourceDropEvent event) {
	}

	public void dragEnter(DragSourceDragEvent event) {
		setDragCursor(event);
	}

	public void dragExit(DragSourceEvent event) {
		DragSourceContext context = event.getDragSourceContext();
		currentCursor = DragSource.DefaultMoveNoDrop;
		context.setCursor(currentCursor);
	}

	public void dragOver(DragSourceDragEvent event) {
		setDragCursor(event);
	}

	public void dropActionChanged(DragSourceDragEvent event) {
		setDragCursor(event);
	}

	/**
	 * The effective action is the user's drop action masked by what the target accepts. For
	 * example, drop action MOVE (2) over a target accepting COPY_OR_MOVE (3) gives 2, so the move
	 * cursor is shown. COPY (1) over a MOVE-only target gives 0, and because the drop action has
	 * no MOVE bit, the copy no-drop cursor is shown.
	 */
	public void setDragCursor(DragSourceDragEvent event) {
		DragSourceContext context = event.getDragSourceContext();
		int dropOp = event.getDropAction();
		int targetAct = event.getTargetActions();
		int action = dropOp & targetAct;
		Cursor c = null;
		if (action == DnDConstants.ACTION_NONE) {
			if ((dropOp & DnDConstants.ACTION_MOVE) == DnDConstants.ACTION_MOVE)
				c = DragSource.DefaultMoveNoDrop;
			else
				c = DragSource.DefaultCopyNoDrop;
		}
		else {
			if ((action & DnDConstants.ACTION_MOVE) == DnDConstants.ACTION_MOVE)
				c = moveCursor;
			else
				c = copyCursor;
		}
		// Cursors are swapped only when the choice differs from the context's current cursor.
		if (context.getCursor() != c) {
			container.clearCursor();
			context.setCursor(c);
			currentCursor = c;
			if (container instanceof JApplet) {
				c = getCursorFromImage();
				((JApplet) container).setCursor(c);
			}
			else if (container instanceof EditableDiagram) {
				EditableDiagram diagram = (EditableDiagram) container;
				// An EditableDiagram in mode 0 shows the image cursor, and in any other mode it
				// shows the same cursor as the drag context.
				if (diagram.getMode() == 0)
					c = getCursorFromImage();
				diagram.setCursor(c);
			}
		}

	}

	public void dragEnter(DropTargetDragEvent event) {
		if (!isDragOk(event))
			event.rejectDrag();
		else
			event.acceptDrag(event.getDropAction());
	}

	public void dragExit(DropTargetEvent event) {
	}

	public void dragOver(DropTargetDragEvent event) {
		if (!isDragOk(event))
			event.rejectDrag();
		else
			event.acceptDrag(event.getDropAction());
	}

	public void drop(DropTargetDropEvent event) {
		try {
			Transferable transferable = event.getTransferable();
			// The transferable is checked directly rather than through isDragOk, so the drop
			// action is not tested again at this point.
			if (transferable.isDataFlavorSupported(WorkflowLineProxy.nodeFlavor)) {
				event.acceptDrop(event.getDropAction());
				WorkflowLineProxy proxy = (WorkflowLineProxy) transferable.getTransferData(WorkflowLineProxy.nodeFlavor);
				event.dropComplete(true);

				// The container receives the dragged node first and this node, the drop target,
				// second.
				container.dropComplete(proxy.getNode(), getWorkflowNode());
			}
			else
				event.rejectDrop();
		}
		catch (IOException exception) {
			exception.printStackTrace();
			event.rejectDrop();
		}
		catch (UnsupportedFlavorException ufException) {
			ufException.printStackTrace();
			event.rejectDrop();
		}

	}

	public void dropActionChanged(DropTargetDragEvent event) {
		if (!isDragOk(event))
			event.rejectDrag();
		else
			event.acceptDrag(event.getDropAction());
	}

}
