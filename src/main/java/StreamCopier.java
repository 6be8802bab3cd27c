/*
 * Runs as its own thread that copies an input stream into a VoiceBuffer in fixed 300-byte chunks,
 * adding each chunk's share to a running progress value that is reported to the owner's player.
 * Another thread may set a pause flag, which makes the copier wait between chunks, or an abort
 * flag, which ends the copy. In demo or banner-disabled mode, the copy stops once a byte threshold
 * is reached. The finally block marks the sink EOF whenever run exits, even after an exception.
 */
import java.io.InputStream;

class StreamCopier extends Thread
{
	private final PlaybackThread owner;
	private InputStream input;
	VoiceBuffer sink;
	private final int bufferSize = 300;
	private double progress = 0.0;
	private volatile boolean stopped, aborted;
	/**
	 * Set only in the limited modes, for example 1980 * 10 = 19800 bytes for a limit of 10;
	 * otherwise it stays 0 and is not checked.
	 */
	private int threshold;

	public StreamCopier(final PlaybackThread owner, final String label, PlaybackThread source, final InputStream input, final VoiceBuffer sink)
	{
		super(label);
		this.owner = owner;
		this.input = input;
		this.sink = sink;
		stopped = false;
		aborted = false;
		if (PlayerConfig.demoMode)
			threshold = 1980 * PlayerConfig.defaultTimeLimit;
		else if (PlayerConfig.bannerDisabled)
			threshold = 1980 * owner.player.loaderThread.stream;
		if (owner.debug)
			System.out.println(decode("") + threshold + decode("") + owner.player.connection
				+ decode("") + owner.player.FRAME_SIZE);
	} // End of constructor.

	public void run()
	{
		int available, total, received, read;
		double iterator;
		final byte[] buf = new byte[bufferSize];
		iterator = progress;
		total = 0;
		try
		{
			received = 0;
			// Fill the first chunk completely unless the stream ends first.
			while (received < bufferSize)
			{
				if ((available = input.read(buf, received, bufferSize - received)) == -1)
					break;
				received += available;
			}
			if (owner.debug)
				System.out.println(decode("") + received);
			available = received;
			total = available;
			while (received > 0 && !aborted)
			{
				if (owner.player.loaderThread.showProgress)
				{
					progress += (double) received * owner.player.FRAME_SIZE / owner.player.connection;
					// Report only after a gain of at least one whole unit since the last report.
					if (progress - iterator >= 1.0)
					{
						owner.player.updateProgress(Math.round((float) progress));
						iterator = progress;
					}
				}
				// Hold the current chunk while playback is paused.
				while (stopped && !aborted)
				{
					try
					{
						Thread.sleep(10L);
					}
					catch (final InterruptedException exception)
					{
					}
				}
				if (available != -1)
					sink.write(buf, available);

				received = 0;
				while (received < bufferSize)
				{
					read = input.read(buf, received, bufferSize - received);
					if (read != -1)
						received += read;
					if (PlayerConfig.demoMode || PlayerConfig.bannerDisabled)
					{
						// Cut the stream off once the allowed amount has been passed on.
						if (total + received >= threshold)
						{
							// Write just the bytes left under the cap: with total 19700 and
							// received 150, only 100 bytes go out, and setting received to -1 ends
							// both loops.
							sink.write(buf, threshold - total);
							progress += (double) (threshold - total) * owner.player.FRAME_SIZE / owner.player.connection;
							if (owner.debug)
								System.out.println(decode("") + progress);
							owner.player.updateProgress((int) progress);
							read = received = -1;
						}
					}
					total += read;

					while (stopped && !aborted)
					{
						try
						{
							if (owner.debug)
								System.out.println(decode(""));
							Thread.sleep(10L);
						}
						catch (final InterruptedException exception)
						{
						}
					}
					if (read == -1)
						break;
				}
				available = received;
			}
		}
		catch (final Exception e)
		{
		}
		finally
		{
			if (owner.debug)
				System.out.println(decode("") + total + decode(""));
			// The sink is told the data has ended however the copy stopped.
			sink.setEOF();
		}
	}

	public void stopped(final boolean stopped)
	{
		// Polled every 10 ms by run.
		this.stopped = stopped;
	}

	public void aborted()
	{
		// This flag cannot be cleared again; it also releases a paused copier.
		aborted = true;
	}
	
	static double getProgress(final StreamCopier copier)
	{
		return copier.progress;
	}

	/**
	 * XORs each character with a five-character key, repeating the key.
	 */
	private static String decode(String s)
	{
		final char key[] = new char[5];
		key[0] = 0x13;
		key[1] = 0x51;
		key[2] = 0x68;
		key[3] = 0x28;
		key[4] = 0x41;
		
		final char[] result = s.toCharArray();
		int i = 0;
		do
			result[i] ^= key[i % 5];
		while (++i < result.length);
		s = new String(result);
		
		return s;
	}
}
