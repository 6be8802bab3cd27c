import java.awt.Graphics;

/**
 * The seek slider: a track of length pixels from x on the centre line y, the
 * part of the recording downloaded so far and a knob that the mouse drags.
 */
class SliderControl {

  static final int KNOB = 6; // half the knob's size, and how near a press must be
  VPlayer player;
  int x, y, length;
  int knob, indicator; // offsets from the track's start
  boolean dragging, over;

  public SliderControl(VPlayer player, int x, int y, int length) {
    this.player = player;
    this.x = x;
    this.y = y;
    this.length = length;
  }

  private int clamp(int offset) {
    return Math.max(0, Math.min(length, offset));
  }

  int getPos() {
    return x + knob;
  }

  void restorePos(int pos) {
    knob = clamp(pos - x);
  }

  void moveKnob(int offset) {
    knob = clamp(offset);
  }

  void moveIndicator(int offset) {
    indicator = clamp(offset);
  }

  void paint(Graphics g) {
    g.setColor(player.options.borderColor);
    g.drawRect(x, y - 2, length, 4);
    g.fillRect(x, y - 2, indicator, 4);
    g.setColor(over || dragging ? player.options.borderColor
        : player.options.textColor);
    g.fillRect(x + knob - KNOB, y - KNOB, 2 * KNOB, 2 * KNOB);
    g.setColor(player.options.borderColor);
    g.drawRect(x + knob - KNOB, y - KNOB, 2 * KNOB, 2 * KNOB);
  }

  void reportMouseDown(int mx, int my) {
    if ((mx >= x - KNOB) && (mx <= x + length + KNOB)
        && (Math.abs(my - y) <= KNOB)) {
      dragging = true;
      knob = clamp(mx - x);
    }
  }

  void reportMouseDrag(int mx, int my) {
    if (dragging) {
      knob = clamp(mx - x);
    }
  }

  void reportMouseUp(int mx, int my) {
    reportMouseDrag(mx, my);
    dragging = false;
  }

  void reportMouseMove(int mx, int my) {
    over = (Math.abs(mx - getPos()) <= KNOB) && (Math.abs(my - y) <= KNOB);
  }
}
