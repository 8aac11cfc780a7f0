package psdi.webclient.applet.wfcanvas;

/**
 * Common part of the nodes and relationships of a workflow: the id and the row of the record that
 * the page keeps for it, and whether that record is marked for deletion.
 */
public abstract class WorkflowEntity
{
   /**
    * Null until the page gives the entity an id.
    */
   protected String id;
   protected int mboRow;
   protected boolean toBeDeleted;

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }

   public int getMboRow()
   {
      return mboRow;
   }

   public void setMboRow(int mboRow)
   {
      this.mboRow = mboRow;
   }

   public boolean isToBeDeleted()
   {
      return toBeDeleted;
   }

   public void setToBeDeleted(boolean toBeDeleted)
   {
      this.toBeDeleted = toBeDeleted;
   }

   /**
    * Only an entity the page has given an id to has a record whose properties can be shown; a
    * node or line that was just drawn has none until the page answers.
    */
   public boolean hasProperties()
   {
      return id != null;
   }

   /**
    * Returns a new entity with the same values, used for drop copies and undo snapshots.
    */
   public abstract WorkflowEntity copy();

   /**
    * Copies only the common fields. Each subclass calls this from copy and then copies its own
    * fields.
    */
   protected void copyTo(WorkflowEntity entity)
   {
      entity.id = id;
      entity.mboRow = mboRow;
      entity.toBeDeleted = toBeDeleted;
   }
}
