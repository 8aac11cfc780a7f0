/*
 * Provides the editable workflow diagram: it is a drop target for dragged nodes, turns mouse
 * presses on nodes, relationship lines and the background into DiagramEvents, and switches cursors
 * and tooltips by hover position and drawing mode. The drag listener callbacks accept a drag only
 * when editing is on, the action is copy or move, the target cell is free and the node flavor is
 * offered. drop stores the proxy, action and location, and then run, scheduled on the event
 * thread, fires a move or copy event. In the line-drawing modes getProxy hands out line proxies,
 * and dropComplete turns a finished line drag into a connection between two nodes. Editor change
 * notifications either select an entity or rebuild the diagram.
 */
package psdi.webclient.applet.wfcanvas.diagram.editable;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import psdi.webclient.applet.wfcanvas.Workflow;
import psdi.webclient.applet.wfcanvas.WorkflowEntity;
import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.WorkflowRelationship;
import psdi.webclient.applet.wfcanvas.applet.WorkflowApplet;
import psdi.webclient.applet.wfcanvas.diagram.Diagram;
import psdi.webclient.applet.wfcanvas.diagram.DiagramConfiguration;
import psdi.webclient.applet.wfcanvas.diagram.DiagramEvent;
import psdi.webclient.applet.wfcanvas.diagram.DiagramWorkflowNode;
import psdi.webclient.applet.wfcanvas.diagram.Line;
import psdi.webclient.applet.wfcanvas.diagram.dnd.DnDHandler;
import psdi.webclient.applet.wfcanvas.editor.WorkflowEditEvent;
import psdi.webclient.applet.wfcanvas.editor.WorkflowEditListener;
import psdi.webclient.applet.wfcanvas.editor.WorkflowEditor;
import psdi.webclient.applet.wfcanvas.util.MessageDialog;

public class EditableDiagram extends Diagram 
implements WorkflowEditListener,  
Autoscroll,DropTargetListener, Runnable, MouseListener, MouseMotionListener, DnDContainer 
{

    protected WorkflowEditor editor;
    protected DropTarget dropTarget;
    protected DiagramEvent delayedEvent;
    protected WorkflowApplet applet;
    /**
     * The node proxy, drop action and location taken from the last drop; run reads them later.
     */
    protected WorkflowNodeProxy proxy;
    protected int dropAction;
    protected Point dropLocation;
    protected Point dragStart;
    protected JScrollPane scrollPane;
    protected boolean editable = false;
    /**
     * One of the MODE_ constants; it chooses the proxy type, the cursors and whether a new line is
     * negative.
     */
    protected int mode = MODE_NORMAL;     
    /**
     * Cursors and tooltip texts are keyed by the ITEM_ names; a key that was never set gives null.
     */
    protected Hashtable<String, Cursor> cursors = new Hashtable<String, Cursor>();
    protected Hashtable<String, String> tooltips = new Hashtable<String, String>();
    
    protected static final int SCROLL_MARGIN = 25;
    protected static final int SCROLL_INCREMENT = 5;
    /**
     * Only the node flavor is accepted; isDragOk checks the drag against this list.
     */
    static DataFlavor[] acceptableDropFlavors = {
        WorkflowNodeProxy.nodeFlavor
    };
    
    public static final String ITEM_NODE = "node";
    public static final String ITEM_LINE = "line";
    public static final String ITEM_NORMAL = "normal";
    public static final String ITEM_DRAW_LINE = "line_draw";
    public static final String ITEM_TASK = "task";
    public static final String ITEM_DRAW_NEGATIVE_LINE = "line_draw_neg";

    public static final int MODE_NORMAL = 0;
    public static final int MODE_DRAW_LINE = 1;
    public static final int MODE_DRAW_NEGATIVE_LINE = 2;

	public EditableDiagram(Workflow wf, WorkflowEditor editor, WorkflowApplet applet, boolean editable) 
    {
		super(wf);
        this.applet = applet;
		this.editor = editor;
        this.editable = editable;
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
		editor.addWorkflowEditListener(this);		
        
        // Registers the diagram as its own drop-target listener through the handler's factory and
        // accepts copy and move by default.
        dropTarget = DnDHandler.createDropTarget(this, this);
        dropTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);
	}
	public void setWorkflow(Workflow wf) 
	{
        this.workflow = wf;
	}
	/**
	 * The listener is removed from the old editor before the swap, so the old editor no longer
	 * notifies this diagram.
	 */
	public void setWorkflow(Workflow wf, WorkflowEditor editor, boolean editable) 
	{
		this.editor.removeWorkflowEditListener(this);
		setWorkflow(wf);
		this.editor = editor;
        this.editable = editable;
        editor.addWorkflowEditListener(this);		
	}
	/**
	 * After the base class rebuilds the node components, this diagram is added as a mouse listener
	 * on each node so that presses and hovers over nodes arrive here, and each node gets the node
	 * cursor.
	 */
	public void buildDiagram() 
	{
		super.buildDiagram();
        
        Cursor cursor = getCursor(ITEM_NODE);                  
        
        Iterator it = nodes.iterator();
        while(it.hasNext()) {
            DiagramWorkflowNode node = (DiagramWorkflowNode)it.next();
            node.addMouseListener(this);
            node.addMouseMotionListener(this);
            if(node != null) {
            	node.setCursor(cursor);
            }
        }		
		repaint(100);
	}
    
    public void setMode(int mode)
    {
        this.mode = mode;
    }
    
    public int getMode()
    {
        return mode;
    }   
    
    public Cursor getModeCursor()
    {
        Cursor cursor = null;
        if(mode == MODE_DRAW_NEGATIVE_LINE) {
            cursor = getCursor(ITEM_DRAW_NEGATIVE_LINE);
        } else if(mode == MODE_DRAW_LINE) {
            cursor = getCursor(ITEM_DRAW_LINE);
        } else {
            cursor = getCursor(ITEM_NORMAL);
        }    
        return cursor;
    }

    protected DiagramWorkflowNode createDiagramNode(WorkflowNode node, DiagramConfiguration config) 
    {
        return new EditableDiagramWorkflowNode(node, config, this);
    }
    
    public void setCursor(String name, Cursor cursor) throws Exception 
    {
        cursors.put(name, cursor);
    }
    
    public Cursor getCursor(String name)
    {
        return cursors.get(name);
    }
    
    public void setToolTip(String name, String value) throws Exception 
    {
        tooltips.put(name, value);
    }
    
    public void setScrollPane(JScrollPane sp) 
    {
        scrollPane = sp;
    }
    
    /**
     * Clears the highlight of the old selection first (deselecting a node, or repainting for a
     * line) and then highlights the new one.
     */
    public void setSelection(WorkflowEntity wfe, JScrollPane sp) 
    {
        if(selection instanceof WorkflowNode) {
            selectNode(selection, false, sp);
        }
        if(selection instanceof WorkflowRelationship) {
            repaint(100);
        }
        selection = wfe;
        if(wfe instanceof WorkflowNode) {
            selectNode(wfe, true, sp);
        }
        if(wfe instanceof WorkflowRelationship) {
            repaint();
        }
    }
    
    public String getToolTip(String name) 
    {
        return tooltips.get(name);
    }

    public void workflowChanged(WorkflowEditEvent wee) 
    {
        boolean rebuild = false;
        WorkflowEntity wfe;
        // Types 2 and 7 move the selection to the event's entity; types 5 and 6 rebuild the whole
        // diagram; other types are ignored.
        switch(wee.getType())
        {
        case 2:
        case 7:
            wfe = wee.getEntity();
            setSelection(wfe, scrollPane);
            break;

        case 6:
        case 5:
            rebuild = true;
            break;
        }
        if(rebuild) {
            buildDiagram();
        }
    }
    
    public Dimension getPreferredSize() 
    {
        // Adds a 20-pixel margin to the base preferred size in each direction, so the outer nodes
        // are not drawn right on the scroll edge.
        return new Dimension(preferredSize.width+20, preferredSize.height+20);
    }    
    
	/**
	 * A drag is accepted only when editing is on, the action is exactly COPY or MOVE, no node is
	 * indexed at the cell under the pointer, and the drag offers an acceptable flavor.
	 * COPY_OR_MOVE or any other action value is refused.
	 */
	public boolean isDragOk(DropTargetDragEvent dtde) 
	{
        if(editable) {
            if(dtde.getDropAction() == DnDConstants.ACTION_COPY 
            || dtde.getDropAction() == DnDConstants.ACTION_MOVE) {

                Point p = dtde.getLocation();
                p = getPoint(p.x, p.y);
                if(nodeIndex.get(getNodeKey(p.y,p.x)) != null) {
                    return false;
                }
                
                for(int i = 0; i < acceptableDropFlavors.length; i++) {
                    if(dtde.isDataFlavorSupported(acceptableDropFlavors[i])) {
                        return true;
                    }
                }
                return false;
            }
        }
		return false;
	}

    /**
     * Returns the relationship of the first line that reports it is close to the point, or null if
     * there are no lines or none is near.
     */
    protected WorkflowRelationship getRelationshipFromPoint(Point p) 
    {
        if(lines == null) {
            return null;
        }

        Iterator it = lines.iterator();
        while(it.hasNext()) {
            Line line = (Line)it.next();
            if(line.isClose(p)) {
                return line.getRelationship().getWorkflowRelationship();
            }
        }  
        return null;
    }
    
    /**
     * A link from a node to itself, or one that already exists with the same negative flag, is
     * refused with a message. Otherwise a new relationship is fired to listeners and not added
     * here directly.
     */
    protected void connectNodes(WorkflowNode nodeFrom, WorkflowNode nodeTo, boolean isNegative) 
    {
        DiagramWorkflowNode nfrom = (DiagramWorkflowNode)nodeIndex.get(nodeFrom);
        DiagramWorkflowNode nto   = (DiagramWorkflowNode)nodeIndex.get(nodeTo);

        if(nfrom == nto) {
            MessageDialog.showMessage("message.linetoself");
            return;
        }
        if(nto.connectedTo(nfrom,isNegative)) {
            MessageDialog.showMessage("message.lineexists");
            return;
        }

        WorkflowRelationship lineRel = new WorkflowRelationship(nodeFrom,nodeTo);
        lineRel.setNegative(isNegative);
        fireListeners(new DiagramEvent(this, 2, lineRel, null));
    }

	/**
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	protected void paintComponent(Graphics g) 
	{
        super.paintComponent(g);
	}
    
    /**
     * @see java.awt.dnd.DropTargetListener#dragEnter(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragEnter(DropTargetDragEvent dtde) 
    {
        if(!isDragOk(dtde)) {
            dtde.rejectDrag();
        } else {
            dtde.acceptDrag(dtde.getDropAction());
        }
    }
    /**
     * @see java.awt.dnd.DropTargetListener#dragExit(java.awt.dnd.DropTargetEvent)
     */
    public void dragExit(DropTargetEvent dte) 
    {
    }
    /**
     * @see java.awt.dnd.DropTargetListener#dragOver(java.awt.dnd.DropTargetDragEvent)
     */
    public void dragOver(DropTargetDragEvent dtde) 
    {
        if(!isDragOk(dtde)) {
            dtde.rejectDrag();
        } else {
            dtde.acceptDrag(dtde.getDropAction());
        }
    }
    /**
     * @see java.awt.dnd.DropTargetListener#drop(java.awt.dnd.DropTargetDropEvent)
     */
    public void drop(DropTargetDropEvent dtde) 
    {
        // The drop is only recorded here; the move or copy is fired later from run through
        // invokeLater, once this drop callback has returned.
        try {
            Transferable transferable = dtde.getTransferable();
            if(transferable.isDataFlavorSupported(WorkflowNodeProxy.nodeFlavor)) {
                dtde.acceptDrop(dtde.getDropAction());
                proxy = (WorkflowNodeProxy)transferable.getTransferData(WorkflowNodeProxy.nodeFlavor);
                dropAction = dtde.getDropAction();
                dropLocation = dtde.getLocation();
                dtde.dropComplete(true);
                SwingUtilities.invokeLater(this);
            } else {
                dtde.rejectDrop();
            }
        } 
        catch (IOException ex) {
            ex.printStackTrace();
            dtde.rejectDrop();
        } 
        catch (UnsupportedFlavorException ufException ) {
            ufException.printStackTrace();
            dtde.rejectDrop();
        }
    }
    /**
     * @see java.awt.dnd.DropTargetListener#dropActionChanged(java.awt.dnd.DropTargetDragEvent)
     */
    public void dropActionChanged(DropTargetDragEvent dtde) 
    {
        if(!isDragOk(dtde)) {
            dtde.rejectDrag();
        } else {
            dtde.acceptDrag(dtde.getDropAction());
        }
    }

    /**
     * @see java.awt.dnd.Autoscroll#getAutoscrollInsets()
     */
    public Insets getAutoscrollInsets() 
    {
        // Outside a viewport a fixed 25-pixel band is used. Inside one, the insets are measured
        // from the component's edges so that the band lies SCROLL_MARGIN inside the visible edges.
        // Example: size 1000x800 with view x=100, y=50, w=400, h=300 gives top 75, left 125,
        // bottom 475, right 525.
        if(!(getParent() instanceof JViewport)) {
            return(new Insets(25, 25, 25, 25));
        }

        Rectangle visible = ((JViewport)getParent()).getViewRect();
        Dimension size = getSize();
        Insets si = new Insets(visible.y+SCROLL_MARGIN, visible.x+SCROLL_MARGIN, 
                size.height-(visible.y+visible.height)+SCROLL_MARGIN, 
                size.width-(visible.x+visible.width)+SCROLL_MARGIN);
        return si;
    }

    /**
     * @see java.awt.dnd.Autoscroll#autoscroll(java.awt.Point)
     */
    public void autoscroll(Point cursorLocn) 
    {
        // Each call scrolls along one axis by SCROLL_INCREMENT, testing left, right, top and
        // bottom in that order. The new position is clamped to between 0 and the size minus the
        // view size; for example view x=0 with the cursor at x=10 gives -5, which is clamped back
        // to 0.
        if(getParent() instanceof JViewport) {
            Point current = ((JViewport)getParent()).getViewPosition();
            Rectangle viewRectangle = ((JViewport)getParent()).getViewRect();

            if(cursorLocn.x < viewRectangle.x+SCROLL_MARGIN) {
                current.x -= SCROLL_INCREMENT;
            } else if(cursorLocn.x > viewRectangle.x+viewRectangle.width-SCROLL_MARGIN) {
                current.x += SCROLL_INCREMENT;
            } else if(cursorLocn.y < viewRectangle.y+SCROLL_MARGIN) {
                current.y -= SCROLL_INCREMENT;
            } else if(cursorLocn.y > viewRectangle.y+viewRectangle.height-SCROLL_MARGIN) {
                current.y += SCROLL_INCREMENT;            
            } else {
                return;
            }

            current.x = Math.max(0,current.x);
            current.x = Math.min(getSize().width-viewRectangle.width, current.x);

            current.y = Math.max(0,current.y);
            current.y = Math.min(getSize().height-viewRectangle.height, current.y);

            ((JViewport)getParent()).setViewPosition(current);
        }
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        // The drop location is converted with getPoint; on a copy its y becomes the node's row and
        // its x its column.
        Point p = getPoint(dropLocation.x, dropLocation.y);
                
        Cursor cursor = getModeCursor();
        this.setCursor(cursor);     

        DiagramEvent delayedEvent;
        WorkflowNode node = proxy.getNode();
        if(node == null) {
            return;
        }
        // The node moves only when the action is MOVE and the proxy is not marked as copying; any
        // other case fires an event for a copy of the node at the drop point.
        if(dropAction == DnDConstants.ACTION_MOVE && !proxy.isCopying()) {

            // its a move ?
            delayedEvent = new DiagramEvent(this, 1, node, null);
        } else {

            // its a copy !
            node = (WorkflowNode)node.copy();
            node.setRow(p.y);                                                                               
            node.setColumn(p.x);
            delayedEvent = new DiagramEvent(this, 2, node, null);
        }
                
        delayedEvent.setLocation(p);
        fireListeners(delayedEvent);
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
    /**
     * Presses on a node fire only in normal mode; presses on a line fire in any mode. A single
     * click gives type 0 and more clicks give type 3. Presses that hit neither fire type 0 with
     * the diagram itself as the entity.
     */
    public void mousePressed(MouseEvent e) 
    {
        Object source;
        source = e.getSource();
        Point po;
       
        po = e.getPoint();
        grabFocus();
        if(source instanceof DiagramWorkflowNode) {
            // nodeIndex is looked up by the component here, so it must map diagram node components
            // back to workflow nodes.
            WorkflowNode wfn = (WorkflowNode)nodeIndex.get(source);
            if(wfn != null) {
                if(mode == MODE_NORMAL) {
                    fireListeners(new DiagramEvent(this, 
                            e.getClickCount() == 1 ? 0 : 3, 
                            wfn, e));
                }
            }
            return;
        } else {
            WorkflowRelationship link = getRelationshipFromPoint(po);
            if(link != null) {
                fireListeners(new DiagramEvent(this, 
                        e.getClickCount() == 1 ? 0 : 3, 
                        link, e));
                return;
            }
        }
        fireListeners(new DiagramEvent(this, 0, this, e));
    }
    public void mouseReleased(MouseEvent e) 
    {
    }
    protected void drawConnectorLine(Point p) 
    {
        if(p == null) {
            return;
        }
        Graphics g = getGraphics();
        g.setXORMode(Color.white);
        g.dispose();
    }    
    public void mouseDragged(MouseEvent e) 
    {
    }
    /**
     * A line near the pointer takes priority over the node or background under it, so a line
     * crossing a node shows the line cursor and tooltip.
     */
    public void mouseMoved(MouseEvent e) 
    {
        Cursor cursor;
        Object source;
        Point p;
        String tttext;
        
        cursor = null;
        source = e.getSource();
        p = e.getPoint();
        
        WorkflowRelationship rel = getRelationshipFromPoint(p);
        if(rel != null) {
            
            cursor = getCursor(ITEM_LINE);
            tttext = getToolTip(ITEM_LINE);
            applet.setCursor(cursor);
            this.setCursor(cursor);
            this.setToolTipText(tttext);
        } else if(source instanceof DiagramWorkflowNode) {
            
            // over a node ?
            DiagramWorkflowNode dwn = (DiagramWorkflowNode)source;
            // Mode 2 is negative line drawing; any other non-zero mode uses the plain line-drawing
            // cursor and tooltip.
            if(mode != 0) {
                if(mode == 2) {
                    cursor = getCursor(ITEM_DRAW_NEGATIVE_LINE);
                    dwn.setToolTipText(getToolTip(ITEM_DRAW_NEGATIVE_LINE));
                } else {
                    cursor = getCursor(ITEM_DRAW_LINE);
                    dwn.setToolTipText(getToolTip(ITEM_DRAW_LINE));
                }
            } else {
                cursor = getCursor(ITEM_NODE);
                dwn.setToolTipText(getToolTip(ITEM_NODE));
            }
            dwn.setCursor(cursor);
        } else {    
            
            // over the background
            if(mode == MODE_DRAW_NEGATIVE_LINE) {

                // pointer for draw negative
                cursor = getCursor(ITEM_DRAW_NEGATIVE_LINE);
            } else if(mode == MODE_DRAW_LINE) {
            
                // pointer for draw relations 
                cursor = getCursor(ITEM_DRAW_LINE);
            } else {
                cursor = getCursor(ITEM_NORMAL);
            }
            
            applet.setCursor(cursor);
            this.setCursor(cursor);
            this.setToolTipText("");
        }
    }

    /**
     * Normal mode drags the node itself, while the line-drawing modes drag a line proxy whose drop
     * connects two nodes.
     */
    public Transferable getProxy(DiagramWorkflowNode wfn) 
    {
        if(mode == MODE_NORMAL) {
            return new WorkflowNodeProxy(wfn.getWorkflowNode(), false);
        } else {
            return new WorkflowLineProxy(wfn.getWorkflowNode());
        }
    }
    public boolean isDropSupported() 
    {
        return editable;
    }
    /**
     * Called when a line drag ends on a node; it has no effect when editing is off, and in
     * negative-line mode the new link is negative.
     */
    public void dropComplete(WorkflowNode source, WorkflowNode dest) 
    {
        if(editable) {
            connectNodes(source, dest, mode == MODE_DRAW_NEGATIVE_LINE);
        }
    }

	public void clearCursor() 
    {
		this.setCursor(null);
	}

}
