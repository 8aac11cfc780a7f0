package psdi.webclient.applet.wfcanvas.applet;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * Glass pane shown while the applet waits for the page. While it is visible it takes every mouse
 * and key event of the applet and shows its cursor, the wait cursor.
 */
public class GlassPane extends JComponent
{
    protected WorkflowApplet applet;

    public GlassPane(WorkflowApplet applet) {
        this.applet = applet;
        // A component with mouse listeners receives the mouse events over it, so nothing below
        // gets them.
        MouseAdapter blocker = new MouseAdapter() {};
        addMouseListener(blocker);
        addMouseMotionListener(blocker);
        addMouseWheelListener(blocker);
        // Keys are consumed here, which also keeps the diagram's shortcuts from running.
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                e.consume();
            }
            public void keyReleased(KeyEvent e) {
                e.consume();
            }
            public void keyTyped(KeyEvent e) {
                e.consume();
            }
        });
        // Without this, Tab and Shift-Tab would move the focus instead of reaching the listener
        // that consumes them.
        setFocusTraversalKeysEnabled(false);
    }

    /**
     * Takes the focus while visible and hands it back to the diagram when hidden.
     */
    @Override
    public void setVisible(boolean visible) {
        // Read before the change, so the focus moves only when visibility really changes.
        boolean wasVisible = isVisible();
        super.setVisible(visible);
        if (visible && !wasVisible) {
            requestFocusInWindow();
        } else if (!visible && wasVisible && applet.diagram != null) {
            applet.diagram.requestFocusInWindow();
        }
    }
}
