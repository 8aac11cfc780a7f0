package psdi.webclient.applet.wfcanvas.util;

import java.util.Vector;

import psdi.webclient.applet.wfcanvas.Workflow;
import psdi.webclient.applet.wfcanvas.WorkflowNode;

/**
 * Workflow helpers.
 */
public class WorkflowUtilities
{
  /**
   * Builds the workflow of the toolbar's drag nodes: one node, without id, for each type of the
   * comma list, titled with its type. Null gives an empty workflow.
   */
  public static Workflow buildWorkflowDragIcons( String types )
  {
    Workflow workflow = new Workflow( "toolbar", "toolbar", false );
    // Names are trimmed and empty ones dropped, so "TASK, ,STOP" gives two nodes, in list order.
    Vector tokens = StringTools.btokenize( types, ',' );
    for( int i = 0; i < tokens.size(); i++ )
    {
      String type = (String) tokens.elementAt( i );
      WorkflowNode node = new WorkflowNode( null );
      node.setType( type );
      node.setTitle( type );
      workflow.addNode( node );
    }
    return workflow;
  }
}
