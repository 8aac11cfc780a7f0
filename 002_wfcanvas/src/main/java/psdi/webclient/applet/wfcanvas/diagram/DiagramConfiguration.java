/*
 * Holds the colours, font, node insets, empty cell sizes, line spacings, error icon and image
 * scale that the diagram reads while it lays out and draws. A caller fills it through the setters.
 * scale then derives a separate configuration for another zoom level, so the original keeps its
 * values. The fields that are not numbers pass to the copy as the same objects.
 */
package psdi.webclient.applet.wfcanvas.diagram;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * Colours, font and sizes of a diagram. scale gives a copy for another zoom level.
 */
public class DiagramConfiguration
{
   protected Color background = Color.white;
   protected Color foreground = Color.black;
   protected Font font;
   /**
    * Zero by default; Diagram adds these insets to each node's preferred size to get column widths
    * and row heights.
    */
   protected Insets nodeInsets = new Insets(0, 0, 0, 0);
   /**
    * Zero until set. Diagram gives rows without nodes this height, and getCell divides by at least
    * 1, so zero does not fail there.
    */
   protected int emptyRowHeight;
   protected int emptyColumnWidth;
   protected Color lineColor = Color.black;
   protected Color negativeLineColor = Color.red;
   protected Color selectedLineColor = Color.yellow;
   protected Color selectedForeground = Color.white;
   protected Color selectedBackground = Color.blue;
   protected Color deletedBackground = Color.gray;
   protected Color currentNodeColor = Color.green;
   /**
    * Spacing between lines that leave or enter one side of a node; Diagram also sizes its arrows
    * from it, with at least 3.
    */
   protected int verticalLineSpacing;
   /**
    * Spacing between the vertical segments that run side by side in one gap.
    */
   protected int horizontalLineSpacing;
   /**
    * Null unless set.
    */
   protected Icon errorIcon;
   /** size of the node images in percent of their own size */
   protected int imageScaleFactor = 100;

   /**
    * Returns a copy with the font, the sizes and the images scaled to percent of this one.
    */
   public DiagramConfiguration scale(int percent)
   {
      // Colours and the icon are assigned, not copied, so both configurations refer to the same
      // objects.
      DiagramConfiguration c = new DiagramConfiguration();
      c.background = background;
      c.foreground = foreground;
      c.lineColor = lineColor;
      c.negativeLineColor = negativeLineColor;
      c.selectedLineColor = selectedLineColor;
      c.selectedForeground = selectedForeground;
      c.selectedBackground = selectedBackground;
      c.deletedBackground = deletedBackground;
      c.currentNodeColor = currentNodeColor;
      c.errorIcon = errorIcon;
      if (font != null)
      {
         // The size is scaled as a float with a floor of 1: a 12-point font at 150 becomes 18.
         c.font = font.deriveFont(Math.max(1f, font.getSize2D() * percent / 100));
      }
      // Integer division truncates: an inset of 5 at 150 percent gives 7.
      c.nodeInsets = new Insets(nodeInsets.top * percent / 100, nodeInsets.left * percent / 100,
         nodeInsets.bottom * percent / 100, nodeInsets.right * percent / 100);
      // Small empty sizes can scale down to 0, for example 1 at 50 percent.
      c.emptyRowHeight = emptyRowHeight * percent / 100;
      c.emptyColumnWidth = emptyColumnWidth * percent / 100;
      // Floored at 1, so lines never collapse onto each other: a spacing of 2 at 40 percent gives
      // 0, which becomes 1.
      c.verticalLineSpacing = Math.max(1, verticalLineSpacing * percent / 100);
      c.horizontalLineSpacing = Math.max(1, horizontalLineSpacing * percent / 100);
      // Scales compound across copies: 100 scaled by 150 gives 150, and scaling that copy by 50
      // gives 75.
      c.imageScaleFactor = imageScaleFactor * percent / 100;
      return c;
   }

   public Color getBackground()
   {
      return background;
   }

   public void setBackground(Color background)
   {
      this.background = background;
   }

   public Color getForeground()
   {
      return foreground;
   }

   public void setForeground(Color foreground)
   {
      this.foreground = foreground;
   }

   public Font getFont()
   {
      return font;
   }

   public void setFont(Font font)
   {
      this.font = font;
   }

   public Insets getNodeInsets()
   {
      // Returns the held Insets itself, so changing it changes this configuration.
      return nodeInsets;
   }

   public void setNodeInsets(Insets nodeInsets)
   {
      this.nodeInsets = nodeInsets;
   }

   public int getEmptyRowHeight()
   {
      return emptyRowHeight;
   }

   public void setEmptyRowHeight(int emptyRowHeight)
   {
      this.emptyRowHeight = emptyRowHeight;
   }

   public int getEmptyColumnWidth()
   {
      return emptyColumnWidth;
   }

   public void setEmptyColumnWidth(int emptyColumnWidth)
   {
      this.emptyColumnWidth = emptyColumnWidth;
   }

   public Color getLineColor()
   {
      return lineColor;
   }

   public void setLineColor(Color lineColor)
   {
      this.lineColor = lineColor;
   }

   public Color getNegativeLineColor()
   {
      return negativeLineColor;
   }

   public void setNegativeLineColor(Color negativeLineColor)
   {
      this.negativeLineColor = negativeLineColor;
   }

   public Color getSelectedLineColor()
   {
      return selectedLineColor;
   }

   public void setSelectedLineColor(Color selectedLineColor)
   {
      this.selectedLineColor = selectedLineColor;
   }

   public Color getSelectedForeground()
   {
      return selectedForeground;
   }

   public void setSelectedForeground(Color selectedForeground)
   {
      this.selectedForeground = selectedForeground;
   }

   public Color getSelectedBackground()
   {
      return selectedBackground;
   }

   public void setSelectedBackground(Color selectedBackground)
   {
      this.selectedBackground = selectedBackground;
   }

   public Color getDeletedBackground()
   {
      return deletedBackground;
   }

   public void setDeletedBackground(Color deletedBackground)
   {
      this.deletedBackground = deletedBackground;
   }

   public Color getCurrentNodeColor()
   {
      return currentNodeColor;
   }

   public int getVerticalLineSpacing()
   {
      return verticalLineSpacing;
   }

   public void setVerticalLineSpacing(int verticalLineSpacing)
   {
      this.verticalLineSpacing = verticalLineSpacing;
   }

   public int getHorizontalLineSpacing()
   {
      return horizontalLineSpacing;
   }

   public void setHorizontalLineSpacing(int horizontalLineSpacing)
   {
      this.horizontalLineSpacing = horizontalLineSpacing;
   }

   public Icon getErrorIcon()
   {
      return errorIcon;
   }

   public void setErrorIcon(Icon errorIcon)
   {
      this.errorIcon = errorIcon;
   }

   public int getImageScaleFactor()
   {
      return imageScaleFactor;
   }

   public void setImageScaleFactor(int imageScaleFactor)
   {
      this.imageScaleFactor = imageScaleFactor;
   }
}
