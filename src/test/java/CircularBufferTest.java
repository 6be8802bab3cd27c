/*
 * Checks wrap-around, skipping, end of stream and stopping in CircularBuffer, and a
 * StreamCopyThread draining a stream into one, all against a single ended session from
 * VPlayerTest.controller().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class CircularBufferTest {

  /**
   * Shared by every test here, so a test that sets its stopped flag must clear it again.
   */
  static HttpStreamer controller;

  @BeforeClass
  public static void session() throws Exception {
    controller = VPlayerTest.controller();
  }

  static byte[] bytes(int from, int count) {
    byte[] b = new byte[count];
    for (int i = 0; i < count; i++) {
      b[i] = (byte) (from + i);
    }
    return b;
  }

  @Test
  public void writesAndReadsAroundTheEnd() throws Exception {
    CircularBuffer buffer = new CircularBuffer(controller, 1, 8);
    buffer.write(bytes(1, 6), 6);
    for (int i = 1; i <= 4; i++) {
      assertEquals(i, buffer.read());
    }
    buffer.write(bytes(7, 5), 5);
    // Six bytes and then five more in an eight-byte buffer wrap: the write position reaches 6 + 5
    // = 11, which is 3 past the end, while reads still return 5 through 11 in order.
    assertEquals(3, buffer.head);
    for (int i = 5; i <= 11; i++) {
      assertEquals(i, buffer.read());
    }
    assertEquals(0, buffer.full);
  }

  @Test
  public void skipsToABlockAndKeepsTheCount() throws Exception {
    CircularBuffer buffer = new CircularBuffer(controller, 1, 300);
    buffer.write(bytes(0, 120), 120);
    for (int i = 0; i < 40; i++) {
      buffer.read();
    }
    // With 40 bytes already read, skipping to 90 drops 50 more and leaves 120 − 90 = 30, so the
    // count runs from the start of the download, not from the read position.
    assertEquals(90, buffer.skip_bytes(90));
    assertEquals(30, buffer.full);
    assertEquals(90, buffer.read());
    // a replay of a whole download skips from its start
    buffer.restart();
    buffer.skip_bytes(60);
    // After restart the 300-byte buffer is read from its start again, so skipping 60 leaves 300 −
    // 60 = 240.
    assertEquals(240, buffer.full);
    assertEquals(60, buffer.read());
    // the decoded samples are never skipped
    assertEquals(0, new CircularBuffer(controller, 0, 300).skip_bytes(60));
  }

  @Test
  public void endsAfterTheLastByteOrAtAStop() throws Exception {
    CircularBuffer buffer = new CircularBuffer(controller, 1, 8);
    buffer.write(bytes(1, 2), 2);
    buffer.setEOF();
    assertEquals(1, buffer.read());
    assertEquals(2, buffer.read());
    assertEquals(-1, buffer.read());
    assertEquals(0, buffer.full);
    // stopped with nothing to read before the end: no byte is taken
    buffer.reset();
    controller.stopped = true;
    try {
      assertThrows(IOException.class, buffer::read);
    } finally {
      controller.stopped = false;
    }
    assertEquals(0, buffer.full);
  }

  @Test
  public void takesAStreamThatEndsInsideAChunkWhole() throws Exception {
    CircularBuffer sink = new CircularBuffer(controller, 1, 400);
    // run() is called directly, so the copy is done on the test thread and is complete when full
    // is checked.
    new StreamCopyThread(controller, "", controller, new ByteArrayInputStream(bytes(0, 350)), sink).run();
    assertEquals(350, sink.full);
  }
}
