/*
 * Stand-in for the browser's LiveConnect netscape.javascript.JSObject: the
 * window of the page that embeds the applet. The page stand-in defines no
 * script members, so every member answers "undefined" as LiveConnect does for
 * one the page lacks; a script evaluated on the page is printed on standard
 * output as "eval: <script>".
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

  static final String UNDEFINED = "undefined";

  public static JSObject getWindow(Applet applet) throws JSException {
    return new JSObject();
  }

  public Object getMember(String name) throws JSException {
    return UNDEFINED;
  }

  public Object eval(String script) throws JSException {
    System.out.println("eval: " + script);
    return null;
  }
}
