/*
 * Runs the workflow applet end to end and checks its results. Each test calls start to load a
 * sample page, optionally with text substitutions. It then acts through a java.awt.Robot or the
 * page's invoke calls, and checks the page's log, the applet's model and the diagram's components.
 * Every read of Swing state goes through edt so it runs on the event dispatch thread. Because the
 * applet answers input asynchronously, waitFor and event poll those reads. After each test, close
 * disposes every window so the next start opens into an empty screen.
 */
package psdi.webclient.applet.wfcanvas.applet;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import plugin.AppletHost;
import psdi.webclient.applet.wfcanvas.WorkflowEntity;
import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.WorkflowRelationship;
import psdi.webclient.applet.wfcanvas.diagram.Diagram;
import psdi.webclient.applet.wfcanvas.diagram.DiagramWorkflowNode;

/**
 * Each job of the applet, started from the host stand-in on its sample page and done with the
 * mouse and keys of a Robot or by the page's calls; the page's event log and the diagram show the
 * result.
 */
public class WorkflowAppletTest {
    /**
     * Set by start from AppletHost.start; its log collects the entries the tests search by prefix,
     * and its applet field is the applet under test.
     */
    JSObject page;
    WorkflowApplet applet;
    Robot robot;

    /**
     * The replace arguments are read as pairs of old text and new text, applied in order with
     * String.replace, so every occurrence is changed. An odd count runs past the end of the array
     * at the last pair.
     */
    void start(String... replace) throws Exception {
        // Assume marks the test skipped rather than failed, since Robot and the applet's windows
        // both need a real display.
        Assume.assumeFalse("needs a display: run under xvfb-run", GraphicsEnvironment.isHeadless());
        String text = new String(AppletHost.class.getResourceAsStream("/sample-workflow.txt").readAllBytes(), StandardCharsets.UTF_8);
        for (int i = 0; i < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        // The edited text goes to a temporary file because AppletHost.start loads its page from a
        // URL.
        File file = File.createTempFile("page", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        page = AppletHost.start(file.toURI().toURL());
        applet = (WorkflowApplet) page.applet;
        robot = new Robot();
        // A 10 ms pause after each robot event keeps moves and presses apart, so the applet sees
        // them as separate events.
        robot.setAutoDelay(10);
        // Draining the event queue here lets the first robot input land on a window that is
        // already laid out.
        robot.waitForIdle();
    }

    @After
    public void close() throws Exception {
        // Window.getWindows also returns the dialogs and popups a test opened, so none of them
        // outlive the test.
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }

    /**
     * Runs c on the event dispatch thread and blocks for its result. If the caller is already on
     * that thread, c runs directly, because queueing it and then waiting on get there would
     * deadlock. An exception from c reaches the caller wrapped in an ExecutionException.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        FutureTask<T> task = new FutureTask<>(c);
        SwingUtilities.invokeLater(task);
        return task.get();
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times with 50 ms between tries, about five seconds in all. A final check
        // then fails the test with the state as it stands at that moment.
        for (int i = 0; i < 100 && !edt(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", edt(condition));
    }

    /** Waits for the page's log entry that starts so, and returns it. */
    String event(String start) throws Exception {
        waitFor(() -> page.log.stream().anyMatch(e -> e.startsWith(start)));
        // Only the first matching entry is returned. With event("movenode"), an entry such as
        // "movenode wfapplet {...}" matches by its prefix alone.
        return page.log.stream().filter(e -> e.startsWith(start)).findFirst().get();
    }

    /** Waits for a message dialog, closes it and returns its text. */
    String dialogText() throws Exception {
        waitFor(() -> showingDialog() != null);
        return edt(() -> {
            JDialog dialog = showingDialog();
            JOptionPane pane = pane(dialog);
            // The dialog is disposed before returning, so a later dialogText waits for a new
            // dialog instead of finding this one again.
            dialog.dispose();
            return String.valueOf(pane.getMessage());
        });
    }

    /**
     * Returns the first showing JDialog in the order Window.getWindows lists them, or null when
     * none is showing.
     */
    static JDialog showingDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    /**
     * Searches the component tree depth first and returns the first JOptionPane found, or null if
     * the tree holds none.
     */
    static JOptionPane pane(Container c) {
        for (Component k : c.getComponents()) {
            JOptionPane p = (k instanceof JOptionPane) ? (JOptionPane) k : (k instanceof Container) ? pane((Container) k) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Each child of the diagram is cast to DiagramWorkflowNode, so this assumes the diagram holds
     * only node components. It returns null when no title matches, which the delete test relies
     * on.
     */
    DiagramWorkflowNode node(String title) throws Exception {
        return edt(() -> {
            for (Component c : applet.diagram.getComponents()) {
                if (((DiagramWorkflowNode) c).getWorkflowNode().getTitle().equals(title)) {
                    return (DiagramWorkflowNode) c;
                }
            }
            return null;
        });
    }

    /**
     * getLocationOnScreen needs the component to be showing on screen, so this works only for a
     * visible component.
     */
    static Point center(Component c) throws Exception {
        return edt(() -> {
            Point p = c.getLocationOnScreen();
            return new Point(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        });
    }

    /** A point of the diagram, on the screen. */
    Point at(int x, int y) throws Exception {
        // Offsets are taken from the diagram's top-left corner on screen. For example, at(5, 5) is
        // five pixels in from that corner, a spot the tests treat as empty background.
        Point p = edt(() -> applet.diagram.getLocationOnScreen());
        return new Point(p.x + x, p.y + y);
    }

    /** The point just right of a node with one line out, on that line. */
    Point onLineFrom(String title) throws Exception {
        DiagramWorkflowNode n = node(title);
        // The x offset is four pixels past the node's right edge, and getCenterPoint is added to
        // the node's top as a vertical offset.
        return at(n.getX() + n.getWidth() + 4, n.getY() + n.getCenterPoint());
    }

    /**
     * button is an InputEvent mask. Setting count to 2 gives two quick press-release pairs, which
     * the applet takes as a double click.
     */
    void click(Point p, int button, int count) {
        robot.mouseMove(p.x, p.y);
        for (int i = 0; i < count; i++) {
            robot.mousePress(button);
            robot.mouseRelease(button);
        }
        robot.waitForIdle();
    }

    void click(Point p) {
        click(p, InputEvent.BUTTON1_DOWN_MASK, 1);
    }

    /** Drags along the points with the left button. */
    void drag(Point... path) {
        // Each leg of the path is split into ten steps, with waitForIdle after each, so the applet
        // gets a run of drag events instead of one jump. For example, from (0,0) to (100,50), step
        // 3 lands on (30,15).
        robot.mouseMove(path[0].x, path[0].y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int k = 1; k < path.length; k++) {
            Point from = path[k - 1], to = path[k];
            for (int i = 1; i <= 10; i++) {
                robot.mouseMove(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10);
                robot.waitForIdle();
            }
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    AbstractButton button(String action) {
        // actions maps an action name to a Vector whose first element is taken to be the toolbar
        // button for that action.
        return (AbstractButton) ((Vector) applet.actions.get(action)).elementAt(0);
    }

    void press(String action) throws Exception {
        // Clicking the button's center runs its own listener, the same way a user's click would,
        // and only works while the button is enabled.
        click(center(button(action)));
    }

    WorkflowEntity selected() throws Exception {
        return edt(() -> applet.editor.getSelected());
    }

    @Test
    public void showsTheWorkflowWithItsLinesAndSelection() throws Exception {
        start();
        // The sample page holds seven nodes, and the diagram shows one component for each of them.
        assertEquals(7, (int) edt(() -> applet.diagram.getComponentCount()));
        // nodes stand in their columns, left to right, and the given node is selected
        assertTrue(node("Start").getX() < node("Review request").getX());
        assertTrue(node("Order parts").getY() < node("Ask requester").getY());
        assertEquals("Start", ((WorkflowNode) selected()).getTitle());
        BufferedImage image = edt(() -> (BufferedImage) applet.diagram.getImage());
        int black = 0, red = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Pixels are counted only when they exactly match the opaque black or opaque red
                // ARGB value, so shaded edge pixels are not counted.
                black += image.getRGB(x, y) == 0xff000000 ? 1 : 0;
                red += image.getRGB(x, y) == 0xffff0000 ? 1 : 0;
            }
        }
        assertTrue("positive and negative lines drawn", black > 300 && red > 100);
    }

    @Test
    public void aDiagramOfItsOwnTakesItsSizeAndKeepsTheSelectionWhenRebuilt() throws Exception {
        start();
        edt(() -> {
            // A separate Diagram is built over the same workflow to check that its preferred size
            // covers every child it laid out.
            Diagram d = new Diagram(applet.workflow);
            d.buildDiagram();
            for (Component c : d.getComponents()) {
                assertTrue(c.getX() + c.getWidth() <= d.getPreferredSize().width && c.getY() + c.getHeight() <= d.getPreferredSize().height);
            }
            DiagramWorkflowNode first = (DiagramWorkflowNode) d.getComponent(0);
            d.selectNode(first.getWorkflowNode(), true, null);
            // Rebuilding creates new node components. The selection must still show through the
            // foreground of every label that has text, while empty labels are skipped.
            d.buildDiagram();
            DiagramWorkflowNode rebuilt = (DiagramWorkflowNode) d.getComponent(0);
            assertNotSame(first, rebuilt);
            for (Component k : rebuilt.getComponents()) {
                if (k instanceof JLabel && !((JLabel) k).getText().isEmpty()) {
                    assertEquals(rebuilt.getSelectedForeground(), k.getForeground());
                }
            }
            return null;
        });
    }

    @Test
    public void selectsANodeOrALine() throws Exception {
        start();
        click(center(node("Review request")));
        assertEquals("Review request", ((WorkflowNode) selected()).getTitle());
        assertTrue(button(WorkflowApplet.ACTION_DELETE).isEnabled());
        click(onLineFrom("Start"));
        WorkflowRelationship line = (WorkflowRelationship) selected();
        assertEquals("Start", line.getPredecessorNode().getTitle());
        assertEquals("Review request", line.getSuccessorNode().getTitle());
        // A click on empty background leaves the line selected; assertSame requires the very same
        // relationship object.
        click(at(5, 5));
        assertSame(line, selected());
    }

    @Test
    public void opensTheNodeLineAndDiagramPopups() throws Exception {
        start();
        click(center(node("Approved?")), InputEvent.BUTTON3_DOWN_MASK, 1);
        waitFor(() -> applet.nodePopup.isVisible());
        click(onLineFrom("Start"), InputEvent.BUTTON3_DOWN_MASK, 1);
        waitFor(() -> applet.relPopup.isVisible());
        click(at(5, 5), InputEvent.BUTTON3_DOWN_MASK, 1);
        // The first item of the diagram popup is a checked box. The second item is the one clicked
        // next.
        waitFor(() -> applet.diagramPopup.isVisible() && ((JCheckBoxMenuItem) applet.diagramPopup.getComponent(0)).isSelected());
        // an item of a popup runs its action: draw positive lines
        click(center(applet.diagramPopup.getComponent(1)));
        // After that click, the diagram's mode reads 1.
        assertEquals(1, (int) edt(() -> applet.diagram.getMode()));
    }

    @Test
    public void addsANodeDraggedFromTheToolbar() throws Exception {
        start();
        // The first node in the toolbar's drag list is the TASK node, as the node_type in the
        // event shows.
        DiagramWorkflowNode task = (DiagramWorkflowNode) edt(() -> applet.dragNodes.elementAt(0));
        drag(center(task), at(10, 10));
        // A drop ten pixels in from the diagram's corner is reported as cell 0, 0.
        assertTrue(event("addnode wfapplet").contains("node_type=TASK, node_x=0, node_y=0"));
        // The page adds the node only after it receives the event, so the test waits until the
        // model and the diagram both count eight.
        waitFor(() -> applet.workflow.getNodes().size() == 8 && applet.diagram.getComponentCount() == 8);
        WorkflowNode added = (WorkflowNode) selected();
        assertEquals("N7", added.getId());
        assertEquals(7, added.getMboRow());
        assertSame(added, node("TASK").getWorkflowNode());
    }

    @Test
    public void movesANode() throws Exception {
        start();
        DiagramWorkflowNode stop = node("Stop");
        Point from = center(stop);
        // A drag 70 pixels straight down is reported in cell units, here node_y=2.
        drag(from, new Point(from.x, from.y + 70));
        assertEquals("movenode wfapplet {node_row=6, node_type=STOP, node_x=5, node_y=2}", event("movenode"));
        // node("Stop") is looked up again because rebuilding replaces components, while stop still
        // holds the old position for comparison.
        waitFor(() -> node("Stop").getY() > stop.getY() + 50);
        assertEquals(2, node("Stop").getWorkflowNode().getRow());
    }

    @Test
    public void connectsNodesAndRefusesLinesToItselfAndTwice() throws Exception {
        start();
        press(WorkflowApplet.ACTION_MODE_LINE);
        drag(center(node("Start")), center(node("Stop")));
        String added = event("addaction");
        // The event names the owner and member nodes by id, here 1 for Start and 7 for Stop, along
        // with the row of the node the line starts from.
        assertTrue(added, added.contains("action_positive=true") && added.contains("member_node_id=7, node_row=0, owner_node_id=1"));
        waitFor(() -> applet.workflow.getRelationships().size() == 9);
        // the new line has the row the page gave it
        press(WorkflowApplet.ACTION_PROPERTIES);
        assertEquals("properties wfactions {action_row=8, node_row=0}", event("properties"));
        press(WorkflowApplet.ACTION_MODE_LINE_NEGATIVE);
        drag(center(node("Order parts")), center(node("Ask requester")));
        waitFor(() -> applet.workflow.getRelationships().size() == 10);
        assertTrue(((WorkflowRelationship) selected()).isNegative());
        Point start = center(node("Start"));
        // The drag goes out 30 pixels and comes back to Start within one press, which asks for a
        // line from the node to itself.
        drag(start, new Point(start.x + 30, start.y), start);
        assertEquals("A node cannot be connected to itself.", dialogText());
        press(WorkflowApplet.ACTION_MODE_LINE);
        drag(center(node("Start")), center(node("Stop")));
        assertEquals("These nodes are already connected by such a line.", dialogText());
        // Neither refused line was added, so the count stays at the ten reached before.
        assertEquals(10, (int) edt(() -> applet.workflow.getRelationships().size()));
    }

    @Test
    public void deletesTheSelectionButNeverTheStart() throws Exception {
        start();
        // Start is selected when the page loads, so Delete starts out disabled.
        assertFalse(button(WorkflowApplet.ACTION_DELETE).isEnabled());
        click(center(node("Review request")));
        press(WorkflowApplet.ACTION_DELETE);
        assertEquals("deletenode wfapplet {node_row=1}", event("deletenode"));
        // Deleting the node also removes its lines: the diagram drops from seven components to
        // six, and the relationships from eight to five.
        waitFor(() -> applet.diagram.getComponentCount() == 6 && applet.workflow.getRelationships().size() == 5);
        assertNull(node("Review request"));
        assertFalse(button(WorkflowApplet.ACTION_DELETE).isEnabled());
    }

    @Test
    public void opensPropertiesByDoubleClickOrButton() throws Exception {
        start();
        click(center(node("Ask requester")), InputEvent.BUTTON1_DOWN_MASK, 2);
        assertEquals("properties wfnodes {node_row=4}", event("properties wfnodes"));
        click(onLineFrom("Start"));
        press(WorkflowApplet.ACTION_PROPERTIES);
        assertEquals("properties wfactions {action_row=0, node_row=0}", event("properties wfactions"));
    }

    @Test
    public void sendsTheWorkflowCommandsToThePage() throws Exception {
        start();
        press(WorkflowApplet.ACTION_VALIDATE);
        press(WorkflowApplet.ACTION_ENABLE);
        press(WorkflowApplet.ACTION_ACTIVATE);
        press(WorkflowApplet.ACTION_CREATEREV);
        // Each call searches the whole log, so this checks that all four commands arrived, not
        // their order.
        event("VALIDATE wfapplet");
        event("ENABLE wfapplet");
        event("ACTIVATE wfapplet");
        event("CREATEREV wfapplet");
    }

    @Test
    public void zoomsAndTellsThePage() throws Exception {
        start();
        int width = edt(() -> applet.diagram.getPreferredSize().width);
        edt(() -> {
            // Index 0 of the scale list gives the 150 the page is told. The width must then grow
            // by more than 30 percent; for example, 400 must become more than 520.
            applet.scale.setSelectedIndex(0);
            return null;
        });
        event("newscale wfapplet 150");
        assertTrue(edt(() -> applet.diagram.getPreferredSize().width) > width * 13 / 10);
    }

    @Test
    public void printsOrSaysThereIsNoPrintService() throws Exception {
        start();
        press(WorkflowApplet.ACTION_PRINT);
        // The assertion holds only where the applet finds no print service on the machine.
        assertEquals("No print service found.", dialogText());
    }

    @Test
    public void showsAnErrorThePageSends() throws Exception {
        start();
        page.invoke("showError", "The parts are late.");
        assertEquals("The parts are late.", dialogText());
    }

    @Test
    public void runsActionsFromTheirKeys() throws Exception {
        start();
        Vector<Throwable> errors = new Vector<>();
        // The default handler collects uncaught exceptions from any thread, including the event
        // dispatch thread, so a key action that throws with nothing selected makes the test fail.
        Thread.setDefaultUncaughtExceptionHandler((t, x) -> errors.add(x));
        // a key does nothing while its button is off: Delete with START selected
        key(KeyEvent.VK_DELETE);
        click(center(node("Wait for parts")));
        assertTrue(event("selectnode").contains("node_row=5"));
        key(KeyEvent.VK_F4);
        assertEquals("properties wfnodes {node_row=5}", event("properties"));
        key(KeyEvent.VK_DELETE);
        assertEquals("deletenode wfapplet {node_row=5}", event("deletenode"));
        waitFor(() -> applet.workflow.getNodes().size() == 6);
        // nothing is selected now
        key(KeyEvent.VK_F4);
        key(KeyEvent.VK_DELETE);
        // The pause gives the two ignored keys time to act before the log is counted.
        Thread.sleep(300);
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The log holds exactly three entries, selectnode, properties and deletenode, so the first
        // Delete and the last two keys added nothing.
        assertEquals(3, page.log.size());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    /**
     * The keys go to whichever component holds focus, which the earlier click on a node provides.
     */
    void key(int code) {
        robot.keyPress(code);
        robot.keyRelease(code);
        robot.waitForIdle();
    }

    @Test
    public void blocksInputWhileWaitingForThePage() throws Exception {
        start();
        // While the page has set this cursor, the click is ignored and Start stays selected.
        page.invoke("setCursor", true);
        click(center(node("Stop")));
        assertEquals("Start", ((WorkflowNode) selected()).getTitle());
        page.invoke("setCursor", false);
        click(center(node("Stop")));
        assertEquals("Stop", ((WorkflowNode) selected()).getTitle());
        // the page's answer to an event ends the wait
        click(center(node("Stop")), InputEvent.BUTTON1_DOWN_MASK, 2);
        event("properties");
        // The applet's glass pane must be hidden again once that properties event has been sent.
        assertFalse(edt(() -> applet.getGlassPane().isVisible()));
    }

    @Test
    public void laysOutRightToLeftWithBidiTitles() throws Exception {
        // The first pair turns the orientation parameter on. The second places the two bidi lines
        // in front of every addNode|1| line.
        start("param|rtlOrientation|false", "param|rtlOrientation|true",
            "addNode|1|", "setBidiEnabled|true\nsetMaximoTextDirection|RTL\naddNode|1|");
        assertEquals(ComponentOrientation.RIGHT_TO_LEFT, edt(() -> applet.appletWindow.getComponentOrientation()));
        // In right-to-left layout, the Validate button lies to the right of the container that
        // holds the scale list.
        assertTrue(edt(() -> button(WorkflowApplet.ACTION_VALIDATE).getX() > applet.scale.getParent().getX()));
        // With bidi enabled, the node title is wrapped in the applet's RLE and PDF constants.
        assertNotNull(node(WorkflowApplet.RLE + "Order parts" + WorkflowApplet.PDF));
    }

    @Test
    public void tellsThePageWhichAppletIsInUse() throws Exception {
        start();
        Point p = center(button(WorkflowApplet.ACTION_VALIDATE));
        robot.mouseMove(p.x, p.y);
        // The second move, two pixels over, makes sure a mouse movement happens inside the button.
        robot.mouseMove(p.x + 2, p.y);
        event("selectApplet wfapplet");
    }

    @Test
    public void refusesEditsOfAReadOnlyWorkflowAndDropsOnATakenCell() throws Exception {
        // The replacement changes the last field of the process line from true to false, which the
        // checks below show makes the workflow read-only.
        start("setupProcess|REPAIR|Repair request|true|", "setupProcess|REPAIR|Repair request|false|");
        assertFalse(button(WorkflowApplet.ACTION_MODE_LINE).isEnabled());
        DiagramWorkflowNode task = (DiagramWorkflowNode) edt(() -> applet.dragNodes.elementAt(0));
        drag(center(task), at(10, 10));
        Thread.sleep(300);
        // The log stays empty: the refused drop sent no event at all to the page.
        assertTrue(page.log.toString(), page.log.isEmpty());
        // close disposes every window, so the second start in the same test reassigns page, applet
        // and robot for a fresh editable page.
        close();
        // in an editable one, a node dropped on a taken cell, beside the node in it, stays put
        start();
        DiagramWorkflowNode approved = node("Approved?");
        // Stop is dropped five pixels above the middle of Approved? at its horizontal center,
        // inside a cell that is already taken.
        drag(center(node("Stop")), at(approved.getX() + approved.getWidth() / 2, approved.getY() - 5));
        Thread.sleep(300);
        assertFalse(page.log.toString(), page.log.stream().anyMatch(e -> e.startsWith("movenode")));
    }
}
