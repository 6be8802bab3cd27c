import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** What the applet does for the page, as the page stand-in hosts it (a window under Xvfb). */
public class VPlayerTest {

  /**
   * Played samples are measured by the length of the file that this environment variable names.
   */
  static final File DEVICE = new File(System.getenv("VPLAYER_SOUND_FILE"));
  /**
   * At 66 blocks a second, each block yields 15840 / 66 = 240 bytes of samples, the factor used
   * below.
   */
  static final int SECOND = 15840; // bytes of 16-bit samples at 7920 a second

  VPlayerPage page;
  VPlayer player;

  static String uri(String name) {
    return VPlayerTest.class.getResource("/" + name).toString();
  }

  static byte[] resource(String name) throws Exception {
    return VPlayerTest.class.getResourceAsStream("/" + name).readAllBytes();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms up to 1000 times, about 20 seconds, then asserts once more so that a
    // timeout fails the test.
    for (int i = 0; (i < 1000) && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** A stream session that has ended, as the controller of buffers under test. */
  static HttpStreamer controller() throws Exception {
    VPlayerPage page = new VPlayerPage();
    page.player.PLAYBACK(uri("voice.g726"));
    HttpStreamer session = page.player.playback;
    waitFor(() -> session.fetcher != null);
    // Leaving the page stops the session, and joining its thread waits until it has ended.
    page.leave();
    session.thread.join();
    // The flag is cleared so that reads from buffers built on this session do not throw the
    // IOException a stopped session causes.
    session.stopped = false;
    return session;
  }

  /** Signal-to-noise ratio in dB of samples against the reference, over the reference's length. */
  static double snr(byte[] samples, byte[] reference) {
    double signal = 0, noise = 0;
    // Only the reference's length is compared, so samples must be at least as long; identical
    // samples make the ratio infinite, which passes any bound.
    for (int i = 0; i + 1 < reference.length; i += 2) {
      int s = (short) ((samples[i] & 0xff) | (samples[i + 1] << 8));
      int r = (short) ((reference[i] & 0xff) | (reference[i + 1] << 8));
      signal += (double) r * r;
      noise += (double) (s - r) * (s - r);
    }
    return 10 * Math.log10(signal / noise);
  }

  @Before
  public void open() throws Exception {
    BannerConfig.defaultLimit = 20; // a new page loads the applet's classes anew
    DEVICE.delete();
    page = new VPlayerPage();
    player = page.player;
  }

  @After
  public void leave() {
    page.leave();
  }

  void mouse(int id, int x) throws InterruptedException {
    Thread.sleep(100);
    player.dispatchEvent(new MouseEvent(player, id, System.currentTimeMillis(), 0, x,
        player.height / 2, 1, false, MouseEvent.BUTTON1));
  }

  /** A recording of 24.5 s: the test recording seven times over. */
  static String longRecording() throws Exception {
    File file = new File("target/long.g726");
    try (FileOutputStream out = new FileOutputStream(file)) {
      for (int i = 0; i < 7; i++) {
        out.write(resource("voice.g726"));
      }
    }
    return file.toURI().toString();
  }

  @Test
  public void startsAsTrialWithTheSliderDrawn() {
    assertTrue(BannerConfig.usingDefaults);
    assertFalse(player.options.reserved);
    assertEquals(1, player.getMouseListeners().length);
    BufferedImage image = new BufferedImage(320, 40, BufferedImage.TYPE_INT_RGB);
    player.paint(image.getGraphics());
    // The track's outline is drawn from two pixels above its line, so the pixel two above the
    // applet's middle at mid-width has the border colour.
    assertEquals(player.options.borderColor.getRGB(), image.getRGB(160, player.height / 2 - 2));
    assertEquals(player.options.baseColor.getRGB(), image.getRGB(160, 2));
  }

  @Test
  public void opensAnotherRecordingDroppingTheRunningStream() throws Exception {
    player.PLAYBACK(uri("voice.g726"));
    waitFor(() -> DEVICE.length() > 0);
    HttpStreamer first = player.playback;
    String second = longRecording();
    player.OPEN(second);
    // Opening drops the running session, and its thread must end within two seconds.
    assertNull(player.playback);
    assertEquals(second, BannerConfig.sourceUrl);
    first.thread.join(2000);
    assertFalse(first.thread.isAlive());
    DEVICE.delete();
    player.PLAYBACK();
    // 1980 bytes are 66 blocks of 30, one second of the stream, so this is twenty seconds' worth.
    assertEquals(20 * 1980, player.dragUpdate);
    waitFor(() -> DEVICE.length() > 0);
  }

  @Test
  public void playsTheRecordingToTheEndAndResets() throws Exception {
    player.PLAYBACK(uri("voice.g726"));
    // the trial plays whole seconds: 3 of the 3.5
    waitFor(() -> DEVICE.length() == 3 * SECOND);
    // The three seconds played must match the reference by more than 20 dB.
    assertTrue(snr(Files.readAllBytes(DEVICE.toPath()), resource("voice.pcm")) > 20);
    waitFor(() -> !player.play && player.playback.ended);
    // Once play ends, the knob is back at the track's start.
    assertEquals(player.margin, player.slider.getPos());
  }

  @Test
  public void playsWithTheSliderHidden() throws Exception {
    player.options.showBanner = false; // as init leaves the applet when the page hides the slider
    player.slider = null;
    player.trackLength = 0;
    player.PLAYBACK(uri("voice.g726"));
    waitFor(() -> DEVICE.length() == 3 * SECOND);
  }

  @Test
  public void trialCutsTheStreamAtTwentySeconds() throws Exception {
    // The press and release near the track's end come before play, and the start point is read
    // back from skipCount below.
    int x = player.margin + player.trackLength - 14;
    mouse(MouseEvent.MOUSE_PRESSED, x);
    mouse(MouseEvent.MOUSE_RELEASED, x);
    player.PLAYBACK(longRecording());
    assertEquals(20, player.endSeconds);
    waitFor(() -> !player.play && player.playback.ended);
    // The blocks from the start point to the twenty-second cut, 20 × 66 − skipCount, at 240 bytes
    // each.
    long played = (20 * 66 - player.playback.skipCount) * 240;
    waitFor(() -> DEVICE.length() == played);
  }

  @Test
  public void pauseHoldsAndResumes() throws Exception {
    player.PLAYBACK(uri("voice.g726"));
    waitFor(() -> DEVICE.length() > SECOND);
    player.PAUSE();
    long held;
    do { // the device plays out what it was given
      held = DEVICE.length();
      Thread.sleep(500);
    } while (held != DEVICE.length());
    Thread.sleep(1000);
    // A further second with no growth shows that the pause holds, and the next check shows that it
    // held before the end.
    assertEquals(held, DEVICE.length());
    assertTrue(held < 3 * SECOND);
    player.PAUSE();
    waitFor(() -> DEVICE.length() == 3 * SECOND);
  }

  @Test
  public void stopResetsKnobAndTimerAndEndsPlay() throws Exception {
    player.PLAYBACK(uri("voice.g726"));
    // Waits until play has moved the knob, so the reset seen afterwards comes from the stop.
    waitFor(() -> player.slider.getPos() > player.margin);
    player.STOP_PLAY();
    assertFalse(player.play);
    assertEquals(0, player.elapsedSeconds, 0);
    Thread.sleep(500);
    long stopped = DEVICE.length();
    assertEquals(player.margin, player.slider.getPos());
    Thread.sleep(500);
    assertEquals(stopped, DEVICE.length());
    assertTrue(stopped < 3 * SECOND);
  }

  @Test
  public void dragOnTheSliderRestartsPlayThere() throws Exception {
    player.PLAYBACK(uri("voice.g726"));
    waitFor(() -> DEVICE.length() > 0);
    int x = player.margin + player.trackLength / 2;
    // The press lands 50 pixels along the track, and the drag takes the knob to the middle before
    // release.
    mouse(MouseEvent.MOUSE_PRESSED, player.margin + 50);
    mouse(MouseEvent.MOUSE_DRAGGED, x);
    mouse(MouseEvent.MOUSE_RELEASED, x);
    // Knob offset over track length, times the duration in blocks; dividing by 66 blocks a second
    // gives the second shown.
    long skipped = (long) (x - player.margin) * player.duration / player.trackLength;
    assertEquals((int) (skipped / 66), player.seconds);
    waitFor(() -> !player.play && player.playback.ended);
    assertEquals(skipped, player.playback.skipCount);
    // Only the blocks after the start point are played, at 240 bytes each.
    waitFor(() -> DEVICE.length() == (player.duration - skipped) * 240);
  }

  @Test
  public void tellsThePageButtonStatesAndEachSecondReached() throws Exception {
    PrintStream console = System.out;
    ByteArrayOutputStream told = new ByteArrayOutputStream();
    System.setOut(new PrintStream(told, true));
    try {
      player.PLAYBACK(longRecording());
      waitFor(() -> player.seconds >= 4);
    } finally {
      System.setOut(console);
    }
    // play off, pause and stop on, the status, then 0:00 of 0:20
    String[] scripts = told.toString().split("\n");
    // The first five scripts come in this order; of the later ones, the filter keeps seconds 0 to
    // 3, and distinct drops repeats while keeping the order first seen.
    assertArrayEquals(new String[] {"eval: false", "eval: true", "eval: true", "eval: ", "eval: 00020"},
        Arrays.copyOf(scripts, 5));
    // then each second as it is reached, in order
    assertArrayEquals(new String[] {"eval: 00020", "eval: 01020", "eval: 02020", "eval: 03020"},
        Arrays.stream(scripts).filter(script -> script.matches("eval: 0[0-3]020")).distinct().toArray());
  }

  @Test
  public void leavingThePageEndsTheStreamThreads() throws Exception {
    player.PLAYBACK(uri("voice.g726"));
    waitFor(() -> DEVICE.length() > 0);
    HttpStreamer session = player.playback;
    // The threads are collected before leaving; each must end within two seconds, and a failure
    // names the thread.
    Thread[] threads = {player.thread, session.thread, session.copier, session.reader, session.fetcher};
    page.leave();
    for (Thread thread : threads) {
      thread.join(2000);
      assertFalse(thread.getName(), thread.isAlive());
    }
  }

  @Test
  public void aLicenceThatFailsDisablesTheApplet() throws Exception {
    // A missing file, a licence for another host, and one that has expired.
    String[] licences = {null, "product=\nhosts=example.org\nexpires=2999-01-01\ntimelimit=60\nbanner=0\n",
        "product=\nhosts=\nexpires=2000-01-01\ntimelimit=60\nbanner=0\n"};
    for (int i = 0; i < licences.length; i++) {
      File file = new File("target/licence" + i + ".txt");
      // Deleted first, so that the first case has no file at all.
      file.delete();
      if (licences[i] != null) {
        Files.writeString(file.toPath(), licences[i]);
      }
      // The argument gives the licence file's path as the parameter with an empty name.
      VPlayerPage licensed = new VPlayerPage("=" + file.getPath());
      BannerConfig options = licensed.player.options;
      licensed.leave();
      assertTrue(options.reserved);
      // A failed licence leaves the applet with no mouse listener, where a trial has one.
      assertEquals(0, licensed.player.getMouseListeners().length);
      assertEquals(i == 0, options.ioFailed);
      assertEquals(i == 1, options.urlBlocked);
      assertEquals(i == 2, options.dateExpired);
    }
  }
}
