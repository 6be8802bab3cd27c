import java.awt.Color;

/**
 * A color of the banner that tells whether it is dark or white, so that
 * BannerConfig can derive contrasting border and text colors from it.
 */

class ThemeColor extends Color {

    ThemeColor(Color color) {
        super(color.getRGB());
    }

    ThemeColor(int r, int g, int b) {
        super(r, g, b);
    }

    ThemeColor(int rgb) {
        super(rgb);
    }

    /**
     * Perceived brightness below the middle of the scale.
     */
    boolean isDark() {
        return (getRed() * 299 + getGreen() * 587 + getBlue() * 114) / 1000 < 128;
    }

    boolean isWhite() {
        return (getRGB() & 0xFFFFFF) == 0xFFFFFF;
    }
}
