package netscape.javascript;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * Stands for the browser page that hosts an applet: the window object that the Java plug-in's
 * {@code JSObject.getWindow(applet)} gives. Here the page is a data file of lines split at '|':
 * "param|name|value" is a parameter of the applet tag, every other line is a call of the applet's
 * public API that the page's script makes on load, e.g. "addNode|1|0|START|0|0|Start|false".
 *
 * Each script the applet evaluates is logged as one event, "event target [value] {inputs}", on
 * stdout and in {@link #log}. The page answers as its script would: addnode with newnode, movenode
 * with movenode, addaction with newaction, deletenode and deleteaction with deleteEntity, and any
 * other event with setCursor(false), which ends the applet's wait.
 */
public class JSObject {
    private static final Map<Applet, JSObject> windows = new Hashtable<>();
    private static final Pattern CALL = Pattern.compile("(\\w+)\\(((?:\\s*,?\\s*'(?:[^'\\\\]|\\\\.)*')*)\\s*\\);?");
    private static final Pattern ARG = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'");

    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    public Applet applet;
    private final Properties params = new Properties();
    private final List<String[]> calls = new ArrayList<>();
    private final Map<String, String> inputs = new TreeMap<>();
    private int nodeRows;
    private int actionRows;

    /** Reads the page. */
    public JSObject(URL page) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(page.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                if (f[0].equals("param")) {
                    params.setProperty(f[1], f[2]);
                } else {
                    calls.add(f);
                    nodeRows += f[0].equals("addNode") ? 1 : 0;
                    actionRows += f[0].equals("addAction") ? 1 : 0;
                }
            }
        }
    }

    /** The plug-in's way for an applet to reach its page. */
    public static JSObject getWindow(Applet applet) {
        return windows.get(applet);
    }

    public void setApplet(Applet applet) {
        this.applet = applet;
        windows.put(applet, this);
    }

    public String getParameter(String name) {
        return params.getProperty(name);
    }

    /** Makes the page's calls on load, in order. */
    public void load() throws Exception {
        for (String[] call : calls) {
            invoke(call[0], (Object[]) Arrays.copyOfRange(call, 1, call.length));
        }
    }

    /**
     * Evaluates the applet's script: addCommInput(key, value) gathers the inputs of the next
     * sendEvent(event, target, ...); selectApplet(name) and any other function are only logged.
     */
    public synchronized Object eval(String script) {
        // Only calls with quoted string arguments are seen; other script is ignored, where a
        // browser runs it all.
        Matcher m = CALL.matcher(script);
        while (m.find()) {
            List<String> args = new ArrayList<>();
            Matcher a = ARG.matcher(m.group(2));
            while (a.find()) {
                args.add(unescape(a.group(1)));
            }
            if (m.group(1).equals("addCommInput")) {
                inputs.put(args.get(0), args.get(1));
            } else if (m.group(1).equals("sendEvent")) {
                String value = args.size() > 3 ? " " + args.get(2) : "";
                answer(args.get(0), args.get(0) + " " + args.get(1) + value + (inputs.isEmpty() ? "" : " " + inputs));
                inputs.clear();
            } else {
                logEvent(m.group(1) + " " + String.join(" ", args));
            }
        }
        // Always null, unlike the plug-in's JSObject, whose eval returns the script's value.
        return null;
    }

    private static String unescape(String text) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                c = (c == 'n') ? '\n' : (c == 'r') ? '\r' : c;
            }
            b.append(c);
        }
        return b.toString();
    }

    /** Calls a function of the page's script; this page has none, so it is logged. */
    public Object call(String name, Object[] args) {
        // Nothing runs and null comes back, unlike the plug-in, which calls the page's function
        // and returns its result.
        logEvent(name + " " + Arrays.toString(args));
        return null;
    }

    private void answer(final String event, final String entry) {
        SwingUtilities.invokeLater(() -> {
            try {
                if (event.equals("addnode")) {
                    invoke("newnode", "N" + nodeRows, nodeRows++);
                } else if (event.equals("movenode")) {
                    invoke("movenode");
                } else if (event.equals("addaction")) {
                    invoke("newaction", "A" + actionRows, actionRows++);
                } else if (event.equals("deletenode") || event.equals("deleteaction")) {
                    invoke("deleteEntity");
                } else {
                    invoke("setCursor", false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                logEvent(entry);
            }
        });
    }

    private void logEvent(String entry) {
        System.out.println("page: " + entry);
        log.add(entry);
    }

    /**
     * Calls the applet's public method of that name whose parameters take the arguments, on the
     * event thread; text is turned into int and boolean where the method wants them.
     */
    public Object invoke(final String name, final Object... args) throws Exception {
        FutureTask<Object> task = new FutureTask<>(() -> {
            for (Method method : applet.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                boolean fits = method.getName().equals(name) && types.length == args.length;
                for (int i = 0; fits && i < args.length; i++) {
                    values[i] = convert(args[i], types[i]);
                    fits = values[i] != null;
                }
                if (fits) {
                    return method.invoke(applet, values);
                }
            }
            throw new NoSuchMethodException(name + Arrays.toString(args));
        });
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
        return task.get();
    }

    private static Object convert(Object arg, Class<?> type) {
        String text = String.valueOf(arg);
        if (type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == String.class) {
            return text;
        }
        return type.isInstance(arg) ? arg : null;
    }
}
