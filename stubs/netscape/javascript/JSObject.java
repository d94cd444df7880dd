package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

/**
 * Stand-in for the page's JavaScript bridge: getWindow gives the page's window and call prints
 * the function's name and its argument array. Used with the JDK's jdk.jsobject module left out.
 */
public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object call(String function, Object[] args) {
        System.out.println("JavaScript call: " + function + Arrays.deepToString(args));
        return null;
    }
}
