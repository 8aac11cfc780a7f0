package psdi.webclient.applet.wfcanvas.diagram;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import psdi.webclient.applet.wfcanvas.Workflow;
import psdi.webclient.applet.wfcanvas.WorkflowEntity;
import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.WorkflowRelationship;

/**
 * Draws a workflow: the nodes are child components placed in the cells of a grid (a node's row
 * and column), and the lines between them are drawn as horizontal and vertical segments in the
 * gaps between the cells.
 *
 * A column is as wide as its widest node plus the node insets, a row as high as its highest node;
 * a column or row without nodes has the empty width or height. One empty column and row more are
 * kept at the end for new nodes.
 */
public class Diagram extends JPanel
{
   protected Workflow workflow;
   protected DiagramConfiguration configuration = new DiagramConfiguration();
   protected Vector<DiagramWorkflowNode> nodes = new Vector<DiagramWorkflowNode>();
   protected Vector<Line> lines = new Vector<Line>();
   /** the last segment of each line, which carries its arrow */
   protected Vector<Line> arrows = new Vector<Line>();
   /**
    * Holds three kinds of entries: the key of a cell to the diagram node in it, a workflow node to
    * its diagram node and a diagram node to its workflow node.
    */
   protected Hashtable nodeIndex = new Hashtable();
   protected WorkflowEntity selection;
   protected Dimension preferredSize = new Dimension(0, 0);
   protected Vector<DiagramListener> listeners = new Vector<DiagramListener>();
   protected int columnX[] = new int[0];
   protected int columnWidth[] = new int[0];
   protected int rowY[] = new int[0];
   protected int rowHeight[] = new int[0];

   public Diagram(Workflow workflow)
   {
      super(null);
      this.workflow = workflow;
   }

   public void setConfiguration(DiagramConfiguration configuration)
   {
      this.configuration = configuration;
   }

   public void addDiagramListener(DiagramListener listener)
   {
      listeners.addElement(listener);
   }

   public void fireListeners(DiagramEvent e)
   {
      Vector<DiagramListener> copy = new Vector<DiagramListener>(listeners);
      for (int i = 0; i < copy.size(); i++)
      {
         copy.elementAt(i).diagramChanged(e);
      }
   }

   protected DiagramWorkflowNode createDiagramNode(WorkflowNode node, DiagramConfiguration config)
   {
      return new DiagramWorkflowNode(node, config);
   }

   public Object getNodeKey(int row, int col)
   {
      return row + "," + col;
   }

   /**
    * Builds the diagram anew from the workflow and the configuration.
    */
   public void buildDiagram()
   {
      removeAll();
      nodes = new Vector<DiagramWorkflowNode>();
      lines = new Vector<Line>();
      arrows = new Vector<Line>();
      nodeIndex = new Hashtable();
      setBackground(configuration.getBackground());

      int columns = 0;
      int rows = 0;
      Vector wfNodes = workflow.getNodes();
      for (int i = 0; i < wfNodes.size(); i++)
      {
         WorkflowNode node = (WorkflowNode)wfNodes.elementAt(i);
         DiagramWorkflowNode dnode = createDiagramNode(node, configuration);
         if (configuration.getFont() != null)
         {
            dnode.setFont(configuration.getFont());
         }
         dnode.setForeground(configuration.getForeground());
         dnode.textLabel.setForeground(configuration.getForeground());
         dnode.setBackground(node.isToBeDeleted() ? configuration.getDeletedBackground() : configuration.getBackground());
         dnode.setSelectedForeground(configuration.getSelectedForeground());
         dnode.setSelectedBackground(configuration.getSelectedBackground());
         nodes.addElement(dnode);
         add(dnode);
         nodeIndex.put(getNodeKey(node.getRow(), node.getColumn()), dnode);
         nodeIndex.put(node, dnode);
         nodeIndex.put(dnode, node);
         columns = Math.max(columns, node.getColumn() + 1);
         rows = Math.max(rows, node.getRow() + 1);
      }

      // size and place the columns and rows, then the nodes in the middle of their cells
      Insets insets = configuration.getNodeInsets();
      columnWidth = new int[columns + 1];
      rowHeight = new int[rows + 1];
      Arrays.fill(columnWidth, configuration.getEmptyColumnWidth());
      Arrays.fill(rowHeight, configuration.getEmptyRowHeight());
      for (int i = 0; i < nodes.size(); i++)
      {
         DiagramWorkflowNode dnode = nodes.elementAt(i);
         Dimension size = dnode.getPreferredSize();
         columnWidth[dnode.getColumn()] = Math.max(columnWidth[dnode.getColumn()], size.width + insets.left + insets.right);
         rowHeight[dnode.getRow()] = Math.max(rowHeight[dnode.getRow()], size.height + insets.top + insets.bottom);
      }
      columnX = offsets(columnWidth);
      rowY = offsets(rowHeight);
      for (int i = 0; i < nodes.size(); i++)
      {
         DiagramWorkflowNode dnode = nodes.elementAt(i);
         Dimension size = dnode.getPreferredSize();
         int c = dnode.getColumn();
         int r = dnode.getRow();
         dnode.setBounds(columnX[c] + (columnWidth[c] - size.width) / 2, rowY[r] + (rowHeight[r] - size.height) / 2,
            size.width, size.height);
         dnode.doLayout();
      }

      // lines whose ends are both shown, with their slots on each side
      Vector<DiagramWorkflowRelationship> drels = new Vector<DiagramWorkflowRelationship>();
      Vector<WorkflowRelationship> rels = workflow.getRelationships();
      for (int i = 0; i < rels.size(); i++)
      {
         WorkflowRelationship rel = rels.elementAt(i);
         DiagramWorkflowNode from = (DiagramWorkflowNode)nodeIndex.get(rel.getPredecessorNode());
         DiagramWorkflowNode to = (DiagramWorkflowNode)nodeIndex.get(rel.getSuccessorNode());
         if (from != null && to != null)
         {
            DiagramWorkflowRelationship drel = new DiagramWorkflowRelationship(rel, from, to);
            from.addOutgoingRelationship(drel);
            to.addIncomingRelationship(drel);
            drels.addElement(drel);
         }
      }
      for (int i = 0; i < nodes.size(); i++)
      {
         DiagramWorkflowNode dnode = nodes.elementAt(i);
         dnode.sortRelationships();
         for (int type = DiagramWorkflowNode.REL_EXIT; type <= DiagramWorkflowNode.REL_ENTER; type++)
         {
            Vector r = dnode.getRelationships(type);
            for (int j = 0; j < r.size(); j++)
            {
               ((DiagramWorkflowRelationship)r.elementAt(j)).setPositionIndex(type, j);
            }
         }
      }
      for (int i = 0; i < drels.size(); i++)
      {
         addLines(drels.elementAt(i));
      }

      preferredSize = new Dimension(columnX[columns] + columnWidth[columns], rowY[rows] + rowHeight[rows]);
      setPreferredSize(preferredSize);
      if (selection instanceof WorkflowNode)
      {
         selectNode(selection, true, null);
      }
      revalidate();
      repaint();
   }

   protected static int[] offsets(int sizes[])
   {
      int result[] = new int[sizes.length];
      for (int i = 1; i < sizes.length; i++)
      {
         result[i] = result[i - 1] + sizes[i - 1];
      }
      return result;
   }

   /**
    * Routes a line from the right side of its owner to the left side of its successor. It goes
    * along the gap right of the owner's column; a line to a node that is not in the next column
    * then runs along the gap below the lower of the two rows and the gap left of the successor's
    * column, so it crosses no node. Several lines on one side of a node are spread by the line
    * spacings.
    */
   protected void addLines(DiagramWorkflowRelationship drel)
   {
      DiagramWorkflowNode from = drel.from;
      DiagramWorkflowNode to = drel.to;
      Insets insets = configuration.getNodeInsets();
      int exit = drel.getPositionIndex(DiagramWorkflowNode.REL_EXIT);
      int enter = drel.getPositionIndex(DiagramWorkflowNode.REL_ENTER);
      int exitShift = spread(exit, from.getOutgoingRelationships().size(), configuration.getVerticalLineSpacing());
      int enterShift = spread(enter, to.getIncomingRelationships().size(), configuration.getVerticalLineSpacing());
      Rectangle f = from.getBounds();
      Rectangle t = to.getBounds();
      int x1 = f.x + f.width;
      int y1 = f.y + from.getCenterPoint() + exitShift;
      int x2 = t.x;
      int y2 = t.y + to.getCenterPoint() + enterShift;
      int c = from.getColumn();
      int xa = columnX[c] + columnWidth[c] + spread(exit, from.getOutgoingRelationships().size(), configuration.getHorizontalLineSpacing());
      Vector<Point> points = new Vector<Point>();
      points.addElement(new Point(x1, y1));
      points.addElement(new Point(xa, y1));
      if (to.getColumn() == c + 1)
      {
         points.addElement(new Point(xa, y2));
      }
      else
      {
         int r = Math.max(from.getRow(), to.getRow());
         int yc = rowY[r] + rowHeight[r] + exitShift;
         int xb = columnX[to.getColumn()] + insets.left / 2 + spread(enter, to.getIncomingRelationships().size(), configuration.getHorizontalLineSpacing());
         points.addElement(new Point(xa, yc));
         points.addElement(new Point(xb, yc));
         points.addElement(new Point(xb, y2));
      }
      points.addElement(new Point(x2, y2));
      Line line = null;
      for (int i = 1; i < points.size(); i++)
      {
         Point p = points.elementAt(i - 1);
         Point q = points.elementAt(i);
         if (!p.equals(q))
         {
            line = new Line(drel, p.x, p.y, q.x, q.y);
            lines.addElement(line);
         }
      }
      if (line != null && line.getType() == Line.HORIZONTAL)
      {
         arrows.addElement(line);
      }
   }

   /**
    * Shift of slot index of count slots, spaced by spacing and centred on 0.
    */
   protected static int spread(int index, int count, int spacing)
   {
      return (2 * index - (count - 1)) * spacing / 2;
   }

   /**
    * Returns the grid cell of a point, x the column and y the row; points past the last column or
    * row give cells of the empty size beyond it.
    */
   public Point getPoint(int x, int y)
   {
      return new Point(getCell(x, columnX, columnWidth, configuration.getEmptyColumnWidth()),
         getCell(y, rowY, rowHeight, configuration.getEmptyRowHeight()));
   }

   protected static int getCell(int pos, int start[], int size[], int emptySize)
   {
      for (int i = 0; i < start.length; i++)
      {
         if (pos < start[i] + size[i])
         {
            return i;
         }
      }
      int end = (start.length == 0) ? 0 : start[start.length - 1] + size[start.length - 1];
      return start.length + (pos - end) / Math.max(1, emptySize);
   }

   /**
    * Shows a node as selected or not, keeps it as the selection while selected and, when selected,
    * scrolls it into view. A node the editor has moved to another cell is laid out anew first.
    */
   public void selectNode(WorkflowEntity entity, boolean selected, JScrollPane sp)
   {
      DiagramWorkflowNode dnode = (DiagramWorkflowNode)nodeIndex.get(entity);
      if (dnode == null)
      {
         return;
      }
      WorkflowNode node = (WorkflowNode)entity;
      if (selected)
      {
         selection = entity;
      }
      else if (selection == entity)
      {
         selection = null;
      }
      if (nodeIndex.get(getNodeKey(node.getRow(), node.getColumn())) != dnode)
      {
         buildDiagram();
         dnode = (DiagramWorkflowNode)nodeIndex.get(entity);
      }
      dnode.setSelected(selected);
      if (selected && sp != null)
      {
         scrollRectToVisible(dnode.getBounds());
      }
   }

   protected void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      drawLines(g);
   }

   /**
    * Draws the lines: positive in the line colour, negative in the negative colour, the selected
    * one thicker in the selected colour; an arrow marks the successor's end.
    */
   protected void drawLines(Graphics g)
   {
      Graphics2D g2 = (Graphics2D)g;
      int arrow = Math.max(3, configuration.getVerticalLineSpacing());
      for (int i = 0; i < lines.size(); i++)
      {
         Line line = lines.elementAt(i);
         WorkflowRelationship rel = line.getRelationship().getWorkflowRelationship();
         boolean selected = (rel == selection);
         g2.setColor(selected ? configuration.getSelectedLineColor()
            : rel.isNegative() ? configuration.getNegativeLineColor() : configuration.getLineColor());
         g2.setStroke(new BasicStroke(selected ? 3 : 1));
         g2.drawLine(line.x1, line.y1, line.x2, line.y2);
         if (arrows.contains(line))
         {
            g2.fillPolygon(new int[] { line.x2, line.x2 - arrow, line.x2 - arrow },
               new int[] { line.y1, line.y1 - arrow, line.y1 + arrow }, 3);
         }
      }
      g2.setStroke(new BasicStroke(1));
   }

   /**
    * Returns the whole diagram as an image, for printing.
    */
   public Image getImage()
   {
      Dimension size = getPreferredSize();
      BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      g.setColor(getBackground());
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      drawLines(g);
      for (int i = 0; i < nodes.size(); i++)
      {
         DiagramWorkflowNode dnode = nodes.elementAt(i);
         Point p = dnode.getLocation();
         g.translate(p.x, p.y);
         dnode.draw(g);
         g.translate(-p.x, -p.y);
      }
      g.dispose();
      return image;
   }
}
