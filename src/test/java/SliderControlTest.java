/*
 * Checks that the knob stays on the track and that only a press near the track's line starts a
 * drag.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SliderControlTest {

  SliderControl slider = new SliderControl(null, 10, 20, 100);

  @Test
  public void keepsTheKnobOnTheTrack() {
    slider.restorePos(5);
    assertEquals(10, slider.getPos());
    slider.restorePos(500);
    assertEquals(110, slider.getPos());
    slider.moveKnob(-3);
    assertEquals(10, slider.getPos());
    slider.reportMouseDown(60, 22);
    assertEquals(60, slider.getPos());
    slider.reportMouseDrag(300, 40);
    assertEquals(110, slider.getPos());
    slider.reportMouseUp(-50, 0);
    assertEquals(10, slider.getPos());
  }

  @Test
  public void aPressOffTheTrackMovesNothing() {
    // This press is 20 pixels off the line, beyond KNOB, so no drag starts and the later events
    // move nothing.
    slider.reportMouseDown(60, 40);
    slider.reportMouseDrag(80, 20);
    slider.reportMouseUp(80, 20);
    assertEquals(10, slider.getPos());
  }
}
