package psdi.webclient.applet.wfcanvas.applet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicToolBarUI;

import netscape.javascript.JSObject;

import psdi.webclient.applet.wfcanvas.Workflow;
import psdi.webclient.applet.wfcanvas.WorkflowEntity;
import psdi.webclient.applet.wfcanvas.WorkflowNode;
import psdi.webclient.applet.wfcanvas.WorkflowRelationship;
import psdi.webclient.applet.wfcanvas.diagram.DiagramConfiguration;
import psdi.webclient.applet.wfcanvas.diagram.DiagramEvent;
import psdi.webclient.applet.wfcanvas.diagram.DiagramListener;
import psdi.webclient.applet.wfcanvas.diagram.DiagramWorkflowNode;
import psdi.webclient.applet.wfcanvas.diagram.editable.DnDContainer;
import psdi.webclient.applet.wfcanvas.diagram.editable.EditableDiagram;
import psdi.webclient.applet.wfcanvas.diagram.editable.EditableDiagramWorkflowNode;
import psdi.webclient.applet.wfcanvas.diagram.editable.WorkflowNodeProxy;
import psdi.webclient.applet.wfcanvas.editor.WorkflowEditEvent;
import psdi.webclient.applet.wfcanvas.editor.WorkflowEditListener;
import psdi.webclient.applet.wfcanvas.editor.WorkflowEditor;
import psdi.webclient.applet.wfcanvas.util.IconHandler;
import psdi.webclient.applet.wfcanvas.util.KeyHandler;
import psdi.webclient.applet.wfcanvas.util.MessageDialog;
import psdi.webclient.applet.wfcanvas.util.Resources;
import psdi.webclient.applet.wfcanvas.util.StringTools;
import psdi.webclient.applet.wfcanvas.util.WorkflowUtilities;

/**
 * Applet that displays and edits a workflow diagram.
 *
 * The applet builds an editable diagram for a workflow, together with a
 * toolbar, zoom selector and popup menus. Changes made on the diagram are
 * passed on to the hosting page as events through JavaScript; the page
 * calls back into the applet to apply them through the workflow editor.
 */
public class WorkflowApplet extends JApplet
    implements
    ActionListener,
    ItemListener,
    DiagramListener,
    WorkflowEditListener,
    DnDContainer,
    MouseListener,
    MouseMotionListener {

    protected String processId = null;
    protected String processName = null;
    protected Hashtable nodes = new Hashtable();
    protected Hashtable nodeActions = new Hashtable();
    protected Hashtable wf = new Hashtable();
    // this is used for zooming
    protected JComboBox scale;

    //the panel that contains that applet window
    protected JPanel appletWindow;

    //the underlying item in the applet
    protected EditableDiagram diagram;

    //the diagram configuration for the applet - holds things like color
    // and fonts
    protected DiagramConfiguration configuration;

    //the scroll pane that is holding the display
    protected JScrollPane scrollPane;

    //the workflow object driving the diagram
    protected Workflow workflow;

    //the workflow editor used to make changes to the workflow and to
    //handle things like events and delegation of updates etc..
    protected WorkflowEditor editor;

    //the popup menus
    protected JPopupMenu nodePopup;
    protected JPopupMenu relPopup;
    protected JPopupMenu diagramPopup;

    //the hashtable for indexing scale values and the table
    //what keeps track of what actions have been implemented in the
    //system.
    protected Hashtable<Integer, Integer> scaleTable = new Hashtable<Integer, Integer>();
    protected Hashtable<Object, Object> actions = new Hashtable<Object, Object>();

    //determine what the properties window does when new objects are
    //added
    protected boolean showPropertiesOnAddNode = false;

    //determine if the properties window is shown dynamically when
    //an action is added
    protected boolean showPropertiesOnAddAction = false;

    protected int workflowNumber = 1;
    protected boolean editableWorkflow = false;
    protected Vector<DiagramWorkflowNode> dragNodes;
    protected Hashtable helpComponents = new Hashtable();
    protected WorkflowEntity selected = null;
    protected String name = "";
    protected String docbase = null;
    protected static String JAVASCRIPT_UPDATE_NODE = "updateNode";
    protected static String PARAM_DIAGRAM_SOURCE = "diagramsource";
    protected static String SEP = "<sep>";
    protected static String NODE_PROPERTIES = "node.properties";
    protected static String ACTION_PROPERTIES = "action.properties";
    protected static String URL_HELP = "url.help";
    protected static String ACTION_DELETE = "action.delete";
    protected static String ACTION_PRINT = "action.print";
    protected static String ACTION_VALIDATE = "action.validate";
    protected static String ACTION_ENABLE = "action.enable";
    protected static String ACTION_ACTIVATE = "action.activate";
    protected static String ACTION_CREATEREV = "action.createrev";
    protected static String ACTION_UNDO = "action.undo";
    protected static String ACTION_SAVE = "action.save";
    protected static String ACTION_WF_DELETE = "action.workflowdelete";
    protected static String ACTION_WF_PROPERTIES = "action.workflowproperties";
    protected static String ACTION_MODE_NORMAL = "action.mode.normal";
    protected static String ACTION_MODE_LINE = "action.mode.line";
    protected static String ACTION_MODE_LINE_NEGATIVE = "action.mode.line_neg";
    protected static String ACTION_OPTIONS = "action.options";
    protected static String ACTION_SHOWERROR = "action.showerror";
    protected static String ADD_NODE_SHOWPROPERTIES = "add.node.showproperties";
    protected static String ADD_ACTION_SHOWPROPERTIES = "add.action.showproperties";
    protected static String TOOLBAR_NODES = "toolbar.nodes";
    protected static String ICON_ERROR = "icon.error";
    protected static String CURSOR_HELP = "cursor.contexthelp";
    private boolean debug = false;
    private boolean useglasspane = false;
    private int zoomFactor = 100;
    private Vector zoomLevels = null;
    private boolean appletActive = false;
    private boolean rtlOrintation = false;

    protected static String[] editActions = {
        ACTION_MODE_NORMAL,
        ACTION_MODE_LINE,
        ACTION_MODE_LINE_NEGATIVE,
        ACTION_OPTIONS,
        ACTION_SHOWERROR,
        ACTION_WF_PROPERTIES
    };

    //the most recent event received from the diagram
    protected DiagramEvent lastDiagramEvent = null;
    protected String nodeDataSrcId = null;
    protected String actionDataSrcId = null;
    protected String translatedNodeTypes = null;
    protected String maxvalueNodeTypes = null;
    protected Hashtable<String, String> resourceStrings = new Hashtable<String, String>();

    /**
     * Direction of the text - LTR
     */
    public static final String LTR_DIRECTION = "LTR";

    /**
     * Direction of the text - RTL
     */
    public static final String RTL_DIRECTION = "RTL";

    /**
     * Direction of the text - Contextual
     */
    public static final String CONTEXTUAL_DIRECTION = "CONTEXTUAL";

    /**
     * NO Direction of the text - No direction enforced by Bidi
     */
    public static final String NONE = "NONE";

    /**
     * Bidi Key for Left to Right Embedding
     */
    public static final String LRE = "\u202A";

    /**
     * Bidi Key for Right to Left Embedding
     */
    public static final String RLE = "\u202B";

    /**
     * Bidi Key for Pop Directional Formatting
     */
    public static final String PDF = "\u202C";

    /*
     * Whether bidi handling is applied to node titles
     */
    private boolean isBidiEnabled = false;

    /*
     * Text direction applied to node titles
     */
    private String textDirection = NONE;

    /**
     * Initialize the applet
     */
    @Override
    public void init() {
        rtlOrintation = Boolean.parseBoolean(getParameter("rtlOrientation"));
        useglasspane = Resources.getBoolean("useglasspane", false);

        GlassPane gPane = new GlassPane(this);
        gPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        setGlassPane(gPane);

        docbase = getDocumentBase().toString();
        name = getParameter("name");
        actionDataSrcId = getParameter("actiondatasrc");
        nodeDataSrcId = getParameter("nodedatasrc");

        //translated strings
        resourceStrings.put(ACTION_VALIDATE, getParameter("validateLabel"));
        resourceStrings.put(ACTION_CREATEREV, getParameter("createrevLabel"));
        resourceStrings.put(ACTION_ENABLE, getParameter("enableLabel"));
        resourceStrings.put(ACTION_ACTIVATE, getParameter("activateLabel"));
        resourceStrings.put(ACTION_DELETE, getParameter("deleteLabel"));
        resourceStrings.put(ACTION_DELETE + ".tip", getParameter("deleteTip"));
        resourceStrings.put(ACTION_PROPERTIES, getParameter("propertiesLabel"));
        resourceStrings.put(
            ACTION_PROPERTIES + ".tip",
            getParameter("propertiesTip"));
        resourceStrings.put(
            ACTION_MODE_NORMAL,
            getParameter("modeNormalLabel"));
        resourceStrings.put(ACTION_MODE_LINE, getParameter("modeLineLabel"));
        resourceStrings.put(
            ACTION_MODE_LINE_NEGATIVE,
            getParameter("modeLineNegLabel"));
        resourceStrings.put("zoomLabel", getParameter("zoomLabel"));
        resourceStrings.put("lineOverLabel", getParameter("lineOverLabel"));
        resourceStrings.put("nodeOverLabel", getParameter("nodeOverLabel"));
        resourceStrings.put("lineLabel", getParameter("lineLabel"));
        resourceStrings.put("lineNegLabel", getParameter("lineNegLabel"));
        resourceStrings.put("lineEndLabel", getParameter("lineEndLabel"));
        resourceStrings.put("dialog.ok", getParameter("dialog.ok"));
        resourceStrings.put("dialog.title", getParameter("dialog.title"));
        resourceStrings.put("unknown.error", getParameter("unknown.error"));

        try {
            // Set system look and feel
            UIManager.setLookAndFeel(
                UIManager.getSystemLookAndFeelClassName());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        showPropertiesOnAddNode =
            Resources.getBoolean(
                ADD_NODE_SHOWPROPERTIES,
                false);
        showPropertiesOnAddAction =
            Resources.getBoolean(
                ADD_ACTION_SHOWPROPERTIES,
                false);
        // A placeholder workflow lets setupApplet build the diagram and toolbar before the page
        // supplies the real process through setupProcess, addNode, addAction and openWorkflow.
        this.setupProcess("temp", "temp", true, 100);
        setupApplet();
    }

    /**
     * Set the value.
     * @param types the types value
     */
    public void setMaxvalueNodeTypes(String types) {
        maxvalueNodeTypes = types;
    }

    /**
     * Set the value.
     * @param types the types value
     */
    public void setTranslatedNodeTypes(String types) {
        translatedNodeTypes = types;
    }

    /**
     * Setup process.
     * @param id the identifier
     * @param name its name
     * @param editable whether it is editable
     * @param zoomLevel the zoomLevel
     */
    public void setupProcess(
        String id,
        String name,
        boolean editable,
        int zoomLevel) {
        // A new process makes the applet inactive again, so value events are suppressed until
        // openWorkflow reselects the zoom.
        appletActive = false;
        workflow = new Workflow(id, name, editable);
        editableWorkflow = editable;
        zoomFactor = zoomLevel;
    }

    /**
     * Add a node to the applet.
     * @param id the node id
     * @param row the node mbo row
     * @param type the node type
     * @param x the x coordinate
     * @param y the y coordinate
     * @param title its title
     * @param tobedeleted whether to delete it
     */
    public void addNode(
        String id,
        String row,
        String type,
        String x,
        String y,
        String title,
        boolean tobedeleted) {
        if (useglasspane) {
            getGlassPane().setVisible(true);
        }
        WorkflowNode node = new WorkflowNode(id);
        // Direction is applied when the node is created. Bidi settings must therefore be in place
        // before nodes are added, or titles stay unwrapped.
        if (isBidiEnabled) {
            title = enforceBidiDirection(title, getMaximoTextDirection());
        }
        node.setTitle(title);
        // row, x and y must be decimal integers. Other text throws NumberFormatException to the
        // calling page.
        node.setMboRow(Integer.parseInt(row));
        node.setType(type);
        // y is the grid row and x the grid column.
        node.setRow(Integer.parseInt(y));
        node.setColumn(Integer.parseInt(x));
        node.setToBeDeleted(tobedeleted);
        workflow.addNode(node);
    }

    /**
     * Add a relationship.
     * @param id the identifier
     * @param row the mbo row
     * @param ownerrow its owner's node row
     * @param ownerid the owner node id
     * @param memberid the member id
     * @param ispositive whether that link is positive or negative
     * @param tobedeleted whether to get rid of it
     */
    public void addAction(
        String id,
        String row,
        String ownerrow,
        String ownerid,
        String memberid,
        String ispositive,
        boolean tobedeleted) {
        if (useglasspane) {
            getGlassPane().setVisible(true);
        }
        // Both ends are looked up by node id. Nodes must be added before the actions that refer to
        // them. An unknown id gives a null end.
        Hashtable nodeIndex = workflow.getNodeIndex();
        WorkflowNode from = (WorkflowNode) nodeIndex.get(ownerid);
        WorkflowNode to = (WorkflowNode) nodeIndex.get(memberid);
        WorkflowRelationship rel = new WorkflowRelationship(from, to);
        // Only "true", in any case, is positive. Any other text, including null, makes the link
        // negative.
        rel.setNegative(!(Boolean.valueOf(ispositive)).booleanValue());
        rel.setMboRow(Integer.parseInt(row));
        rel.setId(id);
        rel.setToBeDeleted(tobedeleted);
        workflow.addRelationship(rel);
    }

    /**
     * Setup the diagram.
     * @exception Exception if the diagram cannot be built
     */
    private void setupDiagram() throws Exception {
        diagram =
            new EditableDiagram(workflow, editor, this, editableWorkflow);
        diagram.setCursor("node", Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        diagram.setCursor("line", Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        diagram.setCursor("normal",
            Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        diagram.setCursor(
            "line_draw",
            Resources.getCursor("cursor.line.draw", 5));
        diagram.setCursor(
            "line_draw_neg",
            Resources.getCursor("cursor.line.draw.negative", 5));
        diagram.setToolTip("node", resourceStrings.get("nodeOverLabel"));
        diagram.setToolTip("line", resourceStrings.get("lineOverLabel"));
        diagram.setToolTip("line_draw", resourceStrings.get("lineLabel"));
        diagram.setToolTip("line_draw_neg", resourceStrings.get("lineNegLabel"));
        diagram.addDiagramListener(this);
        configuration = new DiagramConfiguration();
        configuration.setBackground(
            Resources.getColor("diagram.background.color",
                Color.white));
        configuration.setFont(Resources.getFont("diagram.font"));
        configuration.setNodeInsets(new Insets(20, 20, 20, 20));
        configuration.setEmptyRowHeight(30);
        configuration.setEmptyColumnWidth(30);
        configuration.setLineColor(
            Resources.getColor("diagram.line.color",
                Color.black));
        configuration.setNegativeLineColor(
            Resources.getColor("diagram.negative.line.color",
                Color.red));
        configuration.setSelectedLineColor(
            Resources.getColor("diagram.selected.line.color",
                Color.yellow));
        configuration.setForeground(
            Resources.getColor("diagram.font.color",
                Color.black));
        configuration.setSelectedForeground(
            Resources.getColor("diagram.selected.foreground.color",
                Color.blue));
        configuration.setSelectedBackground(
            Resources.getColor("diagram.selected.background.color",
                Color.blue));
        configuration.setDeletedBackground(
            Resources.getColor("diagram.deleted.background.color",
                Color.gray));
        configuration.setVerticalLineSpacing(Resources.getInt("diagram.vertical.linespacing", 5));
        configuration.setHorizontalLineSpacing(Resources.getInt("diagram.horizontal.linespacing", 5));

        configuration.setErrorIcon(Resources.getIcon(ICON_ERROR));

        // Scale settings
        diagram.setConfiguration(configuration.scale(zoomFactor));
        diagram.buildDiagram();
    }

    /**
     * Setup the applet.
     */
    public void setupApplet() {
        try {
            if (useglasspane) {
                getGlassPane().setVisible(true);
            }
            try {
                // Set system look and feel
                UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            debug = Resources.getBoolean("debug", false);
            JFrame.setDefaultLookAndFeelDecorated(true);
            appletWindow = new JPanel(new BorderLayout(0, 0));
            setContentPane(appletWindow);
            // Create editor and diagram

            editor = new WorkflowEditor(workflow);
            setupDiagram();

            // Create toolbar
            JToolBar toolbarPanel = new JToolBar();
            toolbarPanel.setFloatable(true);
            toolbarPanel.setBackground(
                Resources.getColor("toolbar.color",
                    Color.white));
            // The cast assumes the look and feel gives a BasicToolBarUI or a subclass. It happens
            // after the system look and feel is set.
            BasicToolBarUI tbUI = (BasicToolBarUI) toolbarPanel.getUI();
            if (tbUI != null) {
                tbUI.setRolloverBorders(true);
                tbUI.setDockingColor(Color.white);
                tbUI.setFloatingColor(Color.gray);
            }
            appletWindow.add(toolbarPanel, BorderLayout.PAGE_START);

            //Create the scale
            scale = new JComboBox();
            scale.setBorder(new LineBorder(Color.black));
            int currentZoomIndex = 0;
            // Zoom levels are percentages. The combo index maps to a percent through scaleTable.
            // With the default "150,100,50,25", index 1 maps to 100.
            zoomLevels =
                StringTools.btokenize(
                    Resources.getString("zoom.levels", "150,100,50,25"),
                    ',');
            // Set font of combo box
            scale.setFont(scale.getFont().deriveFont(Float.parseFloat("10")));

            for (int i = 0; i < zoomLevels.size(); i++) {
                int zoom = 100;
                try {
                    zoom = Integer.parseInt((String) zoomLevels.elementAt(i));
                } catch (NumberFormatException ex) {
                    System.out.println("Error: NumberFormatException - bad zoom levels");
                    // A level that is not numeric stops setupApplet. The outer catch only prints
                    // it, so the applet is left partly built.
                    throw ex;
                }
                String label = Resources.getLabelString("zoom." + zoom);
                scale.addItem(" " + label + "    ");
                scaleTable.put(new Integer(i), new Integer(zoom));

                // If zoomFactor is not one of the levels, the first entry stays selected.
                // Meanwhile the diagram itself was scaled with zoomFactor.
                if (zoom == zoomFactor) {
                    currentZoomIndex = i;
                }
            }
            scale.setToolTipText(resourceStrings.get("zoomLabel"));
            scale.setSelectedIndex(currentZoomIndex);
            // The listener is attached after the initial selection, so setting the index here does
            // not rescale or send an event.
            scale.addItemListener(this);
            scale.setLightWeightPopupEnabled(false);
            createButtons(toolbarPanel);
            JPanel jp = new JPanel();
            jp.setBackground(Resources.getColor("toolbar.color",
                    Color.white));
            jp.setBorder(new EmptyBorder(3, 3, 0, 3));
            jp.add(scale);
            toolbarPanel.add(jp);
            toolbarPanel.addSeparator();
            toolbarPanel.setRollover(true);

            //create the drag buttons
            dragNodes = new Vector<DiagramWorkflowNode>();

            Workflow toolBarDragNodes =
                WorkflowUtilities.buildWorkflowDragIcons(
                    Resources.getString(TOOLBAR_NODES));
            Vector nodes = toolBarDragNodes.getNodes();
            DiagramConfiguration toolbarConfiguration =
                new DiagramConfiguration();
            toolbarConfiguration.setImageScaleFactor(90);
            toolbarConfiguration.setBackground(
                Resources.getColor("toolbar.color", Color.white));

            //setting RTL or LTR Orientation
            if (rtlOrintation) {
                appletWindow.applyComponentOrientation(
                    ComponentOrientation.RIGHT_TO_LEFT);
                setContentPane(appletWindow);
            } else {
                appletWindow.applyComponentOrientation(
                    ComponentOrientation.LEFT_TO_RIGHT);
                setContentPane(appletWindow);
            }

            for (int i = 0; i < nodes.size(); i++) {
                DiagramWorkflowNode node =
                    new EditableDiagramWorkflowNode(
                        (WorkflowNode) nodes.elementAt(i),
                        toolbarConfiguration, true, this);
                node.setBorder(new EmptyBorder(1, 1, 1, 1));
                node.setBackground(
                    Resources.getColor("toolbar.dragnode.button.color",
                        Color.white));
                dragNodes.addElement(node);
                node.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                // Each drag node's tooltip is read from the applet parameter "<type>.tooltip".
                node.setToolTipText(
                    getParameter(
                        ((WorkflowNode) nodes.elementAt(i)).getType() + 
                        ".tooltip"));
                toolbarPanel.add(node);
                toolbarPanel.addSeparator();
            }

            // Create scrollpane for diagram
            scrollPane = new JScrollPane(diagram);
            JScrollBar hbar = scrollPane.getHorizontalScrollBar();
            JScrollBar vbar = scrollPane.getVerticalScrollBar();

            // Set scrollbar properties

            hbar.setUnitIncrement(20);
            hbar.setBorder(new LineBorder(Color.black, 0));
            vbar.setUnitIncrement(20);
            vbar.setBorder(new LineBorder(Color.black, 0));

            //set the boundary for the scrollpane
            scrollPane.setBorder(
                new LineBorder(
                    Resources.getColor(
                        "diagram.border",
                        Color.black),
                    Resources.getInt("diagram.border.width", 1)));
            // The diagram keeps the scroll pane so it can work with the viewport.
            diagram.setScrollPane(scrollPane);

            appletWindow.add(scrollPane, BorderLayout.CENTER);

            buildPopupMenus();

            // Set selected entity
            editor.setSelected(workflow.selected, false);

            if (useglasspane) {
                getGlassPane().setVisible(false);
            }
            diagram.repaint();
            // Paints at once so the first view shows without waiting for the next repaint cycle.
            appletWindow.paint(appletWindow.getGraphics());

            // Set state of buttons, menu items etc.
            setActionState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set the scale.
     * @param scaleValue the factor
     */
    protected void setScaleValue(int scaleValue) {
        zoomFactor = scaleValue;
        int currentZoomIndex = 0;
        for (int i = 0; i < zoomLevels.size(); i++) {
            int zoom = 100;
            try {
                zoom = Integer.parseInt((String) zoomLevels.elementAt(i));
            } catch (NumberFormatException ex) {
                System.out.println("Error: NumberFormatException - bad zoom levels");
                throw ex;
            }
            if (zoom == scaleValue) {
                currentZoomIndex = i;
            }
        }
        //set flag to know we are loading a new applet
        appletActive = false;
        scale.setSelectedIndex(currentZoomIndex);
        // Set flag back to indicate applet is active
        appletActive = true;
    }

    /**
     * Create the buttons in the toolbar.
     * @param toolbar the toolbar 
     */
    protected void createButtons(JToolBar toolbar) {
        String buttons = Resources.getString("buttons");
        if (buttons == null) {
            return;
        }

        Vector tokens = StringTools.btokenize(buttons, ',');
        for (int i = 0; i < tokens.size(); i++) {
            String key = (String) tokens.elementAt(i);
            // SEP is matched ignoring case here, but exactly in addMenuItems.
            if (key.equalsIgnoreCase(SEP)) {
                toolbar.addSeparator();
            } else {
                JButton button = createButton(key);
                addAction(key, button);
                toolbar.add(button);
            }
        }
    }

    /**
     * Add an action and key for the specified component.
     * @param action the action
     * @param component its component
     */
    protected void addAction(String action, AbstractButton component) {
        // One table holds three kinds of entries: component to action key, action key to a Vector
        // of its components, and AppletAction to key. Key lookups must therefore use the String
        // key, and source lookups the component.
        actions.put(component, action);
        Vector<AbstractButton> components =
            (Vector<AbstractButton>) actions.get(action);
        if (components == null) {
            components = new Vector<AbstractButton>(1);
            actions.put(action, components);
        }
        components.addElement(component);
        // Mouse listeners let mouseMoved tell the page which applet is in use.
        component.addActionListener(this);
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    /**
     * Set whether action is enabled for the specified component.
     * @param action action command
     * @param enabled whether it is enabled.
     */
    protected void setEnabled(String action, boolean enabled) {
        Vector components = (Vector) actions.get(action);
        if (components != null) {
            for (int i = 0; i < components.size(); i++) {
                ((JComponent) components.elementAt(i)).setEnabled(enabled);
            }
        }
    }

    /**
     * Set whether the specified action command is selected.
     * @param action the action
     * @param selected whether its selected
     */
    protected void setSelected(String action, boolean selected) {}

    /**
     * Create a button.
     * @param key the button keys
     * @return button the button
     */
    protected JButton createButton(String key) {
        return (JButton) createButton(key, false);
    }

    /**
     * Create a checkbox.
     * @param key a descriptor key for the checkbox 
     * @return the <code>JToggleButton</code>
     */
    protected JToggleButton createCheckBox(String key) {
        return (JToggleButton) createButton(key, true);
    }

    /**
     * Create a button or checkbox.
     * @param key the button or checkbox key
     * @param toggle whether it is a toggle
     * @return the abstract button created which is a toggle button or button
     */
    protected AbstractButton createButton(String key, boolean toggle) {
        Color buttonColor =
            Resources.getColor("button.color",
                Color.white);
        IconHandler iconHandler = new IconHandler();

        Icon icon = Resources.getIcon(key + ".icon");
        AbstractButton button =
            toggle ? (AbstractButton) new JToggleButton(icon)
            : (AbstractButton) new JButton(icon);
        if (icon != null) {
            // A grey disabled icon is made only when an icon exists. A button without an icon
            // shows just its border.
            button.setDisabledIcon(iconHandler.getGrayIcon(button.getIcon()));
        }

        button.setMargin(new Insets(2, 2, 2, 2));
        button.setBorder(new BevelBorder(BevelBorder.RAISED));
        // The tooltip comes from the translated labels passed in as parameters. Keys that were not
        // passed give no tooltip.
        button.setToolTipText(resourceStrings.get(key));
        button.setRolloverEnabled(true);
        button.setBackground(buttonColor);

        return button;
    }

    /**
     * Add menu items to the applet menu
     * @param menu the menu 
     * @param key the item key
     */
    private void addMenuItems(JComponent menu, String key) {
        Color menuColor =
            Resources.getColor("popmenu.color", Color.white);
        String items = Resources.getString(key);
        if (items == null) {
            return;
        }

        Hashtable<String, ButtonGroup> groups = new Hashtable<String, ButtonGroup>();
        Vector tokens = StringTools.btokenize(items, ',');
        IconHandler iconHandler = new IconHandler();
        Icon emptyIcon = Resources.getIcon("icon.empty");

        for (int i = 0; i < tokens.size(); i++) {
            key = (String) tokens.elementAt(i);
            if (key.equals(SEP)) {
                if (menu instanceof JPopupMenu) {
                    ((JPopupMenu) menu).addSeparator();
                } else {
                    ((JMenu) menu).addSeparator();
                }
            } else {
                String itemLabel = resourceStrings.get(key);
                if (itemLabel == null) {
                    // A missing translation shows the key with a notice instead of an empty menu
                    // item.
                    itemLabel = key + ".label missing from properties file!";
                }
                String mnemonic = KeyHandler.getMnemonic(itemLabel);
                itemLabel = KeyHandler.removeMnemonicIndicator(itemLabel);
                String group = Resources.getString(key + ".group");
                boolean selected = Resources.getBoolean(key + ".selected");

                // Create menu item
                JMenuItem item;
                if (group == null) {
                    item = new JMenuItem(itemLabel);
                } else {
                    // Items that name a group become check items in one ButtonGroup per group
                    // name, shared within this menu, so only one in the group stays selected.
                    item = new JCheckBoxMenuItem(itemLabel);
                    ButtonGroup buttonGroup = groups.get(group);
                    if (buttonGroup == null) {
                        buttonGroup = new ButtonGroup();
                        groups.put(group, buttonGroup);
                    }
                    buttonGroup.add(item);
                    item.setSelected(selected);

                }
                item.setBackground(menuColor);
                if (rtlOrintation) {
                    item.setHorizontalAlignment(JButton.RIGHT);
                    item.applyComponentOrientation(
                        ComponentOrientation.RIGHT_TO_LEFT);
                } else {
                    item.setHorizontalAlignment(JButton.LEFT);
                }
                item.setBorder(new EmptyBorder(0, 0, 0, 0));

                Icon icon = Resources.getIcon(key + ".icon");
                // An empty icon keeps item text aligned with items that do have an icon.
                if (icon == null) {
                    icon = emptyIcon;
                }
                if (icon != null) {
                    item.setIcon(icon);
                    item.setDisabledIcon(iconHandler.getGrayIcon(icon));
                }
                // Add menu item to menu
                if (menu instanceof JMenuBar) {
                    ((JMenuBar) menu).add((JMenu) item);
                } else
                if (menu instanceof JPopupMenu) {
                    ((JPopupMenu) menu).add(item);
                } else if (menu instanceof JMenu) {
                    ((JMenu) menu).add(item);
                }

                addAction(key, item);

                KeyStroke accelerator = Resources.getKeyStroke(key + ".key");
                if (accelerator != null) {
                    item.setAccelerator(accelerator);
                    AbstractAction action = new AppletAction(this, accelerator);
                    // Unregistering first makes a rebuild replace the previous binding for the
                    // same keystroke instead of stacking another.
                    diagram.unregisterKeyboardAction(accelerator);
                    diagram.registerKeyboardAction(
                        action,
                        "",
                        accelerator,
                        JComponent.WHEN_IN_FOCUSED_WINDOW);
                    // Keyboard-triggered actions are looked up by the AppletAction as source, so
                    // it is mapped to the same key as the menu item.
                    actions.put(action, key);
                }
                if (mnemonic != null) {
                    item.setMnemonic(mnemonic.charAt(0));
                }

                // Add any submenu items
                String label = Resources.getLabelString(key + ".label");
                mnemonic = KeyHandler.getMnemonic(label);
                label = KeyHandler.removeMnemonicIndicator(label);
                JMenu submenu = new JMenu(label);

                if (mnemonic != null) {
                    submenu.setMnemonic(mnemonic.charAt(0));
                }

                if (menu instanceof JMenuBar) {
                    ((JMenuBar) menu).add(submenu);
                }
                if (menu instanceof JMenu) {
                    ((JMenu) menu).add(submenu);
                }
                addMenuItems(submenu, key);  // Recursive call
            }
        }
    }

    /**
     * Set the applet's popup menu.
     */
    protected void buildPopupMenus() {
        // Create popup menus

        nodePopup = new JPopupMenu();
        // The three popups are chosen in diagramChanged by the kind of object clicked: node,
        // relationship or empty diagram.
        nodePopup.setBorder(new LineBorder(Color.black, 1));
        addMenuItems(nodePopup, "popupmenu.node");
        relPopup = new JPopupMenu();
        relPopup.setBorder(new LineBorder(Color.black, 1));
        addMenuItems(relPopup, "popupmenu.line");
        diagramPopup = new JPopupMenu();
        diagramPopup.setBorder(new LineBorder(Color.black, 1));
        addMenuItems(diagramPopup, "popupmenu.diagram");
    }

    /*
     * Callback from diagram (component selected/deselection or a property
     * change or a node or relationship was added/deleted).
     */

    /**
     * Perform workflow changes when the diagram changes 
     * @param e the <code>DiagramEvent</code> which triggered the change
     */
    public void diagramChanged(DiagramEvent e) {
        if (debug) {
            System.out.println("Applet: diagramChanged" + new Date());
        }
        Object object = e.getObject();
        // Kept because the page-driven callbacks (movenode, newnode, moveaction, newaction,
        // select) act on this event rather than on arguments of their own.
        lastDiagramEvent = e;

        //visually select what is being acted upon
        MouseEvent mEvent = e.getMouseEvent();
        WorkflowEntity previouslySelected = editor.getSelected();
        if (mEvent != null) {
            select(object);
        }

        Point location = e.getLocation();
        WorkflowNode node = null;
        if (debug) {
            System.out.println("Applet: diagramChanged" + new Date());
        }
        WorkflowRelationship action = null;
        int eventType = e.getType();
        //the following hashtable for now passes event information to update
        // the database when an edit action is done.
        Hashtable<String, String> eventValues = new Hashtable<String, String>();
        if (debug) {
            System.out.println("Applet: diagramChanged" + new Date());
        }
        if (object instanceof WorkflowNode) {
            if (debug) {
                System.out.println("Applet: diagramChanged" + new Date());
            }
            node = (WorkflowNode) object;
            eventValues.put("node_row", "" + node.getMboRow());
            if (debug) {
                System.out.println("node_row=" + node.getMboRow());
            }
            eventValues.put("node_type", node.getType());
            // Type 1 is only reported to the page as "movenode". The diagram is not changed here;
            // the page later calls movenode(), which reads lastDiagramEvent. Another diagram event
            // in between would change what gets moved.
            if (eventType == 1) {
                if (location != null) {
                    if (debug) {
                        System.out.println(
                            "Applet: diagramChanged: " + location.x + "," + location.y);
                    }
                    eventValues.put("node_x", "" + location.x);
                    eventValues.put("node_y", "" + location.y);
                }
                sendEvent("movenode", eventValues);
                return;
            } else if (eventType == 2) {
                if (location != null) {
                    if (debug) {
                        System.out.println(
                            "Applet: diagramChanged: " + location.x + "," + location.y);
                    }
                    eventValues.put("node_x", "" + location.x);
                    eventValues.put("node_y", "" + location.y);
                } else
                if (debug) {
                    System.out.println(
                        "Applet: diagramChanged: location is null");
                }
                sendEvent("addnode", eventValues);
                return;
            } else {
                if (debug) {
                    System.out.println("Applet: diagramChanged" + new Date());
                }
            }
        } // of if node
        else if (object instanceof WorkflowRelationship) {
            if (debug) {
                System.out.println("Applet: diagramChanged" + new Date());
            }
            action = (WorkflowRelationship) object;
            node = action.getPredecessorNode();
            eventValues.put(
                "owner_node_id",
                "" + action.getPredecessorNode().getId());
            eventValues.put(
                "member_node_id",
                "" + action.getSuccessorNode().getId());
            eventValues.put("node_row", "" + node.getMboRow());
            eventValues.put("action_row","" + action.getMboRow());
            // Stored as "true" or "false", the inverse of isNegative, to match the ispositive flag
            // that addAction parses.
            eventValues.put("action_positive", "" + !action.isNegative());
            eventValues.put("action_index", "" + action.getIndex());
            if (debug) {
                System.out.println("Applet: diagramChanged" + new Date());
            }
            // A new relationship is only reported here. newaction applies it later from
            // lastDiagramEvent, with the same ordering rule as for nodes.
            if (eventType == 2) {
                if (debug) {
                    System.out.println("ADDING an action");
                }
                sendEvent("addaction", eventValues);
                return;
            } else {
                if (debug) {
                    System.out.println("Applet: diagramChanged" + new Date());
                }
            }
        } // end of if entity instanceof Workflowrelationship
        if (debug) {
            System.out.println("Applet: diagramChanged" + new Date());
        }
        // Type 3 opens properties for whatever the editor has selected. getSelected must not be
        // null at this point.
        if (eventType == 3 && editor.getSelected().hasProperties()) {
            updateProperties();
        }
        if (debug) {
            System.out.println("Applet: diagramChanged" + new Date());
        }
        if (eventType == 0) {
            if (object instanceof WorkflowEntity) {
                String event = null;
                //select things except deselected entities. Deselected things
                // would usually just be the underlying diagram
                if ((WorkflowEntity) object != previouslySelected) {
                    if (object instanceof WorkflowNode) {
                        event = "selectnode";
                    }
                    if (object instanceof WorkflowRelationship) {
                        event = "selectaction";
                    }
                    select(object);

                    //inform the applet owner that the selected entity has changed
                    sendEvent(event, eventValues);
                }
            }
            MouseEvent m = e.getMouseEvent();
            if (debug) {
                System.out.println("Applet: diagramChanged" + new Date());
            }
            // Mask 12 is the AWT BUTTON2_MASK (8) plus BUTTON3_MASK (4), so a single middle or
            // right click opens a popup and a left click does not.
            if (m.getClickCount() == 1 &&
                ((m.getModifiers() & 12) != 0)) {
                // Show popup menu
                JPopupMenu popup = diagramPopup;
                if (object instanceof WorkflowNode) {
                    popup = nodePopup;
                }
                if (object instanceof WorkflowRelationship) {
                    popup = relPopup;
                }

                Component c = (Component) m.getSource();
                int x = m.getX();
                int y = m.getY();
                // Only the diagram popup carries the mode check items. Node and line popups are
                // shown as built.
                if (popup == diagramPopup) {
                    // Counts the non-check items that come before the mode items, so the current
                    // mode can be turned into a position in the popup's element array.
                    int itemsPrior = 0;
                    int stateItemsSet = 0;
                    MenuElement[] menuElements =
                        diagramPopup.getSubElements();
                    // clear the first three mode check items
                    for (int i = 0; i < menuElements.length; i++) {
                        if (menuElements[i] instanceof JCheckBoxMenuItem) {
                            JCheckBoxMenuItem jCheckBoxMenuItem =
                                (JCheckBoxMenuItem) menuElements[i];
                            jCheckBoxMenuItem.setState(false);
                            stateItemsSet++;
                            // Only the first three check items belong to the mode group. Stopping
                            // here leaves any later check items as they were.
                            if (stateItemsSet == 3) {
                                break;
                            }
                        } else {
                            itemsPrior++;
                        }
                    }
                    //always want to set the selected mode ..
                    if (menuElements[diagram.getMode() + itemsPrior] 
                        instanceof JCheckBoxMenuItem) {
                        JCheckBoxMenuItem jCheckBoxMenuItemChecked =
                        (JCheckBoxMenuItem)menuElements[diagram.getMode() + itemsPrior];
                        jCheckBoxMenuItemChecked.setState(true);
                    }
                }
                final JPopupMenu menu = popup;
                // Menus must be displayed later.
                Runnable popup1 = new Runnable() {
                    public void run() {
                        menu.show(c, x, y);
                    }
                };

                SwingUtilities.invokeLater(popup1);
            }
        }
        if (debug) {
            System.out.println("END Applet: diagramChanged" + new Date());
        }
    }

    /**
     * Set whether the glass pane is visible
     * @param on turns it on (true)
     */
    public void setCursor(boolean on) {
        getGlassPane().setVisible(on);
    }

    /*
     * Specific commands implemented by the applet itself follow
     */

    /**
     * Move a node.
     */
    public void movenode() {
        // Acts on the last diagram event. The page calls this after a "movenode" event, and the
        // object must be a node with a non-null location.
        Object node = lastDiagramEvent.getObject();
        if (debug) {
            System.out.println("applet: moving node " + 
                ((WorkflowNode) node).getId());
        }
        Point location = lastDiagramEvent.getLocation();
        editor.move((WorkflowEntity) node, location.x, location.y);
        editor.setSelected((WorkflowEntity) node, true);
        setActionState();
    }

    /**
     * Add a new node to the diagram
     * @param id the id to associate to the node
     * @param row the database row associated with the node.
     */
    public void newnode(String id, int row) {
       // Called by the page after "addnode". The id and row are what the page assigned to the node
       // created by the diagram.
       if (debug) {
            System.out.println("applet: adding node " + id);
       }
       Object obj = lastDiagramEvent.getObject();
       WorkflowNode node = (WorkflowNode) obj;
       node.setId(id);
       node.setMboRow(row);
       editor.add(node);
       editor.setSelected(node, true);

       if (showPropertiesOnAddNode) {
            updateProperties();
        }
        setActionState();
    }

    /**
     * Move the action.
     */
    public void moveaction() {
        Object action = lastDiagramEvent.getObject();
        Point location = lastDiagramEvent.getLocation();
        editor.move((WorkflowEntity) action, location.x, location.y);
        editor.setSelected((WorkflowEntity) action, true);
        setActionState();
    }

    /**
     * Add a new action.
     * @param id the id to use for it
     * @param row the database row where it exists
     */
    public void newaction(String id, int row) {
        Object obj = lastDiagramEvent.getObject();
        // The last diagram event must be the relationship reported by "addaction". The id and row
        // are what the page assigned to it.
        WorkflowRelationship action = (WorkflowRelationship) obj;
        action.setId(id);
        action.setMboRow(row);

        if (debug) {
            System.out.println("applet: adding action " + action.getId());
        }
        editor.add(action);
        editor.setSelected(action, true);
        if (showPropertiesOnAddAction) {
            updateProperties();
        }
        setActionState();
    }

    /**
     * Delete an entity.
     */
    public void deleteEntity() {
        if (debug) {
            System.out.println("applet: deleteing " + editor.getSelected().getId());
        }
        // A selection must exist. The delete action is enabled only then, and never for a START
        // node.
        editor.delete(editor.getSelected());
        setActionState();
    }

    /**
     * Select an entity.
     * @param ent the entity to select
     */
    public void select(Object ent) {
        if (ent instanceof WorkflowEntity) {
            editor.setSelected((WorkflowEntity) ent, true);
        }
        setActionState();
        // Selection always ends with the glass pane hidden, whether or not useglasspane is set.
        getGlassPane().setVisible(false);
    }

    /**
     * Select the entity of the last diagram event.
     */
    public void select() {
        Object obj = lastDiagramEvent.getObject();
        if (!(obj instanceof WorkflowEntity)) {
            return;
        }

        WorkflowEntity entity = (WorkflowEntity) obj;
        // When the entity is already selected, only the wait state is cleared.
        if (editor.getSelected() == entity) {
            getGlassPane().setVisible(false);
            return;
        }

        if (debug) {
            System.out.println("applet: selecting " + entity.getId());
        }

        if (entity instanceof WorkflowRelationship) {
            WorkflowRelationship relationship = (WorkflowRelationship) entity;
            // The owning node is selected before the relationship, so the node is current when the
            // relationship becomes the selection.
            WorkflowNode node = relationship.getPredecessorNode();
            editor.setSelected(node, true);
        }

        editor.setSelected((WorkflowEntity) obj, true);
        setActionState();
    }

    /**
     * Called to trigger workflow changed.
     * @param e the workflow edit event that modifies workflow
     */
    public void workflowChanged(WorkflowEditEvent e) {}

    /**
     * Set the state of actions.
     */
    protected void setActionState() {
        // Called during setup before an editor exists, so a null editor counts as no selection.
        WorkflowEntity entity = (editor==null)?null:editor.getSelected();

        setEnabled(ACTION_VALIDATE,     true);
        setEnabled(ACTION_ENABLE,        true);
        setEnabled(ACTION_ACTIVATE,     true);
        setEnabled(ACTION_CREATEREV,    true);

        setEnabled(ACTION_MODE_LINE,         editableWorkflow);
        setEnabled(ACTION_MODE_NORMAL,     editableWorkflow);
        setEnabled(ACTION_MODE_LINE_NEGATIVE,   
            editableWorkflow);

        setEnabled(ACTION_PROPERTIES, (entity != null) &&
                entity.hasProperties());
        // Delete is allowed only when editable, and for any relationship or for nodes other than
        // START, compared ignoring case.
        setEnabled(ACTION_DELETE, editableWorkflow &&
                (entity != null && (entity instanceof WorkflowRelationship ||
                    entity instanceof WorkflowNode && !
                ((WorkflowNode) entity).getType().equalsIgnoreCase("START"))));
        // State 2 of a node enables the show-error action. showError(Hashtable) casts the
        // selection to a node on that basis.
        setEnabled(ACTION_SHOWERROR,
            entity instanceof WorkflowNode &&
            ((WorkflowNode) entity).testState(2));


        if (useglasspane) {
            if (debug) {
                System.out.println("Glass Pane should be hidden!");
            }
            getGlassPane().setVisible(false);
        }
    }

    /**
     * Set the workflow state to be editable.
     */
    protected void setEditableWorkflow() {
        int i;
       
        // Applies edit permission to the mode, option, error and properties actions, and to each
        // toolbar drag node.
        for (i = 0; i < editActions.length; i++) {
            setEnabled(editActions[i], editableWorkflow);
        }

        for (i = 0; i < dragNodes.size(); i++) {
            ((JComponent) dragNodes.elementAt(i)).setEnabled(editableWorkflow);
        }

        try {
            setEnabled(ACTION_PRINT, editableWorkflow);
        } catch (SecurityException ex) {
            setEnabled(ACTION_PRINT, false);
        }

        appletWindow.setEnabled(editableWorkflow);
        diagram.setEnabled(editableWorkflow);
    }

    // Handle button/menu actions with this next command

    /**
     * Implement the actions for applet events.
     * @param e the event 
     */
    public void actionPerformed(ActionEvent e) {
        Hashtable<String, String> eventValues = new Hashtable<String, String>();
        Object source = e.getSource();
        // Sources not registered through addAction are ignored.
        String action = (String) actions.get(source);
        if (action == null) {
            return;
        }
        // A shortcut key does nothing while its action's buttons and menu items are off.
        if (source instanceof AppletAction && !((JComponent)
                ((Vector) actions.get(action)).elementAt(0)).isEnabled()) {
            return;
        }

        // Modes 0, 1 and 2 are normal, line and negative line. The popup check items rely on the
        // same numbering.
        if (action.equals(ACTION_MODE_NORMAL)) {
            setSelected(ACTION_MODE_NORMAL, true);
            diagram.setMode(0); 
            setCursor(diagram.getModeCursor());
            return;
        } else
        if (action.equals(ACTION_MODE_LINE)) {
            setSelected(ACTION_MODE_LINE, true);
            diagram.setMode(1);
            setCursor(diagram.getModeCursor());
            return;
        } else
        if (action.equals(ACTION_MODE_LINE_NEGATIVE)) {
            // Set mode
            setSelected(ACTION_MODE_LINE_NEGATIVE, true);
            diagram.setMode(2);
            setCursor(diagram.getModeCursor());
            return;
        }

        // These workflow commands go to the page under the applet name and carry no values.
        if (action.equals(ACTION_VALIDATE)) { 
            sendEvent("VALIDATE");
        }
        if (action.equals(ACTION_ENABLE)) {
           sendEvent("ENABLE");
        }
        if (action.equals(ACTION_ACTIVATE)) {
           sendEvent("ACTIVATE");
        }
        if (action.equals(ACTION_CREATEREV)) {
            sendEvent("CREATEREV");
        }
        if (action.equals(ACTION_DELETE)) {
            WorkflowEntity selection = editor.getSelected();
            // Anything that is not a node is treated as a relationship. The delete action is
            // enabled only when a node or relationship is selected.
            if (selection instanceof WorkflowNode) {
                eventValues.put( "node_row","" + 
                    ((WorkflowNode) selection).getMboRow());
                sendEvent("deletenode", eventValues);
            } else {
                WorkflowRelationship relationship = 
                    (WorkflowRelationship) selection;
                eventValues.put("node_row","" + 
                    relationship.getPredecessorNode().getMboRow());
                eventValues.put("action_row","" + 
                    relationship.getMboRow());
                sendEvent("deleteaction",eventValues);
            }
            return;
        }
        if (action.equals(ACTION_PROPERTIES)) {
            updateProperties();
        }
        if (action.equals(ACTION_SHOWERROR)) {
            // Show error for the selected node
            showError(resourceStrings);
        }
        if (action.equals(ACTION_PRINT)) {
            try {
                Toolkit toolkit = Toolkit.getDefaultToolkit();
                if (debug) {
                    System.out.println("Getting print job");
                }
                PrintJob printJob =
                    toolkit.getPrintJob(new Frame(), "Workflow", null);
                // getPrintJob returns null when the user cancels the print dialog, and nothing is
                // printed.
                if (printJob == null) {
                    return;
                }
                if (debug) {
                    System.out.println("Got print job");
                }

                int dpi = printJob.getPageResolution();
                Image image = diagram.getImage();
                if (image != null) {
                    int width = image.getWidth(null);
                    int height = image.getHeight(null);
                    // The diagram image is treated as 72 dots per inch and scaled to the printer
                    // resolution. For example, 720 px wide at 300 dpi gives 3000 device pixels,
                    // which is 10 inches.
                    width = (width * dpi) / 72;
                    height = (height * dpi) / 72;
                    if (debug) {
                        System.out.println("Getting print job graphics");
                    }
                    printJob.getGraphics().drawImage(
                        image,
                        0,
                        0,
                        width,
                        height,
                        null);
                    if (debug) {
                        System.out.println("Got print job graphics");
                    }
                    // Ending the job here is what sends the page to the printer. The graphics from
                    // getGraphics is used only once, for a single page.
                    printJob.finalize();
                    if (debug) {
                        System.out.println("Finalized print job");
                    }
                }
            } catch (SecurityException ex) {
                setEnabled(ACTION_PRINT, false);
            }
            return;
        }
    }
  
    /**
     * Show help.
     */
    protected void showHelp() {
        String helpUrl = Resources.getString(URL_HELP);
        if (helpUrl != null) {
            sendEvent("help");
        }
    }

    /**
     * Open a workflow.
     * 
     * @param zoomLevel - percentage factor for zoom level
     * @param nodeRow the selected node row; negative values are treated as 0
     * @param actionRow the selected action row; negative values are treated as 0
     * @param selectedId "node" to select a node, otherwise an action is selected
     * @param reload - is this workflow reloaded?
     */
    public void openWorkflow(
        int zoomLevel,
        int nodeRow,
        int actionRow,
        String selectedId,
        boolean reload) {

        // Negative rows are raised to 0, so the first node, or the first node's relationship, is
        // selected.
        if (nodeRow < 0) {
            nodeRow = 0;
        }
        if (actionRow < 0) {
            actionRow = 0;
        }
        // On reload the existing editor is kept together with its state. Otherwise a new editor is
        // made for the workflow.
        if (!reload) {
            editor = new WorkflowEditor(workflow);
        }
        if (selectedId.equalsIgnoreCase("node")) {
            // nodeRow is a position in the node list and must be below its size.
            workflow.selected = (WorkflowEntity) workflow.getNodes().elementAt(
                nodeRow);
        } else {
            workflow.selected =
                workflow.getRelationship(nodeRow, actionRow);
        }
        diagram.setWorkflow(workflow, editor, editableWorkflow);
        editor.setEditable(editableWorkflow);
        // Sets the combo without notifying the page and marks the applet active. After this, value
        // events are sent.
        setScaleValue(zoomLevel);
        diagram.setConfiguration(configuration.scale(zoomFactor));

        diagram.buildDiagram();
        repaint(100L);
        editor.setSelected(workflow.selected, true);

        // Reenable controls & components
        getGlassPane().setVisible(false);
        setActionState();

        // A read-only workflow is forced back to normal mode so no line drawing is left active.
        if (!editableWorkflow) {
            diagram.setMode(0);
        }
    }

    /**
     * Update the properties.
     */
    private void updateProperties() {
        String propertiesEvent = "properties";
        WorkflowEntity entity = editor.getSelected();
        int mboRow = 0;
        Hashtable<String, String> values = new Hashtable<String, String>();
        if (entity instanceof WorkflowNode) {
            // For a node, only its row is sent. For a relationship, both the owning node row and
            // the action row are sent.
            mboRow = ((WorkflowNode) entity).getMboRow();
            values.put("node_row","" + mboRow);
        } else {
            WorkflowNode node = ((WorkflowRelationship)entity)
            .getPredecessorNode();
            int nodeRow = node.getMboRow();
            mboRow = ((WorkflowRelationship) entity).getMboRow();
            values.put("node_row",""+nodeRow);
            values.put("action_row","" + mboRow);
        }

        if (propertiesEvent != null && entity != null) {
            sendEvent(propertiesEvent, entity, values);
        }
    }

    /**
     * Display the error text in the applet, using the resources associated
     * with the applet instance.
     * @param errorText the text to show as the error
     */
    public void showError(String errorText) {
        showError(resourceStrings, errorText);
    }

    /**
     * Display the error text in the applet, using the resources provided.
     * Nothing is shown for empty text.
     * @param errorText the text to show as the error
     * @param appletResources the hashtable describing the resources for this applet
     */
    public void showError(Hashtable appletResources, String errorText) {
        Object text = "Unknown Error";
        // Empty text shows nothing. Null text throws.
        if (!(errorText.equals(""))) {
            text = errorText;
        }   else {
            return;
        }

        if (debug) {
            System.out.println("Error text =" + errorText);
        }

        final Object finText = text;
        final Hashtable info  = appletResources;
        final JApplet appletObject = this;
        Runnable messageRunnable = new Runnable() {
            public void run() {
                // The dialog is shown on the event thread, and the diagram is repainted after it
                // closes.
                MessageDialog.showMessage(appletObject, info, finText);
                diagram.repaint();
            }
        };

        SwingUtilities.invokeLater(messageRunnable);

    }

    /**
     * Display the error of the selected node using the resources provided.
     * @param appletResources the hashtable describing the resources for this applet
     */
    public void showError(Hashtable appletResources) {
        WorkflowNode node = (WorkflowNode) editor.getSelected();
        // The message key is "errorkey." followed by the node's error key. MessageDialog resolves
        // it against the resources given.
        final String key = "errorkey." + node.getErrorKey();
        final Hashtable info  = appletResources;
        final JApplet appletObject = this;
        Runnable messageRunnable = new Runnable() {
            public void run() {
                MessageDialog.showMessage(appletObject, info, key);
                diagram.repaint();
            }
        };
        SwingUtilities.invokeLater(messageRunnable);
    }

    /**
     * Rescales the diagram when a new zoom level is chosen and reports the
     * new scale to the page.
     * @param e the item event
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == scale) {
            // A combo change fires a DESELECTED and a SELECTED event. Only SELECTED rescales, so
            // each change is handled once.
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                return;
            }
            Integer scaleValue =
                scaleTable.get(new Integer(scale.getSelectedIndex()));
            // An index with no scale entry, such as -1 when nothing is selected, is ignored.
            if (scaleValue == null) {
                return;
            }
            diagram.setConfiguration(configuration.scale(scaleValue.intValue()));
            diagram.buildDiagram();
            // Resizing to the new preferred size and laying out again makes the scroll bars match
            // the rescaled diagram.
            diagram.setSize(diagram.getPreferredSize());
            scrollPane.doLayout();
            if (appletActive) {
                sendEvent("newscale", (scaleValue).toString());
            }
            diagram.repaint();
        }
    }

    /**
     * Set whether bidi is enabled or not.
     * @param enabled the enabled value for bidi 
     */
    public void setBidiEnabled(boolean enabled) {
        this.isBidiEnabled = enabled;
    }

    /**
     * Describe whether bidi is enabled.
     * @return - whether bidi is enabled
     */
    public boolean isBidiEnabled() {
        return this.isBidiEnabled;
    }

    /**
     * Set the direction of the text.
     * @param dir direction of the text - RTL or LTR etc
     */
    public void setMaximoTextDirection(String dir) {
        this.textDirection = dir;
    }

    /**
     * Get the maximo direction of the text.
     * @return - the maximo text direction
     */
    public String getMaximoTextDirection() {
        return this.textDirection;
    }

    /**
     * Enforce the direction of text.
     * @param text string
     * @param bidiDirection direction of the text
     * @return text string corrected according to bidi
     */
    public String enforceBidiDirection(String text, String bidiDirection) {

        if (text != null && text.length() != 0) {
            // The text is wrapped in an embedding mark and closed with PDF, so the direction
            // applies only inside the title. Null or empty text and direction NONE are returned as
            // given.
            if (bidiDirection.equalsIgnoreCase(RTL_DIRECTION)) {
                // Example: "abc" in RTL becomes U+202B, abc, U+202C. Its length grows by 2.
                text = RLE + text + PDF;
            } else if (bidiDirection.equalsIgnoreCase(LTR_DIRECTION)) {
                text = LRE + text + PDF;
            } else if (bidiDirection.equalsIgnoreCase(CONTEXTUAL_DIRECTION)) {
                // the first strongly directional character decides
                for (int i = 0; i < text.length(); i++) {
                    byte classifier =
                    Character.getDirectionality(text.charAt(i));
                    if (classifier == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                        classifier == 
                        Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                        text = RLE + text + PDF;
                        break;
                    } else if (classifier == 
                        Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                        text = LRE + text + PDF;
                        break;
                    }
                }
            }
        }
        return text;
    }


    /**
     * Call a javascript function of the page window.
     * @param name the name in javascript
     * @param arguments the specific set of arguments
     */
    protected void callJavascript(String name, Object[] arguments) {
        try {
            final JSObject win = JSObject.getWindow(this);
            String[] args = new String[arguments.length];
            for (int i = 0; i < arguments.length; i++) {
                args[i] = arguments[i].toString();
            }

            String callName = name;
            final String[] callArgs = args;
            Runnable javascriptCall = new Runnable() {
                public void run() {
                    // The arguments are passed as strings, since every argument was converted with
                    // toString above. A null argument would fail before this point.
                    win.call(callName, callArgs);
                }
            };

            // Each script call runs on its own new thread, so the UI thread does not block on the
            // browser. Two calls made one after another are not guaranteed to reach the page in
            // that order.
            new Thread(javascriptCall).start();
        } catch (UnsatisfiedLinkError ex) {
            MessageDialog.showMessage(this, resourceStrings,
                "message.needjavascript");
        } catch (NoClassDefFoundError ex) {
            MessageDialog.showMessage(this, resourceStrings,
                "message.needjavascript");
        }
    }

    /**
     * Escape a value for use inside a single quoted javascript string.
     * @param value the value to escape
     * @return the escaped text
     */
    private static String escapeJavascript(Object value) {
        // String.valueOf turns a null value into the text "null" instead of throwing.
        String text = String.valueOf(value);
        // The backslash must be doubled first. Otherwise the backslashes added for quotes and line
        // breaks would be doubled again. Example: a'b becomes a\'b, and a\b becomes a\\b.
        return text.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Send an event to the page for this applet.
     * @param event the event to send
     */
    protected void sendEvent(String event) {
        callJavascriptEval("sendEvent('" + escapeJavascript(event) + "', '"
            + escapeJavascript(name) + "','')");
    }

    /**
     * This sends the event for the entity.
     * @param event the event to send
     * @param entity to consider
     */
    public void sendEvent(String event, WorkflowEntity entity) {
        sendEvent(event, entity, null);
    }

    /**
     * This sends the event with the values that you provide.
     * @param event the event to send
     * @param values the events values
     * @param entity and entity to consider
     */
    public void sendEvent(String event, WorkflowEntity entity, Hashtable values) {
        // Without an entity there is no data source to target, so the event goes to the applet
        // name with no values.
        if (entity == null) {
            sendEvent(event);
            return;
        }
        // Node events go to the node data source and relationship events to the action data
        // source. Both ids come from applet parameters and may be null, in which case the name
        // fallback applies.
        String target = nodeDataSrcId;
        if(entity != null && entity instanceof WorkflowRelationship) {
            target = actionDataSrcId;
        }
        if (values == null) {
            if (useglasspane) {
                getGlassPane().setVisible(true);
            }
            callJavascriptEval("sendEvent('" + escapeJavascript(event) + "', '"
                + escapeJavascript(target) + "','')");
        } else {
            sendEvent(event, target, values);
        }
    }

    /**
     * Send an event with a single value to the page.
     * @param event the java event that originates with this applet
     * @param value the value given by that event
     */
    public void sendEvent(String event, Object value) {
        if (useglasspane) {
            if (debug) {
                System.out.println("Glass Pane should be visible!");
            }
            getGlassPane().setVisible(true);
        }
        callJavascriptEval(  "sendEvent('" + escapeJavascript(event) + "', '"
             + escapeJavascript(name) +
             "', '" + escapeJavascript((String) value) + "','')");
    }

    /**
     * Send the event along with the target and values. 
     * @param event the name of the event
     * @param target to consider
     * @param values to give the event
     */
    public void sendEvent(String event, String target, Hashtable values) {
        // Events that carry values are dropped silently while the applet is not active. That is
        // the case from init until the first openWorkflow call.
        if (!appletActive) {
            return;
        }
        Enumeration keys = values.keys();
        String jscript = "";
        // Hashtable enumeration order is unspecified. The page must not rely on the order of the
        // addCommInput calls, only on all of them coming before sendEvent.
        while (keys.hasMoreElements()) {
            String keyName = (String) keys.nextElement();
            String value = (String) values.get(keyName);
            jscript += ("addCommInput('" + escapeJavascript(keyName) + "', '"
                + escapeJavascript(value) + "');");
        }

        if (useglasspane) {
            if (debug) {
                System.out.println("Glass Pane should be visible!");
            }
            getGlassPane().setVisible(true);
        }
        // Node and action events target their data source id. When that id is null or empty, the
        // event goes to the applet's own name.
        if(target != null && !target.equals("")) {
            jscript += ("sendEvent('" + escapeJavascript(event) + "', '"
                + escapeJavascript(target) + "','');");
        }else {
            jscript += ("sendEvent('" + escapeJavascript(event) + "', '"
                + escapeJavascript(name) + "','');");
        }
        callJavascriptEval(jscript);
    }

    /**
     * Send the event along with the default target and values.
     * @param event to send as an event and consider
     * @param values to associate with the event
     */
    public void sendEvent(String event, Hashtable values) {
        sendEvent(event, name, values);
    }

    /**
     * Evaluate a script in the page window on a separate thread.
     * @param eval a string given to javascript
     */
    protected void callJavascriptEval(String eval) {
        try {
            final JSObject win = JSObject.getWindow(this);
            final String evalString = eval;
            Runnable javascriptCall = new Runnable() {
                public void run() {
                    win.eval(evalString);
                }
            };

            new Thread(javascriptCall).start();
        } catch (UnsatisfiedLinkError ex) {
            MessageDialog.showMessage(this, 
            resourceStrings, "message.needjavascript");
        } catch (NoClassDefFoundError ex) {
            MessageDialog.showMessage(this,
            resourceStrings, "message.needjavascript");
        }
    }

    /**
     * Create the drag proxy for a node.
     * @param node to drag and a proxied
     * @return a transferable object to drag
     */
    public Transferable getProxy(DiagramWorkflowNode node) {
        // The drag carries a proxy for the toolbar node's workflow node. The boolean is passed as
        // shown to WorkflowNodeProxy.
        return new WorkflowNodeProxy(node.getWorkflowNode(), true);
    }

    /**
     * Drops are not supported.
     */
    public boolean isDropSupported() {
        // The applet starts drags from the toolbar but does not accept drops itself.
        return false;
    }

    /**
     * Dummy method.
     * @param sourceNode the originating node
     * @param dropNode - the target node
     */
    public void dropComplete(WorkflowNode sourceNode, WorkflowNode dropNode){}

    /**
     * Dummy method.
     */
    public void clearCursor() {}

    /**
     * Dummy method.
     * @param cursor to use
     */
    @Override
    public void setCursor(Cursor cursor) {}

    /**
     * Tell the page this applet is in use when the mouse moves over a button.
     * @param e the mouse event
     */
    public void mouseMoved(MouseEvent e) {
        if (e.getSource() instanceof JButton) {
            // Lets the page know which applet on it is being used.
            callJavascriptEval("selectApplet('" + escapeJavascript(name) +"')");
        }
    }

    /**
     * Dummy method.
     * @param e the mouse event        
     */
    public void mouseDragged(MouseEvent e) {}

    /**
     * Dummy method.
     * @param e the mouse event        
     */
    public void mouseClicked(MouseEvent e) {}

    /**
     * Dummy method.
     * @param e the mouse event        
     */
    public void mouseEntered(MouseEvent e) {}

    /**
     * Dummy method.
     * @param e the mouse event        
     */
    public void mouseExited(MouseEvent e) {}

    /**
     * Dummy method.
     * @param e the mouse event        
     */
    public void mousePressed(MouseEvent e) {}

    /**
     * Dummy method.
     * @param e the mouse event
     */
    public void mouseReleased(MouseEvent e) {}
}
