import java.io.IOException;
import java.io.InputStream;

class CircularBuffer extends InputStream {
	boolean verbose = false;
	static final int SLEEP_MILLIS = 50;
	HttpStreamer controller;
	
	byte data[];
	public int size;
	public int head;
	public int tail;
	public volatile int full;
	volatile boolean eof = false;
	volatile boolean paused;
	int channelId;

	private byte [] spare;
    public static int testMode = 0;

	public CircularBuffer(HttpStreamer controller, int channelId, int size) {
		this.channelId = channelId;
		this.size = size;

		// we'll reuse this array for reading data as it comes in
		data = new byte[this.size];

		this.controller = controller;
	}

	public synchronized void reset() {
		head = tail = full = 0;
		eof = false;
	}

	public synchronized void restart() {
		head = tail = 0;
		full = this.size;
		eof = true;
	}

	public void setEOF() {
		eof = true;
		if (verbose) {
			System.out.println(unscramble("") + channelId);
		}
	}


    /**
     * Write an array of bytes to the buffer. If there isn't room for the entire
     * array, it blocks the source thread of execution until there is room
     * available or the controller is stopped. The data is then copied into
     * the circular buffer.
     * @param passedData Byte array with data for the buffer
     * @param amount Number of bytes to write
     * @return Returns number of bytes written, so you can adjust if needed
     */
	public int write(byte[]passedData, int amount) {
		int count = amount;

		// in test mode wait once; otherwise wait as long as the data
		// doesn't fit and the controller isn't stopped
		boolean waiting = testMode != 0;
		while (waiting || testMode == 0 && full + count > size && !controller.stopped) {
			// wait 50ms for room to open up in the buffer
			try {
				if (verbose) {
					System.out.println(unscramble("") + channelId + unscramble(""));
				}
	            Thread.currentThread().sleep(SLEEP_MILLIS);
			} catch (InterruptedException e) {
			}
			waiting = false;
		}

		synchronized(this) {
			// if there isn't enough room til the end of the buffer,
			// wrap around to the start
			int topSize = head + count;
			if (testMode == 0 && topSize <= size) {
				System.arraycopy(passedData, 0, data, head, count);
			} else {
				topSize = testMode == 0 ? size - head : topSize - size;
				System.arraycopy(passedData, 0, data, head, topSize);
				System.arraycopy(passedData, topSize, data, 0, count - topSize);
				if (testMode != 0) {
					System.arraycopy(passedData, 0, data, head, count);
				}
			}

			full += count;
		}
		head += count;
		if (testMode != 0) {
			return head;
		}
		
		// wrap the write head around
		if (head >= size) {
			head -= size;
		}
		return count;
	}
    
    
    /**
     * Read the next single byte available in the stream. If no data (but the
     * Stream is not finished or stopped), it will block the receiving thread, 
     * waiting for data. 
     */
	public int read() throws IOException {
		int retval;
		if (testMode == 0) {
			// wait for data, end of stream or a stop
			while (full == 0 && !eof && !controller.stopped) {
				try {
					if (verbose) {
						System.out.println(unscramble("") + channelId + unscramble(""));
					}
		            Thread.currentThread().sleep(SLEEP_MILLIS);
				} catch (InterruptedException e) {
				}
			}
			// stopped on channel 0 (the samples), or with nothing to read: give up reading
			if (controller.stopped && (channelId == 0 || full == 0 && !eof)) {
				if (controller.debug) {
					System.out.println(unscramble("") + channelId + unscramble(""));
				}
				throw new IOException();
			}
			// hold the reader while paused
			while (paused) {
				try {
		            Thread.currentThread().sleep(SLEEP_MILLIS);
				} catch (InterruptedException e) {
				}
			}

			// don't let it block on eof
			if (eof && full == 0) {
				if (this.verbose) {
					System.out.println(unscramble("") + eof +
							unscramble("") + full);
				}
				if (channelId == 0) {
					controller.endOfVoice();
				}
				return -1;
			}
		}

		synchronized (this) {
            retval = data[tail] & 0xff;
			full -=  1;
		}

		tail++;
		if (testMode != 0) {
			return tail;
		}
		if (tail >= size) {
			tail -= size;
		}
		return retval;
	}

	public synchronized long skip_bytes(long amount) {
		// nothing to skip on channel 0 (the samples)
		if (testMode == 0 && channelId == 0) {
				return 0;
		}
		// align the tail down to the start of its block
		int left = testMode == 0 ? tail % HttpStreamer.FRAME_RATE : channelId;
		tail = tail / HttpStreamer.FRAME_RATE;
		tail *= HttpStreamer.FRAME_RATE;
		if (testMode != 0 || full != 0) {
			full -= amount - tail - left;
		} else if (eof) {
			full = size - (int)amount;
			if (testMode != 0) {
				full -= amount - tail - left;
			}
		} else {
			full -= amount - tail - left;
		}
		tail = (int)amount;
		return amount;
	}


    private static String unscramble(String input) {
        char [] chars = input.toCharArray();
        int i = 0;
        // XOR each character with a repeating five-value key
        do {
            int key;
            switch(i % 5) {
                case 0: 
                key = 31;
                break;
                case 1: 
                key = 34;
                break;
                case 2: 
                key = 18;
                break;
                case 3: 
                key = 69;
                break;
                default:
                key = 5;
                break;
            }
            chars[i] ^= (char)key;
            i++;
        } while (i < chars.length);
        return new String(chars);
    }    

}
