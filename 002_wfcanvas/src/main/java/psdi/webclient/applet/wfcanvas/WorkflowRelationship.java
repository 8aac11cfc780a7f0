package psdi.webclient.applet.wfcanvas;

/**
 * A line of the workflow from a node (the owner of the action) to its successor. A positive line
 * is followed when the owner's outcome is positive, a negative one otherwise.
 */
public class WorkflowRelationship extends WorkflowEntity
{
   protected WorkflowNode predecessor;
   protected WorkflowNode successor;
   protected boolean negative;
   /**
    * Place among the owner's lines, set when the line joins a workflow; -1 until then.
    */
   protected int index = -1;

   public WorkflowRelationship(WorkflowNode from, WorkflowNode to)
   {
      predecessor = from;
      successor = to;
   }

   public boolean isNegative()
   {
      return negative;
   }

   public void setNegative(boolean negative)
   {
      this.negative = negative;
   }

   public WorkflowNode getPredecessorNode()
   {
      return predecessor;
   }

   public WorkflowNode getSuccessorNode()
   {
      return successor;
   }

   public int getIndex()
   {
      return index;
   }

   public WorkflowEntity copy()
   {
      // The copy points at the same node objects as this line, not at copies of them.
      WorkflowRelationship rel = new WorkflowRelationship(predecessor, successor);
      copyTo(rel);
      rel.negative = negative;
      // The index is carried over. Adding the copy through addRelationship would count it anew.
      rel.index = index;
      return rel;
   }
}
