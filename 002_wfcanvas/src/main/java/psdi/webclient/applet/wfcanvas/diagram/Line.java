/*
 * Segment owned by a diagram relationship. Its coordinates are normalized so x1 <= x2 and y1 <=
 * y2, and it is classified as horizontal, vertical or other. Lines sort by type, then by their
 * fixed coordinate, then by identity. Horizontal and vertical lines support hit testing within a
 * band of plus or minus CLOSE pixels, overlap checks between lines of the same type, and crossing
 * points between a vertical line and a horizontal one.
 */
package psdi.webclient.applet.wfcanvas.diagram;

import java.awt.Point;

public class Line implements Comparable 
{
   protected int x1;
   protected int y1;
   protected int x2;
   protected int y2;
   protected int type;
   protected DiagramWorkflowRelationship rel;
   
   protected static final int HORIZONTAL = 0;
   protected static final int VERTICAL   = 1;
   protected static final int OTHER      = 2;
   
   protected static final int CLOSE      = 2;
   
   public Line(DiagramWorkflowRelationship rel, int x1, int y1, int x2,int y2)
   {
      this.rel = rel;
      int temp;
      // Each axis is swapped on its own, so endpoint pairs are not kept: (10,0)-(0,10) is stored
      // as (0,0)-(10,10).
      if (x1 > x2)
      {
         temp = x1;
         x1 = x2;
         x2 = temp;
      }
      if (y1 > y2)
      {
         temp = y1;
         y1 = y2;
         y2 = temp;
      }
      this.x1   = x1;
      this.y1   = y1;
      this.x2   = x2;
      this.y2   = y2;
      
      // A zero-length line, with both ends equal, is classified as VERTICAL.
      if (x1 == x2)
      {
         type = VERTICAL;
      }
      else
      if (y1 == y2)
      {
         type = HORIZONTAL;
      }
      else
      {
         type = OTHER;
      }
   }
   
   public int getType()
   {
      return type;
   }
   
   public DiagramWorkflowRelationship getRelationship()
   {
      return rel;
   }
   
   
   public int compareTo(Object o)
   {
      if (!(o instanceof Line))
      {
         return -1;
      }
      Line line = (Line)o;
      if (this == line)
      {
         return 0;
      }
      
      // Lines of different types are ordered by type.
      if (line.type != type)
      {
         return type < line.type ? -1 : 1;
      }
      
      // Vertical lines compare by x; horizontal lines compare by y1.
      int mine   = (type == Line.VERTICAL) ? x1 : y1;
      int theirs = (type == Line.VERTICAL) ? line.x1 : line.y1;
      if (mine != theirs)
      {
         return mine < theirs ? -1 : 1;
      }
      
      // Distinct lines at the same coordinate are ordered by identity so both survive in a sorted set.
      int h1 = System.identityHashCode(this);
      int h2 = System.identityHashCode(line);
      return h1 < h2 ? -1 : (h1 == h2 ? 0 : 1);
   }

   /**
    * Returns true if the point is in the tolerance band
    */
   public boolean isClose(Point point)
   {
      if (type == Line.OTHER)
      {
         return false;
      }
      
      if (type == Line.HORIZONTAL)
      {
         // For a horizontal line at y=50 spanning x 10 to 30, the point (20,52) is close and
         // (20,53) is not.
         return ((point.x >= x1 && point.x <= x2) && (point.y >= y1-CLOSE && point.y <= y1+CLOSE)); 
      }

      return ((point.y >= y1 && point.y <= y2) && (point.x >= x1-CLOSE && point.x <= x1+CLOSE)); 
   }

   /**
    * Returns true if the line overlaps this one
    */
   public boolean overlap(Line line)
   {
      if (type != line.type)
      {
         return false;
      }
      
      if (type == HORIZONTAL)
      {
         if (y1 != line.y1)
         {
            return false;
         }
         
         // True when either endpoint of this line lies within the other line's span, bounds
         // included, and both lines share the same y.
         return ((x1 >= line.x1 && x1 <= line.x2) || (x2 >= line.x1 && x2 <= line.x2));
      }
      
      if (type == VERTICAL)
      {
         if (x1 != line.x1)
         {
            return false;
         }
         
         return ((y1 >= line.y1 && y1 <= line.y2) || (y2 >= line.y1 && y2 <= line.y2));
      }
      
      return false;
   }
   
   /**
    * Returns the intersection point with this line.  If the lines
    * do not cross, this returns 'null'.   <br>
    */
   public Point intersect(Line line)
   {
      if (line.type == type)
      {
         return null;
      }
      
      if (line.type == Line.OTHER || type == Line.OTHER)
      {
         return null;
      }
      
      // The bounds are strict, so lines that only touch at an end give null: vertical x=10 over y
      // 0..20 and horizontal y=5 over x 0..30 give (10,5).
      if (type == VERTICAL && line.x1 < x1 && x1 < line.x2)
      {
         if (line.y1 > y1 && line.y1 < y2)
         {
            return new Point(x1,line.y1);
         }
      }
      else
      if (type == HORIZONTAL && line.x1 > x1 && line.x1 < x2)
      {
         if (y1 > line.y1 && y1 < line.y2)
         {
            return new Point(line.x1,y1);
         }
      }
      return null;
   }
   
   public String toString()
   {
      if (type == Line.HORIZONTAL)
      {
         return "Horizontal line from " + x1 + "," + y1 + " to " + x2 + "," + y2;
      }
      if (type == Line.VERTICAL)
      {
         return "Vertical line from " + x1 + "," + y1 + " to " + x2 + "," + y2;
      }
      return "Line from " + x1 + "," + y1 + " to " + x2 + "," + y2;
   }

}
