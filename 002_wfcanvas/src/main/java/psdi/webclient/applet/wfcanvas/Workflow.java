package psdi.webclient.applet.wfcanvas;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The workflow model: its nodes, indexed by id, and the lines between them.
 */
public class Workflow
{
   protected String id;
   protected String name;
   protected boolean editable;
   protected Vector<WorkflowNode> nodes = new Vector<WorkflowNode>();
   protected Vector<WorkflowRelationship> relationships = new Vector<WorkflowRelationship>();
   protected Hashtable<String, WorkflowNode> nodeIndex = new Hashtable<String, WorkflowNode>();

   /** the entity to select when the diagram is shown */
   public WorkflowEntity selected;

   public Workflow(String id, String name, boolean editable)
   {
      this.id = id;
      this.name = name;
      this.editable = editable;
   }

   public boolean isEditable()
   {
      return editable;
   }

   public void addNode(WorkflowNode node)
   {
      nodes.addElement(node);
      // toolbar nodes have no id, and a Hashtable takes no null key
      if (node.getId() != null)
      {
         nodeIndex.put(node.getId(), node);
      }
   }

   public void removeNode(WorkflowNode node)
   {
      nodes.removeElement(node);
      // The entry is dropped only if it still maps to this node, so another node indexed under the
      // same id keeps its entry.
      if (node.getId() != null && nodeIndex.get(node.getId()) == node)
      {
         nodeIndex.remove(node.getId());
      }
   }

   /**
    * A line's index counts the lines already present with the same owner node object. For example,
    * a node's third line gets 2. Removing a line does not renumber the others.
    */
   public void addRelationship(WorkflowRelationship rel)
   {
      int index = 0;
      for (int i = 0; i < relationships.size(); i++)
      {
         if (relationships.elementAt(i).getPredecessorNode() == rel.getPredecessorNode())
         {
            index++;
         }
      }
      rel.index = index;
      relationships.addElement(rel);
   }

   public void removeRelationship(WorkflowRelationship rel)
   {
      relationships.removeElement(rel);
   }

   public Hashtable getNodeIndex()
   {
      return nodeIndex;
   }

   public Vector getNodes()
   {
      return nodes;
   }

   public Vector<WorkflowRelationship> getRelationships()
   {
      return relationships;
   }

   /**
    * Returns the line whose owner node has the row nodeRow and whose own row is actionRow, or null.
    */
   public WorkflowRelationship getRelationship(int nodeRow, int actionRow)
   {
      // Returns the first match and skips lines without an owner.
      for (int i = 0; i < relationships.size(); i++)
      {
         WorkflowRelationship rel = relationships.elementAt(i);
         if (rel.getPredecessorNode() != null && rel.getPredecessorNode().getMboRow() == nodeRow
            && rel.getMboRow() == actionRow)
         {
            return rel;
         }
      }
      return null;
   }
}
