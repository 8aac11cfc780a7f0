/*
 * Records workflow edits as entries on a stack by listening to the editor it registers with, and
 * undoes the most recent group by calling the inverse editor operation for each entry. Entries
 * pushed under the same editor timestamp form one group, which restoreFrame undoes together.
 */
package psdi.webclient.applet.wfcanvas.editor;

import java.util.Stack;

import psdi.webclient.applet.wfcanvas.WorkflowEntity;
import psdi.webclient.applet.wfcanvas.WorkflowNode;

public class WorkflowEditorUndo implements WorkflowEditListener
{
  protected Stack<WorkflowEditorUndoEntry> undoStack = new Stack<WorkflowEditorUndoEntry>();
  protected WorkflowEditor editor;
  /**
   * Set while restoreFrame runs, so that any workflowChanged call made during the restore is
   * ignored rather than recorded.
   */
  protected boolean inRestore = false;

  protected WorkflowEditorUndo( WorkflowEditor editor )
  {
    this.editor = editor;
    editor.addWorkflowEditListener( this );
  }

  protected void clear()
  {
    undoStack = new Stack<WorkflowEditorUndoEntry>();
  }

  protected boolean isEmpty()
  {
    return undoStack.isEmpty();
  }

  protected int getTopTimestamp()
  {
    if( isEmpty() )
      return 0;
    WorkflowEditorUndoEntry entry = undoStack.peek();
    return entry.timestamp;
  }

  public void workflowChanged( WorkflowEditEvent e )
  {
    System.out.println( "WorkflowEditorUndo: workflowchanged" );
    if( inRestore )
      return;
    // these event types are not recorded for undo
    switch( e.getType() )
    {
      case 2:
      case 7:
      case 8:
        return;
    }
    // Each entry stores the editor's current timestamp and selection, along with the event type
    // and entity.
    undoStack.push( new WorkflowEditorUndoEntry( editor.getTimestamp(), editor.getSelected(),
        e.getType(), e.getEntity() ) );
    editor.testUndoState();
  }

  /**
   * Restores the last operation performed on the workflow, i.e. all entries on top of the undo
   * stack sharing the same timestamp.
   */
  public boolean restoreFrame()
  {
    if( isEmpty() || inRestore )
      return false;
    inRestore = true;
    int timestamp = -1;

    // For example, with entries timestamped 7, 7, 5 from the top, both 7s are popped and undone,
    // and the loop stops at 5.
    while( !isEmpty() && ( timestamp == -1 || undoStack.peek().timestamp == timestamp ) )
    {
      WorkflowEditorUndoEntry entry = undoStack.pop();
      timestamp = entry.timestamp;
      WorkflowEntity entity = entry.original;
      WorkflowEntity copy = entry.copy;
      switch( entry.type )
      {
        // Types 0 and 5 are undone by deleting the entity, 1 and 6 by adding it back, and 3 by
        // moving the node to the column and row held in the entry's copy. Any other type is popped
        // without action.
        case 0:
        case 5:
        {
          editor.delete( entity );
          break;
        }
        case 1:
        case 6:
        {
          editor.add( entity );
          break;
        }
        case 3:
        {
          editor.move( entity, ( (WorkflowNode) copy ).getColumn(), ( (WorkflowNode) copy ).getRow() );
          break;
        }
      }
    }
    inRestore = false;
    editor.testUndoState();
    return true;
  }
}
