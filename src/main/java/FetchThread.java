import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the decoded samples on the sound device until they end or the thread
 * is aborted, and moves the slider's knob and the time as it plays.
 */
class FetchThread extends Thread {
	// 7920 samples a second: four a byte, 30 bytes a block, 66 blocks a second
	static final AudioFormat FORMAT = new AudioFormat(
			HttpStreamer.FRAME_RATE * 4 * HttpStreamer.BLOCK_SIZE, 16, 1, true, false);
	HttpStreamer session;
	CircularBuffer pcm;
	SourceDataLine line;
	volatile boolean aborted;

	public FetchThread(String name, HttpStreamer session, CircularBuffer pcm) {
		super(name);
		this.session = session;
		this.pcm = pcm;
		try {
			line = AudioSystem.getSourceDataLine(FORMAT);
			line.open(FORMAT);
			line.start();
		} catch (Exception e) {
			line = null;
			session.player.report(session.logTag + '.' + e.getLocalizedMessage());
		}
	}

	public void run() {
		if (line == null)
			return;
		VPlayer player = session.player;
		byte[] block = new byte[HttpStreamer.FRAME_RATE * 8];
		int knob = -1, second = -1;
		try {
			while (!aborted) {
				// wait here, where an abort is seen, for samples or their end
				if (pcm.full == 0 && !pcm.eof) {
					sleep(CircularBuffer.SLEEP_MILLIS);
					continue;
				}
				// let the device play out what it holds before the end is read
				if (pcm.full == 0)
					line.drain();
				int n = pcm.read(block, 0, block.length);
				if (n == -1 || aborted)
					break;
				line.write(block, 0, n);
				// a stop or a seek has begun: the knob and time are theirs
				if (session.stopped)
					break;
				// blocks of the recording played so far
				double played = session.skipCount
						+ line.getLongFramePosition() / (HttpStreamer.FRAME_RATE * 4.0);
				if (player.options.showBanner && !player.sliderDragged) {
					// rounded up: the time read back from the knob is not behind the blocks played
					int offset = (int) Math.ceil(played * player.fraction);
					if (offset != knob)
						player.moveKnobTo(knob = offset);
				}
				int reached = (int) (played / HttpStreamer.BLOCK_SIZE);
				if (reached != second) {
					second = reached;
					player.updateTimeDisplay();
				}
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		} finally {
			line.close();
		}
	}

	public void aborted() {
		aborted = true;
	}

	public void closeInputStream() {
		aborted = true;
		try {
			pcm.close();
		} catch (IOException e) {
		}
		if (line != null) {
			line.stop();
			line.flush();
		}
	}
}
