package psdi.webclient.applet.wfcanvas.diagram;

import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.WorkflowRelationship;

/**
 * A line of the diagram between two diagram nodes. On each side (DiagramWorkflowNode.REL_EXIT at
 * its owner, REL_ENTER at its successor) it has a slot, its place among the lines of that side.
 */
public class DiagramWorkflowRelationship
{
   protected WorkflowRelationship rel;
   protected DiagramWorkflowNode from;
   protected DiagramWorkflowNode to;
   /**
    * One slot per side, indexed by the side type. An index other than 0 or 1 throws
    * ArrayIndexOutOfBoundsException.
    */
   protected int positionIndex[] = new int[2];

   public DiagramWorkflowRelationship(WorkflowRelationship rel, DiagramWorkflowNode from, DiagramWorkflowNode to)
   {
      this.rel = rel;
      this.from = from;
      this.to = to;
   }

   public WorkflowRelationship getWorkflowRelationship()
   {
      return rel;
   }

   public WorkflowNode getSuccessorNode()
   {
      return rel.getSuccessorNode();
   }

   public boolean isNegative()
   {
      return rel.isNegative();
   }

   public int getPositionIndex(int type)
   {
      return positionIndex[type];
   }

   public void setPositionIndex(int type, int index)
   {
      positionIndex[type] = index;
   }

   /**
    * Orders the lines of one side by the cell of the node at their other end, top to bottom, then
    * left to right, so lines leave and enter without crossing each other. Distinct lines never
    * compare equal.
    */
   public int compareTo(int type, DiagramWorkflowRelationship other)
   {
      if (other == this)
      {
         return 0;
      }
      // Any type other than REL_EXIT is treated as the entering side.
      WorkflowNode mine = (type == DiagramWorkflowNode.REL_EXIT) ? rel.getSuccessorNode() : rel.getPredecessorNode();
      WorkflowNode theirs = (type == DiagramWorkflowNode.REL_EXIT) ? other.rel.getSuccessorNode() : other.rel.getPredecessorNode();
      int diff = mine.getRow() - theirs.getRow();
      if (diff == 0)
      {
         diff = mine.getColumn() - theirs.getColumn();
      }
      // In the same cell, a negative line sorts after a positive one.
      if (diff == 0 && isNegative() != other.isNegative())
      {
         diff = isNegative() ? 1 : -1;
      }
      if (diff == 0)
      {
         // Two lines to the same cell with the same sign are ordered by identity hash. The order
         // is arbitrary but stays the same while both objects live, so each still gets its own
         // slot.
         diff = System.identityHashCode(this) < System.identityHashCode(other) ? -1 : 1;
      }
      return diff;
   }
}
