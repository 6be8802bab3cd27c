/*
 * Copies bytes from an input stream into a CircularBuffer on its own thread, in chunks of up to
 * 300 bytes. Other threads steer it through the stopped and aborted flags, which the copy loop
 * polls. When BannerConfig.usingDefaults or BannerConfig.hidden is set, copying ends once
 * expectedLength bytes have been passed on. When the player's showBanner option is on, each chunk
 * also moves the player's indicator forward. However the copy ends, the finally block marks the
 * sink as at EOF.
 */
import java.io.InputStream;

class StreamCopyThread extends Thread { 
    /**
     * Byte cap used only in the limited modes; e.g. a limit of 5 gives 5 * 1980 = 9900 bytes. It
     * stays 0 when neither mode flag is set.
     */
    private int expectedLength;
    private InputStream input;
    CircularBuffer sink;
    private final int bufferSize = 300;
    /**
     * Set by other threads through stopped(boolean); the copy thread polls it every 10 ms and
     * waits while it is true.
     */
    private volatile boolean stopped;
    /**
     * Once set it cannot be cleared; it ends the outer copy loop and cuts short any pause.
     */
    private volatile boolean aborted;
    /**
     * Running indicator position, grown by bytes * trackLength / dragUpdate per chunk; e.g. 300
     * bytes with trackLength 100 and dragUpdate 3000 adds 10.
     */
    private double progressBytes = 0;
    private final HttpStreamer session;
    
    public StreamCopyThread(HttpStreamer session, String name, HttpStreamer session1, InputStream inp, CircularBuffer sink) {
        super(name);
        // Only the first HttpStreamer argument is kept; session1 is never stored.
        this.session = session;
        this.input = inp;
        this.sink = sink;
        stopped = false;
        aborted = false;
        if (BannerConfig.usingDefaults) {
            expectedLength = BannerConfig.defaultLimit * (int)1980;
        }
        else if (BannerConfig.hidden) {
            expectedLength = session.player.options.timeLimit * (int)1980;
        }
        
        if (session.debug) {
            System.out.println(decodeString("") + 
                    expectedLength +
                                decodeString("") +
                                 session.player.dragUpdate
                                            + decodeString("") +
                                            session.player.trackLength );
        
        }
    }
    
    public void run() {
        byte[] chunk = new byte[bufferSize];
        int n = 0;
        double lastProgress = progressBytes;
        int streamTotal = 0;
        try {
            int startPt; // index used to manage "top-ups" of the chunk when data arrives piecemeal
            // prime the chunk search
            startPt = 0;
            // First fill: short reads top up the same chunk until it holds 300 bytes or the stream
            // ends.
            do {
                // read until the chunk is full or the stream ends
                n = input.read(chunk, startPt, bufferSize - startPt);
                if (n != -1) startPt += n;
            } while ((n != -1) && (startPt < bufferSize));
            if (session.debug) {
                System.out.println(decodeString("") + startPt);
                               
            }
            n = startPt;
            streamTotal = startPt;
        
            // startPt is the byte count of the chunk just filled, so an empty stream (0) skips the
            // loop entirely.
            while (startPt > 0 && !aborted) {
                    if (session.player.options.showBanner) {
                        // advance progress in proportion to the bytes in the chunk
                        progressBytes = progressBytes  + (double) startPt * session.player.trackLength / session.player.dragUpdate;
                        // The indicator moves only after at least one whole unit of progress has
                        // built up, so many small chunks don't each trigger a redraw.
                        if ((progressBytes - lastProgress) >= 1) {
                            session.player.moveIndicatorTo(Math.round((float) progressBytes));
                            lastProgress = progressBytes;
                        }
                    }
                    // sleep while stream is stopped and not aborted
                    while (stopped && !aborted) {
                        try {
                            // Interrupts are swallowed, so interrupting this thread doesn't end a
                            // pause; only clearing stopped or calling aborted() does.
                            Thread.currentThread().sleep(10);
                        } catch (InterruptedException ie) {
                            }
                    }
                    // n holds the previous fill's length, which can be under 300 for the stream's
                    // last chunk.
                    if (n != -1) sink.write(chunk, n);
                    //resetting counter for next 300 bytes
                    startPt = 0;
                    int read;
                        do {
                            // read until the chunk is full or the stream ends
                            read = input.read(chunk, startPt, bufferSize - startPt);
                            if (read != -1) startPt += read;
                            // in limited mode the stream is cut off at expectedLength
                            if (BannerConfig.usingDefaults||BannerConfig.hidden) {
                                // Example: streamTotal 9800, expectedLength 9900, 150 bytes read
                                // gives 9950 >= 9900, so only the first 100 bytes are written.
                                if (streamTotal + startPt >= expectedLength) {
                                    //chunking final portion that fits within limit
                                    sink.write(chunk, expectedLength - streamTotal);
                                    progressBytes = progressBytes + 
                                    (double) (expectedLength - streamTotal) * session.player.trackLength /
                                     session.player.dragUpdate;  
                                            if (session.debug) {
                                                System.out.println(decodeString("") + 
                                                                progressBytes);
                                            }
                                    
                                    session.player.moveIndicatorTo((int) progressBytes);
                                    
                                    //make read and startPt = -1 to trigger end of streaming 
                                    read = -1;
                                    // Both set to -1: the inner do-while exits on read, and n = -1
                                    // makes the outer loop stop and skips the write at its top.
                                    startPt = -1;
                                }
                            }
                            // streamTotal adds each read's count rather than startPt, so it
                            // matches the bytes pulled from the stream across top-ups.
                            streamTotal += read;
                            //sleep while stopped and not aborted
                            while (stopped && !aborted) {
                                if (session.debug) {
                                    System.out.println(decodeString(""));
                                }
                                try {
                                    Thread.currentThread().sleep(10);
                                } catch (InterruptedException ie) {
                                    }
                            }
                        } while ((read != -1) && (startPt < bufferSize));
                        
                      n = startPt;
            }
        } catch (Exception e) {
        //no action is needed here as sink buffer is always closed
        } finally {
            if (session.debug) {
                System.out.println(decodeString("") + 
                                streamTotal + decodeString(""));
            }
            
                //mark end of data in the sink whether stream was
                //manually stopped OR terminated normally
                    sink.setEOF();
        }
    }

    public void stopped(boolean st) { 
        stopped = st;
    }

    public void aborted() {
        aborted = true;
    }

    /**
     * Static accessor, so callers read a copier's progress through this class rather than through
     * the field.
     */
    static double getProgressBytes(StreamCopyThread copier) {
         
        return copier.progressBytes;
    }

    private static String decodeString(String s) {
        char[] cs = s.toCharArray();
        int length = cs.length;
        int i = 0;
        do {
            int key;
            // XORs each character with a key that repeats every five positions.
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 29;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        } while (i < length);
        return new String(cs);
    }
}
