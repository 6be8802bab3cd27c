/*
 * Stand-in for the web page and the browser's Java plug-in that host the
 * applet, for machines without either: the plug-in's part (the AppletStub,
 * a window that shows the applet 320x40, init() and start(), and stop() and
 * destroy() on leaving) and the page's script calls, read from standard
 * input one a line:
 *   open URL, play, play URL, pause, stop, quit
 * Parameters are given as name=value arguments; code base and document base
 * are the working folder. What the applet tells the page is printed by the
 * netscape.javascript.JSObject stand-in.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class VPlayerPage implements AppletStub {

  Map<String, String> parameters = new HashMap<String, String>();
  URL base;
  Frame frame = new Frame();
  VPlayer player = new VPlayer();

  public VPlayerPage(String... args) throws MalformedURLException {
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (eq >= 0) {
        parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
      }
    }
    base = new File(System.getProperty("user.dir")).toURI().toURL();
    player.setStub(this);
    player.setPreferredSize(new Dimension(320, 40));
    frame.add(player);
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        leave();
        System.exit(0);
      }
    });
    player.init();
    player.start();
    frame.setVisible(true);
  }

  /** Makes the page's call that a line names; false for quit. */
  boolean call(String line) {
    String[] words = line.trim().split("\\s+", 2);
    String uri = words.length > 1 ? words[1] : null;
    if (words[0].equals("open")) {
      player.OPEN(uri);
    } else if (words[0].equals("play")) {
      if (uri == null) {
        player.PLAYBACK();
      } else {
        player.PLAYBACK(uri);
      }
    } else if (words[0].equals("pause")) {
      player.PAUSE();
    } else if (words[0].equals("stop")) {
      player.STOP_PLAY();
    } else if (words[0].equals("quit")) {
      return false;
    } else if (!words[0].isEmpty()) {
      System.err.println("commands: open URL, play, play URL, pause, stop, quit");
    }
    return true;
  }

  void leave() {
    player.stop();
    player.destroy();
    frame.dispose();
  }

  public static void main(String[] args) throws IOException {
    VPlayerPage page = new VPlayerPage(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      try {
        if (!page.call(line)) {
          break;
        }
      } catch (RuntimeException e) {
        // as the plug-in's console shows it; the exception goes back to the page's script
        e.printStackTrace();
      }
    }
    page.leave();
    System.exit(0);
  }

  public boolean isActive() {
    return true;
  }

  public URL getDocumentBase() {
    return base;
  }

  public URL getCodeBase() {
    return base;
  }

  public String getParameter(String name) {
    return parameters.get(name);
  }

  public AppletContext getAppletContext() {
    return null;
  }

  public void appletResize(int width, int height) {
  }
}
