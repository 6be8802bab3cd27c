import java.io.IOException;
import java.util.Arrays;

/**
 * Decodes the downloaded stream, ITU-T G.726 ADPCM at 16 kbit/s (2 bits a
 * sample, four codes a byte, the first in the two most significant bits),
 * into 16-bit signed little-endian mono samples, a block at a time. Each
 * reader starts from the standard's reset state.
 */
class PcmReaderThread extends ReaderThread {
	// 16 kbit/s tables by code: log2 of the dequantized magnitude (DQLN,
	// times 128), scale factor multiplier W and rate of change F (times 512)
	static final int[] DQLN = { 116, 365, 365, 116 };
	static final int[] W = { -704, 14048, 14048, -704 };
	static final int[] F = { 0, 3584, 3584, 0 };

	// the standard's state variables
	int yl = 34816, yu = 544, dms, dml, ap, td;
	int[] a = new int[2], b = new int[6], pk = new int[2];
	int[] dq = { 32, 32, 32, 32, 32, 32 }, sr = { 32, 32 };

	public PcmReaderThread(String name, HttpStreamer session, CircularBuffer in, CircularBuffer out) {
		super(name, in, out);
	}

	public void run() {
		byte[] block = new byte[HttpStreamer.FRAME_RATE];
		byte[] pcm = new byte[block.length * 8];
		int c = 0;
		try {
			while (!aborted && c != -1) {
				int n = 0;
				while (n < block.length && (c = in.read()) != -1)
					block[n++] = (byte) c;
				for (int i = 0; i < n * 4; i++) {
					int s = decode((block[i >> 2] >> (6 - 2 * (i & 3))) & 3);
					pcm[2 * i] = (byte) s;
					pcm[2 * i + 1] = (byte) (s >> 8);
				}
				// wait for room here, where an abort is seen
				while (out.full + n * 8 > out.size && !aborted)
					sleep(CircularBuffer.SLEEP_MILLIS);
				if (!aborted)
					out.write(pcm, n * 8);
			}
			if (!aborted)
				out.setEOF();
		} catch (IOException e) {
		} catch (InterruptedException e) {
		}
	}

	int decode(int code) {
		int sezi = 0;
		for (int i = 0; i < 6; i++)
			sezi += fmult(b[i] >> 2, dq[i]);
		int sez = sezi >> 1;
		int se = (sezi + fmult(a[1] >> 2, sr[1]) + fmult(a[0] >> 2, sr[0])) >> 1;

		// quantizer scale factor
		int y = yu;
		if (ap < 256) {
			y = yl >> 6;
			int dif = yu - y;
			int al = ap >> 2;
			if (dif > 0)
				y += (dif * al) >> 6;
			else if (dif < 0)
				y += (dif * al + 0x3F) >> 6;
		}

		// inverse quantizer: DQLN + y / 4 is never negative in these tables
		int dql = DQLN[code] + (y >> 2);
		int d = ((128 + (dql & 127)) << 7) >> (14 - ((dql >> 7) & 15));
		if ((code & 2) != 0)
			d -= 0x8000;

		int s = d < 0 ? se - (d & 0x3FFF) : se + d;
		update(y, W[code], F[code], d, s, s - se + sez);
		return Math.max(-32768, Math.min(32767, s << 2));
	}

	private void update(int y, int wi, int fi, int d, int s, int dqsez) {
		int pk0 = dqsez < 0 ? 1 : 0;
		int mag = d & 0x7FFF;

		// transition detector
		int ylint = yl >> 15;
		int thr1 = (32 + ((yl >> 10) & 0x1F)) << ylint;
		int thr2 = ylint > 9 ? 31 << 10 : thr1;
		boolean tr = td != 0 && mag > (thr2 + (thr2 >> 1)) >> 1;

		// quantizer scale factor adaptation
		yu = Math.max(544, Math.min(5120, y + ((wi - y) >> 5)));
		yl += yu + ((-yl) >> 6);

		// predictor coefficients
		int a2p = 0;
		if (tr) {
			Arrays.fill(a, 0);
			Arrays.fill(b, 0);
		} else {
			int pks1 = pk0 ^ pk[0];
			a2p = a[1] - (a[1] >> 7);
			if (dqsez != 0) {
				int fa1 = pks1 != 0 ? a[0] : -a[0];
				if (fa1 < -8191)
					a2p -= 0x100;
				else if (fa1 > 8191)
					a2p += 0xFF;
				else
					a2p += fa1 >> 5;
				if ((pk0 ^ pk[1]) != 0)
					a2p = a2p <= -12160 ? -12288 : a2p >= 12416 ? 12288 : a2p - 0x80;
				else
					a2p = a2p <= -12416 ? -12288 : a2p >= 12160 ? 12288 : a2p + 0x80;
			}
			a[1] = a2p;
			a[0] -= a[0] >> 8;
			if (dqsez != 0)
				a[0] += pks1 == 0 ? 192 : -192;
			int a1ul = 15360 - a2p;
			a[0] = Math.max(-a1ul, Math.min(a1ul, a[0]));
			for (int i = 0; i < 6; i++) {
				b[i] -= b[i] >> 8;
				if (mag != 0)
					b[i] += (d ^ dq[i]) >= 0 ? 128 : -128;
			}
		}

		System.arraycopy(dq, 0, dq, 1, 5);
		dq[0] = toFloat(mag, d < 0);
		sr[1] = sr[0];
		sr[0] = s <= -32768 ? toFloat(0, true) : toFloat(Math.abs(s), s < 0);
		pk[1] = pk[0];
		pk[0] = pk0;

		// tone detector and adaptation speed control
		td = !tr && a2p < -11776 ? 1 : 0;
		dms += (fi - dms) >> 5;
		dml += ((fi << 2) - dml) >> 7;
		if (tr)
			ap = 256;
		else if (y < 1536 || td == 1 || Math.abs((dms << 2) - dml) >= (dml >> 3))
			ap += (0x200 - ap) >> 4;
		else
			ap += (-ap) >> 4;
	}

	// the standard's floating point: 4-bit exponent, 6-bit mantissa, sign
	private static int toFloat(int mag, boolean negative) {
		int v = 32;
		if (mag != 0) {
			int exp = 32 - Integer.numberOfLeadingZeros(mag);
			v = (exp << 6) + ((mag << 6) >> exp);
		}
		return negative ? v - 0x400 : v;
	}

	private static int fmult(int an, int srn) {
		int anmag = an > 0 ? an : (-an) & 0x1FFF;
		int anexp = 32 - Integer.numberOfLeadingZeros(anmag) - 6;
		int anmant = anmag == 0 ? 32 : anexp >= 0 ? anmag >> anexp : anmag << -anexp;
		int wanexp = anexp + ((srn >> 6) & 0xF) - 13;
		int wanmant = (anmant * (srn & 077) + 0x30) >> 4;
		int retval = wanexp >= 0 ? (wanmant << wanexp) & 0x7FFF : wanmant >> -wanexp;
		return (an ^ srn) < 0 ? -retval : retval;
	}
}
