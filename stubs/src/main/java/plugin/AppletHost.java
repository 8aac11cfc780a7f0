package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import netscape.javascript.JSObject;

/**
 * Stands for the browser's Java plug-in: it reads the page (a data file, see JSObject), makes the
 * applet of the page's "code" parameter, gives it the page's parameters through its stub, puts it
 * in a window of the page's "width" and "height", starts it, and lets the page make its calls.
 *
 * Usage: AppletHost [page file]; without a file it shows the sample page sample-workflow.txt.
 */
public class AppletHost implements AppletStub {
    private final JSObject page;
    private final URL pageUrl;
    public JFrame frame;

    public AppletHost(JSObject page, URL pageUrl) {
        this.page = page;
        this.pageUrl = pageUrl;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? new File(args[0]).toURI().toURL()
                : AppletHost.class.getResource("/sample-workflow.txt"));
    }

    /** Opens the page in a new window and returns it once its calls are made. */
    public static JSObject start(URL pageUrl) throws Exception {
        JSObject page = new JSObject(pageUrl);
        AppletHost host = new AppletHost(page, pageUrl);
        Applet applet = (Applet) Class.forName(page.getParameter("code")).getDeclaredConstructor().newInstance();
        page.setApplet(applet);
        SwingUtilities.invokeAndWait(() -> host.open(applet));
        page.load();
        return page;
    }

    private void open(Applet applet) {
        // The window is made before init, which turns on decorated windows for the look and feel.
        frame = new JFrame(page.getParameter("name"));
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        applet.setStub(this);
        frame.add(applet);
        applet.init();
        applet.start();
        frame.setSize(Integer.parseInt(page.getParameter("width")), Integer.parseInt(page.getParameter("height")));
        frame.setVisible(true);
    }

    public boolean isActive() {
        return frame != null && frame.isDisplayable();
    }

    public URL getDocumentBase() {
        return pageUrl;
    }

    public URL getCodeBase() {
        // The page's URL; the plug-in gives the directory of the applet's code.
        return pageUrl;
    }

    public String getParameter(String name) {
        return page.getParameter(name);
    }

    /** The applet does not use the context of other applets and documents. */
    public AppletContext getAppletContext() {
        // Null, where the plug-in gives each applet a context.
        return null;
    }

    public void appletResize(int width, int height) {
        frame.setSize(width, height);
    }
}
