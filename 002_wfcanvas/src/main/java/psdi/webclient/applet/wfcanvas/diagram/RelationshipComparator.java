/*
 * Orders DiagramWorkflowRelationship objects through their compareTo for the type fixed at
 * construction; a pair that is not two relationships compares as equal.
 */
package psdi.webclient.applet.wfcanvas.diagram;

import java.util.Comparator;

public class RelationshipComparator implements Comparator 
{
   protected int type;
   
   public RelationshipComparator(int type)
   {
      this.type = type;
   }
   
   public int compare(Object o1, Object o2)
   {
      if (o1 instanceof DiagramWorkflowRelationship && o2 instanceof DiagramWorkflowRelationship)
      {
         return ((DiagramWorkflowRelationship)o1).compareTo(type,(DiagramWorkflowRelationship)o2);
      }
      
      return 0;
   }

   public boolean equals(Object o)
   {
      return (o == this);
   }

}
