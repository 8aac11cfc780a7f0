package psdi.webclient.applet.wfcanvas;

/**
 * A node of the workflow. It sits in a cell of the diagram grid given by its row and column; the
 * type names its image.
 */
public class WorkflowNode extends WorkflowEntity
{
   protected String title;
   protected String type;
   protected int row;
   protected int column;
   /** bits: 1 the current node of a running process, 2 a node in error */
   protected int state;
   protected String errorKey;
   /**
    * Integer.MAX_VALUE unless set otherwise, so no count of lines can go past it.
    */
   protected int maximumIncoming = Integer.MAX_VALUE;
   protected int maximumOutgoing = Integer.MAX_VALUE;

   /**
    * The id may be null, as for toolbar nodes, which the workflow then leaves out of its index.
    */
   public WorkflowNode(String id)
   {
      this.id = id;
   }

   public String getTitle()
   {
      return title;
   }

   public void setTitle(String title)
   {
      this.title = title;
   }

   public String getType()
   {
      return type;
   }

   public void setType(String type)
   {
      this.type = type;
   }

   public int getRow()
   {
      return row;
   }

   public void setRow(int row)
   {
      this.row = row;
   }

   public int getColumn()
   {
      return column;
   }

   public void setColumn(int column)
   {
      this.column = column;
   }

   public boolean testState(int bit)
   {
      // True only when every bit of the argument is set. For example, testState(3) needs both 1
      // and 2.
      return (state & bit) == bit;
   }

   public String getErrorKey()
   {
      return errorKey;
   }

   public int getMaximumIncoming()
   {
      return maximumIncoming;
   }

   public int getMaximumOutgoing()
   {
      return maximumOutgoing;
   }

   public WorkflowEntity copy()
   {
      WorkflowNode node = new WorkflowNode(id);
      copyTo(node);
      node.title = title;
      node.type = type;
      node.row = row;
      node.column = column;
      node.state = state;
      node.errorKey = errorKey;
      node.maximumIncoming = maximumIncoming;
      node.maximumOutgoing = maximumOutgoing;
      return node;
   }

   public String toString()
   {
      return "WorkflowNode " + id + " " + type + " [" + title + "] at " + row + "," + column;
   }
}
