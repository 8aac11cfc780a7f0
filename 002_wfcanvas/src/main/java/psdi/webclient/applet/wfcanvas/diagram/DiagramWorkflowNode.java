/*
 * Swing panel that shows one workflow node as an icon. Outside the toolbar it adds the title as a
 * label below the icon; in the toolbar it uses a raised bevel border and shows the title as a
 * tooltip instead. It keeps the node's incoming and outgoing diagram relationships in two vectors,
 * indexed by REL_ENTER and REL_EXIT, which the add and remove methods fill. The connectivity tests
 * and position lookups read those vectors, and sort rebuilds them through a TreeSet ordered by
 * RelationshipComparator. Nodes order among themselves by column, then row. Icons scale by the
 * configuration's percentage factor, and the node image can also become a custom cursor that is
 * cached after first use.
 */
package psdi.webclient.applet.wfcanvas.diagram;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.util.Resources;

/**
 * This class represents a node in the diagram - <br>
 *
 * This class acts as the link between the a workflow node in the data model
 * and the actual diagramming view.
 */
public class DiagramWorkflowNode extends JPanel implements Comparable
{
   protected WorkflowNode node;
   /**
    * Index REL_EXIT (0) holds outgoing and REL_ENTER (1) incoming relationships; the getters hand
    * out these live vectors, but sort swaps in new ones, so a vector fetched before sorting stops
    * tracking later changes.
    */
   protected Vector<DiagramWorkflowRelationship> rels[];
   protected JLabel imageLabel;
   protected JLabel textLabel;
   /**
    * Vertical offset from the panel top to the middle of the icon, fixed once in the constructor.
    */
   protected int centerPoint;
   protected boolean state;  // selected/not selected state
   protected Color selectedForeground = Color.white;
   /**
    * Packed RGB value 128, which sets only the blue component.
    */
   protected Color selectedBackground = new Color(128);
   protected boolean inToolbar;
   protected Image image;
   protected DiagramConfiguration configuration;
   
   public static final int REL_EXIT = 0;
   public static final int REL_ENTER = 1;
   
   protected Cursor imageCursor;
   
   public DiagramWorkflowNode(WorkflowNode node, DiagramConfiguration configuration)
   {
      this(node, configuration, false);
   }
   
   // in the toolbar the title is shown as a tooltip instead of a text label
   public DiagramWorkflowNode(WorkflowNode node, DiagramConfiguration configuration, boolean inToolbar)
   {
      this.node = node;
      this.configuration = configuration;
      this.inToolbar = inToolbar;
      rels = new Vector[2];
      rels[REL_ENTER] = new Vector<DiagramWorkflowRelationship>();
      rels[REL_EXIT] = new Vector<DiagramWorkflowRelationship>();
     
      setLayout(new BorderLayout(0,0));

      // The icon is looked up by the node type plus ".gif", falling back to the unknown-node key;
      // if both lookups fail, image stays null.
      ImageIcon icon = (ImageIcon)Resources.getIcon((Object)(node.getType()+".gif"));
      if (icon == null)
      {
         icon = (ImageIcon)Resources.getIcon("node.icon.unknown");
      }
      if (icon != null)
      {
         image = icon.getImage();
      }
      imageLabel = new DiagramWorkflowNodeIcon(this);
      // Only when testState(1) holds is the icon label made opaque and tinted with the
      // configuration's current-node color.
      if (node.testState(1))
      {
         imageLabel.setOpaque(true);
         imageLabel.setBackground(configuration.getCurrentNodeColor());
      }
      add("Center",imageLabel);
      if (inToolbar)
      {
         setBorder(new BevelBorder(BevelBorder.RAISED));
         setToolTipText(node.getTitle());
      }
      else
      {
         textLabel = new JLabel(node.getTitle());
         textLabel.setOpaque(true);
         // The label is opaque and starts with the panel background so that setSelected can show
         // reverse video by changing only the label's colors.
         textLabel.setBackground(getBackground());
         add("South",textLabel);
      }
      
      // Computed after the border is set, so the toolbar bevel insets are included; later layout
      // changes do not update it.
      Insets insets = getInsets();
      centerPoint = insets.top + imageLabel.getPreferredSize().height/2;

   }
   
   public Cursor getCursorFromImage()
   {
      // The cursor is built once and reused; getBestCursorSize may return a size other than 32x32,
      // the image is scaled to whatever it returns, and the hotspot sits at (5,5).
      if (imageCursor == null)
      {
         Toolkit toolkit = Toolkit.getDefaultToolkit();
         Dimension dim = toolkit.getBestCursorSize(32, 32);
         Cursor newCursor = toolkit.createCustomCursor(image.getScaledInstance(dim.width,dim.height,Image.SCALE_SMOOTH),new Point(5,5),getName());
         imageCursor = newCursor;
      }
      
      return imageCursor;
   }
   
   protected Icon generateIcon()
   {
      Image image = this.image;
      int scale = configuration.getImageScaleFactor();
      // A scale of 100 returns the image at its own size; any other value assumes a 16-pixel base,
      // e.g. 150 gives 16*150/100 = 24 pixels square, and integer division makes 10 give 1.
      if (scale != 100)
      {
         ImageIcon icon = new ImageIcon(image);
         image = icon.getImage().getScaledInstance(16 * scale / 100,16 * scale / 100,Image.SCALE_SMOOTH);
      }
      return new ImageIcon(image);
   }

   protected Icon generateErrorIcon()
   {
      ImageIcon icon = (ImageIcon)configuration.getErrorIcon();
      int scale = configuration.getImageScaleFactor();
      // Unlike generateIcon, this scales relative to the error icon's own size, e.g. a 20x20 icon
      // at scale 50 becomes 10x10.
      if (scale == 100)
      {
         return icon;
      }
      Image image = icon.getImage().getScaledInstance(icon.getIconWidth() * scale / 100, icon.getIconHeight() * scale / 100,Image.SCALE_SMOOTH);
      return new ImageIcon(image);
   }

   public void setFont(Font font)
   {
      super.setFont(font);
      // textLabel is null in toolbar mode and until the constructor creates it, so the font is
      // passed on only when the label exists.
      if(textLabel != null) textLabel.setFont(font);
   }
   
   public WorkflowNode getWorkflowNode()
   {
      return node;
   }
   
   /**
    * Returns true if the 'dnode' is a predecessor of the contained node
    */
   public boolean isSuccessorOf(DiagramWorkflowNode dnode)
   {
      // Matches by reference on the WorkflowNode held by each relationship, not by node id.
      Vector rels = dnode.getOutgoingRelationships();
      
      for (int i = 0 ; i < rels.size() ; i++)
      {
         if (((DiagramWorkflowRelationship)rels.elementAt(i)).getSuccessorNode() == node)
         {
            return true;
         }
      }
      
      return false;
   }

   /**
    * Returns true if the 'dnode' is a predecessor of the contained node
    * through a relationship with the given negative flag
    */
   public boolean connectedTo(DiagramWorkflowNode dnode, boolean isNegative)
   {
      // Both the successor and the negative flag must match, so a node reached only through a
      // positive relationship gives false when isNegative is true.
      Vector rels = dnode.getOutgoingRelationships();
      
      for (int i = 0 ; i < rels.size() ; i++)
      {
         if (((DiagramWorkflowRelationship)rels.elementAt(i)).getSuccessorNode() == node && ((DiagramWorkflowRelationship)rels.elementAt(i)).isNegative() == isNegative)
         {
            return true;
         }
      }
      
      return false;
   }
   
   public void addIncomingRelationship(DiagramWorkflowRelationship rel)
   {
      rels[REL_ENTER].add(rel);
   }
   
   public void removeIncomingRelationship(DiagramWorkflowRelationship rel)
   {
      rels[REL_ENTER].remove(rel);
   }
   
   public void addOutgoingRelationship(DiagramWorkflowRelationship rel)
   {
      rels[REL_EXIT].add(rel);
   }
   
   public void removeOutgoingRelationship(DiagramWorkflowRelationship rel)
   {
      rels[REL_EXIT].remove(rel);
   }
   
   public Vector getIncomingRelationships()
   {
      return rels[REL_ENTER];
   }
   
   public Vector getRelationships(int type)
   {
      return rels[type];
   }
   
   public Vector getOutgoingRelationships()
   {
      return rels[REL_EXIT];
   }
   
   public int getRelationshipLocation(DiagramWorkflowRelationship rel, int type)
   {
      // Returns the relationship's stored position index for this direction; a relationship not in
      // the list also yields 0, the same as position index 0.
      Vector rels = this.rels[type];
      
      for (int i = 0 ; i < rels.size() ; i++)
      {
         final DiagramWorkflowRelationship drel = (DiagramWorkflowRelationship)rels.elementAt(i);
         if (rel == drel)
         {
            return drel.getPositionIndex(type);
         }
      }
      
      return 0;
   }

   
   public int compareTo(Object o)
   {
      // Any non-node object compares as less, so this node sorts after it.
      if (!(o instanceof DiagramWorkflowNode))
      {
         return -1;
      }
      
      DiagramWorkflowNode dnode = (DiagramWorkflowNode)o;

      // Column decides first, then row: (column 2, row 5) against (column 2, row 1) gives 4,
      // placing this node after.
      int diff = node.getColumn() - dnode.node.getColumn();
      if (diff != 0)
      {
         return diff;
      }
      
      return node.getRow() - dnode.node.getRow();
   }
   
   public int getColumn()
   {
      return node.getColumn();
   }
   
   public int getRow()
   {
      return node.getRow();
   }

   public Point getLocation()
   {
      Point loc = super.getLocation();
      return loc;
   }
   
   public int getCenterPoint()
   {
      return centerPoint;
   }
   
   // this is used to specify reverse video for the label text - <br>
   public void setSelected(boolean state)
   {
      if (state == this.state)
      {
         return;
      }

      // Selecting applies the selected colors to the label; deselecting copies the panel's current
      // foreground and background back to it.
      this.state = state;

      if (!state)
      {
         textLabel.setForeground(getForeground());
         textLabel.setBackground(getBackground());
      }
      else
      {
         textLabel.setForeground(selectedForeground);
         textLabel.setBackground(selectedBackground);
      }
   }
   
   public void setBackground(Color background)
   {
      super.setBackground(background);
      if(textLabel != null) textLabel.setBackground(background);
   }
   
   public Color getSelectedForeground()
   {
      return selectedForeground;
   }
   
   public void setSelectedForeground(Color selectedForeground)
   {
      this.selectedForeground = selectedForeground;
   }

   public Color getSelectedBackground()
   {
      return selectedBackground;
   }
   
   public void setSelectedBackground(Color selectedBackground)
   {
      this.selectedBackground = selectedBackground;
   }
   
   public boolean moreInomingAllowed()
   {
      // True while the incoming count is below the node's maximum, e.g. a maximum of 1 with one
      // incoming relationship gives false.
      return node.getMaximumIncoming() > rels[REL_ENTER].size();
   }

   public boolean moreOutgoingAllowed()
   {
      return node.getMaximumOutgoing() > rels[REL_EXIT].size();
   }
   
   public String toString()
   {
      return "DiagramWorkflowNode : " + node.getId() + "[" + node.getTitle() + "]";
   }
   
   protected void draw(Graphics g)
   {
      // Each child is painted at its own location by shifting the origin and shifting it back, so
      // g ends with the origin it came in with.
      Point location = imageLabel.getLocation();
      g.translate(location.x, location.y);
      imageLabel.paint(g);
      g.translate(-location.x, -location.y);
      location = textLabel.getLocation();
      g.translate(location.x, location.y);
      textLabel.paint(g);
      g.translate(-location.x, -location.y);
   }
   
   public void sortRelationships()
   {
      sort(REL_ENTER);
      sort(REL_EXIT);
   }

   /**
    * Linear scan of the relationships in the given direction for one already holding this position
    * index.
    */
   public boolean isIndexUsed(int index, int type)
   {
      Vector<DiagramWorkflowRelationship> r = rels[type];
      for (int i = 0 ; i < r.size() ; i++)
      {
         if (r.elementAt(i).getPositionIndex(type) == index)
         {
            return true;
         }
      }
      return false;
   }
   
   protected void sort(int type)
   {
      Vector<DiagramWorkflowRelationship> r = rels[type];
      TreeSet<DiagramWorkflowRelationship> sorted;
      
      // The TreeSet keeps only one of any relationships the comparator reports equal, and its
      // iteration order becomes the new vector's order.
      sorted = new TreeSet<DiagramWorkflowRelationship>(new RelationshipComparator(type));
      for (int i = 0 ; i < r.size() ; i++)
      {
         sorted.add(r.elementAt(i));
      }
      
      r = new Vector<DiagramWorkflowRelationship>();
      Iterator<DiagramWorkflowRelationship> iterator = sorted.iterator();
      
      while (iterator.hasNext())
      {
         r.add(iterator.next());
      }
      // The sorted copy replaces the vector in the array instead of reordering the old one in
      // place.
      rels[type] = r;
      
   }

}
