/*
 * Streams a URL's bytes into a playback pipeline. The constructor opens the connection, derives
 * track length and clock display from the content length, sizes a byte buffer to match and starts
 * a control thread. That thread calls startPlay once: a copier fills the byte buffer from the
 * network, playback waits until the download passes the start position and skips to it, then a
 * reader fills a PCM buffer and a fetcher drains it once that buffer is full or at end. When
 * stopFlag is set, the thread calls stopPlay, which tears down fetcher, reader and PCM buffer in
 * that order, while pause flags go to both buffers.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

class HttpStreamer implements Runnable {
	boolean debug;
	VPlayer player;
	Thread thread;
	FetchThread fetcher;
	StreamCopyThread copier;
	ReaderThread reader;
	CircularBuffer buffer;
	CircularBuffer pcmBuffer;
	static final int FRAME_RATE = 30;
	int initialBuffer = FRAME_RATE * 16;
	// duration of one block in seconds
	static final double CHUNK_DURATION = 0.015151515151515152;
	/**
	 * CHUNK_DURATION is 1/66 of a second, so BLOCK_SIZE blocks make one second and the
	 * seconds-to-blocks conversions below round-trip.
	 */
	static final int BLOCK_SIZE = 66;
	
	/**
	 * 30 * 66 * 16 = 31680 bytes: the PCM buffer size that startPlay waits to fill before output
	 * begins.
	 */
	int capacity = FRAME_RATE * BLOCK_SIZE * 16;
	int startPos;

	private URL url;
	private URLConnection connection;
	InputStream inputStream;
	private String urlString;

	boolean running;
	boolean starting;
	boolean started;
	boolean ended;
	boolean stopped;
	boolean waiting;
	/**
	 * Cleared by run before it calls stopPlay, so each request is handled once.
	 */
	boolean stopFlag;
	long skippedBytes;
	long skipCount;

	private int pendingCount;
	String logTag = decrypt("");

	public HttpStreamer(VPlayer player, int startPos, String urlString)
			throws MalformedURLException, IOException {
		if (debug)
			System.out.println(decrypt(""));
		this.player = player;
		this.startPos = startPos;
		this.urlString = urlString;
		running = true;
		starting = false;
		copier = null;
		reader = null;
		buffer = null;
		pcmBuffer = null;
		url = null;
		connection = null;
		inputStream = null;
		fetcher = null;

		if (debug)
			System.out.println(decrypt("") + urlString);

		//
		// Open & Read URL
		//

		try {
			player.debugLog(player.options.openingText);
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			player.report(logTag + '.' + e.getLocalizedMessage());
			System.err.println(decrypt(""));
			throw e;
		}

		try {
			connection = url.openConnection();

			inputStream = connection.getInputStream();

			player.endSeek();
			
			// Holds the raw content length for now; it is overwritten below with the capped byte
			// count.
			player.dragUpdate = connection.getContentLength();

			if (player.debug)
				System.out.println(decrypt("") + player.dragUpdate);

			player.duration = player.dragUpdate / FRAME_RATE;
			if (this.debug)
				System.out.println(decrypt("") + player.duration);

			// Example: a 1,980,000-byte stream gives duration 66,000 blocks and remaining 1000
			// seconds.
			player.remaining = player.duration * CHUNK_DURATION;

			if (player.debug)
				System.out.println(decrypt("") + player.remaining);

			// In default mode the play time always becomes the smaller of the stream length and
			// defaultLimit, and that limit is lowered to match.
			if (BannerConfig.usingDefaults) {
				// never play longer than the default limit
				if (player.remaining < BannerConfig.defaultLimit)
					BannerConfig.defaultLimit = (int) player.remaining;

				player.remaining = BannerConfig.defaultLimit;
				player.duration = ((int) player.remaining) * BLOCK_SIZE;
				player.dragUpdate = player.duration * FRAME_RATE;

			} else {
				// cap the length at the configured time limit
				if (player.remaining > player.options.timeLimit) {
					BannerConfig.hidden = true;
					player.remaining = player.options.timeLimit;
				}
				player.duration = ((int) player.remaining) * BLOCK_SIZE;
				player.dragUpdate = player.duration * FRAME_RATE;
			}

			if (player.debug)
				System.out.println(decrypt("") + player.duration
						+ decrypt("") + player.dragUpdate);

			// Recomputed from the capped, truncated duration so the clock matches what will
			// actually play.
			player.remaining = player.duration * CHUNK_DURATION;

			// For 1000 seconds this gives 40 seconds and 16 minutes; hours are set only from one
			// hour up.
			player.endSeconds = (int) player.remaining % 60;

			player.endMinutes = (int) (player.remaining / 60) % 60;
			if (player.remaining >= 3600) {
				player.endHours = (int) (player.remaining / 3600);
			}

			player.updateTimeDisplay();

			player.fraction = ((double) player.trackLength) / player.duration;

			if (this.debug)
				System.out.println(decrypt("") + player.remaining
						+ decrypt("") + player.endSeconds
						+ decrypt("") + player.endMinutes
						+ decrypt("") + player.endHours);

			if (this.debug)
				System.out.println(decrypt(""));

			// Sized to the capped byte count so the whole playable stream fits.
			buffer = new CircularBuffer(this, 1, player.dragUpdate);
			buffer.reset();

		} catch (IOException e) {
			player.report(logTag + '.' + e.getLocalizedMessage());
			System.err.println(decrypt("")
					+ e.getLocalizedMessage());
			throw e;
		}

		// The control thread starts only after the buffer exists, since startPlay reads it.
		thread = new Thread(this);
		thread.setName(decrypt(""));
		thread.start();

		if (VPlayer.counter != 0)
			CircularBuffer.testMode++;
	}

	public void run() {
		if (debug)
			System.out.println(decrypt("") + thread.getName());
		// Polls every 10 ms until running is cleared; the first pass starts playback unless a
		// start is already under way.
		while (running) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}

			if (!started) {
				if (debug)
					System.out.println(decrypt("") + started);

				started = true;

				if (starting == false) {
					startPlay();
				}
			}
			if (stopFlag) {
				if (this.reader != null)
					this.reader.aborted();
				stopFlag = false;
				stopPlay();
			}
		}
	}

	/**
	 * Anything left from an earlier start is released first, so a restart from a new startPos
	 * never leaves an old reader or fetcher attached to a stale PCM buffer.
	 */
	synchronized public void startPlay() {
		if (debug)
			System.out.println(decrypt("") + startPos);

		starting = true;

		if (this.reader != null) {
			reader.aborted();
			reader.closeStreams();
			reader = null;
		}
		if (pcmBuffer != null) {
			try {
				pcmBuffer.close();
				if (debug)
					System.out.println(decrypt(""));
				pcmBuffer = null;
			} catch (IOException e) {
			}
		}
		if (this.fetcher != null) {
			fetcher.closeInputStream();
			fetcher = null;
		}

		stopped = false;

		try {
			pcmBuffer = new CircularBuffer(this, 0, capacity);
			pcmBuffer.reset();

		} catch (Exception e) {
			return;

		}

		//
		// Start audio download
		//
		try {
			if (debug)
				System.out.println(decrypt(""));
			ended = false;
			// The copier is created once and kept across restarts, so the download carries on from
			// where it was.
			if (copier == null) {
				copier = new StreamCopyThread(this, decrypt(""),
						this, inputStream, buffer);

				copier.start();
				if (this.debug)
					System.out.println(decrypt(""));
			}
			if (copier.isAlive() && player.options.showBanner) {
				// wait until the download has passed the start position on the slider
				while (startPos >= (int) StreamCopyThread.getProgressBytes(copier) && !stopped) {
					try {
						player.debugLog(player.options.bufferingText);
						waiting = true;
						if (debug)
							System.out.println(decrypt("") + thread);
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
						if (this.debug)
							System.out.println(decrypt(""));
					}
				}
				if (debug)
					System.out.println(decrypt(""));
			}
			if (stopped) {
				starting = false;
				return;
			}
			if (this.player.options.showBanner) {
				// Maps a slider position to blocks. Example: startPos 100, duration 39,600,
				// trackLength 400 gives skipCount 9,900 and a skip of 297,000 bytes.
				skipCount = startPos * player.duration / player.trackLength;
			} else {
				this.skipCount = startPos;
			}

			skippedBytes = buffer.skip_bytes(skipCount * FRAME_RATE);
			if (this.debug)
				System.out.println(decrypt("") + skippedBytes
						+ decrypt(""));
			if (reader == null) {
				reader = new PcmReaderThread(decrypt(""), this, buffer, pcmBuffer);
				reader.start();
				if (this.debug)
					System.out.println(decrypt(""));
			}

			waiting = false;

			// wait until the PCM buffer is full or finished before starting output
			while (pcmBuffer.full < capacity && !stopped) {
				try {
					player.debugLog(player.options.bufferingText);
					if (debug)
						System.out.println(decrypt("") + pcmBuffer.channelId
								+ decrypt("") + pcmBuffer.full
								+ decrypt("") + reader.isAlive());
					if (pcmBuffer.eof) {
						if (debug)
							System.out.println(decrypt(""));
						break;
					}
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
			// Cleared here so a later startPlay call is not blocked by run's guard.
			starting = false;
			if (stopped)
				return;

			player.debugLog(player.options.playingText);
			fetcher = new FetchThread(decrypt(""), this, pcmBuffer);
			fetcher.start();
			if (debug)
				System.out.println(decrypt(""));

			try {
				System.gc();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			starting = false;
			player.report(logTag + '.' + e.getLocalizedMessage());
		}
	}

	/**
	 * Fetcher, reader and PCM buffer are shut down in that order, each reference nulled, then the
	 * play button is reset.
	 */
	synchronized public void stopPlay() {
		if (debug)
			System.out.println(decrypt(""));

		stopped = true;

		if (pcmBuffer != null) {
			if (this.fetcher != null) {
				fetcher.aborted();
				fetcher.closeInputStream();
				fetcher = null;
			}
		}

		if (reader != null) {
			if (reader.isAlive())
				reader.aborted();
			reader.closeStreams();
			reader = null;

			if (this.debug)
				System.out.println(decrypt(""));
		}

		if (pcmBuffer != null) {
			try {
				if (this.debug)
					System.out.println(decrypt("")
							+ pcmBuffer.channelId);
				pcmBuffer.close();
				pcmBuffer = null;
			} catch (IOException e) {
				if (this.debug)
					System.out.println(decrypt("") + e.getMessage());
			}
		}

		System.gc();

		player.setStatusBtnPlay(true);
		player.repaint();
	}

	/**
	 * Fires only once per play, and only when the PCM buffer has drained, so an early call while
	 * data remains does nothing.
	 */
	public void endOfVoice() {
		if (!ended && pcmBuffer.full == 0) {
			ended = true;
			reader.aborted();
			player.STOP_PLAY();
			player.resetPlayState();
		}
	}

	/**
	 * The byte buffer and copier are paused only if a copier exists; the PCM buffer is paused in
	 * every call.
	 */
	public void setPause() {
		if (copier != null) {
			if (copier.isAlive())
				copier.stopped(true);
			buffer.paused = true;
		}
		pcmBuffer.paused = true;
	}

	public void cancelPause() {
		if (copier != null) {
			if (copier.isAlive())
				copier.stopped(false);
			buffer.paused = false;
		}
		pcmBuffer.paused = false;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	// XOR-decodes an embedded string with a five-value cycling key
	private static String decrypt(String s) {
		// Each character is XORed with a key picked by its index mod 5, so the output has the same
		// length and applying it twice gives back the input.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 68;
				break;
			case 2:
				key = 127;
				break;
			case 3:
				key = 95;
				break;
			default:
				key = 127;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
