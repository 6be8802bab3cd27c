import java.io.IOException;
import java.io.InputStream;

/**
 * A thread that reads one stream of the session into another, until the
 * input ends or it is aborted.
 */
class ReaderThread extends Thread {
	InputStream in;
	CircularBuffer out;
	volatile boolean aborted;

	public ReaderThread(String name, InputStream in, CircularBuffer out) {
		super(name);
		this.in = in;
		this.out = out;
	}

	public void aborted() {
		aborted = true;
	}

	public void closeStreams() {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
		}
	}
}
