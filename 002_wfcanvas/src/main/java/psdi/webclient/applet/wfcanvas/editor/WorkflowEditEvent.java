package psdi.webclient.applet.wfcanvas.editor;

import java.util.EventObject;

import psdi.webclient.applet.wfcanvas.WorkflowEntity;

/**
 * A change made by the workflow editor. The types are those of WorkflowEditor: 2 selection, 3 move
 * (sent before the entity moves), 5 add, 6 delete, 8 undo state.
 */
public class WorkflowEditEvent extends EventObject
{
  /**
   * One of WorkflowEditor's EVENT_ constants.
   */
  protected int type;
  /**
   * Null for undo state events, which concern no entity.
   */
  protected WorkflowEntity entity;

  public WorkflowEditEvent( Object source, int type, WorkflowEntity entity )
  {
    super( source );
    this.type = type;
    this.entity = entity;
  }

  public int getType()
  {
    return type;
  }

  public WorkflowEntity getEntity()
  {
    return entity;
  }
}
