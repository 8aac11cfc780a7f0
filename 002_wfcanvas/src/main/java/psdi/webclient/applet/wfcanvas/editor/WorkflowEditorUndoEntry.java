package psdi.webclient.applet.wfcanvas.editor;

import psdi.webclient.applet.wfcanvas.WorkflowEntity;

/**
 * One recorded editor event: the entity changed and a copy of it as it was when the event came.
 */
public class WorkflowEditorUndoEntry
{
  protected int timestamp;
  protected WorkflowEntity selected;
  protected int type;
  protected WorkflowEntity original;
  protected WorkflowEntity copy;

  public WorkflowEditorUndoEntry( int timestamp, WorkflowEntity selected, int type, WorkflowEntity entity )
  {
    this.timestamp = timestamp;
    this.selected = selected;
    this.type = type;
    this.original = entity;
    // This is a copy of the state at event time, while original keeps the live object.
    this.copy = ( entity == null ) ? null : entity.copy();
  }
}
