/*
 * Decodes the test recording twice and checks the output's length, its closeness to reference
 * samples, and that two new decoders agree byte for byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PcmReaderThreadTest {

  static byte[] decode(HttpStreamer controller, byte[] g726) {
    CircularBuffer in = new CircularBuffer(controller, 1, g726.length);
    in.write(g726, g726.length);
    in.setEOF();
    // Each input byte holds four codes and each code becomes two output bytes, hence eight times
    // the input length.
    CircularBuffer out = new CircularBuffer(controller, 1, g726.length * 8);
    // Running on the test thread, run() returns once the input's end is reached, having marked the
    // output's end.
    new PcmReaderThread("", controller, in, out).run();
    assertTrue(out.eof);
    return Arrays.copyOf(out.data, out.full);
  }

  @Test
  public void decodesAsFfmpegDoesFromAFreshState() throws Exception {
    HttpStreamer controller = VPlayerTest.controller();
    byte[] g726 = VPlayerTest.resource("voice.g726");
    byte[] samples = decode(controller, g726);
    assertEquals(g726.length * 8, samples.length);
    assertTrue(VPlayerTest.snr(samples, VPlayerTest.resource("voice.pcm")) > 20);
    // Equal output from a second reader shows that each one starts from the same state.
    assertArrayEquals(samples, decode(controller, g726));
  }
}
