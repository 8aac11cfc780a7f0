package psdi.webclient.applet.wfcanvas.editor;

import java.util.Vector;

import psdi.webclient.applet.wfcanvas.Workflow;
import psdi.webclient.applet.wfcanvas.WorkflowEntity;
import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.WorkflowRelationship;

/**
 * Makes the changes to a workflow and tells its listeners of each one. All events of one edit call
 * carry the same timestamp, so the undo stack can take them back as one step.
 */
public class WorkflowEditor
{
  public static final int EVENT_SELECT = 2;
  public static final int EVENT_MOVE = 3;
  public static final int EVENT_ADD = 5;
  public static final int EVENT_DELETE = 6;
  public static final int EVENT_UNDO_STATE = 8;

  protected Workflow workflow;
  protected Vector<WorkflowEditListener> listeners = new Vector<WorkflowEditListener>();
  protected boolean editable;
  /**
   * Raised once per edit call, before its events go out, so all of them carry the new value.
   */
  protected int timestamp = 0;
  protected WorkflowEditorUndo undo;
  /**
   * The last state told to listeners, so testUndoState fires only on a change.
   */
  protected boolean undoable = false;

  public WorkflowEditor( Workflow workflow )
  {
    this.workflow = workflow;
    // Taken once here. A later change to the workflow's own flag is not followed; setEditable
    // overrides it.
    this.editable = workflow.isEditable();
    undo = new WorkflowEditorUndo( this );
  }

  public void setEditable( boolean editable )
  {
    this.editable = editable;
  }

  public int getTimestamp()
  {
    return timestamp;
  }

  public WorkflowEntity getSelected()
  {
    return workflow.selected;
  }

  public void setSelected( WorkflowEntity entity, boolean notify )
  {
    workflow.selected = entity;
    // Selection works even when not editable and does not advance the timestamp.
    if( notify )
      fireEvent( EVENT_SELECT, entity );
  }

  /**
   * Adds a node or a line to the workflow; a line joins its owner's lines.
   */
  public void add( WorkflowEntity entity )
  {
    // A read-only editor or a null entity is a silent no-op that uses no timestamp.
    if( !editable || entity == null )
      return;
    timestamp++;
    // Anything not a node is cast to a relationship. Any other WorkflowEntity type throws
    // ClassCastException.
    if( entity instanceof WorkflowNode )
      workflow.addNode( (WorkflowNode) entity );
    else
      workflow.addRelationship( (WorkflowRelationship) entity );
    fireEvent( EVENT_ADD, entity );
  }

  /**
   * Deletes a node or a line. A node takes its lines with it; they are deleted first, under the
   * same timestamp. A deleted selection is cleared.
   */
  public void delete( WorkflowEntity entity )
  {
    if( !editable || entity == null )
      return;
    timestamp++;
    if( entity instanceof WorkflowNode )
    {
      // The loop walks a snapshot, since removeEntity takes lines out of the workflow during it.
      Vector<WorkflowRelationship> rels = new Vector<WorkflowRelationship>( workflow.getRelationships() );
      for( int i = 0; i < rels.size(); i++ )
      {
        WorkflowRelationship rel = rels.elementAt( i );
        // A line from a node to itself matches both tests but is removed once.
        if( rel.getPredecessorNode() == entity || rel.getSuccessorNode() == entity )
          removeEntity( rel );
      }
    }
    // The node goes after its lines, so listeners never see a line whose end is already gone.
    removeEntity( entity );
  }

  protected void removeEntity( WorkflowEntity entity )
  {
    if( entity instanceof WorkflowNode )
      workflow.removeNode( (WorkflowNode) entity );
    else
      workflow.removeRelationship( (WorkflowRelationship) entity );
    // A deleted entity must not stay selected.
    if( workflow.selected == entity )
      workflow.selected = null;
    fireEvent( EVENT_DELETE, entity );
  }

  /**
   * Moves a node to the given cell. The event goes out before the move, so a listener can keep the
   * old cell; the diagram lays the node out anew when it is selected.
   */
  public void move( WorkflowEntity entity, int column, int row )
  {
    if( !editable || !( entity instanceof WorkflowNode ) )
      return;
    timestamp++;
    fireEvent( EVENT_MOVE, entity );
    ( (WorkflowNode) entity ).setColumn( column );
    ( (WorkflowNode) entity ).setRow( row );
  }

  /**
   * Tells the listeners when undo becomes possible or impossible.
   */
  public void testUndoState()
  {
    // True when there is anything to take back.
    boolean state = !undo.isEmpty();
    if( state != undoable )
    {
      undoable = state;
      fireEvent( EVENT_UNDO_STATE, null );
    }
  }

  public void addWorkflowEditListener( WorkflowEditListener listener )
  {
    // A listener already registered (by equals) is not added twice, so it gets each event once.
    if( !listeners.contains( listener ) )
      listeners.addElement( listener );
  }

  public void removeWorkflowEditListener( WorkflowEditListener listener )
  {
    listeners.removeElement( listener );
  }

  protected void fireEvent( int type, WorkflowEntity entity )
  {
    WorkflowEditEvent e = new WorkflowEditEvent( this, type, entity );
    // a copy, since a listener may register or leave while the event goes round
    Vector<WorkflowEditListener> copy = new Vector<WorkflowEditListener>( listeners );
    for( int i = 0; i < copy.size(); i++ )
      copy.elementAt( i ).workflowChanged( e );
  }
}
