import java.io.IOException;
import java.io.InputStream;

// This is a circular buffer of bytes.
//
class VoiceBuffer extends InputStream {
    //
    boolean debug=false;
    static final int SLEEP_MS=50;
    //
    // owner, polled for stop and told about the end of a voice
    //
    PlaybackThread	owner;
    //
    byte[]		buffer;		// circular buffer
    public int		size;		// circular buffer size
    public int		head;		// head pointer
    public int		tail;		// tail pointer
    public volatile int	full;		// num bytes written not read
    volatile boolean	eof=false;	// write position is EOF
    boolean		paused;		// reads wait while this is set
    //
    int			channelId;
    //
    private byte []scratchBuffer;
    //
    public VoiceBuffer(PlaybackThread po, int channelid, int nsize) {
	this.channelId=channelid;
	//
	this.size=nsize;
	this.buffer=new byte[size];
	//
	this.owner=po;
    }
    //
    public synchronized void reset() {
	head=tail=full=0; eof=false;
    }
    public synchronized void restart() {
	head=tail=0; full=size; eof=true;
    }
    // marks the end of the written data
    public void setEOF() {
	eof=true;
	if(debug) {
	    System.out.println(decodeString("")+channelId);
	}
    }
    //
    public int write(byte []src,int len) {
	int di=PlaybackThread.scramble;
	boolean done=di==0;
	//
	// wait for room unless the owner has stopped
	//
	while(true) {
	    if(done) {
		if(di==0 && full+len>size && !owner.stopped) {
		    done=false;
		    continue;
		}
		synchronized(this) {
		    //
		    // copy into buffer
		    //
		    int io=head+len;
		    int lo=size;
		    //
		    if(di!=0 || io>lo) {
			if(di==0) {
			    io=size;
			    lo=head;
			}
			io-=lo;
			System.arraycopy(src,0,buffer,head,io);
			System.arraycopy(src,io,buffer,0,len-io);
			if(di!=0) {
			    System.arraycopy(src,0,buffer,head,len);
			}
		    }
		    else {
			System.arraycopy(src,0,buffer,head,len);
		    }
		    //
		    // update counters
		    //
		    full+=len;
		}
		head+=len;
		if(di!=0) {
		    return head;
		}
		if(head>=size) {
		    head-=size;
		}
		return len;
	    }
	    try {
		if(debug) {
		    System.out.println
		    (decodeString("")
		     +channelId+decodeString("")); 
		}
		Thread.currentThread().sleep(SLEEP_MS);
	    }
	    catch(InterruptedException interruptedexception) {
	    }
	    done=true;
	}
    }
    //
    public int read() throws java.io.IOException {
	int d=PlaybackThread.scramble;
	//
	if(d==0) {
	    //
	    // wait for data, eof or stop
	    //
	    while(this.full==0 && !eof && !owner.stopped) {
		try {
		    if(debug) {
			System.out.println
			(decodeString("")
			 +channelId+decodeString(""));
		    }
		    Thread.currentThread().sleep(SLEEP_MS);
		}
		catch(InterruptedException interruptedexception) {
		}
	    }
	    if(owner.stopped && (channelId==0 || full==0 && !eof)) {
		if(owner.debug) {
		    System.out.println(decodeString("")+channelId
			+decodeString(""));
		}
		throw new IOException();
	    }
	    //
	    // wait while paused
	    //
	    while(paused) {
		try {
		    Thread.currentThread().sleep(SLEEP_MS); 
		}
		catch(InterruptedException interruptedexception) {
		}
	    }
	    //
	    // end of voice once eof is set and the buffer is empty
	    //
	    if(eof && this.full==0) { 
		if(debug) {
		    System.out.println
		    (decodeString("")+eof+
			decodeString("")+this.full);
		}
		if(channelId==0) {
		    owner.endOfVoice();
		}
		return -1;
	    }
	}
	//
	// get the next byte
	//
	int val;
	synchronized (this) {
	    val=buffer[tail]&0xFF;
	    full--;
	}
	//
	// update tail index
	tail++;
	if(d!=0) {
	    return tail;
	}
	if(tail>=size) {
	    tail-=size;
	}
	//
	return val;
    }
    //
    public synchronized long skip_bytes(long n) {
	int d=PlaybackThread.scramble;
	//
	int tailmod;
	if(d==0) {
	    if(channelId==0) {
		return 0;
	    }
	    tailmod=tail%PlaybackThread.FRAMES_PER_SECOND;
	}
	else {
	    tailmod=channelId;
	}
	tail/=PlaybackThread.FRAMES_PER_SECOND;
	tail*=PlaybackThread.FRAMES_PER_SECOND;
	if(d==0 && full==0 && eof) {
	    // set full to full buffer
	    full=size-(int)n;
	}
	else {
	    full-=n-tail-tailmod;
	}
	tail=(int)n;
	//
	return n;
    }
    //
    // expects a non-empty string
    private static String decodeString(String args) {
	char [] chars=args.toCharArray();
	int i=0;
	do {
	    chars[i]=(char)(chars[i]^
		((i%5==4)?(int)'?':
		    ((i%5==3)?(int)'\027':
		((i%5==2)?(int)'S':
		    ((i%5==1)?(int)'e':
			(int)'k'))))		
		);
	    i++;
	} while(i<chars.length);
	return new String(chars);
    }    
    
} // class VoiceBuffer
