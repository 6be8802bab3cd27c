/*
 * Opens an audio URL, works out the clip's playable length from its byte count, and drives
 * playback of that clip on its own thread. The constructor connects, writes the length and time
 * fields into the player, creates the input buffer, and then starts the polling loop in run.
 * startPlay fills the input buffer through a StreamCopier, skips to the start position, and starts
 * an AudioWriterThread that moves data into an output buffer. Once that buffer is full it hands
 * the buffer to AudioPlayer. stopPlay undoes this in reverse order, and the boolean flags carry
 * requests between the loop and other callers.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import sun.audio.AudioPlayer;

class PlaybackThread implements Runnable {
   boolean debug;
   private int spare;
   VPlayer player;
   Thread thread, loaderThread;
   StreamCopier copier;
   PlaybackWorker outputWorker;
   VoiceBuffer inputBuffer, outputBuffer;
   static final int FRAMES_PER_SECOND = 30;
   int bufferSlack = 240;
   /**
    * Equals 1/FRAME_SIZE, so multiplying by it divides by 66: 6600 units give exactly 100.0
    * seconds.
    */
   static final double SECONDS_PER_FRAME = 0.015151515151515152;
   static final int FRAME_SIZE = 66;
   /**
    * 7920 is 120 times FRAME_SIZE; startPlay holds playback back until outputBuffer.full reaches
    * this value or the input ends.
    */
   int bufferLimit = 7920;
   private URL url;
   private URLConnection connection;
   InputStream stream;
   int startPosition;
   long skipOffset, skipped;
   private String sourceUrl;
   /**
    * These flags are read by the run loop and set by other callers. While paused is false, the
    * loop treats it as a start request; while durationSeconds is true, it treats it as a stop
    * request.
    */
   boolean ended, started, running, paused, durationSeconds, stopped,
                  startRequested;
   String name;

   public static int phase;

   /**
    * The connection is opened synchronously here, so a slow or failing URL delays or aborts
    * construction. Both failures are reported to the player and then rethrown.
    */
   public PlaybackThread(VPlayer player, int startPos, String audioUrl)
         throws MalformedURLException, IOException {
      name = decodeString("");
      if (debug)
         System.out.println(decodeString(""));
      this.player = player;
      startPosition = startPos;
      sourceUrl = audioUrl;
      running = true;
      startRequested = false;
      copier = null;
      outputWorker = null;
      inputBuffer = null;
      outputBuffer = null;
      url = null;
      connection = null;
      stream = null;
      loaderThread = null;

      if (debug)
         System.out.println(decodeString("") + audioUrl);

      try {
         player.evalIfLogging(player.config.paramKeyOne);
         url = new URL(audioUrl);
      } catch (MalformedURLException e) {
         player.report(name + '.' + e.getLocalizedMessage());
         System.err.println(decodeString(""));
         throw e;
      }

      // get the URLConnection
      try {
         connection = url.openConnection();
         stream = connection.getInputStream();
         player.endSeek();
         player.updateOnDrag = connection.getContentLength();
         if (player.debug)
            System.out.println(decodeString("") +
                               player.updateOnDrag);
         // Worked example: a content length of 198000 gives 198000 / 30 = 6600 units, and 6600 *
         // SECONDS_PER_FRAME = 100.0 seconds.
         player.pixelsPerSecond = player.updateOnDrag / FRAMES_PER_SECOND;
         if (debug)
            System.out.println(decodeString("") +
                               player.pixelsPerSecond);
         player.totalSeconds = player.pixelsPerSecond * SECONDS_PER_FRAME;
         if (player.debug)
            System.out.println(decodeString("") +
                               player.totalSeconds);
         // clamp the playable length to the configured time limit
         if (PlayerConfig.demoMode) {
            if (player.totalSeconds < PlayerConfig.defaultTimeLimit)
               PlayerConfig.defaultTimeLimit = (int) player.totalSeconds;
            player.totalSeconds = PlayerConfig.defaultTimeLimit;
            player.pixelsPerSecond = (int) player.totalSeconds * FRAME_SIZE;
            player.updateOnDrag = player.pixelsPerSecond * FRAMES_PER_SECOND;
         } else {
            // A clip longer than timeLimit is cut to it, for example 100 seconds to 60. That gives
            // 60 * 66 = 3960 units and 3960 * 30 = 118800 bytes.
            if (player.totalSeconds > player.config.timeLimit) {
               PlayerConfig.bannerDisabled = true;
               player.totalSeconds = player.config.timeLimit;
            }
            // The cast applies to totalSeconds before the multiplication, so fractional seconds
            // are dropped: 100.5 seconds gives 100 * 66 = 6600.
            player.pixelsPerSecond = (int) player.totalSeconds * FRAME_SIZE;
            player.updateOnDrag = player.pixelsPerSecond * FRAMES_PER_SECOND;
         }
         if (player.debug)
            System.out
                  .println(decodeString("") +
                           player.pixelsPerSecond + decodeString("") +
                           player.updateOnDrag);
         // Recomputed from the truncated unit count, so the displayed length matches whole
         // seconds.
         player.totalSeconds = player.pixelsPerSecond * SECONDS_PER_FRAME;

         // At 3725 seconds this gives 5 seconds and 2 minutes, and hours becomes 1. Below 3600
         // seconds hours is not assigned and keeps whatever value the player already held.
         player.seconds = (int) player.totalSeconds % 60;
         player.minutes = ((int) (player.totalSeconds / 60.0) % 60);
         if (player.totalSeconds >= 3600.0)
            player.hours = ((int) (player.totalSeconds / 3600.0));
         player.updateTime();
         // This is a double division, so a zero unit count yields infinity rather than an
         // exception.
         player.seekFraction = (double) player.sliderWidth / player.pixelsPerSecond;
         if (debug)
            System.out.println(decodeString("") +
                               player.totalSeconds + decodeString("") +
                               player.seconds + decodeString("") +
                               player.minutes + decodeString("") +
                               player.hours);
         if (debug)
            System.out.println(decodeString(""));
         // The input buffer is sized to the clamped byte count on channel 1, while output buffers
         // use channel 0 with bufferLimit.
         inputBuffer = new VoiceBuffer(this, 1, player.updateOnDrag);
         inputBuffer.reset();
      } catch (IOException e) {
         player.report(name + '.' + e.getLocalizedMessage());
         System.err.println(decodeString("") +
                            e.getLocalizedMessage());
         throw e;
      }

      // The thread is started last, so run never sees a null inputBuffer or stream.
      thread = new Thread(this);
      thread.setName(decodeString(""));
      thread.start();
   }

   /*
    * Handles thread message loop
    */
   public void run() {
      if (debug)
         System.out.println(decodeString("") +
                            thread.getName());
      // The loop polls every 10 ms until running is cleared.
      while (true) {
         if (!running) {
            break;
         }
         try {
            Thread.sleep(10);
         } catch (Exception e) {
         }
         if (!paused) {
            if (debug)
               System.out.println(decodeString("") +
                                  paused);
            paused = true;
            // startRequested stops a second startPlay from being issued while one is still in
            // progress.
            if (!startRequested)
               startPlay();
         }
         if (durationSeconds) {
            if (outputWorker != null) {
               outputWorker.aborted();
            }
            durationSeconds = false;
            stopPlay();
         }
      }
   }

   /**
    * This method holds the object's monitor through both of its 10 ms wait loops, so stopPlay,
    * which is also synchronized, cannot enter until it returns.
    */
   public synchronized void startPlay() {
      if (debug)
         System.out.println(decodeString("") +
                            startPosition);

      startRequested = true;
      // Any previous worker and output buffer are discarded first, so each start plays from a
      // freshly reset buffer.
      if (outputWorker != null) {
         outputWorker.aborted();
         outputWorker.closeStreams();
         outputWorker = null;
      }

      if (outputBuffer != null) {
         try {
            outputBuffer.close();
            if (debug)
               System.out.println(decodeString(""));
            outputBuffer = null;
         } catch (IOException e) {
         }
      }
      stopped = false;
      try {
         outputBuffer = new VoiceBuffer(this, 0, bufferLimit);
         outputBuffer.reset();
         if (debug)
            System.out.println(decodeString(""));

         ended = false;

         // Only the first call creates the copier. Later calls reuse it and block until its
         // progress passes startPosition or stopped is set.
         if (copier == null) {
            copier = new StreamCopier(this,
                                       decodeString(
                  ""), this, stream, inputBuffer);
            copier.start();
            if (debug)
               System.out.println(decodeString(""));
         } else if (copier.isAlive()) {
            // wait until the running copier has read past the start position
            while (startPosition >= (int) StreamCopier.getProgress(copier)
                   && !stopped) {
               try {
                  player.evalIfLogging(player.config.paramKeyThree);
                  started = true;
                  if (debug)
                     System.out.println(decodeString(
                        "") +
                                        thread);
                  Thread.sleep(10);
               } catch (InterruptedException e) {
                  e.printStackTrace();
                  if (debug) {
                     System.out.println(decodeString(""));
                  }
               }
            }
            if (debug)
               System.out.println(decodeString(""));
         }
         if (stopped) {
            startRequested = false;
            return;
         }
         // With showLogo, the start position is scaled from slider pixels to units. For example,
         // 150 * 3960 / 300 = 1980, and skipping 1980 * 30 = 59400 bytes starts playback halfway
         // through 118800.
         if (player.config.showLogo)
            skipOffset = startPosition * player.pixelsPerSecond /
                         player.sliderWidth;
         else
            skipOffset = startPosition;
         skipped = inputBuffer.skip_bytes(skipOffset * FRAMES_PER_SECOND);
         if (debug)
            System.out.println(decodeString("") + skipped +
                               decodeString(""));
         if (outputWorker == null) {
            outputWorker = new AudioWriterThread(
                  decodeString(
                        ""),
                  this, inputBuffer, outputBuffer);
            outputWorker.start();
            if (debug)
               System.out.println(decodeString(""));
         }
         // delay until the output buffer is full or the input has ended
         started = false;
         // This prebuffers output before sound starts. The loop exits early at end of input so
         // that short clips still play.
         while (outputBuffer.full < bufferLimit && !stopped) {
            try {
               player.evalIfLogging(player.config.paramKeyThree);
               if (debug)
                  System.out.println(decodeString(
                     "") +
                                     outputBuffer.channelId +
                                     decodeString("") +
                                     outputBuffer.full +
                                     decodeString(""
                        ) +
                                     outputWorker.isAlive());
               if (outputBuffer.eof) {
                  if (debug)
                     System.out.println(decodeString(""));
                  break;
               }
               Thread.currentThread();
               Thread.sleep(10);
            } catch (InterruptedException e) {
            }
         }
         // startRequested is cleared before the stopped check, so a stopped start can be requested
         // again.
         startRequested = false;
         if (stopped)
            return;
         player.evalIfLogging(player.config.paramKeyTwo);
         AudioPlayer.player.start(outputBuffer);
         if (debug)
            System.out.println(decodeString(""));

         try {
            System.gc();
         } catch (Exception e) {

         }
      } catch (Exception e) {
         startRequested = false;
         player.report(name + '.' + e.getLocalizedMessage());
      }
   }

   /**
    * Playback is stopped before the worker is aborted and the buffer closed, so AudioPlayer is no
    * longer reading outputBuffer when it closes. Afterwards outputBuffer and outputWorker are null
    * until the next startPlay.
    */
   public synchronized void stopPlay() {
      if (debug)
         System.out.println(decodeString(""));
      stopped = true;
      if (outputBuffer != null)
         try {
            AudioPlayer.player.stop(outputBuffer);
            if (debug)
               System.out.println(decodeString(""));
         } catch (Exception e) {
            System.out.println(
                  decodeString(""));
         }

      if (outputWorker != null) {

         if (outputWorker.isAlive()) {
            outputWorker.aborted();
         }
         outputWorker.closeStreams();
         outputWorker = null;

         if (debug)
            System.out.println(decodeString(""));
      }

      if (outputBuffer != null)
         try {
            if (debug)
               System.out.println(decodeString("") +
                                  outputBuffer.channelId);
            outputBuffer.close();
            outputBuffer = null;

         } catch (IOException e) {
            if (debug)
               System.out
                     .println(decodeString("") +
                              e.getMessage());
         }

      System.gc();
      // Resets the player's button to its play state and redraws it.
      player.setStatusBtnPlay(true);
      player.repaint();
   }

   /**
    * This acts only when the output buffer has drained to zero. The ended flag makes it fire at
    * most once per startPlay, which resets it.
    */
   public void endOfVoice() {
      if (!ended && outputBuffer.full == 0) {
         ended = true;
         outputWorker.aborted();
         player.STOP_PLAY();
         player.onPlaybackEnd();
      }
   }

   /**
    * This expects outputBuffer to exist, which is true only between a successful startPlay and the
    * next stopPlay. The copier is signalled only while its thread is alive.
    */
   public void setPause() {
      if (copier != null) {
         if (copier.isAlive())
            copier.stopped(true);
         inputBuffer.paused = true;
      }
      outputBuffer.paused = true;
   }

   /**
    * This mirrors setPause and has the same precondition on outputBuffer.
    */
   public void cancelPause() {
      if (copier != null) {
         if (copier.isAlive())
            copier.stopped(false);
         inputBuffer.paused = false;
      }
      outputBuffer.paused = false;
   }

   /**
    * The new position takes effect only at the next startPlay, which reads it when skipping.
    */
   public void setStartPos(int startPos) {
      startPosition = startPos;

   }

   // XOR-decodes an obfuscated string literal with a five-character key
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
         int key;
         // The key repeats every five characters, so the character at index 7 uses the same key as
         // the one at index 2.
         switch (index % 5) {
         case 0:
            key = 97;
            break;
         case 1:
            key = 44;
            break;
         case 2:
            key = 6;
            break;
         case 3:
            key = 92;
            break;
         default:
            key = 86;
            break;
         }
         // XOR with the same key twice restores the input, so this routine reverses itself.
         chars[index] = (char) (chars[index] ^ key);
         index++;
      } while (index < length);
      return new String(chars);
   }
}
