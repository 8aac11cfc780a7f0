package psdi.webclient.applet.wfcanvas.diagram;

import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The image of a diagram node, with the error icon over its corner when the node is in error. It
 * takes no mouse listeners, so presses reach the node's drag recognizer.
 */
public class DiagramWorkflowNodeIcon extends JLabel
{
   protected Icon errorIcon;

   public DiagramWorkflowNodeIcon(DiagramWorkflowNode node)
   {
      setHorizontalAlignment(CENTER);
      // a node whose type has no image shows its title only
      if (node.image != null)
      {
         setIcon(node.generateIcon());
      }
      // The overlay is built only when an error icon is configured. paintComponent can then test
      // errorIcon alone.
      if (node.getWorkflowNode().testState(2) && node.configuration.getErrorIcon() != null)
      {
         errorIcon = node.generateErrorIcon();
      }
   }

   protected void paintComponent(Graphics g)
   {
      // The label paints first, so the error icon lies over the node image at the top left.
      super.paintComponent(g);
      if (errorIcon != null)
      {
         errorIcon.paintIcon(this, g, 0, 0);
      }
   }
}
