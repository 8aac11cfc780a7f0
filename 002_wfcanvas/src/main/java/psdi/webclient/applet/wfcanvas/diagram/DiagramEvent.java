package psdi.webclient.applet.wfcanvas.diagram;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * Something that happened on a diagram. Types: 0 click (selection), 1 move of a node, 2 add of a
 * node copy or a new line, 3 double click (properties). The location is a grid cell, x the column
 * and y the row.
 */
public class DiagramEvent extends EventObject
{
   /**
    * One of the four types 0 to 3 listed above.
    */
   protected int type;
   protected Object object;
   protected MouseEvent mouseEvent;
   /**
    * The constructor leaves this null; it stays null until setLocation is called.
    */
   protected Point location;

   public DiagramEvent(Object source, int type, Object object, MouseEvent e)
   {
      super(source);
      this.type = type;
      this.object = object;
      this.mouseEvent = e;
   }

   public int getType()
   {
      return type;
   }

   public Object getObject()
   {
      return object;
   }

   public MouseEvent getMouseEvent()
   {
      return mouseEvent;
   }

   public Point getLocation()
   {
      return location;
   }

   public void setLocation(Point location)
   {
      this.location = location;
   }
}
