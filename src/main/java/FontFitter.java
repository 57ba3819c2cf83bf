/*
 * Picks the system font whose height is nearest a requested pixel size, then measures and shortens
 * text with it. An optional owner Panel adds its extra width and height to every measurement.
 * fitText uses measureWidth on each shortened candidate.
 */
import javax.microedition.lcdui.Font;

// Font sizing helper. Stores the selected font and can shorten text to fit a width.
final class FontFitter extends GameContext {
    /**
     * Rows are small, medium and large; column 0 is plain and column 1 is bold. Only the plain
     * heights are compared when choosing a font.
     */
    private static Font[][] fontTable = {
            {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)},
            {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)},
            {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)}
    };

    Panel owner;
    Font currentFont;
    /**
     * The chosen font's height plus the owner's extra height, fixed once at construction.
     */
    int fontHeight;

    public FontFitter() {
        chooseFont(16);
    }

    public FontFitter(int size, Panel owner) {
        this.owner = owner;
        chooseFont(size);
    }

    private void chooseFont(int size) {
        int bestStyle;
        int bestSize;
        int diff0, diff1, diff2;
        int abs0, abs1, abs2;

        diff0 = size - fontTable[0][0].getHeight();
        diff1 = size - fontTable[1][0].getHeight();
        diff2 = size - fontTable[2][0].getHeight();


        abs0 = Math.abs(diff0);
        abs1 = Math.abs(diff1);
        abs2 = Math.abs(diff2);

        bestStyle = 0;
        bestSize = 0;

        // Small wins unless medium is strictly closer; large then wins only if it is strictly
        // closer than medium, so ties go to the smaller size. Bold is picked when the request
        // exceeds the chosen height. With plain heights of 12, 15 and 18, a request of 16 gives
        // distances 4, 1 and 2, so medium bold.
        if (abs0 > abs1) {
            if (abs1 > abs2) {
                bestSize = 2;
                if (diff2 > 0) {
                    bestStyle = 1;
                } else {
                    bestStyle = 0;
                }
            } else {
                bestSize = 1;
                if (diff1 > 0) {
                    bestStyle = 1;
                } else {
                    bestStyle = 0;
                }
            }
        } else {
            if (diff0 > 0) {
                bestStyle = 1;
            } else {
                bestStyle = 0;
            }
        }

        currentFont = fontTable[bestSize][bestStyle];

        fontHeight = currentFont.getHeight();
        if (owner != null) {
            fontHeight += owner.getExtraHeight();
        }
    }

    public final int measureWidth(Text text) {
        int width;

        width = currentFont.stringWidth(text.value);
        if (owner != null) {
            width += owner.getExtraWidth();
        }
        return width;
    }

    public final Text fitText(Text text, int maxWidth) {
        int len;

        len = text.value.length();
        Text result = text;

        // Each pass cuts the original text one character shorter from the end and measures again.
        // It stops at one character even if that still overflows, and returns the input itself
        // when it already fits.
        while (measureWidth(result) > maxWidth && len > 1) {
            len--;
            result = text.substring(0, len);
        }

        return result;
    }
}
