/*
 * Streams a media URL through an HttpStreamer inside an applet and mirrors the player state into
 * the hosting page with JSObject calls. The page drives it through OPEN, PLAYBACK, PAUSE and
 * STOP_PLAY. These methods flip the shared play, pause and stop flags along with the streamer's
 * stopped and stopFlag fields. bPlay, bPause, bStop, report and setTimeLabel then push button
 * states and text back to the page through window.eval. When the banner is shown, a SliderControl
 * drawn into an offscreen image holds the position; mouse events move it and restart the stream
 * from the chosen point. init must run before start and the page calls, because it builds options,
 * window and the slider they read.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class VPlayer extends Applet implements Runnable, MouseListener,
        MouseMotionListener {

  boolean debug = false;
  /**
   * Volatile because run polls it on the worker thread while stop and destroy clear it from the
   * applet's own thread.
   */
  volatile Thread thread;
  /**
   * Null when getWindow failed in init and after stop; every eval below catches Exception, so page
   * updates are then silently dropped.
   */
  JSObject window;
  BannerConfig options;
  HttpStreamer playback;

  int width, height;
  /**
   * play with pause means paused, stop means the stream has been told to halt; sliderDragged lets
   * mouseReleased act even while seeking.
   */
  public boolean play, pause, stop, sliderDragged;
  SliderControl slider;
  /**
   * margin is recomputed in layoutSlider when the banner is shown; trackLength is the slider's
   * usable width in pixels.
   */
  int margin = 5, spacing = 5, bigGap = 10, trackLength;
  /**
   * dragUpdate defaults to 0, and mouseDragged refreshes the timer only when it is nonzero.
   */
  int position, lastPosition, dragUpdate;
  int duration, endMinutes, endSeconds, endHours;
  int minutes = 0, seconds = 0, hours = 0;
  /**
   * setTimer switches to the format with hours when remaining is at least 3600 seconds.
   */
  double elapsedSeconds = 0, fraction, remaining;
  int frames;

  /**
   * While true, mouse moves, drags, presses and PAUSE are ignored, and run sleeps in longer steps.
   */
  boolean seeking;
  String statusText = "", lastText = "";

  /**
   * Back buffer: paint draws the slider here first and then copies it to the screen in one
   * drawImage call.
   */
  private Image offscreenImage;
  private Graphics offscreenGraphics;
  boolean showTime = false;
  public static int counter = 0;

  /**
   * Only clears references; everything that needs the page or the applet's size is left to init.
   */
  public VPlayer() {
    if (debug) {
      System.out.println(decodeString(""));
    }
    thread = null;
    playback = null;
    slider = null;
  }

  public void init() {
    try {
      if ((CircularBuffer.testMode == 0) && (debug)) {
        System.out.println(decodeString(""));
      }
      // A failure here is printed and leaves window null, so the isMemberSet calls below all yield
      // false.
      window = JSObject.getWindow(this);
    } catch (JSException e) {
      e.printStackTrace();
      if ((CircularBuffer.testMode == 0) && (debug)) {
        System.out.println(decodeString(""));
      }
    }
    options = new BannerConfig(this);
    // The HTML parameters are read first, and loadParameters then sets the button, time and status
    // flags from page variables.
    options.setHTMLParameters();
    loadParameters();
    // Normal setup runs only when the URL is not blocked and the date is not expired; otherwise
    // control falls through to the failure reporting below.
    if ((CircularBuffer.testMode == 0) && (!(options.urlBlocked))
        && (!(options.dateExpired))) {
      // An I/O failure marks the player reserved, which blanks paint, but the remaining checks
      // still run before the return below.
      if ((CircularBuffer.testMode == 0) && (options.ioFailed)) {
        options.reserved = true;
        report(BannerConfig.versionText);
      }
      // With no source parameter, the source URL is read from a page variable instead; if none is
      // found, the page is told and play is turned off.
      if ((CircularBuffer.testMode == 0) && (options.noSource)) {
        BannerConfig.sourceUrl = window.getMember(decodeString(""))
            .toString();
        if (((CircularBuffer.testMode == 0) && (BannerConfig.sourceUrl == null))) {
          options.reserved = true;
          report(BannerConfig.logoUrl);
          bPlay(false);
          play = false;
        }
      }
      // A reserved player returns before the slider is built, so slider stays null and no mouse
      // listeners are added.
      if ((CircularBuffer.testMode == 0) && (this.options.reserved)) {
        return;
      }
      if ((CircularBuffer.testMode == 0) && (options.showPlayButton)) {
        // The play button is enabled only when a source was given as a parameter.
        if ((CircularBuffer.testMode == 0) && (!(options.noSource))) {
          bPlay(true);
        }
      }
      if ((CircularBuffer.testMode == 0) && (options.showPauseButton)) {
        bPause(false);
      }
      if ((CircularBuffer.testMode == 0) && (options.showStopButton)) {
        bStop(false);
      }
      Dimension size = getSize();
      width = size.width;
      height = size.height;
      if ((CircularBuffer.testMode == 0) && (debug)) {
        System.out.println(decodeString("") + width
            + decodeString("") + height);
      }
      // Needs width and height first, since the margin and track length come from the applet size.
      layoutSlider();
      if (CircularBuffer.testMode == 0) {
        // Without the banner no mouse listeners are attached, so slider input is never processed.
        if (!options.showBanner) {
          return;
        }
        addMouseListener(this);
        addMouseMotionListener(this);
        repaint();
        if (CircularBuffer.testMode == 0) {
          return;
        }
      }
    }
    // Reached only when the URL is blocked or the date expired; each case reports its own message
    // to the page.
    options.reserved = true;
    if (CircularBuffer.testMode == 0) {
      if ((options.urlBlocked)) {
        report(BannerConfig.fontStyle);
        if (CircularBuffer.testMode == 0) {
          return;
        }
      }
      if ((CircularBuffer.testMode == 0) && (options.dateExpired)) {
        report(BannerConfig.adText);
        if (CircularBuffer.testMode == 0) {
          return;
        }
      }
      if (!(options.dateExpired)) {
        return;
      }
    }
    report(BannerConfig.adText);
  }

  private void loadParameters() {
    // Each flag is true only when the page defines the named variable with a value other than the
    // given string.
    options.showPlayButton = isMemberSet(decodeString(""));
    options.showPauseButton = isMemberSet(decodeString(""));
    options.showStopButton = isMemberSet(decodeString(""));
    showTime = isMemberSet(decodeString(""));
    options.showStatus = isMemberSet(decodeString(""));
  }

  private boolean isMemberSet(String name) {
    boolean memberset = false;
    try {
      // Any exception, including a null window, leaves the result false.
      Object member = window.getMember(name);
      if ((member != null) && (!(member.equals(decodeString("")))))
        memberset = true;
    } catch (Exception e) {
    }
    return memberset;
  }

  public void start() {
    // Creates the worker only once, so repeated start calls do not spawn extra threads or restart
    // playback.
    if (thread == null) {
      thread = new Thread(this);
      thread.setName(decodeString(""));
      thread.start();
      // With autoPlay set, streaming begins immediately after the worker starts.
      if (options.autoPlay) {
        PLAYBACK();
      }
    }
  }

  public void stop() {
    if (thread != null) {
      if (playback != null) {
        // A paused stream is unpaused before being flagged stopped, so a paused streamer is not
        // left waiting.
        if (play)
          if (pause)
            playback.cancelPause();
        play = false;
        pause = false;
        stop = true;

        playback.stopped = true;
        playback.stopFlag = true;
        try {
          if (playback.buffer != null) {
            // The buffer is closed and the copier aborted before the streamer is dropped, so the
            // next PLAYBACK builds a fresh one.
            playback.buffer.close();
            playback.buffer = null;
          }
        } catch (IOException e) {
        }

        if (playback.copier != null) {
          playback.copier.aborted();
        }
        playback.copier = null;
        playback.running = false;
        playback = null;
      }
      window = null;
      // Clearing thread makes the run loop exit on its next check.
      thread = null;
    }
  }

  public void destroy() {
    if (thread != null)
      thread = null;
  }

  public void run() {
    // until stop() or destroy() lets go of this thread
    while (thread == Thread.currentThread()) {
      try {
        // Seeking polls every 500 ms instead of 100 ms; the loop does no other work.
        if (seeking) {
          Thread.sleep(500);

          if (CircularBuffer.testMode != 0) {
            Thread.sleep(100);
          }
        } else {
          Thread.sleep(100);
        }
      } catch (Exception e) {
      }
    }
  }

  public String getAppletInfo() {
    return new String(decodeString(""));
  }

  public String[][] getParameterInfo() {
    // Five rows, each of three strings, in the name, type and description form that
    // Applet.getParameterInfo expects.
    String[][] info = { {decodeString(""), decodeString(""),
        decodeString("") },
        {decodeString(""), decodeString(""), decodeString("") },
        {decodeString(""), decodeString(""),
            decodeString("") },
        {decodeString(""), decodeString(""),
            decodeString("") },
        {decodeString(""), decodeString(""),
            decodeString("") } };
    return info;
  }

  public void setStatusBtnPlay(boolean val) {
  }

  /**
   * Sends flg to the page's play button script, but only when that button is enabled; script
   * errors are ignored.
   */
  public void bPlay(boolean flg) {
    if (options.showPlayButton) {
      try {
        window.eval(decodeString("")
            + flg
            + decodeString(""));
      } catch (Exception e) {
      }
    }
  }

  public void bPause(boolean flg) {
    if (options.showPauseButton) {
      try {
        window.eval(decodeString("")
            + flg
            + decodeString(""));
      } catch (Exception e) {
      }
    }
  }

  public void bStop(boolean flg) {
    if (options.showStopButton) {
      try {
        window.eval(decodeString("")
            + flg
            + decodeString(""));
      } catch (Exception e) {
      }
    }
  }

  /**
   * Unlike the button methods this is unconditional; init uses it for version, source, blocked and
   * expiry messages.
   */
  public void report(String msg) {
    try {
      window.eval(decodeString("")
          + msg + decodeString(""));
    } catch (Exception e) {
    }
  }

  void debugLog(String msg) {
    // Shown only when status display is enabled; a failed eval is echoed to stderr only in debug
    // mode.
    if ((options.showStatus)) {
      try {
        window.eval(decodeString("")
            + msg + decodeString(""));
      } catch (Exception e) {
        if (debug) {
          System.err.println(decodeString("") + msg);
        }
      }
    }
  }

  void updateTimeDisplay() {
    if ((CircularBuffer.testMode == 0) && (debug)) {
      System.out.println(decodeString(""));
    }
    if (CircularBuffer.testMode == 0) {
      if (options.showBanner) {
        // Maps the knob to seconds: for margin 8, trackLength 184, duration 100 and position 100,
        // (92*100)/184 gives 50 in integer arithmetic, then times CHUNK_DURATION.
        position = slider.getPos();
        elapsedSeconds = ((position - margin) * duration)
            / trackLength * HttpStreamer.CHUNK_DURATION;
      }
      // For 3725 seconds this gives seconds 5, minutes 2, hours 1; without the banner the previous
      // elapsedSeconds is reused.
      seconds = (int) elapsedSeconds % 60;
      minutes = (int) (elapsedSeconds / 60) % 60;
      hours = (int) elapsedSeconds / 3600;
    }
    setTimer(hours, minutes, seconds, endHours, endMinutes,
        endSeconds);
  }

  public void setTimer(int hh, int mm, int ss, int et_hh, int et_mm,
      int et_ss) {

    String setting_hh, setting_mm, setting_ss, setting_et_hh, setting_et_mm, setting_et_ss;
    String timerText;

    // Each of the six parts picks its own prefix string depending on whether the value is below
    // 10.
    if (hh < 10) {
      if (CircularBuffer.testMode == 0) {
        setting_hh = "";
      } else {
        setting_hh = "";
      }
    } else {
      setting_hh = "";
    }
    if (mm < 10) {
      if (CircularBuffer.testMode == 0) {
        setting_mm = "";
      } else {
        setting_mm = "";
      }
    } else {
      setting_mm = "";
    }
    if (ss < 10) {
      if (CircularBuffer.testMode == 0) {
        setting_ss = "";
      } else {
        setting_ss = "";
      }
    } else {
      setting_ss = "";
    }
    if (et_hh < 10) {
      if (CircularBuffer.testMode == 0) {
        setting_et_hh = "";
      } else {
        setting_et_hh = "";
      }
    } else {
      setting_et_hh = "";
    }
    if (et_mm < 10) {
      if (CircularBuffer.testMode == 0) {
        setting_et_mm = "";
      } else {
        setting_et_mm = "";
      }
    } else {
      setting_et_mm = "";
    }
    if (et_ss < 10) {
      if (CircularBuffer.testMode == 0) {
        setting_et_ss = "";
      } else {
        setting_et_ss = "";
      }
    } else {
      setting_et_ss = "";
    }
    // clamp the seconds so the elapsed time never passes the end time
    if ((CircularBuffer.testMode == 0) && (mm == et_mm)) {
      // The clamp compares minutes only, so 2:59 against an end of 2:30 shows 2:30, but hours are
      // not compared.
      if (ss > et_ss)
        ss = et_ss;
    }
    // 3.6E3 is 3600 seconds; shorter streams use only the minutes and seconds format below.
    if (remaining >= 3.6E3) {
      if (CircularBuffer.testMode == 0) {
        timerText = setting_hh + hh + "" + setting_mm + mm
            + "" + setting_ss + ss + decodeString("") + setting_et_hh + et_hh
            + "" + setting_et_mm + et_mm + "" + setting_et_ss + et_ss;
        setTimeLabel(timerText);
        if (CircularBuffer.testMode == 0)
          return;
      }
    }
    timerText = setting_mm + mm + "" + setting_ss + ss
        + "" + setting_et_mm + et_mm + "" + setting_et_ss + et_ss;
    setTimeLabel(timerText);
  }

  void setTimeLabel(String t) {
    // Dropped unless the page enabled time display; eval failures are shown only in debug mode.
    if (showTime) {
      try {
        window.eval(decodeString("")
            + t + decodeString(""));
      } catch (Exception e) {
        if (debug) {
          e.printStackTrace();
          System.out.println(decodeString(""));
        }
      }
    }
  }

  /**
   * Callers must check showBanner first, since slider is null without the banner.
   */
  synchronized void moveKnobTo(int pos) {
    slider.moveKnob(pos);
    repaint();
  }

  synchronized void moveIndicatorTo(int pos) {
    // Guarded here because slider exists only when the banner is shown.
    if (options.showBanner)
      slider.moveIndicator(pos);
    repaint();
  }

  void beginSeek() {
    // Moves the indicator to options.count and blocks mouse input and PAUSE until endSeek clears
    // seeking.
    moveIndicatorTo(options.count);
    seeking = true;
  }

  void endSeek() {
    seeking = false;
  }

  void resetPlayState() {
    play = false;
    if ((CircularBuffer.testMode == 0) && (debug)) {
      System.out.println(decodeString(""));
    }
    if ((playback != null) && (options.showBanner)) {
      // The indicator is rewound only when the streamer has not started yet.
      if (!playback.started) {
        moveIndicatorTo(0);
      }
    }
  }

  /**
   * Called on mouse press and release while playing, so a press halts a running stream and the
   * release restarts it from the new knob position.
   */
  private synchronized void resumePlayback() {
    if ((CircularBuffer.testMode == 0) && (debug)) {
      System.out.println(decodeString(""));
    }
    if (CircularBuffer.testMode == 0) {
      if (playback == null) {
        // With no streamer yet, one is created at the knob's offset from the track start and the
        // method returns; a failed construction is ignored.
        position = slider.getPos();
        slider.restorePos(position);
        beginSeek();
        try {
          playback = new HttpStreamer(this, position - margin, BannerConfig.sourceUrl);

          if (CircularBuffer.testMode == 0) {
            return;
          }
        } catch (Exception e) {
          if (CircularBuffer.testMode == 0) {
            return;
          }
        }
      }
      if (CircularBuffer.testMode == 0) {
        if (play) {
          // A paused stream is unpaused first, so the halt or restart below acts on a running
          // stream.
          if (pause) {
            if ((CircularBuffer.testMode == 0) && (options.showStopButton)) {
              bStop(true);
            }
            playback.cancelPause();
            pause = false;
          }
        }
        // a running stream is halted first; the next call restarts it at the new position
        if (!stop) {
          if ((CircularBuffer.testMode == 0) && (debug)) {
            System.out.println(decodeString(""));
          }
          playback.stopped = true;
          playback.stopFlag = true;
          stop = true;
          if (CircularBuffer.testMode == 0) {
            return;
          }
        }
        if (CircularBuffer.testMode == 0) {
          if (debug) {
            System.out.println(decodeString(""));
          }
          play = true;
          pause = false;
          stop = false;
          position = slider.getPos();
          slider.restorePos(position);
          playback.setStartPos(position - margin);
          // Clearing started, unless the streamer is still starting, makes it treat the new
          // position as a fresh start.
          if (playback.starting != true)
            playback.started = false;
        }
      }
    }
  }

  public void OPEN(String uri) {
    if (debug) {
      System.out.println(decodeString("")
          + uri + decodeString("") + BannerConfig.sourceUrl);
    }
    // Null or empty URIs are ignored.
    if (uri == null) {
      return;
    }
    if (uri.equals("")) {
      return;
    }
    if (BannerConfig.sourceName != null) {
      if (uri.equals(BannerConfig.sourceName)) {
        // Reopening the same name is ignored unless useShadow is set.
        if (options.useShadow) {
        } else {
          return;
        }
      }
    }
    if (BannerConfig.sourceBase != null) {
      // With a base set, the URI is treated as a name relative to that base and remembered for the
      // duplicate check above.
      BannerConfig.sourceUrl = BannerConfig.sourceBase + uri;

      BannerConfig.sourceName = uri;

      if (BannerConfig.sourceUrl == null) {
        return;
      }
    } else {
      // Without a base, the URI is used as the full URL, and the same URL is ignored.
      if (BannerConfig.sourceUrl != null) {
        if (BannerConfig.sourceUrl.equals(uri)) {
          return;
        }
      }
      BannerConfig.sourceUrl = uri;
    }
    if (debug) {
      System.out.println(decodeString("")
          + BannerConfig.sourceUrl);
    }
    if (playback != null) {
      // Any current stream is stopped and torn down so the next PLAYBACK builds a streamer for the
      // new URL.
      STOP_PLAY();
      resetPlayState();
      try {
        if (playback.buffer != null) {
          playback.buffer.close();
          playback.buffer = null;
          if (debug) {
            System.out.println(decodeString(""));
          }
        }
      } catch (IOException e) {
      }
      if (playback.copier != null) {
        playback.copier.aborted();
      }
      playback.copier = null;
      playback.running = false;
      playback = null;
    }
    repaint();
  }

  public void PAUSE() {
    if (CircularBuffer.testMode == 0) {
      if (playback != null) {
        if (CircularBuffer.testMode == 0) {
          // Ignored with no streamer or while seeking; otherwise each call toggles between paused
          // and resumed.
          if (seeking != true) {
            if (CircularBuffer.testMode == 0) {
              if (pause != true) {
                pause = true;
                playback.setPause();
                debugLog(options.pausedText);
                System.out.println(decodeString(""));
                if ((CircularBuffer.testMode == 0) && (options.showPlayButton)) {
                  // While paused, play and stop are both disabled; resuming below re-enables only
                  // stop.
                  bPlay(false);
                }
                if (((CircularBuffer.testMode == 0) && (options.showStopButton))) {
                  bStop(false);
                }
              } else {
                pause = false;
                playback.cancelPause();
                debugLog(options.resumedText);
                System.out.println(decodeString(""));
                if (CircularBuffer.testMode == 0) {
                  if (options.showPlayButton) {
                    bPlay(false);
                  }
                  if (CircularBuffer.testMode == 0)
                    if (options.showStopButton) {
                      bStop(true);
                    }
                }
              }
            }
          }
        }
      }
    }
    repaint();
  }

  public void STOP_PLAY() {
    if (debug) {
      System.out.println(decodeString("") + playback);
    }
    // Button states are reset even when there is no streamer or a seek is in progress.
    if (options.showPlayButton) {
      bPlay(true);
    }
    if (options.showPauseButton) {
      bPause(false);
    }
    if (options.showStopButton) {
      bStop(false);
    }
    if (playback != null) {
      // The rest is skipped during a seek, so a stop pressed while a stream is opening only resets
      // the buttons.
      if (!seeking) {
        playback.waiting = true;
        if (play)
          if (pause)
            playback.cancelPause();
        play = false;
        pause = false;
        stop = true;
        // Elapsed time, knob and timer all go back to zero while the end time is kept.
        elapsedSeconds = 0;
        if (options.showBanner) {
          position = 0;
          moveKnobTo(position);
          if (options.useShadow) {
            resetPlayState();
          }
        }
        setTimer(0, 0, 0, endHours, endMinutes, endSeconds);
        playback.stopped = true;
        playback.stopFlag = true;
        if (debug) {
          System.out.println(decodeString(""));
        }
        if (playback != null) {
          if (playback.copier != null) {
            if (playback.copier.isAlive()) {
              // A live copier is told to stop rather than aborted, so PLAYBACK can resume it with
              // stopped(false).
              playback.copier.stopped(true);
            }
          }
        }
        debugLog(options.stoppedText);
        // Resets BannerConfig.defaultLimit to 20 on every completed stop.
        BannerConfig.defaultLimit = 20;
        if (debug) {
          System.out.println(decodeString("") + elapsedSeconds);
        }
        repaint();
      }
    }
  }

  public void PLAYBACK(String uri) {
    // OPEN drops the old streamer when the URI changes, so PLAYBACK then creates one for the new
    // source.
    OPEN(uri);
    PLAYBACK();
  }

  public void PLAYBACK() {
    if ((CircularBuffer.testMode == 0) && (debug)) {
      System.out.println(decodeString(""));
    }
    if (CircularBuffer.testMode == 0) {
      // A first play enters seeking until the stream is set up.
      if (playback == null) {
        beginSeek();
      }
      if (CircularBuffer.testMode == 0) {
        if (options.showPlayButton) {
          bPlay(false);
        }
        if (CircularBuffer.testMode == 0) {
          if (options.showPauseButton) {
            bPause(true);
          }
          if (((CircularBuffer.testMode == 0) && (options.showStopButton))) {
            bStop(true);
          }
          if (CircularBuffer.testMode == 0) {
            if (options.showBanner) {
              position = slider.getPos();
              if (CircularBuffer.testMode == 0) {
                // A knob resting at the end of the track rewinds to the start, so playing again
                // starts over.
                if (position == margin + trackLength) {
                  elapsedSeconds = 0;
                  position = margin;
                  slider.restorePos(position);
                }
              }
            }
            if (CircularBuffer.testMode == 0) {
              play = true;
              pause = false;
              stop = false;
              if ((CircularBuffer.testMode == 0) && (playback == null)) {
                try {
                  int offset;
                  if ((CircularBuffer.testMode == 0) && (options.showBanner)) {
                    // Offset is the knob's pixel distance from the track start, or 0 without the
                    // banner.
                    offset = (position - margin);
                  } else {
                    offset = 0;
                  }
                  playback = new HttpStreamer(this, offset,
                      BannerConfig.sourceUrl);

                  if (CircularBuffer.testMode == 0) {
                    // A new streamer returns here; the restart steps below apply only to an
                    // existing one.
                    return;
                  }
                } catch (Exception e) {
                  // On failure all state is reset, seeking is cleared and the page's status shows
                  // emptyText.
                  System.out.println(e.getLocalizedMessage());
                  endSeek();
                  STOP_PLAY();
                  resetPlayState();
                  play = false;
                  pause = false;
                  stop = true;
                  playback = null;
                  debugLog(options.emptyText);
                  if (CircularBuffer.testMode == 0) {
                    if (debug) {
                      System.out
                          .println(decodeString("") + playback);
                    }
                    if (CircularBuffer.testMode == 0) {
                      return;
                    }
                  }
                }
              }
              if (CircularBuffer.testMode == 0)
                if (playback.copier.isAlive()) {
                  playback.copier.stopped(false);
                  if (CircularBuffer.testMode != 0) {
                    playback.buffer.restart();
                  }
                } else {
                  playback.buffer.restart();
                }
              else {
                playback.buffer.restart();
              }
              if ((CircularBuffer.testMode == 0) && (options.showBanner)) {
                playback.setStartPos(position - margin);
              } else if (CircularBuffer.testMode == 0) {
                playback.setStartPos(0);
              }
              playback.stopped = false;

              // As in resumePlayback, clearing started makes the streamer begin again from
              // setStartPos.
              if (playback.starting != true)
                playback.started = false;
              if (CircularBuffer.testMode == 0) {
                if (debug) {
                  System.out.println(decodeString(""));
                }
                repaint();
              }
            }
          }
        }
      }
    }
  }

  public void setPosition(int position) {
  }

  public void setVolume(int volume) {
  }

  public float getLoading() {
    // Reports no loading progress: the result is always 0.
    return 0.0F;
  }

  boolean fileExists(String path) {
    File fp = new File(path);
    if (fp.exists()) {
      return true;
    }
    return false;
  }

  long fileLength(String path) {
    File fp = new File(path);
    // File.length gives 0 for a missing file, so this cannot tell an empty file from an absent
    // one.
    return fp.length();
  }

  public void update(Graphics g) {
    // Skips AWT's default clear-then-paint, so the back buffer is copied without a flash of
    // background.
    paint(g);
  }

  public void paint(Graphics g) {
    // A reserved player draws nothing, not even the background fill.
    if (options.reserved) {
      return;
    }
    if (options.showBanner) {
      paintOffscreen();
      g.drawImage(offscreenImage, 0, 0, this);
    }
  }

  private void paintOffscreen() {
    offscreenGraphics.setColor(options.baseColor);
    offscreenGraphics.fillRect(0, 0, width, height);
    slider.paint(offscreenGraphics);
  }

  private void layoutSlider() {
    if (options.showBanner) {
      // For a 200 by 20 applet: margin 3 + 5 = 8 and trackLength 200 - 16 = 184, with the slider
      // drawn at y 10.
      margin = 3 + height / 4;
      trackLength = width - (2 * margin);
      slider = new SliderControl(this, margin, (height / 2),
          trackLength);
      offscreenImage = createImage(width, height);
      offscreenGraphics = offscreenImage.getGraphics();
    }
    // The background is set even without the banner, so the applet area shows baseColor.
    setBackground(options.baseColor);
  }

  public void mouseEntered(MouseEvent e) {
    repaint();
  }

  public void mouseExited(MouseEvent e) {
    repaint();
  }

  public void mouseClicked(MouseEvent e) {
    repaint();
  }

  public void mouseMoved(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    // Hover feedback is suppressed while seeking.
    if (!seeking) {
      slider.reportMouseMove(x, y);
      repaint();
    }
  }

  public void mouseDragged(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    if (!seeking) {
      slider.reportMouseDrag(x, y);
      // Marks a drag in progress so the matching release is handled even if a seek started
      // meanwhile.
      sliderDragged = true;
      if (dragUpdate != 0) {
        updateTimeDisplay();
      }
      repaint();
    }
  }

  public void mousePressed(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    if (debug) {
      System.out.println(decodeString("") + x);
    }
    if (!seeking) {
      if (playback != null) {
        // The streamer is told to wait before the knob moves, so it does not keep advancing from
        // the old spot.
        playback.waiting = true;
      }
      slider.reportMouseDown(x, y);
      updateTimeDisplay();
      if (play) {
        resumePlayback();
      }
      repaint();
    }
  }

  public void mouseReleased(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    if (debug) {
      System.out.println(decodeString(""));
    }
    // Processed unless seeking, but a drag already underway is always finished so the knob is
    // released.
    if ((!seeking) || (sliderDragged)) {
      slider.reportMouseUp(x, y);
      sliderDragged = false;
      updateTimeDisplay();
      if (play) {
        resumePlayback();
      }
      repaint();
    }
  }

  // XORs each character with a five-value repeating key
  private static String decodeString(String encoded) {
    // Output length equals input length, and since XOR undoes itself, applying this twice returns
    // the input.
    char[] chars = encoded.toCharArray();
    int len = chars.length;
    for (int i = 0X00; i < len;) {
      switch (i % 5) {
        case 0:
          chars[i] ^= 0X51;
          break;
        case 1:
          chars[i] ^= 0X7F;
          break;
        case 2:
          chars[i] ^= 0X1B;
          break;
        case 3:
          chars[i] ^= 0X6C;
          break;
        default:
          chars[i] ^= 'o';
      }
      i++;
    }
    return new String(chars);
  }
}
