/*
 * Stand-in for the browser's LiveConnect netscape.javascript.JSException:
 * the error a call into the page's JavaScript raises.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

  public JSException(String message) {
    super(message);
  }
}
